/*
 * Extracts ascp from the jar itself by copying entries whose parent folder is etc or the
 * platform's folder. On POSIX it then sets permissions on the copied binary.
 */
package net.sollatro.aspera.extract;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.util.EnumSet;
import java.util.Set;
import java.util.function.Predicate;

import net.sollatro.aspera.Platform;

class JarAsperaExtractCommand extends AsperaExtractCommand {
	private static final Set<PosixFilePermission> POSIX_PERMISSIONS = EnumSet.of(PosixFilePermission.OWNER_EXECUTE);
	
	private final Path ascpPath;
	private final Platform platform;
	private final Predicate<Path> filter;
	
	JarAsperaExtractCommand(Path extractDir, FileSystem fs, Platform platform) {
		super(extractDir, fs);
		this.platform = platform;
		// If platform.getPath() were "linux", client-redistributables/linux/ascp would pass, as
		// would any entry directly inside an etc folder.
		this.filter = ETC_PARENT.or(new PathParentNamePredicate(this.platform.getPath()));
		ascpPath = this.extractDir.resolve(getAscpBinaryName());
	}
	
	@Override
	public void run() {
		super.run();
		if (platform.isPosix()) {
			try {
				// This replaces the whole permission set with owner-execute, after super.run has
				// copied the file.
				Files.setPosixFilePermissions(ascpPath, POSIX_PERMISSIONS);
			} catch (IOException ex) {
				throw new UncheckedIOException(ex);
			}
		}
	}
	
	@Override
	protected Predicate<Path> getFilter() {
		return filter;
	}
	
	@Override
	protected Path getAscpPath() {
		return ascpPath;
	}
	
	private String getAscpBinaryName() {
		return platform.isPosix() ? "ascp" : "ascp.exe";
	}
	
}
