/*
 * Verifies a self-contained signed file: it reads payload and signature from the file itself and
 * checks the signature with the supplied verifier. It returns the payload, or null when the file
 * is missing, the signature fails or reading throws.
 */
package net.belvelor.core.integrity;

import java.io.File;
import java.security.Signature;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EncryptedFileProvider implements FileIntegrityProvider
{
	private static final Logger LOGGER = LoggerFactory.getLogger(EncryptedFileProvider.class);
	private final Signature rsa;

	public EncryptedFileProvider(Signature rsa)
	{
		this.rsa = rsa;
	}

	@Override
	public byte[] verify(File file)
	{
		if (!file.exists())
		{
			return null;
		}
		try
		{
			EncryptedFile encryptedFile = EncryptedFile.read(file);
			rsa.update(encryptedFile.getCodeBytes());
			if (!rsa.verify(encryptedFile.getSignature()))
			{
				LOGGER.error("Failed to verify signature for etag file {}", file.getAbsolutePath());
				return null;
			}
			return encryptedFile.getCodeBytes();
		}
		catch (Exception e)
		{
			LOGGER.error("Failed to process encrypted file {}", file.getAbsolutePath(), e);
			return null;
		}
	}
}
