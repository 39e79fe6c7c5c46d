/*
 * Models a sidecar file that holds a checksum of a companion document and a signature over that
 * checksum, stored as a Java-serialized list of two byte arrays. The read overloads open a file or
 * stream, deserialize the list under a class filter and build an immutable instance. The write
 * overloads serialize checksum and signature back in the same order.
 */
package net.belvelor.core.integrity;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.google.common.hash.HashCode;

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
import net.belvelor.core.utils.hash.HashUtils;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * eTag files are files that accompany signed documents and are used for validation of their checksum.
 * These files contain 2 arrays serialized into it: checksum byte array and signature of the checksum byte array
 */
public class ETagFile
{
	private static final Logger LOGGER = LoggerFactory.getLogger(ETagFile.class);
	/**
	 * Placeholder instance with no checksum, an empty name and an empty signature; its hashCode
	 * field is null, so getHashCode returns null for it.
	 */
	public static final ETagFile EMPTY_FILE = new ETagFile(null, "", new byte[0], null, null);
	private final HashCode hashCode;
	private final byte[] hashCodeBytes;
	private final String name;
	private final byte[] signature;
	private final File signedDocument;
	private final File eTag;

	private ETagFile(byte[] hashCodeBytes, String name, byte[] signature, File signedDocument, File eTag)
	{
		this.hashCodeBytes = hashCodeBytes;
		// Guava's HashCode.fromBytes rejects an empty array, so a stored checksum of zero length
		// fails here and read reports it as a BootstrapException.
		this.hashCode = this.hashCodeBytes == null? null: HashCode.fromBytes(this.hashCodeBytes);
		this.name = name;
		this.signature = signature;
		this.signedDocument = signedDocument;
		this.eTag = eTag;
	}

	public byte[] getHashCodeBytes()
	{
		return hashCodeBytes;
	}

	public HashCode getHashCode()
	{
		return hashCode;
	}

	public String getName()
	{
		return name;
	}

	public byte[] getSignature()
	{
		return signature;
	}

	public File getSignedDocument() { return signedDocument; }
	public File getETag() { return eTag; }

	public static ETagFile fromSignedDocument(File file)
	{
		// Locates the sidecar with HashUtils.toETagFile and keeps the document, so the result can
		// report both files.
		return read(file, HashUtils.toETagFile(file));
	}

	public static ETagFile read(File eTagFile)
	{
		return read(null, eTagFile);
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o) return true;
		if (!(o instanceof ETagFile)) return false;
		ETagFile eTagFile = (ETagFile) o;
		// Only checksum and signature count, so two instances read from differently named files
		// with the same contents are equal.
		return Objects.equal(hashCode, eTagFile.hashCode) &&
			Arrays.equals(signature, eTagFile.signature);
	}

	@Override
	public int hashCode()
	{
		return Objects.hashCode(hashCode, Arrays.hashCode(signature));
	}

	@Override
	public String toString()
	{
		return MoreObjects.toStringHelper(this).add("hashCode", hashCode).add("name", name).toString();
	}

	public static ETagFile read(File signedDocument, File eTag)
	{
		try (FileInputStream fis = new FileInputStream(eTag))
		{
			return read(eTag.getName(), fis, signedDocument, eTag);
		}
		catch (Exception e)
		{
			throw new BootstrapException(String.format("Failed to process eTag file %s", eTag.getAbsolutePath()), e);
		}
	}

	public static ETagFile read(String name, InputStream fis)
	{
		return read(name, fis, null, null);
	}

	@SuppressWarnings("unchecked")
	private static ETagFile read(String name, InputStream fis, File signedDocument, File eTagFile)
	{
		try (ObjectInputStream in = new ObjectInputStream(fis))
		{
			// Deserialization is limited to the listed classes; the trailing !* rejects any other
			// class in the stream.
			in.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.util.ArrayList;java.lang.Object;!*"));
			// The cast is unchecked: elements that are not byte arrays throw ClassCastException
			// when passed to the constructor, and the catch wraps it.
			List<byte[]> t = (List<byte[]>) in.readObject();
			if (t.size() < 2)
			{
				throw new BootstrapException(String.format("eTag file %s is in the incorrect format", name));
			}
			// Elements past the second are ignored, and the name keeps only its last path segment,
			// so "dir/a.etag" becomes "a.etag".
			return new ETagFile(t.get(0), FilenameUtils.getName(name), t.get(1), signedDocument, eTagFile);
		}
		catch (Exception e)
		{
			throw new BootstrapException(String.format("Failed to process eTag file %s", name), e);
		}
	}

	public static void write(ETagFile eTag)
	{
		write(eTag, eTag.getETag());
	}

	public static void write(ETagFile eTag, File file)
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
				// Same order read expects: checksum first, signature second.
				List<byte[]> d = Lists.newArrayList(eTag.getHashCode().asBytes(), eTag.getSignature());
				output.writeObject(d);
				output.flush();
			}
		}
		catch (IOException e)
		{
			throw new BootstrapException(String.format("Failed to write eTag file %s", file.getAbsolutePath()), e);
		}
	}
}
