/*
 * Splits a config name into standard, version and filter parts with regular expressions, and
 * pushes one ConfigEvent per parse call to each registered listener. Names containing a digit use
 * the versioned pattern and other names use the no-version pattern. If that pattern fails, the
 * standard-plus-version pattern is tried, and a name matching neither is sent as a custom event.
 * Listeners live in an instance list, so the static helper builds a fresh parser holding a single
 * listener.
 */
package net.belvelor.core.utils.config;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.belvelor.core.events.EventListener;
import net.belvelor.core.model.ConfigEvent;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Parser {
    public static final String UNKNOWN_VALUE = "unknown";
    private static final Logger LOGGER = LoggerFactory.getLogger(Parser.class);
    /**
     * Group 1 is the standard: letters, spaces, hyphens and dots ending in a letter. Group 2 is a
     * version of up to four digit runs joined by dots.
     */
    private static final String STANDARD_PATTERN_STRING = "([a-zA-Z \\-\\.]+[a-zA-Z])\\D*(\\d+\\.*\\d*\\.*\\d*\\.*\\d*)";
    private static final Pattern STANDARD_PATTERN = Pattern.compile(STANDARD_PATTERN_STRING);
    /**
     * The appended * quantifies the version group, so it may be absent, and an optional
     * letters-only filter follows as group 3. For "PCI DSS 3.2.1 strict" this gives standard "PCI
     * DSS", version "3.2.1" and filter "strict".
     */
    private static final Pattern CONFIG_PATTERN = Pattern.compile(STANDARD_PATTERN_STRING + "*\\W*([a-zA-Z]+[a-zA-Z])*.*");
    /**
     * Group 2 is the filter here, since there is no version group.
     */
    private static final Pattern CONFIG_PATTERN_NO_VERSION = Pattern.compile("([a-zA-Z \\-\\.]+[a-zA-Z])\\W*([a-zA-Z]+[a-zA-Z])*.*");
    private static final Pattern HAS_DIGIT = Pattern.compile("\\d+");
    private List<EventListener<ConfigEvent>> eventListeners = Lists.newArrayList();

    public void addListener(EventListener<ConfigEvent> listener) {
        if (listener != null) {
            eventListeners.add(listener);
        }
    }

    /**
     * Parses a config name into its standard, version and filter parts and sends the result to the listeners.
     *
     * @param name - the config name
     */
    public void parse(String name) {
        if (StringUtils.isBlank(name)) {
            send(ConfigEvent.unknown().build());
            return;
        }
        Matcher matcher;
        // A name containing digits is expected to carry a version
        boolean hasVersion;
        if (HAS_DIGIT.matcher(name).find()) {
            matcher = CONFIG_PATTERN.matcher(name);
            hasVersion = true;
        } else {
            matcher = CONFIG_PATTERN_NO_VERSION.matcher(name);
            hasVersion = false;
        }
        // The fallback needs digits, so it can only match names that took the versioned branch;
        // for example, "a" fails both patterns and becomes a custom event.
        if (!matcher.find()) {
            matcher = STANDARD_PATTERN.matcher(name);
            if (!matcher.find()) {
                LOGGER.warn("Using custom standard '{}'", name);
                send(ConfigEvent.custom(name).build());
                return;
            }
        }
        ConfigEvent.Builder builder = ConfigEvent.unknown();
        // groupCount counts the groups in the pattern, not the groups that matched, so an optional
        // group that did not take part is read as null and passed to the builder.
        int groupCnt = matcher.groupCount();
        if (groupCnt > 1) {
            builder.withStandard(matcher.group(1));   // standard
        }
        // With the no-version pattern groupNum stays 2, so group 2 is the filter; with a versioned
        // pattern the filter is group 3, and the two-group fallback sets no filter.
        int groupNum = 2;
        if (hasVersion && groupCnt >= groupNum) {
            builder.withVersion(matcher.group(groupNum));    // version
            groupNum++;
        }
        if (groupCnt >= groupNum) {
            builder.withFilter(matcher.group(groupNum));     // filter
        }
        send(builder.build());
    }

    private void send(ConfigEvent event) {
        for (EventListener<ConfigEvent> listener : eventListeners) {
            listener.pushEvent(event);
        }
    }

    public static void parse(String name, EventListener<ConfigEvent> listener) {
        Parser parser = new Parser();
        parser.addListener(listener);
        parser.parse(name);
    }

    /**
     * The comparison ignores case, and a null value gives false.
     */
    public static boolean isUnknown(String value) {
        return UNKNOWN_VALUE.equalsIgnoreCase(value);
    }
}
