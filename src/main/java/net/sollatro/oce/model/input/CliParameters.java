package net.sollatro.oce.model.input;

import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;

import net.sollatro.oce.clients.validator.data.DefineSourceType;
import net.sollatro.oce.model.Dictionaries;
import net.sollatro.oce.model.FormatType;
import net.sollatro.oce.model.RuleFilter;
import net.sollatro.oce.model.StandardFamily;
import net.sollatro.oce.model.StandardType;
import net.sollatro.oce.model.Terminologies;

/**
 * Read side of the command-line configuration, grouped into project, sources, report and other
 * settings. Most values are wrapped in Input, while some flags are returned directly.
 */
public interface CliParameters {
    // ================================================ PROJECT =====================================
    Input<String> getProject();
    Input<String> getStudy();
    Input<String> getDataPackage();
    Input<Integer> getDataPackageId();

    // ================================================ SOURCES =====================================
    Input<String> getGroup();
    Input<Boolean> getSourceCleanup();
    Input<Charset> getEncoding();

    Input<List<String>> getSources();
    /**
     * Sources can also be asked for per standard family, next to the overall list.
     */
    Input<List<String>> getSources(StandardFamily standardFamily);
    Input<String> getDefineFile();
    Input<DefineSourceType> getDefineSourceType();
    Input<FormatType> getSourceFormat();
    Input<StandardType> getStandard();
    Input<String> getStandardVersion();
    Input<RuleFilter> getRuleFilter();
    /**
     * Terminology and dictionary locations are looked up one kind at a time by their enum key.
     */
    Input<String> getTerminology(Terminologies terminology);
    Input<String> getDictionary(Dictionaries dictionary);

    // ================================================ REPORT =====================================
    Input<String> getReport();
    Input<Integer> getReportCutoff();
    /**
     * A plain boolean like help, not an Input.
     */
    boolean isPathCreationRequested();

    EnterpriseInfo getEnterpriseInfo();

    Input<String> getOutput();
    Input<FormatType> getOutputFormat();
    Input<String> getEngineVersion();

    String report();

    // ================================================ OTHER =====================================
    Input<Boolean> listConfiguration();
    boolean help();
    void trace();
    Input<Boolean> isClean();
    Input<String> getSourceComment();
    boolean isUsingAdapter();

    Input<Path> getAscpPath();
    /**
     * Unlike most settings, this is a bare Integer rather than an Input.
     */
    Integer getTransferTargetRate();

    Input<String> getDefineStandard();

    /**
     * Whether imported datasets should be used as validation metadata.
     * @return {@code true} if CLI configuration indicates that imported datasets to be used as validation metadata
     */
    boolean isImportingValidationMetadata();

    /**
     * Whether the upload type should be automatically detected and data should be automatically merged.
     * @return {@code true} if automatic merging is requested
     */
    boolean isAutomerge();

    /**
     * Which variables should be used for <b>value level creation</b>.
     * @return variables for which value level metadata should be created
     */
    Collection<String> getVariablesForValueLevelCreation();
}
