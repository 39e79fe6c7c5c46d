/*
 * Checks a file against its sidecar: the signature over the stored checksum must verify with the
 * supplied verifier, and the file's computed checksum must equal the stored one. verify returns
 * the stored checksum bytes on success, and null when the sidecar is missing, the signature fails,
 * the checksums differ or any step throws.
 */
package net.belvelor.core.integrity;

import com.google.common.hash.HashCode;

import java.io.File;
import java.security.Signature;

import net.belvelor.core.utils.hash.HashUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ETagProvider implements FileIntegrityProvider
{
	private static final Logger LOGGER = LoggerFactory.getLogger(ETagProvider.class);
	private final Signature rsa;

	public ETagProvider(Signature rsa)
	{
		this.rsa = rsa;
	}

	@Override
	public byte[] verify(File file)
	{
		File etag = HashUtils.toETagFile(file);
		if (!etag.exists())
		{
			return null;
		}
		try
		{
			ETagFile eTagFile = ETagFile.fromSignedDocument(file);
			// Signature.verify resets the verifier after each call, so the same instance can check
			// the next file.
			rsa.update(eTagFile.getHashCodeBytes());
			if (!rsa.verify(eTagFile.getSignature()))
			{
				LOGGER.error("Failed to verify signature for etag file {}", etag.getAbsolutePath());
				return null;
			}
			if (LOGGER.isDebugEnabled())
			{
				HashCode fileHash = HashUtils.calculateChecksum(file);
				HashCode eTag = eTagFile.getHashCode();
				LOGGER.debug("File hash {} and eTag {} for file {}", fileHash.toString(), eTag.toString(), file.getAbsoluteFile());
			}
			if (!HashUtils.calculateChecksum(file).equals(eTagFile.getHashCode()))
			{
				return null;
			}
			return eTagFile.getHashCodeBytes();
		}
		catch (Exception e)
		{
			LOGGER.error("Failed to process eTag file {} for file {}", etag.getAbsolutePath(), file.getAbsoluteFile(), e);
			return null;
		}
	}
}
