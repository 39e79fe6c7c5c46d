/*
 * Signs a byte array and returns the signature bytes.
 */
package net.belvelor.core.integrity;

public interface FileEncryptionProvider
{
	byte[] getSignature(byte[] data);
}
