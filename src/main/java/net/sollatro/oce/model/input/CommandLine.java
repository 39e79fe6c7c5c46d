/*
 * Turns a raw argument array into typed settings for a validation run. Every option is registered
 * on one static jopt-simple OptionParser, the constructor parses the array once, and most
 * CliParameters queries read the stored OptionSet. Most getters wrap what they read in an Input,
 * using asInput, asString, asDefault or asCalculated, so callers can tell a value given on the
 * command line from a fallback. EnumMap tables keyed by StandardFamily, Terminologies and
 * Dictionaries send each per-family or per-dictionary request to its option. The constructor must
 * finish before any getter runs; report() rebuilds the command line with the API key masked, and
 * help() prints usage and can also write a tab-separated requirements listing.
 */
package net.sollatro.oce.model.input;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import joptsimple.OptionException;
import joptsimple.OptionParser;
import joptsimple.OptionSet;
import joptsimple.OptionSpec;
import joptsimple.util.RegexMatcher;

import net.belvelor.core.Versions;
import net.sollatro.oce.clients.validator.data.DefineSourceType;
import net.sollatro.oce.exceptions.CLIException;
import net.sollatro.oce.exceptions.DataExceptions;
import net.sollatro.oce.exceptions.SystemExceptions;
import net.sollatro.oce.exceptions.ValidationExceptions;
import net.sollatro.oce.model.CharsetConverter;
import net.sollatro.oce.model.Dictionaries;
import net.sollatro.oce.model.FormatType;
import net.sollatro.oce.model.RuleFilter;
import net.sollatro.oce.model.StandardFamily;
import net.sollatro.oce.model.StandardType;
import net.sollatro.oce.model.Terminologies;
import net.sollatro.oce.utils.CliPreconditions;
import net.sollatro.oce.utils.DataSources;
import net.sollatro.oce.utils.HelpPrinter;
import net.sollatro.oce.utils.ResourceUtils;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandLine implements CliParameters {
    
    /**
     * Removes one leading and one trailing character from the class made of double quote, pipe and
     * single quote. getSourceComment uses it so that a value such as 'Batch 3' is kept as Batch 3.
     */
    private static final Pattern TEXT_QUALIFIERS = Pattern.compile("^[\"|']|[\"|']$");
    /**
     * Group 1 keeps the option name together with its separator, either an equals sign or
     * whitespace. Only the run of non-space characters after it is replaced when report() masks
     * the joined arguments.
     */
    private static final Pattern API_KEY_VALUE = Pattern.compile("(--api\\.key(?:=|\\s+))\\S+");
    
    /**
     * getSourceComment checks this bound after removing quotes, so the limit applies to the
     * unquoted text only.
     */
    private static final int MAX_COMMENT_LENGTH = 255;
    
    /*
     * Logger
     * 
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(CommandLine.class);
    
    /*
     * Command option requirement number mapping
     * 
     */
    private static final Map<String, String> REQUIREMENTS = new HashMap<String, String>();
    
    static {
        // Keys are option names without the leading dashes, which is the form help() extracts from
        // each help line. Options with no entry here, such as datapackage.id or source.qrs, are
        // written to the requirements file under their own name instead.
        REQUIREMENTS.put("adapter", "CLI-100");
        REQUIREMENTS.put("api.key", "CLI-101");
        REQUIREMENTS.put("cdisc.ct.adam.version", "CLI-102");
        REQUIREMENTS.put("cdisc.ct.sdtm.version", "CLI-103");
        REQUIREMENTS.put("cdisc.ct.send.version", "CLI-104");
        REQUIREMENTS.put("clean", "CLI-105");
        REQUIREMENTS.put("config", "CLI-106");
        REQUIREMENTS.put("create.always", "CLI-107");
        REQUIREMENTS.put("datapackage", "CLI-108");
        REQUIREMENTS.put("engine.version", "CLI-110");
        REQUIREMENTS.put("filter", "CLI-111");
        REQUIREMENTS.put("group", "CLI-112");
        REQUIREMENTS.put("help", "CLI-113");
        REQUIREMENTS.put("list.config", "CLI-114");
        REQUIREMENTS.put("loinc.version", "CLI-115");
        REQUIREMENTS.put("meddra.version", "CLI-116");
        REQUIREMENTS.put("ndf-rt.version", "CLI-117");
        REQUIREMENTS.put("output", "CLI-118");
        REQUIREMENTS.put("project", "CLI-120");
        REQUIREMENTS.put("report", "CLI-121");
        REQUIREMENTS.put("report.cutoff", "CLI-122");
        REQUIREMENTS.put("report.type", "CLI-123");
        REQUIREMENTS.put("snomed.version", "CLI-124");
        REQUIREMENTS.put("source", "CLI-125");
        REQUIREMENTS.put("source.adam", "CLI-126");
        REQUIREMENTS.put("source.bimo", "CLI-127");
        REQUIREMENTS.put("source.comment", "CLI-129");
        REQUIREMENTS.put("source.define", "CLI-130");
        REQUIREMENTS.put("source.delimiter", "CLI-131");
        REQUIREMENTS.put("source.encoding", "CLI-132");
        REQUIREMENTS.put("source.format", "CLI-133");
        REQUIREMENTS.put("source.sdtm", "CLI-136");
        REQUIREMENTS.put("source.send", "CLI-137");
        REQUIREMENTS.put("standard", "CLI-138");
        REQUIREMENTS.put("standard.version", "CLI-139");
        REQUIREMENTS.put("study", "CLI-140");
        REQUIREMENTS.put("unii.version", "CLI-141");
        REQUIREMENTS.put("web.host", "CLI-142");
        REQUIREMENTS.put("whodrug.version", "CLI-143");
        REQUIREMENTS.put("local.temp.folder", "CLI-144");
    }
    
    /**
     * Every spec below registers on this one shared parser during class initialisation, so it must
     * be declared before them. help() changes its formatter, and that change stays in effect for
     * later use.
     */
    private static final OptionParser PARSER = new OptionParser();
    
    /**
     * jopt-simple returns null from value() when an option is absent. Getters such as getProject
     * pass that null on to Input.asString unchanged.
     */
    private static final OptionSpec<String> PROJECT = //
            PARSER.accepts("project", "Name of project. Required.").withRequiredArg();

    private static final OptionSpec<String> STUDY = //
            PARSER.accepts("study", "Name of study. Required.").withRequiredArg();
            
    private static final OptionSpec<String> GROUP = //
            PARSER.accepts("group", "Optional. Group name to assign access to. Only use when creating or updating " + //
                                    " a data package within Enterprise.").withRequiredArg();
    
    private static final OptionSpec<String> DATA_PACKAGE = //
            PARSER.accepts("datapackage", //
                           "Free text value representing the data package name. "
                                    + "Optional. If not provided, the value used for the standard name is used. "
                                    + "Examples: ADaMIG, SDTMIG, SENDIG, BIMO").withRequiredArg();
    
    /**
     * Typed as Integer, so getDataPackageId receives an already converted number rather than text.
     */
    private static final OptionSpec<Integer> DATA_PACKAGE_ID = //
            PARSER.accepts("datapackage.id", //
                           "Enterprise ID for the data package. Optional. If not provided, project/study/datapackage values will be used.")
                  .withRequiredArg().ofType(Integer.class);
    
    /*
     * User Study Adapter options
     * 
     */
    private static final OptionSpec<Boolean> STUDY_ADAPTER = //
            PARSER.accepts("adapter", //
                           "Flag specifies if an adapter is used to import a custom format.\nDefault: false.")
                  .withOptionalArg().ofType(Boolean.class);
            
    /**
     * Semicolon-separated paths arrive as separate entries from SOURCE_ADAM.values. The ADaM entry
     * of SOURCE_GETTER_MAP hands that list back as it is.
     */
    private static final OptionSpec<String> SOURCE_ADAM = //
            PARSER.accepts("source.adam", //
                           "Path to source ADaM data files. Can contain directories or individual files separated by semicolons. Examples:\n"
                                    + "--source.adam=aspera://c:\\mydata\n" + //
                                    "--source.adam=aspera:///home/user/mydata\n" + //
                                    "--source.adam=aspera://data.zip\n" + //
                                    "--source.adam=aspera://./data/\n" + //
                                    "--source.adam=lsaf:///root/study/studydata\n" + //
                                    "--source.adam=lsaf:///root/study/studydata/ae.xpt;lsaf:///root/study/studydata/lb.xpt;\n")
                  .withRequiredArg().withValuesSeparatedBy(';');

    private static final OptionSpec<String> SOURCE_SDTM = //
            PARSER.accepts("source.sdtm", //
                           "Path to source SDTM data files. Can contain directories or individual files separated by semicolons. "
                                    + "This can be used for SDTM validations or to provide SDTM data as a reference when "
                                    + "validating ADaM data. Examples:\n" + //
                                    "--source.sdtm=aspera://c:\\mydata \n" + //
                                    "--source.sdtm=aspera://data.zip \n" + //
                                    "--source.sdtm=aspera://./data/").withRequiredArg().withValuesSeparatedBy(';');

    private static final OptionSpec<String> SOURCE_BIMO = //
            PARSER.accepts("source.bimo", //
                           "Path to source BIMO data files. Can contain directories or individual files separated by semicolon."
                                    + " Examples:\n" + //
                                    "--source.bimo=aspera://c:\\mydata\n" + //
                                    "--source.bimo=aspera://data.zip\n" + //
                                    "--source.bimo=aspera://./data/").withRequiredArg().withValuesSeparatedBy(';');
    
    private static final OptionSpec<String> SOURCE_SEND = //
            PARSER.accepts("source.send", //
                           "Path to source SEND data files. Can contain directories or individual files separated by semicolon."
                                    + " Examples:\n" + //
                                    "--source.send=aspera://c:\\mydata\n" + //
                                    "--source.send=aspera://data.zip\n" + //
                                    "--source.send=aspera://./data/").withRequiredArg().withValuesSeparatedBy(';');

    private static final OptionSpec<String> SOURCE_QRS = //
            PARSER.accepts("source.qrs", //
                           "Path to source QRS data files. Can contain directories or individual files separated by semicolon. \n" +
                           "Only use when creating or modifying a data package during a validation in P21 Enterprise.").withRequiredArg().withValuesSeparatedBy(';');

    /**
     * Holds either one of the two keywords that getDefineSourceType checks, or a path. It is
     * single-valued, so the DEFINE entry of SOURCE_GETTER_MAP wraps it into a one-element list.
     */
    private static final OptionSpec<String> SOURCE_DEFINE = //
            PARSER.accepts("source.define", //
                           "Mechanism to obtain a Define.xml: \n" + //
                                   "\"define-designer\": Use the define.xml currently in P21 Enterprise. \n" + //
                                   "\"define-designer-published\": Use the published version of define.xml currently in P21 Enterprise. \n" + //
            						"\"aspera://./define.xml\": Upload a define.xml using Aspera.\n" + //
                                    "\"./define.xml\": Upload a define.xml using HTTPS. \n" + //
                                    "\"/tmp/\": If only a path is provided, the filename \"define.xml\" is assumed.").withRequiredArg();
            
    /**
     * Converted by FormatType.converter(). getSourceFormat falls back to FormatType.UNKNOWN_FORMAT
     * when this option is absent.
     */
    private static final OptionSpec<FormatType> SOURCE_FORMAT = //
            PARSER.accepts("source.format", //
                           "File format.").withRequiredArg().ofType(FormatType.class)
                  .withValuesConvertedBy(FormatType.converter());
            
    /**
     * Converted to a Charset by CharsetConverter. getEncoding wraps the result without any
     * fallback.
     */
    private static final OptionSpec<Charset> SOURCE_ENCODING = //
            PARSER.accepts("source.encoding", //
                           "Encoding to use for validation of SAS Transport files - for NMPA Validations only. \n" +
                           "Default: UTF-8. \n" + 
                           "Valid values: \"UTF-8\", \"EUC-CN\", \"GB2312\", \"GBK\", \"MS936\", \"CP936\", \"GB18030\", \"Big5\"").withRequiredArg().withValuesConvertedBy(new CharsetConverter());
            
    private static final OptionSpec<String> SOURCE_COMMENT = //
            PARSER.accepts("source.comment", //
                           "Comment describing source data." + //
                                   "Only use when creating or modifying a data package during a validation in P21 Enterprise.").withRequiredArg();
            
    private static final OptionSpec<String> STANDARD = //
            PARSER.accepts("standard", //
                           "Standard to validate against. " + //
                                   "Examples: \"SDTM\", \"ADaM\". Only use when creating or modifying a data package during a validation in P21 Enterprise.").withRequiredArg();
    
    private static final OptionSpec<String> STANDARD_VERSION = //
            PARSER.accepts("standard.version", //
                           "Version of standard. " + //
                                   "Examples: \"3.1\", \"3.2\".Only use when creating or modifying a data package during a validation in P21 Enterprise.").withRequiredArg();
            
    /**
     * Converted by RuleFilter.converter(). getRuleFilter supplies RuleFilter.ALL when this option
     * is absent.
     */
    private static final OptionSpec<RuleFilter> FILTER = //
            PARSER.accepts("filter", //
                           "Filter to apply for a standard. Defaults to ALL.").withRequiredArg().ofType(RuleFilter.class)
                  .withValuesConvertedBy(RuleFilter.converter());
            
    private static final OptionSpec<String> CDISC_CT_ADAM_VERSION = //
            PARSER.accepts("cdisc.ct.adam.version", //
                           "Version of ADaM controlled terminology.\nDefaults to latest version. Only use when creating or modifying a data package during a validation in P21 Enterprise.")
                  .withRequiredArg();
            
    private static final OptionSpec<String> CDISC_CT_SDTM_VERSION = //
            PARSER.accepts("cdisc.ct.sdtm.version", //
                           "Version of SDTM CDISC controlled terminology.\nDefaults to latest version. Only use when creating or modifying a data package during a validation in P21 Enterprise.")
                  .withRequiredArg();

    private static final OptionSpec<String> CDISC_CT_SEND_VERSION = //
            PARSER.accepts("cdisc.ct.send.version", //
                           "Version of SEND CDISC controlled terminology.\nDefaults to latest version. Only use when creating or modifying a data package during a validation in P21 Enterprise.")
                  .withRequiredArg();
            
    private static final OptionSpec<String> MEDDRA_VERSION = //
            PARSER.accepts("meddra.version", //
                           "Version of MedDRA dictionary.\nDefaults to latest version. Only use when creating or modifying a data package during a validation in P21 Enterprise.").withRequiredArg();
            
    private static final OptionSpec<String> NDF_RT_VERSION = //
            PARSER.accepts("ndf-rt.version", //
                           "Version of NDF-RT dictionary.\nDefaults to latest version. Only use when creating or modifying a data package during a validation in P21 Enterprise.").withRequiredArg();
            
    private static final OptionSpec<String> SNOMED_VERSION = //
            PARSER.accepts("snomed.version", //
                           "Version of SNOMED dictionary.\nDefaults to latest version. Only use when creating or modifying a data package during a validation in P21 Enterprise.")
                  .withRequiredArg();
            
    private static final OptionSpec<String> UNII_VERSION = //
            PARSER.accepts("unii.version", //
                           "Version of UNII dictionary.\nDefaults to latest version. Only use when creating or modifying a data package during a validation in P21 Enterprise.")
                  .withRequiredArg();
            
    private static final OptionSpec<String> WHODRUG_VERSION = //
            PARSER.accepts("whodrug.version", //
                           "Version of WHODrug dictionary.\nThis is optional parameter. Only use when creating or modifying a data package during a validation in P21 Enterprise.")
                  .withRequiredArg();
            
    private static final OptionSpec<String> LOINC_VERSION = //
            PARSER.accepts("loinc.version", //
                           "Version of LOINC dictionary.\nThis is optional parameter. Only use when creating or modifying a data package during a validation in P21 Enterprise.").withRequiredArg();
            
    private static final OptionSpec<String> REPORT = //
            PARSER.accepts("report", //
                           "Path and file name to where the report will be saved.").withRequiredArg();
            
    /**
     * Kept as a string here. getReportCutoff converts it through Input.asInteger and passes 1000
     * as the fallback.
     */
    private static final OptionSpec<String> REPORT_CUTOFF = //
            PARSER.accepts("report.cutoff", //
                           "Number of times a record detail is printed per issue. For no limit specify 0.").withRequiredArg();
            
    /**
     * Takes an optional Boolean, so with isOn a bare --create.path counts as on, and only an
     * explicit false turns it off.
     */
    private static final OptionSpec<Boolean> CREATE_PATH = //
            PARSER.accepts("create.path", //
                           "Flag to allow creating a new path for a report or file output. If this is not provided "
                                    + "and a path to a report or other output does not exist, the ECLI will return an error.")
                  .withOptionalArg().ofType(Boolean.class);
            
    private static final OptionSpec<String> SOURCE = //
            PARSER.accepts("source", //
                           "Path to source data files. Can contain directories or individual files separated"
                                    + " by semicolon. Path and file name to Excel specification.").withRequiredArg()
                  .withValuesSeparatedBy(';');

    private static final OptionSpec<String> OUTPUT = //
            PARSER.accepts("output", "Path to output directory or file. If exporting a Define.xml, this must be set.").withRequiredArg();
            
    private static final OptionSpec<String> API_KEY = //
            PARSER.accepts("api.key", "Enterprise API key").withRequiredArg();

    private static final OptionSpec<String> WEB_HOST = //
            PARSER.accepts("web.host", "Enterprise URL").withRequiredArg();

    /**
     * Read as a string and turned into a Boolean by Input.asBool in listConfiguration.
     */
    private static final OptionSpec<String> LIST_CONFIG = //
            PARSER.accepts("list.config", "List Enterprise configuration.").withRequiredArg();

    private static final OptionSpec<String> CREATE_ALWAYS = //
            PARSER.accepts("create.always", //
                           "Create a new project, study, and data package if the specified values do not already exist in the system.\nDefault: true")
                  .withRequiredArg();
                  
    /**
     * Only its presence is checked, in help().
     */
    private static final OptionSpec<Void> HELP_OPTION = //
            PARSER.accepts("help", "Display help").forHelp();

    private static final OptionSpec<String> ENGINE_VERSION = //
            PARSER.accepts("engine.version", //
                           "Version of the engine. E.g.: \"FDA 2010.1\". \nOnly use when creating or modifying a data package during a validation in P21 Enterprise.").withRequiredArg();
            
    /**
     * Read as a string and turned into a Boolean by Input.asBool in isClean, with false as the
     * fallback.
     */
    private static final OptionSpec<String> CLEAN = PARSER.accepts("clean", "Clean all output before the run")
                                                          .withRequiredArg();
                                                          
    /**
     * Converted to a Path by PathValueConverter. getAscpPath reports an absent value as a default
     * of null.
     */
    private static final OptionSpec<Path> ASCP_PATH = //
            PARSER.accepts("ascp.path", //
                           "Path to the ascp binary")
                  .withRequiredArg().withValuesConvertedBy(new PathValueConverter());
                  
    /**
     * Read through isOn by useLocalTempDir, which the constructor calls right after parsing.
     */
    private static final OptionSpec<Boolean> TEMP_DIR_OPTION = //
            PARSER.accepts("local.temp.folder", //
                           "Use the current working directory for temporary files.").withOptionalArg()
                  .ofType(Boolean.class);
    
    /**
     * Returned as a raw Integer by getTransferTargetRate, so an absent option reaches the caller
     * as null.
     */
    private static final OptionSpec<Integer> TRANSFER_TARGET_RATE = //
            PARSER.accepts("transfer.target.rate", //
                           "The target transfer rate in KBPS. If this value is set to 0 the maximum "
                                    + "transfer rate will be used. If this value is above the maximum "
                                    + "transfer rate it will be reduced to the maximum amount.").withRequiredArg()
                  .ofType(Integer.class);
    
    /**
     * The value must satisfy the RegexMatcher pattern. getDefineStandard turns a failed read of it
     * into a CLIException.
     */
    private static final OptionSpec<String> DEFINE_STANDARD = //
            PARSER.accepts("define.standard", //
                            "Define-XML Standard Version")
                    .withRequiredArg()
                    .withValuesConvertedBy(RegexMatcher.regex("2.0|2.1"));
    
    /**
     * Only its presence matters. isImportingValidationMetadata never reads the optional value.
     */
    private static final OptionSpec<String> IMPORT_VALIDATION_METADATA = //
            PARSER.accepts("import.validation.metadata", //
                           "Import Validation Metadata for the specified datapackage.").withOptionalArg();  
            
    /**
     * Presence-only flag read by isAutomerge. Its description is empty, so help output shows no
     * text for it.
     */
    private static final OptionSpec<String> AUTOMERGE = //
    		PARSER.accepts("automerge","").withOptionalArg();
    
    /**
     * Values are split on semicolons. getVariablesForValueLevelCreation returns them, or an empty
     * list.
     */
    private static final OptionSpec<String> CREATE_VALUE_LEVEL_VARIABLES = //
        PARSER.accepts("create.value.level.for", //
                "The variables to create Value Level metadata for").withRequiredArg()
              .withValuesSeparatedBy(';');
	
    /**
     * The regex limits the value to pdf, xml, xlsx or xlsx-by-dataset. When the option is absent,
     * getOutputFormat reports a calculated FormatType.EXCEL.
     */
    private static final OptionSpec<String> OUTPUT_FORMAT = //
        PARSER.accepts("output.format")
              .withRequiredArg()
              .withValuesConvertedBy(RegexMatcher.regex("pdf|xml|xlsx|xlsx-by-dataset"));

    /**
     * getSources(family) looks up this table. A family with no entry is rejected there with
     * UNKNOWN_STANDARD.
     */
    private static final Map<StandardFamily, SourceGetter> SOURCE_GETTER_MAP = new EnumMap<StandardFamily, SourceGetter>(StandardFamily.class);
    
    static {
        // A bound method reference such as SOURCE_SDTM::values evaluates its receiver when this
        // block runs. The spec fields must therefore be initialised earlier in the class text, as
        // they are; a null receiver here would throw during class initialisation.
        SOURCE_GETTER_MAP.put(StandardFamily.SDTM, SOURCE_SDTM::values);
        SOURCE_GETTER_MAP.put(StandardFamily.ADaM, SOURCE_ADAM::values);
        SOURCE_GETTER_MAP.put(StandardFamily.SEND, SOURCE_SEND::values);
        SOURCE_GETTER_MAP.put(StandardFamily.BIMO, SOURCE_BIMO::values);
        
        // This lambda reads SOURCE_DEFINE only when it is called. It returns an empty list instead
        // of null when the option is absent, so callers always get a list.
        SOURCE_GETTER_MAP.put(StandardFamily.DEFINE, (OptionSet arguments) -> {
            String defineFile = SOURCE_DEFINE.value(arguments);
            return defineFile == null ? Collections.emptyList() : Arrays.asList(defineFile);
        });
        // Same pattern as the other families: the semicolon-split values of source.qrs.
        SOURCE_GETTER_MAP.put(StandardFamily.QRS, SOURCE_QRS::values);

        // An undefined standard falls back to the --source option.
        SOURCE_GETTER_MAP.put(StandardFamily.UNDEFINED, SOURCE::values);
    }

    /**
     * Read by getTerminology. Each entry turns the matching option into a trimmed version string.
     */
    private static final Map<Terminologies, StringGetter> TERMINOLOGY_GETTER_MAP = new EnumMap<Terminologies, StringGetter>(
        Terminologies.class);
    
    /**
     * Read by getDictionary. It is built the same way as TERMINOLOGY_GETTER_MAP.
     */
    private static final Map<Dictionaries, StringGetter> DICTIONARY_GETTER_MAP = new EnumMap<Dictionaries, StringGetter>(
        Dictionaries.class);
    
    static {
        // defaultString turns an absent option into an empty string before trim, so the getter
        // never returns null. For example, ' 3.1 ' becomes 3.1, and a missing option becomes an
        // empty string.
        TERMINOLOGY_GETTER_MAP.put(Terminologies.SDTM_CT, (OptionSet arguments) -> StringUtils.defaultString(CDISC_CT_SDTM_VERSION.value(arguments)).trim());
        TERMINOLOGY_GETTER_MAP.put(Terminologies.ADaM_CT, (OptionSet arguments) -> StringUtils.defaultString(CDISC_CT_ADAM_VERSION.value(arguments)).trim());
        TERMINOLOGY_GETTER_MAP.put(Terminologies.SEND_CT, (OptionSet arguments) -> StringUtils.defaultString(CDISC_CT_SEND_VERSION.value(arguments)).trim());
        // BIMO_CT has no option and always yields null. getTerminology therefore passes null to
        // Input.asString for it, unlike the empty string the other entries give.
        TERMINOLOGY_GETTER_MAP.put(Terminologies.BIMO_CT, (OptionSet arguments) -> null);
        // Each dictionary entry follows the terminology pattern: trimmed value, or an empty string
        // when absent.
        DICTIONARY_GETTER_MAP.put(Dictionaries.MedDRA, (OptionSet arguments) -> StringUtils.defaultString(MEDDRA_VERSION.value(arguments)).trim());
        DICTIONARY_GETTER_MAP.put(Dictionaries.SNOMED, (OptionSet arguments) -> StringUtils.defaultString(SNOMED_VERSION.value(arguments)).trim());
        DICTIONARY_GETTER_MAP.put(Dictionaries.NDF_RT, (OptionSet arguments) -> StringUtils.defaultString(NDF_RT_VERSION.value(arguments)).trim());
        DICTIONARY_GETTER_MAP.put(Dictionaries.UNII, (OptionSet arguments) -> StringUtils.defaultString(UNII_VERSION.value(arguments)).trim());
        DICTIONARY_GETTER_MAP.put(Dictionaries.WHODRUG, (OptionSet arguments) -> StringUtils.defaultString(WHODRUG_VERSION.value(arguments)).trim());
        DICTIONARY_GETTER_MAP.put(Dictionaries.LOINC, (OptionSet arguments) -> StringUtils.defaultString(LOINC_VERSION.value(arguments)).trim());
    }

    /**
     * The parsed result, assigned once in the constructor. Nearly every getter reads from it.
     */
    private OptionSet arguments;
    /**
     * The raw array, kept for report(). It is stored before parsing so that the constructor's
     * failure message can show the command line.
     */
    private final String[] args;
    
    public CommandLine(final String[] args) {
        // The array goes through CliPreconditions.checkProvided with REQUIRED_GENERAL before any
        // parsing, and the returned value is what gets stored.
        this.args = CliPreconditions.checkProvided(args, ValidationExceptions.REQUIRED_GENERAL,
                "Command line arguments are not provided");
        try {
            // The failure handler below catches an OptionException raised by this parse.
            arguments = PARSER.parse(args);
            // Both calls read the local.temp.folder flag through isOn, which depends on arguments
            // being assigned on the line above.
            DataSources.getDataSources(this.useLocalTempDir());
            ResourceUtils.getResourceUtils().setUseLocalTempDir(this.useLocalTempDir());
        } catch (OptionException ex) {
            // report() can run here because args was stored before the parse. The failure message
            // therefore carries the masked command line along with the parser's exception.
            throw new CLIException(SystemExceptions.FAILED_ARG_PARSE, report(), ex);
        }
    }
    
    @Override
    public void trace() {
        // The check skips walking the option map when trace logging is off.
        if (LOGGER.isTraceEnabled()) {
            // asMap pairs each spec with its values. options() prints the spec's option names
            // rather than the spec object.
            for (Map.Entry<OptionSpec<?>, List<?>> entry : arguments.asMap().entrySet()) {
                LOGGER.trace("Argument {} has value(s) {}", entry.getKey().options(), entry.getValue());
            }
        }
    }
    
    @Override
    public Input<String> getProject() {
        return Input.asString(PROJECT.value(arguments));
    }
    
    @Override
    public Input<String> getStudy() {
        return Input.asString(STUDY.value(arguments));
    }
    
    @Override
    public Input<String> getGroup() {
        return Input.asString(GROUP.value(arguments));
    }
    
    @Override
    public Input<String> getDataPackage() {
        return Input.asString(DATA_PACKAGE.value(arguments));
    }
    
    @Override
    public Input<Integer> getDataPackageId() {
        return Input.asInteger(DATA_PACKAGE_ID.value(arguments));
    }
    
    @Override
    public Input<Boolean> getSourceCleanup() {
        // Returns a fixed false whatever the arguments are; no option feeds this value.
        return Input.asInput(false);
    }
    
    @Override
    public Input<List<String>> getSources() {
        // Passing null selects the generic --source values in the overload below.
        return getSources(null);
    }
    
    @Override
    public Input<List<String>> getSources(final StandardFamily family) {
        // A null family reads --source directly, which is the same option that
        // StandardFamily.UNDEFINED maps to.
        if (family == null) {
            return Input.asInput(SOURCE.values(arguments));
        }
        
        final SourceGetter getter = SOURCE_GETTER_MAP.get(family);
        
        // A family with no table entry gives a null getter. That null is handed to checkProvided
        // with UNKNOWN_STANDARD and a message naming the family.
        CliPreconditions.checkProvided(getter, DataExceptions.UNKNOWN_STANDARD,
                String.format("Source %s is not mapped", Objects.toString(family)));
                
        return Input.asInput(getter.get(arguments));
    }
    
    @Override
    public Input<String> getDefineFile() {
        return Input.asInput(SOURCE_DEFINE.value(arguments));
    }
    
    @Override
    public Input<DefineSourceType> getDefineSourceType() {
        // The keyword checks come before the isProvided test, so that a keyword such as
        // DEFINE-DESIGNER, matched without regard to case, is not classed as a data file path.
        Input<String> defineFile = getDefineFile();
        
        // equalsIgnoreCase returns false for a null argument. An absent define option therefore
        // fails both keyword tests and reaches the isProvided check.
        if ("define-designer".equalsIgnoreCase(defineFile.get())) {
            return Input.asInput(DefineSourceType.DEFINE_DESIGNER);
        } else if ("define-designer-published".equalsIgnoreCase(defineFile.get())) {
            return Input.asInput(DefineSourceType.DEFINE_DESIGNER_PUBLISHED);
        } else if (defineFile.isProvided()) {
            return Input.asInput(DefineSourceType.DATA_FILE);
        } else {
            // With no define option at all, UNKNOWN is reported as a default rather than as user
            // input.
            return Input.asDefault(DefineSourceType.UNKNOWN);
        }
    }
    
    @Override
    public Input<FormatType> getSourceFormat() {
        // FormatType.UNKNOWN_FORMAT is passed as the fallback for when source.format is absent.
        return Input.asInput(SOURCE_FORMAT.value(arguments), FormatType.UNKNOWN_FORMAT);
    }
    
    @Override
    public Input<StandardType> getStandard() {
        
        Input<String> sStandard = Input.asInput(STANDARD.value(arguments));
        
        // A missing --standard gives StandardType.UNDEFINED marked as a default. Any given text
        // goes through StandardType.fromValue and is reported as input.
        if (!sStandard.isProvided()) {
            return Input.asDefault(StandardType.UNDEFINED);
        }
        return Input.asInput(StandardType.fromValue(sStandard.get()));
    }
    
    @Override
    public Input<String> getStandardVersion() {
        return Input.asString(STANDARD_VERSION.value(arguments));
    }
    
    @Override
    public Input<RuleFilter> getRuleFilter() {
        return Input.asInput(FILTER.value(arguments), RuleFilter.ALL);
    }
    
    @Override
    public Input<String> getTerminology(final Terminologies terminology) {
        
        // Looks up the terminology in TERMINOLOGY_GETTER_MAP. An unmapped terminology yields a
        // null getter.
        final StringGetter getter = TERMINOLOGY_GETTER_MAP.get(terminology);
        
        // A null getter is passed to checkProvided with NOTFOUND_TERMINOLOGY, together with the
        // terminology's name.
        CliPreconditions.checkProvided(getter, DataExceptions.NOTFOUND_TERMINOLOGY,
                String.format("Terminology %s is not mapped", Objects.toString(terminology)));
                
        // For BIMO_CT the getter returns null. For the others it returns a trimmed string, which
        // is empty when the option is absent.
        return Input.asString(getter.get(arguments));
    }
    
    @Override
    public Input<String> getDictionary(final Dictionaries dictionary) {
        
        // Looks up the dictionary in DICTIONARY_GETTER_MAP. An unmapped dictionary yields a null
        // getter.
        final StringGetter getter = DICTIONARY_GETTER_MAP.get(dictionary);
        
        // A null getter is passed to checkProvided with NOTFOUND_DICTIONARY, together with the
        // dictionary's name.
        CliPreconditions.checkProvided(getter, DataExceptions.NOTFOUND_DICTIONARY,
                String.format("Dictionary %s is not mapped", Objects.toString(dictionary)));
                
        return Input.asString(getter.get(arguments));
    }
    
    @Override
    public Input<Path> getAscpPath() {
        final Path ascpPath = ASCP_PATH.value(arguments);
        // When ascp.path is absent, the result is a default of null rather than input, so callers
        // can tell that no path was given.
        if (ascpPath != null) {
            return Input.asInput(ascpPath);
        }
        return Input.asDefault(null);
    }
    
    @Override
    public Input<String> getReport() {
        return Input.asString(REPORT.value(arguments));
    }
    
    @Override
    public Input<Integer> getReportCutoff() {
        // 1000 is the fallback handed to Input.asInteger alongside the raw report.cutoff text.
        return Input.asInteger(REPORT_CUTOFF.value(arguments), 1000);
    }
    
    @Override
    public boolean isPathCreationRequested() {
        // Uses isOn, so a bare --create.path counts as on and --create.path=false counts as off.
        return isOn(CREATE_PATH);
    }
    
    @Override
    public EnterpriseInfo getEnterpriseInfo() {
        // Each of the three values becomes an empty string when absent and is trimmed.
        // create.always is passed through as text, not as a Boolean.
        return new EnterpriseInfo(StringUtils.defaultString(API_KEY.value(arguments)).trim(),
                StringUtils.defaultString(WEB_HOST.value(arguments)).trim(),
                StringUtils.defaultString(CREATE_ALWAYS.value(arguments)).trim());
    }
    
    /**
     * Not part of CliParameters. The constructor calls it, and it boxes the result of isOn.
     */
    public Boolean useLocalTempDir() {
        
        return isOn(TEMP_DIR_OPTION);
        
    }
    
    @Override
    public Input<Boolean> listConfiguration() {
        // An absent list.config becomes an empty string before Input.asBool, which is given false
        // as the fallback.
        return Input.asBool(StringUtils.defaultString(LIST_CONFIG.value(arguments)).trim(), false);
    }
    
    @Override
    public Input<String> getOutput() {
        return Input.asString(OUTPUT.value(arguments));
    }
    
    @Override
    public boolean isUsingAdapter() {
        // Uses isOn, so a bare --adapter counts as on and --adapter=false counts as off.
        return isOn(STUDY_ADAPTER);
    }

    /** A flag given alone, or with a value other than false. */
    private boolean isOn(OptionSpec<Boolean> flag) {
        // Worked cases: with no flag, has() is false and the result is off. A bare --adapter has a
        // null value, which is not FALSE, so the result is on. --adapter=true is on. Only a value
        // that converts to Boolean.FALSE turns a present flag off.
        return arguments.has(flag) && !Boolean.FALSE.equals(flag.value(arguments));
    }
    
    @Override
    public Input<FormatType> getOutputFormat() {
        final String outputFormat = OUTPUT_FORMAT.value(arguments);
        
        // No output.format gives a calculated EXCEL. Any given value is converted by
        // FormatType.fromValue and reported as input.
        if (outputFormat == null) {
            return Input.asCalculated(FormatType.EXCEL);
        }
        else {
            return Input.asInput(FormatType.fromValue(outputFormat));
        }
    }
    
    @Override
    public Input<String> getEngineVersion() {
        // Versions.ENGINE_VERSION is the fallback when engine.version is absent.
        return Input.asString(ENGINE_VERSION.value(arguments), Versions.ENGINE_VERSION);
    }
    
    @Override
    public Input<Charset> getEncoding() {
        // No fallback here: an absent source.encoding reaches Input.asInput as null.
        return Input.asInput(SOURCE_ENCODING.value(arguments));
    }
    
    @Override
    public Input<Boolean> isClean() {
        // clean is read as text and turned into a Boolean by Input.asBool, with false as the
        // fallback.
        return Input.asBool(CLEAN.value(arguments), false);
    }
    
    @Override
    public Input<String> getSourceComment() {
        String comment = SOURCE_COMMENT.value(arguments);
        
        // A blank or null comment skips quote removal. The length check below still runs, and
        // StringUtils.length counts null as 0.
        if (StringUtils.isNotBlank(comment)) {
            comment = TEXT_QUALIFIERS.matcher(comment).replaceAll("");
        }
        
        // The check runs after quotes are removed. A 257-character raw value of 'x…x' with 255
        // characters inside passes, while 256 characters inside fails with INVALID_COMMENT_LENGTH.
        CliPreconditions.checkState(StringUtils.length(comment) <= MAX_COMMENT_LENGTH,
                DataExceptions.INVALID_COMMENT_LENGTH,
                "Invalid comment length. Length cannot be greater than 255");
        
        return Input.asString(comment);
    }
    
    @Override
    public String report() {
        // The api key value is masked so it is not shown, whether given as --api.key=KEY or --api.key KEY
        final String joinedArgs = Arrays.stream(args)
                                        .map(StringUtils::defaultString)
                                        .collect(Collectors.joining(" "));
                                        
        // Example: the args --api.key abc123 --study S1 join to --api.key abc123 --study S1. That
        // yields Command line: --api.key XXXXX --study S1, because the $1 group keeps the option
        // name and its separator.
        return "Command line: " + API_KEY_VALUE.matcher(joinedArgs).replaceAll("$1XXXXX");
    }
    
    @Override
    public Integer getTransferTargetRate() {
        // Returned without an Input wrapper or default, so an absent option gives null.
        return TRANSFER_TARGET_RATE.value(arguments);
    }
    
    @Override
    public Input<String> getDefineStandard() {
        // Any OptionException raised while reading define.standard, such as a value the
        // RegexMatcher rejects, becomes a CLIException with INVALID_DEFINE_STANDARD. The original
        // exception is not attached.
        try {
            return Input.asString(DEFINE_STANDARD.value(arguments));
        } catch (OptionException ex) {
            throw new CLIException(SystemExceptions.INVALID_DEFINE_STANDARD);
        }
    }

    /**
     * Checks for the presence of help option and prints instructions.
     * @return true if help option is specified, false otherwise.
     */
    @Override
    public boolean help() {
        if (arguments.has(HELP_OPTION)) {
            try {
                // First the normal usage text is printed to standard output with a default
                // HelpPrinter.
                PARSER.formatHelpWith(new HelpPrinter());
                PARSER.printHelpOn(System.out);

                // The system property, when set and not blank, names the file that receives the
                // requirements listing.
                final String cliRequirements = System.getProperty("cli.log.requirements");

                if (StringUtils.isNotBlank(cliRequirements)) {
                    final ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // A second HelpPrinter configured with 500 and 2 renders the same help into
                    // memory for parsing. This formatter stays installed on the static PARSER
                    // afterwards.
                    PARSER.formatHelpWith(new HelpPrinter(500, 2));
                    PARSER.printHelpOn(stream);

                    final String helpText = new String(stream.toByteArray());

                    // The false argument means an existing file is overwritten, not appended to.
                    // Try-with-resources closes it even when a write fails.
                    try (FileOutputStream fileData = new FileOutputStream(cliRequirements, false)) {
                        final String[] lines = helpText.split("\n");

                        for (int i = 0; i < lines.length; i++) {
                            // Splits on a space followed by one or more spaces, so a run of two or
                            // more spaces separates the option column from its description.
                            final String[] columns = lines[i].split(" [ ]+");
                            if (columns.length >= 2) {
                                // Example: a column of --report <String> loses the leading dashes,
                                // then everything from the first space, leaving report. That key
                                // maps to CLI-121, giving CLI-121, report and the description
                                // joined by tabs. Square brackets, if any remain, become tabs.
                                final String arg = columns[0].replaceAll("^--", "")
                                                             .replaceAll("[ ].*$", "")
                                                             .replaceAll("[\\[\\]]", "\t");
                                final String text = columns[1];
                                
                                // Get requirement number
                                final String requirement = ObjectUtils.defaultIfNull(REQUIREMENTS.get(arg), arg);
                                
                                fileData.write((requirement + "\t" + arg + "\t" + text + "\n").getBytes());
                            }
                            else {
                                // A line with fewer than two columns, such as a wrapped
                                // description line, is written as an empty line.
                                fileData.write("\n".getBytes());
                            }
                        }
                    }
                }
            } catch (final IOException e) {
                // An IOException from either rendering or the file write is logged, and the method
                // returns false even though usage text may already have been printed.
                LOGGER.error("Check for help failed.", e);

                return false;
            }

            // true tells the caller that help was requested and handled.
            return true;
        }

        return false;
    }

    /**
     * Checks for the presence of the import.validation.metadata option.
     *
     */
    @Override
    public boolean isImportingValidationMetadata() {
        // Presence alone decides the result; any value given to the option is ignored.
        return arguments.has(IMPORT_VALIDATION_METADATA);
    }
    
    @Override
    public boolean isAutomerge() {
        // Presence alone decides the result.
        return arguments.has(AUTOMERGE);
    }
    
    @Override
    public Collection<String> getVariablesForValueLevelCreation() {
        // defaultIfNull guarantees a non-null collection. When the option is absent, the empty
        // list is returned.
        return ObjectUtils.defaultIfNull(CREATE_VALUE_LEVEL_VARIABLES.values(arguments), Collections.<String>emptyList());
    }
    
    /**
     * Target type for the SOURCE_GETTER_MAP entries: the bound values method references and the
     * DEFINE lambda.
     */
    interface SourceGetter {
        List<String> get(OptionSet options);
    }
    
    /**
     * Target type for the terminology and dictionary lambdas. These return a trimmed string, or
     * null for BIMO_CT.
     */
    interface StringGetter {
        String get(OptionSet options);
    }
}
