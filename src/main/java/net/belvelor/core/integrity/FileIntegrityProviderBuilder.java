/*
 * Chooses and builds a verification provider from a public key loaded off the classpath. A blank
 * or unset key falls back to the default resource name, whose provider checks checksum sidecars,
 * while any other name yields the provider that checks self-contained signed files. Any failure is
 * wrapped in BootstrapException.
 */
package net.belvelor.core.integrity;

import java.io.InputStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import net.belvelor.core.exceptions.BootstrapException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class FileIntegrityProviderBuilder
{
	private static final String PUBLIC_KEY = "rsa-2048.pub";

	public static final String CLI_KEY = "cli_key.pub";

	private String key;

	public FileIntegrityProviderBuilder withKey(String key)
	{
		this.key = key;
		return this;
	}

	public FileIntegrityProvider build()
	{
		try
		{
			Signature rsa = Signature.getInstance("SHA1withRSA");
			rsa.initVerify(getPublicKey());
			// Example: withKey(null) or withKey("  ") falls back to rsa-2048.pub and returns
			// ETagProvider, while withKey(CLI_KEY) loads /cli_key.pub and returns
			// EncryptedFileProvider.
			if (PUBLIC_KEY.equalsIgnoreCase(getKey()))
			{
				return new ETagProvider(rsa);
			}
			return new EncryptedFileProvider(rsa);
		}
		catch (Exception e)
		{
			throw new BootstrapException("Failed to create file integrity provider", e);
		}
	}

	private PublicKey getPublicKey() throws Exception
	{
		//read the bytes and create the public key
		byte[] keyBytes;
		// The key name is resolved from the classpath root, and its bytes must be an X.509-encoded
		// RSA public key.
		try (InputStream in = FileIntegrityProviderBuilder.class.getResourceAsStream("/" + getKey()))
		{
			keyBytes = IOUtils.toByteArray(in);
		}
		X509EncodedKeySpec spec = new X509EncodedKeySpec(keyBytes);
		KeyFactory kf = KeyFactory.getInstance("RSA");
		return kf.generatePublic(spec);
	}

	public static FileIntegrityProviderBuilder builder()
	{
		return new FileIntegrityProviderBuilder();
	}

	private String getKey()
	{
		return StringUtils.defaultIfBlank(key, PUBLIC_KEY);
	}
}
