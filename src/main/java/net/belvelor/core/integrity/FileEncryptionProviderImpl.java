/*
 * Produces signatures with a Signature already initialized for signing; sign resets it, so each
 * call signs only the data passed to that call.
 */
package net.belvelor.core.integrity;

import java.security.Signature;
import java.security.SignatureException;
import java.util.Arrays;

import net.belvelor.core.exceptions.BootstrapException;

public class FileEncryptionProviderImpl implements FileEncryptionProvider
{
	private final Signature rsa;

	public FileEncryptionProviderImpl(Signature rsa)
	{
		this.rsa = rsa;
	}

	@Override
	public byte[] getSignature(byte[] data)
	{
		try
		{
			rsa.update(data);
			return rsa.sign();
		}
		catch (SignatureException e)
		{
			throw new BootstrapException(String.format("Failed to sign data %s", Arrays.toString(data)), e);
		}
	}
}
