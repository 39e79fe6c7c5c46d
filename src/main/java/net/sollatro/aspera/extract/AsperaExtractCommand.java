/*
 * Copies Aspera client files bundled under client-redistributables in the running jar into
 * extractDir, then registers the extracted ascp path with Environment. newInstance opens the jar
 * as a file system and picks a subclass by whether an ascp path was given. Subclasses supply the
 * copy filter and the ascp location. Close the command afterwards to release the jar file system.
 */
package net.sollatro.aspera.extract;

import com.valrinex.faspmanager.Environment;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.sollatro.aspera.Platform;

import org.apache.commons.io.IOUtils;

public abstract class AsperaExtractCommand implements Runnable, AutoCloseable {
	protected static final Predicate<Path> ETC_PARENT = new PathParentNamePredicate("etc");
	
	protected final Path extractDir;
	protected final FileSystem fs;
	
	protected AsperaExtractCommand(Path extractDir, FileSystem fs) {
		this.extractDir = extractDir;
		this.fs = fs;
	}
	
	@Override
	public void run() {
		// The walk includes directories too; the filter picks which entries get copied.
		try (Stream<Path> paths = Files.walk(fs.getPath("client-redistributables"))) {
			paths .filter(getFilter())
						.forEach((path) -> {
							// Only the file name is kept, so jar folders are flattened; the copy
							// fails if that name already exists in extractDir.
							Path destination = extractDir.resolve(path.getFileName().toString());
							try (InputStream in = IOUtils.buffer(Files.newInputStream(path))) {
								Files.copy(in, destination);
							} catch (IOException ex) {
								throw new UncheckedIOException(ex);
							}
						});
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
		// This runs after every copy, so the registered file is already in place.
		Environment.setFasp2ScpPath(getAscpPath().toString());
	}
	
	@Override
	public void close() {
		try {
			fs.close();
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
	}
	
	protected abstract Predicate<Path> getFilter();
	
	protected abstract Path getAscpPath();
	
	public static AsperaExtractCommand newInstance(Path extractDir, Path ascp) {
		FileSystem fs = getRunningJarFileSystem();
		Platform platform = Platform.getPlatform();
		
		if (ascp == null) {
			return new JarAsperaExtractCommand(extractDir, fs, platform);
		}
		return new ProvidedAsperaExtractCommand(extractDir, fs, platform, ascp);
	}
	
	private static FileSystem getRunningJarFileSystem() {
		// The class must be loaded from a jar file, and opening the same jar file system again
		// before close() fails.
		final String path = AsperaExtractCommand.class.getProtectionDomain().getCodeSource().getLocation().getFile();
		try {
			return FileSystems.newFileSystem(URI.create("jar:file:" + path), Collections.emptyMap());
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
	}
	
}
