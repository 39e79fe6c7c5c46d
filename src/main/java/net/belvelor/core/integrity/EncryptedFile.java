/*
 * Holds a data payload together with a signature over that payload, stored as a Java-serialized
 * list of two byte arrays. read deserializes the list under a class filter into an immutable
 * instance. The write overloads serialize payload and signature in that order, and the
 * three-argument write first signs a string with a private key before writing it.
 */
package net.belvelor.core.integrity;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.List;

import net.belvelor.core.exceptions.BootstrapException;
import net.belvelor.core.utils.BootstrapFileUtils;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Signed data files.
 * These files contain 2 arrays serialized into it: data byte array and signature of the data byte array
 */
public class EncryptedFile
{
	private static final Logger LOGGER = LoggerFactory.getLogger(EncryptedFile.class);
	/**
	 * Placeholder with a null payload, an empty name, an empty signature and a File with an empty
	 * path.
	 */
	public static final EncryptedFile EMPTY_FILE = new EncryptedFile(null, "", new byte[0], new File(""));
	private final byte[] codeBytes;
	private final String name;
	private final byte[] signature;
	private final File file;

	private EncryptedFile(byte[] codeBytes, String name, byte[] signature, File file)
	{
		this.codeBytes = codeBytes;
		this.name = name;
		this.signature = signature;
		this.file = file;
	}

	public byte[] getCodeBytes()
	{
		return codeBytes;
	}

	public String getName()
	{
		return name;
	}

	public byte[] getSignature()
	{
		return signature;
	}

	public File getFile()
	{
		return file;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o) return true;
		if (!(o instanceof EncryptedFile)) return false;
		EncryptedFile encryptedFile = (EncryptedFile) o;
		// Equality and hashing compare only payload and signature contents, not name or file.
		return Arrays.equals(codeBytes, encryptedFile.codeBytes) &&
			Arrays.equals(signature, encryptedFile.signature);
	}

	@Override
	public int hashCode()
	{
		return Objects.hashCode(Arrays.hashCode(codeBytes), Arrays.hashCode(signature));
	}

	@Override
	public String toString()
	{
		return MoreObjects.toStringHelper(this).add("name", name).toString();
	}

	public static EncryptedFile read(File encryptedFile)
	{
		try (FileInputStream fis = new FileInputStream(encryptedFile))
		{
			return read(encryptedFile.getName(), fis, encryptedFile);
		}
		catch (Exception e)
		{
			throw new BootstrapException(String.format("Failed to process eTag file %s", encryptedFile.getAbsolutePath()), e);
		}
	}

	@SuppressWarnings("unchecked")
	private static EncryptedFile read(String name, InputStream fis, File encryptedFile)
	{
		try (ObjectInputStream in = new ObjectInputStream(fis))
		{
			// Only the listed classes may be deserialized; the trailing !* rejects any other
			// class.
			in.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.util.ArrayList;java.lang.Object;!*"));
			// Unchecked cast: elements that are not byte arrays cause a ClassCastException at the
			// constructor call, which the catch wraps.
			List<byte[]> t = (List<byte[]>) in.readObject();
			if (t.size() < 2)
			{
				throw new BootstrapException(String.format("eTag file %s is in the incorrect format", name));
			}
			// Elements past the second are ignored, and the name keeps only its last path segment.
			return new EncryptedFile(t.get(0), FilenameUtils.getName(name), t.get(1), encryptedFile);
		}
		catch (Exception e)
		{
			throw new BootstrapException(String.format("Failed to process eTag file %s", name), e);
		}
	}

	public static void write(EncryptedFile encryptedFile)
	{
		write(encryptedFile, encryptedFile.getFile());
	}

	public static void write(EncryptedFile encryptedFile, File file)
	{
		try
		{
			// An IOException from forceMkdir is ignored; a target that still cannot be opened
			// fails at the FileOutputStream and is reported below.
			BootstrapFileUtils.forceMkdir(file);
		}
		catch (IOException ignore)
		{
			//SwallowException
		}
		try (FileOutputStream fileOutput = new FileOutputStream(file))
		{
			try (ObjectOutputStream output = new ObjectOutputStream(fileOutput))
			{
				List<byte[]> d = Lists.newArrayList(encryptedFile.getCodeBytes(), encryptedFile.getSignature());
				output.writeObject(d);
				output.flush();
			}
		}
		catch (IOException e)
		{
			throw new BootstrapException(String.format("Failed to write encrypted file %s", file.getAbsolutePath()), e);
		}
	}

	public static void write(File targetFile, String encryptedString, byte[] privateKey)
	{
		// Builds a SHA1withRSA signer from PKCS#8 private key bytes; a key that cannot be parsed
		// surfaces as BootstrapException from build.
		FileEncryptionProvider provider = FileEncryptionProviderBuilder.builder().withPrivateKey(privateKey).build();
		// The payload is the string encoded with the platform default charset, and the signature
		// is computed over exactly those bytes; the target file's name becomes the instance name.
		write(new EncryptedFile(encryptedString.getBytes(), targetFile.getName(), provider.getSignature(encryptedString.getBytes()), targetFile), targetFile);
	}
}
