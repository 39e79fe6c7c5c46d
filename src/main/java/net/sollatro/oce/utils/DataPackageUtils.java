/*
 * Links data package metadata mappers with release records, chiefly to fill in versions the user
 * did not supply. createMap is a reducer that groups incoming releases by the mapper their label
 * resolves to, keeping only mappers with no version set in the user's package. putLatestVersion
 * then writes the newest release of each group into the builder as a calculated value, while
 * toRelease and setVersion convert between the two forms.
 */
package net.sollatro.oce.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.sollatro.oce.clients.core.data.AbstractRelease;
import net.sollatro.oce.clients.core.data.Release;
import net.sollatro.oce.clients.dictionary.data.DictionaryResponse;
import net.sollatro.oce.exceptions.CLIException;
import net.sollatro.oce.exceptions.DataExceptions;
import net.sollatro.oce.exceptions.ValidationExceptions;
import net.sollatro.oce.model.Dictionaries;
import net.sollatro.oce.model.StandardType;
import net.sollatro.oce.model.Terminologies;
import net.sollatro.oce.model.Valuable;
import net.sollatro.oce.model.datapackage.DataPackage;
import net.sollatro.oce.model.datapackage.MetadataMapper;
import net.sollatro.oce.model.input.Input;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.functions.Func2;

public final class DataPackageUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(DataPackageUtils.class);

    /**
     * Presents a mapper as a release that is always active, using the mapper's value as its label
     * and reading the version from the package on each call.
     */
    public static <T extends MetadataMapper & Valuable> Release toRelease(T mapper, DataPackage dataPackage) {
        return new AbstractRelease() {
            @Override
            public String getLabel() {
                return mapper.getValue();
            }
            @Override
            public String getVersion() {
                return mapper.getVersion(dataPackage).get();
            }
            @Override
            public Boolean getActive() {
                return true;
            }
        };
    }

    /**
     * Resolves the release label to a mapper and stores the release version on the builder as a
     * plain string input; an unknown label fails in toMapper.
     */
    public static MetadataMapper setVersion(Release release, DataPackage.Builder builder) {
        MetadataMapper mapper = toMapper(release.getLabel());
        mapper.setVersion( Input.asString( release.getVersion() ), builder);
        return mapper;
    }

    private static MetadataMapper toMapper(String value) {
        // Terminologies are tried first, then dictionaries, then standard types; the first
        // non-null match wins, and no match fails with UNDEFINED_RELEASE_VERSION.
        MetadataMapper mapper = Terminologies.toMapper(value);
        if(mapper == null) {
            mapper = Dictionaries.toMapper(value);
        }
        if(mapper == null) {
            mapper = StandardType.toMapper(value);
        }
        return CliPreconditions.checkProvided(mapper, DataExceptions.UNDEFINED_RELEASE_VERSION,
                String.format("Release version for value=%s is undefined", value));
    }

    public static <T extends Release> Func2<Map<MetadataMapper, List<Release>>, T, Map<MetadataMapper, List<Release>>>
    createMap(DataPackage userInput) {
        return new Func2<Map<MetadataMapper, List<Release>>, T, Map<MetadataMapper, List<Release>>>() {
            @Override
            public Map<MetadataMapper, List<Release>> call(Map<MetadataMapper, List<Release>> map, T response) {
                // The null dictionary placeholder is skipped, leaving the map untouched.
                if(response == DictionaryResponse.NULL_RESPONSE) {
                    return map;
                }
                MetadataMapper mapper;
                try {
                    mapper = toMapper(response.getLabel());
                } catch(CLIException ex) {
                    // Only an unknown label is tolerated, and its release is grouped under
                    // UNDEFINED_MAPPER; any other CLIException propagates.
                    if(ex.getCode() != DataExceptions.UNDEFINED_RELEASE_VERSION) {
                        throw ex;
                    }
                    LOGGER.info("Unknown terminology or dicitonary '{}'. Continue using '{}'",
                            response, MetadataMapper.UNDEFINED_MAPPER.getValue());
                    mapper = MetadataMapper.UNDEFINED_MAPPER;
                }
                Input<String> ver = mapper.getVersion(userInput);
                // A version given by the user takes priority, so releases for that mapper are not
                // collected and putLatestVersion does not override it.
                if(!ver.isProvided()) {
                    List<Release> lst = map.computeIfAbsent( mapper, k -> new ArrayList<>() );
                    lst.add(response);
                }
                return map;
            }
        };
    }

    public static DataPackage.Builder putLatestVersion(Map<MetadataMapper, List<Release>> map,
                                                       DataPackage.Builder builder) {
        for(Map.Entry<MetadataMapper, List<Release>> e : map.entrySet()) {
            final Release latest = getLatestVersion(e.getValue(), e.getKey().isNumeric());
            builder = e.getKey().setVersion(Input.asCalculated( latest.getVersion() ), builder);
        }
        return builder;
    }

    private static Release getLatestVersion(List<Release> releases, boolean isNumeric) {
        if(releases == null || releases.isEmpty()) {
            return null;
        }
        // Sorts in descending order so the newest release comes first. Numeric versions compare by
        // value times 100, truncated to int: comparing 1.5 with 2.0 gives 50, which places 2.0
        // first, and a difference below one hundredth truncates to 0, so the two tie. Unparsable
        // numeric versions fall back to descending text order, where 2020 sorts before 2019.
        Collections.sort(releases, new Comparator<Release>() {
            @Override
            public int compare(Release o1, Release o2) {
                if(o2.getVersion() == null) {
                    return 1;
                }
                try {
                    if(isNumeric) {
                        return (int)( 100*Double.parseDouble(o2.getVersion()) - 100*Double.parseDouble(o1.getVersion()));
                    }
                } catch (Exception ex) {
                    // ignore parsing error. Expect text
                    LOGGER.warn("Expecting numeric version but got '{}' and '{}'. Default to text compare",
                            o2.getVersion(), o1.getVersion());
                }
                return o2.getVersion().compareTo( o1.getVersion() );
            }
        });
        // The list passed in is sorted in place.
        return releases.get(0);
    }

    private DataPackageUtils() {}


    public static String getSourcePath(DataPackage dataPackage) {
        // Returns the word empty when there is no package or no source.
        return dataPackage == null || dataPackage.getSource() == null ?
                "empty" : dataPackage.getSource().getAbsolutePath();
    }

    public static void validateCreate(DataPackage dataPackage) {
        // Requires both a non-empty standard and a standard version string, and CliPreconditions
        // reports each case with its own validation code.
        CliPreconditions.checkState(!dataPackage.getStandard().isEmpty(), ValidationExceptions.REQUIRED_STANDARD);
        CliPreconditions.checkString(dataPackage.getStandardVersion().get(),
                ValidationExceptions.REQUIRED_STANDARD_VERSION);
    }

    public static String getTerminologyName(String name, String version) {
        // A blank name yields the version alone; otherwise the two are joined by a space, so name
        // X with version 2 gives X 2.
        if(StringUtils.isBlank(name)) {
            return version;
        }
        return name+" "+version;
    }

    public static boolean isBlankRelease(String name, String version) {
        // True only when both name and version are blank; one blank field alone is not enough.
        if(StringUtils.isBlank(name) && StringUtils.isBlank(version)) {
            return true;
        }
        return false;
    }
}
