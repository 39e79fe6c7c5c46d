/*
 * Creates a signing provider. build parses the PKCS#8 bytes set by withPrivateKey into an RSA
 * private key, initializes a SHA1withRSA signer with it and wraps that in
 * FileEncryptionProviderImpl, turning any failure into BootstrapException.
 */
package net.belvelor.core.integrity;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

import net.belvelor.core.exceptions.BootstrapException;

public class FileEncryptionProviderBuilder
{
	private byte[] privateKey;

	public FileEncryptionProviderBuilder withPrivateKey(byte[] privateKey)
	{
		this.privateKey = privateKey;
		return this;
	}

	public FileEncryptionProvider build()
	{
		try
		{
			Signature rsa = Signature.getInstance("SHA1withRSA");
			rsa.initSign(getPrivate());
			return new FileEncryptionProviderImpl(rsa);
		}
		catch (Exception e)
		{
			throw new BootstrapException("Failed to create file integrity provider", e);
		}
	}

	public PrivateKey getPrivate() throws Exception
	{
		// Expects DER-encoded PKCS#8 bytes; the KeyFactory throws if they are malformed or do not
		// hold an RSA key.
		PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(privateKey);
		KeyFactory kf = KeyFactory.getInstance("RSA");
		return kf.generatePrivate(spec);
	}

	public static FileEncryptionProviderBuilder builder()
	{
		return new FileEncryptionProviderBuilder();
	}
}
