/*
 * Checks a file and returns bytes from it once verified; the implementations here return null on
 * failure.
 */
package net.belvelor.core.integrity;

import java.io.File;

public interface FileIntegrityProvider
{
	byte[] verify(File file);
}
