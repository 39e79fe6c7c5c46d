package net.sollatro.oce.utils;

import java.util.Collections;
import java.util.List;

/**
 * Immutable: singletonList rejects add, so more agencies need another list type.
 */
public final class Constants {
    private Constants() {}

    /**
     * Agencies whose engines accept a custom source encoding (--source.encoding)
     */
    public static final List<String> AGENCIES_WITH_CUSTOM_ENCODINGS = Collections.singletonList("NMPA");
}
