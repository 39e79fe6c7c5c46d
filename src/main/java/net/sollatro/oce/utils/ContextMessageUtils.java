package net.sollatro.oce.utils;

import org.apache.commons.lang3.StringUtils;

public final class ContextMessageUtils {
    private ContextMessageUtils() {}

    /**
     * @param label the progress label, a file name
     * @return true if the label does not name an xml file
     */
    public static boolean isNotXMLFile(String label) {
        // Trimming first means trailing spaces cannot hide the extension. A null label yields
        // true.
        return !StringUtils.endsWithIgnoreCase(StringUtils.trim(label), ".xml");
    }
}
