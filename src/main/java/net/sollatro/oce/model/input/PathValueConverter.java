/*
 * Turns a command-line option value into an absolute path for jopt-simple, resolving relative
 * values against the working directory.
 */
package net.sollatro.oce.model.input;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;

import joptsimple.ValueConversionException;
import joptsimple.ValueConverter;

public class PathValueConverter implements ValueConverter<Path> {

    @Override
    public Path convert(String value) {
        try {
            return Paths.get(value).toAbsolutePath();
        } catch (InvalidPathException ex) {
            // Rethrown as ValueConversionException so that jopt-simple reports it as a bad option
            // value.
            throw new ValueConversionException("Invalid path: " + value, ex);
        }
    }

    @Override
    public Class<? extends Path> valueType() {
        return Path.class;
    }

    @Override
    public String valuePattern() {
        return null;
    }
}
