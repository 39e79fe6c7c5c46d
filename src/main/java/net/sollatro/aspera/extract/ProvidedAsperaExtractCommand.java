/*
 * Uses an ascp binary already on disk. It copies that binary into extractDir, or every regular
 * file beside it when the platform is not POSIX. It then lets the base class copy the jar's etc
 * files and register extractDir's copy of ascp.
 */
package net.sollatro.aspera.extract;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.sollatro.aspera.Platform;

class ProvidedAsperaExtractCommand extends AsperaExtractCommand {
	private final Path providedAscpPath;
	private final Platform platform;
	
	ProvidedAsperaExtractCommand(Path extractDir, FileSystem fs, Platform platform, Path providedAscpPath) {
		super(extractDir, fs);
		this.providedAscpPath = providedAscpPath;
		this.platform = platform;
	}
	
	@Override
	public void run() {
		// providedAscpPath must have a parent directory, and only that directory's direct children
		// are listed.
		try (Stream<Path> paths = Files.list(providedAscpPath.getParent())) {
			paths .filter(this::isFileRequiredForAspera)
						.forEach((path) -> {
							try {
								// COPY_ATTRIBUTES carries file attributes such as modification
								// time over with the copy.
								Files.copy(path, extractDir.resolve(path.getFileName()), StandardCopyOption.COPY_ATTRIBUTES);
							} catch (IOException ex) {
								throw new UncheckedIOException(ex);
							}
						});
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
		super.run();
	}
	
	private boolean isFileRequiredForAspera(Path p) {
		// A null platform falls through to copying every regular file.
		if (platform != null && platform.isPosix()) {
			return p.equals(providedAscpPath);
		}
		return Files.isRegularFile(p);
	}
	
	@Override
	protected Predicate<Path> getFilter() {
		return ETC_PARENT;
	}
	
	@Override
	protected Path getAscpPath() {
		return extractDir.resolve(providedAscpPath.getFileName());
	}
	
}
