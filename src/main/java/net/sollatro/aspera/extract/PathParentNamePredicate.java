/*
 * Matches a path whose immediate parent directory has exactly the given name; a path with no
 * parent, or whose parent is a root, never matches.
 */
package net.sollatro.aspera.extract;

import java.nio.file.Path;
import java.util.function.Predicate;

class PathParentNamePredicate implements Predicate<Path> {
	private final String name;
	
	PathParentNamePredicate(String name) {
		this.name = name;
	}
	
	@Override
	public boolean test(Path p) {
		Path parent = p.getParent();
		if (parent == null) {
			return false;
		}
		Path fileName = parent.getFileName();
		return fileName == null ? false : fileName.toString().equals(name);
	}
	
}
