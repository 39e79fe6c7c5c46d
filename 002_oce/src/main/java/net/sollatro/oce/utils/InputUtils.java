/*
 * Turns command-line parameters into one Request. getRequestBuilder picks the request kind (list
 * configuration, define export, define spec or validation) from which parameters and source lists
 * are present. The public resolve then sets a data source, source format, standard type and family
 * on the builder from the per-family sources and the define file. The private resolve fills the
 * builder's data package with project, study, group, package name and create-always, preferring
 * CLI values, then config, then defaults. The private resolve needs the parse results that the
 * public resolve stores, so they must run in that order.
 */
package net.sollatro.oce.utils;

import com.typesafe.config.Config;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.stream.Collectors;

import net.sollatro.oce.clients.validator.data.DefineSourceType;
import net.sollatro.oce.exceptions.CLIException;
import net.sollatro.oce.exceptions.SystemExceptions;
import net.sollatro.oce.exceptions.ValidationExceptions;
import net.sollatro.oce.model.FormatType;
import net.sollatro.oce.model.StandardFamily;
import net.sollatro.oce.model.StandardType;
import net.sollatro.oce.model.datapackage.DataPackage;
import net.sollatro.oce.model.datasource.DataSource;
import net.sollatro.oce.model.datasource.FileDS;
import net.sollatro.oce.model.datasource.FolderDS;
import net.sollatro.oce.model.datasource.Schema;
import net.sollatro.oce.model.input.CliParameters;
import net.sollatro.oce.model.input.DataSourceInfo;
import net.sollatro.oce.model.input.Input;
import net.sollatro.oce.model.input.ParseResults;
import net.sollatro.oce.model.request.DefineRequestBuilder;
import net.sollatro.oce.model.request.ExportDefineRequestBuilder;
import net.sollatro.oce.model.request.ListConfigRequestBuilder;
import net.sollatro.oce.model.request.Request;
import net.sollatro.oce.model.request.StandardRequestBuilder;
import net.sollatro.oce.model.request.ValidatorRequestBuilder;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;

public final class InputUtils {

    private InputUtils() {
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(InputUtils.class);

    /**
     * When help is requested, ProcessUtils.exit(0) is called before any argument parsing.
     */
    public static Observable<? extends Request> from(CliParameters cliParameters) {

        if (cliParameters.help())
            ProcessUtils.exit(0);

        //Convert CLI params to configuration
        ParseResults resultArgs = ParseResults.parseArgs(cliParameters);

        //Determine the type of request
        Request request = getRequest(resultArgs);

        // The request is built eagerly, before anything subscribes, so a CLIException from
        // building is thrown to the caller here rather than delivered through onError.
        return Observable.just(request);
    }

    /**
     * The inner resolve call is the public one, which stores the parse results on the builder; the
     * outer call is the private one, which reads those stored results to fill the data package.
     */
    public static Request getRequest(ParseResults args) {

        StandardRequestBuilder<?, ?> builder = getRequestBuilder(args);

        //Setup Data Packages
        builder = resolve(resolve(builder, args));

        return builder.build();
    }

    /**
     * Each check depends on the ones before it. List-configuration skips every other check.
     * Otherwise an output or report and at least one source must exist, and a designer define
     * export is recognized before the family checks. With no ADaM, SDTM, SEND or BIMO sources, the
     * request can only be a define-spec request. Anything else is a validation, which needs a
     * report.
     */
    private static StandardRequestBuilder<?, ?> getRequestBuilder(ParseResults args) {

        CliParameters arguments = args.getCliParameters();

        if (arguments.listConfiguration().get()) {
            return ListConfigRequestBuilder.builder();
        }

        boolean hasReport = arguments.getReport().isProvided();
        boolean hasOutput = arguments.getOutput().isProvided();

        // check for output parameter
        if (!hasReport && !hasOutput) {
            throw new CLIException(
                    ValidationExceptions.REQUIRED_OUTPUT,
                    String.format(
                            "CLI needs output or report parameter defined for processing. " +
                                    "None is found in args=%s",
                            args.getInput()));
        }

        if (!hasSource(arguments)) {
            throw new CLIException(ValidationExceptions.REQUIRED_DATASOURCE,
                    String.format(
                            "CLI needs data source(s) for processing. " +
                                    "Data source is not found in args=%s",
                            args.getInput()));
        }

        if (isDefineExportRequest(arguments)) {
            return new ExportDefineRequestBuilder();
        }

        // Enters when none of the four families has sources and either no define file was given or
        // general sources exist. For example, a define file plus only DEFINE-family sources skips
        // this block and goes on to validation, while general sources with no family always enter
        // it.
        if (!hasSource(StandardFamily.ADaM, arguments) &&
                !hasSource(StandardFamily.SDTM, arguments) &&
                !hasSource(StandardFamily.SEND, arguments) &&
                !hasSource(StandardFamily.BIMO, arguments) &&
                (!arguments.getDefineFile().isProvided() ||
                        hasSource(null, arguments))) {

            if (hasSource(null, arguments)) {
                List<String> files = arguments.getSources().get();
                // A define-spec request takes exactly one general source, so two or more are
                // rejected before any file checks.
                if (files.size() > 1) {
                    throw new CLIException(
                            SystemExceptions.FAILED_REQUEST_TYPE,
                            String.format(
                                    "Only a single file can be provided for the define spec. " +
                                            "Multiple found in args=%s",
                                    args.getInput()));
                }

                File source = new File(files.get(0));
                DataSources.validate(source,
                        ValidationExceptions.INVALID_DATA_SOURCE,
                        String.format(
                                "Data source file or directory does not exists. source=%s",
                                source.getAbsolutePath()));

                // When no format was given, it is inferred from the file extension. Any exception
                // from FormatType.fromValue falls back to UNKNOWN_FORMAT, which then fails the
                // check below and leads to the request-type error.
                Input<FormatType> type = arguments.getSourceFormat();
                if (!type.isProvided()) {
                    try {
                        type = Input.asCalculated(
                                FormatType.fromValue(FilenameUtils.getExtension(source.getName())));
                    } catch (Exception e) {
                        type = Input.asInput(FormatType.UNKNOWN_FORMAT);
                    }
                }

                // Only a regular file qualifies. A directory never becomes a define-spec request,
                // even when its format is DEFINE_SPEC or EXCEL.
                if (source.isFile() &&
                        (type.get() == FormatType.DEFINE_SPEC ||
                                type.get() == FormatType.EXCEL)) {
                    return DefineRequestBuilder.builder();
                }
            }

            // Reached when there are no family sources and the single general source is missing,
            // is a directory, or has a format other than DEFINE_SPEC or EXCEL.
            throw new CLIException(SystemExceptions.FAILED_REQUEST_TYPE,
                    String.format(
                            "Failed to determine request type from args=%s",
                            args.getInput()));
        }

        // Validation requires a report even when an output was given, because the earlier check
        // accepted either one.
        if (!hasReport) {
            throw new CLIException(SystemExceptions.FAILED_REQUEST_TYPE,
                    String.format(
                            "CLI needs a report parameter defined for processing validations. " +
                                    "None found in args=%s",
                            args.getInput()));
        }

        return ValidatorRequestBuilder.builder();
    }

    /**
     * For the DEFINE_DESIGNER type, it returns info holding only the source type. Otherwise a data
     * source is built from the define input with cleanup off. It is returned with DEFINE_XML
     * format only when a define file was provided and does not resolve to a directory; in every
     * other case empty info is returned.
     */
    public static DataSourceInfo getDefineSourceFile(ParseResults results) {

        CliParameters arguments = results.getCliParameters();
        Input<String> defineFile = arguments.getDefineFile();
        Input<DefineSourceType> defineSourceType = arguments.getDefineSourceType();
        arguments.getEncoding();

        if (defineSourceType.get() == DefineSourceType.DEFINE_DESIGNER) {
            return DataSourceInfo.builder()
                    .setDefineSourceType(defineSourceType)
                    .build();
        }

        DataSource defineSource = Schema.toDataSource(defineFile, false);

        if (defineFile.isProvided() && !DataSources.isDirectory(defineSource)) {

            return DataSourceInfo
                    .builder()
                    .setDataSource(defineSource)
                    .setFormat(FormatType.DEFINE_XML)
                    .setDefineSourceType(defineSourceType)
                    .build();
        }

        return DataSourceInfo
                .builder()
                .build();
    }

    /**
     * Uses create = false, so the config lookup below does not create the config or configs
     * directory.
     */
    public static DataSource getConfigInfo(ParseResults results,
                                           DataPackage dataPackage) {
        return getConfigInfo(results, dataPackage, false);
    }

    public static DataSource getConfigInfo(ParseResults results,
                                           DataPackage dataPackage, boolean create) {

        // Define spec and define XML sources need no local config, so DataSource.EMPTY is returned
        // before cli.config or the directory lookup is read.
        if ((FormatType.DEFINE_SPEC.equals(dataPackage
                .getSourceFormatType()
                .get()) || FormatType.DEFINE_XML.equals(dataPackage
                .getSourceFormatType()
                .get()))) {
            LOGGER.info("Define XML validation on enterprise server");
            return DataSource.EMPTY;
        }

        results.getCliParameters();
        Config config = results.getConfig();

        // use cli.config as a config folder or a config file if it exists,
        // otherwise fall through to the default config lookup
        if (config.hasPath("cli.config")) {

            File path = new File(config.getString("cli.config"));
            // If cli.config names a path that does not exist, neither branch runs and the default
            // directory lookup below is used instead.
            if (path.exists() && path.isDirectory()) {
                LOGGER.info("Using config in folder={}", path.getAbsolutePath());
                return new FolderDS(path, false);
            } else if (path.exists()) {
                // treat as a file that contains config
                LOGGER.info("Using config file {} from CLI configuration", path.getAbsolutePath());
                return new FileDS(path, false);
            }
        }

        // The lookup tries "config" first and falls back to "configs" only when the first returns
        // DataSource.EMPTY; the create flag is passed to both lookups.
        DataSource configDir = DataSources.lookupDir("config", create);
        if (configDir == DataSource.EMPTY)
            configDir = DataSources.lookupDir("configs", create);

        return configDir;
    }

    /**
     * Resolves a user-given define file, except for the DEFINE_DESIGNER type, which gets info with
     * only the type. A directory is replaced by a define.xml inside it, so "/study/defs" becomes
     * "/study/defs/define.xml". Only local sources are checked for existence, and a missing one
     * throws EXISTS_DEFINE_FILE. Remote schemas skip that check.
     */
    public static DataSourceInfo getDefineFile(Input<String> defineFile,
                                               Input<DefineSourceType> defineSourceType,
                                               Input<Boolean> cleanup) {

        if (defineFile.isProvided() &&
                defineSourceType.get() != DefineSourceType.DEFINE_DESIGNER) {

            DataSource defineSource = Schema.toDataSource(defineFile.get(), cleanup.get());

            if (DataSources.isDirectory(defineSource)) {
                defineSource = Schema.toDataSource(
                        FilenameUtils.concat(defineFile.get(),
                                "define.xml"), cleanup.get());
            }

            if (!defineSource.getSchema().isRemote() && !DataSources.exists(defineSource)) {
                throw new CLIException(
                        SystemExceptions.EXISTS_DEFINE_FILE,
                        String.format(
                                "Cannot find define file=%s",
                                defineSource.getAbsolutePath()));
            }

            return DataSourceInfo.builder()
                    .setDataSource(defineSource)
                    .setDefineSourceType(defineSourceType)
                    .build();

        }

        return DataSourceInfo.builder()
                .setDefineSourceType(defineSourceType)
                .build();

    }

    /**
     * Picks the first matching case in this order: SDTM without ADaM, ADaM, SEND, BIMO, define
     * file with no general sources, then general sources. Each family case sets a calculated
     * standard type, adds the define file when needed, and builds one data source from all source
     * paths. Listing configuration only stores the parse results, because it needs no data source.
     */
    public static StandardRequestBuilder<?, ?> resolve(
            StandardRequestBuilder<?, ?> bld,
            ParseResults parseResults) {

        CliParameters arguments = parseResults.getCliParameters();

        if (arguments.listConfiguration().get()) {
            return bld.setParseResults(parseResults);
        }

        Input<Boolean> cleanup = arguments.getSourceCleanup();
        Input<StandardType> standardType = arguments.getStandard();
        Input<FormatType> sourceFormatType = arguments.getSourceFormat();
        DataSourceInfo dataSource = null;

        // Upload is true if any source path in any family, or in the general list, has an upload
        // schema; with no sources it is false.
        Input<Boolean> upload = isUploadSource(arguments);

        // The define file is resolved before any branch, so a missing local define file throws
        // here whichever branch runs later.
        DataSourceInfo defineSource =
                getDefineFile(arguments.getDefineFile(),
                        arguments.getDefineSourceType(),
                        arguments.getSourceCleanup());

        List<String> sources = new ArrayList<>();

        Input<DefineSourceType> defineSourceType =
                arguments.getDefineSourceType();

        // For DEFINE_DESIGNER, this filter leaves out any .xml file whose name contains "define",
        // ignoring case. For example "Study_Define.XML" is dropped and "define.sas7bdat" is kept;
        // for other types every file is kept.
        FileFilter defineFilter = new FileFilter() {
            @Override
            public boolean accept(File file) {
                if (defineSourceType.get() == DefineSourceType.DEFINE_DESIGNER &&
                        "xml".equalsIgnoreCase(FilenameUtils.getExtension(file.getName())) &&
                        StringUtils.containsIgnoreCase(file.getName(), "define"))
                    return false;

                return true;
            }
        };

        DataSources.DataSourceContext cxt =
                DataSources.DataSourceContext.context()
                        .withUpload(upload.get())
                        .withCleanup(cleanup.get())
                        .withFileFilter(defineFilter);

        // When uploading, a valid define file is added first, ahead of every data source, and
        // hasSetDefine stops the branches below from adding it again.
        boolean hasSetDefine = false;
        if (defineSource.isValid() && upload.get()) {
            addDefine(defineSource, sources);
            hasSetDefine = true;
        }

        // SDTM counts as the standard only without ADaM sources; when both are present, the ADaM
        // branch below handles them and uses SDTM only for traceability.
        if (hasSource(StandardFamily.SDTM, arguments) &&
                !hasSource(StandardFamily.ADaM, arguments)) {

            standardType = standardType.withCalculated(StandardType.SDTMIG);

            if (!hasSetDefine)
                addDefine(defineSource, sources);

            sources.addAll(arguments.getSources(standardType.get().getFamily()).get());

            List<DataSource> dataSourceList =
                    DataSources.toDataSourceList(sources, cleanup.get());

            // The define source type passed to the context is calculated from the data source
            // list, while the type from the CLI is passed separately as the last argument.
            dataSource = DataSources
                    .toDataSource(dataSourceList,
                            cxt
                                    .withType(standardType.get())
                                    .withDefineSource(defineSourceType
                                            .withCalculated(DataSources.getDefineSourceType(dataSourceList))),
                            defineSourceType);


        } else if (hasSource(StandardFamily.ADaM, arguments)) {

            standardType =
                    standardType.withCalculated(StandardType.ADaMIG);

            sources.addAll(
                    arguments.getSources(standardType.get().getFamily()).get());

            // Remote storage is looked for in the ADaM sources first and, if none is found, in the
            // SDTM sources; a remote match switches SDTM traceability to the remote list.
            Optional<Schema> remote = RemoteUtils.findRemote(
                    arguments.getSources(standardType.get().getFamily()).get());

            if (hasSource(StandardFamily.SDTM, arguments)) {

                // For adam get all sdtm files initially then look for domains
                //  ae, dm, ex for traceability if the source is local.
                List<String> sdtmSources = arguments.getSources(StandardFamily.SDTM).get();
                if (!remote.isPresent()) {
                    remote = RemoteUtils.findRemote(sdtmSources);
                }

                if (!remote.isPresent()) {
                    sources.addAll(sdtmSources);
                    int sdtmSourceIndex = 0;
                    final String[] parsedSDTMSources = new String[sdtmSources.size()];
                    for (String path : sdtmSources) {
                        parsedSDTMSources[sdtmSourceIndex++] = FilenameUtils
                                .separatorsToSystem(
                                        StringUtils.replace(path, "aspera://", ""));
                    }
                    cxt.withFileFilter(new FileFilter() {
                        @Override
                        public boolean accept(final File file) {
                            boolean includeFile = true;
                            if (StringUtils.startsWithAny(file.getPath(), parsedSDTMSources) &&
                                    !StringUtils.startsWithAny(StringUtils.lowerCase(file.getName()),
                                            "ae", "dm", "ex")) {
                                includeFile = false;
                            }

                            // A file must also pass the define filter, so the DEFINE_DESIGNER
                            // exclusion still applies to SDTM traceability files.
                            return includeFile && defineFilter.accept(file);
                        }
                    });
                } else
                    sources.addAll(RemoteUtils.getRemoteAdamTraceabilitySources(sdtmSources));

            }

            // Unlike the SDTM branch, ADaM adds the define file after the ADaM and SDTM paths,
            // unless it was already added for upload.
            if (!hasSetDefine)
                addDefine(defineSource, sources);

            List<DataSource> dataSourceList =
                    DataSources.toDataSourceList(sources, cleanup.get());

            dataSource = DataSources
                    .toDataSource(dataSourceList,
                            cxt
                                    .withType(standardType.get())
                                    .withDefineSource(defineSourceType
                                            .withCalculated(DataSources.getDefineSourceType(dataSourceList))),
                            defineSourceType);


        } else if (hasSource(StandardFamily.SEND, arguments)) {

            standardType =
                    standardType.withCalculated(StandardType.SENDIG);

            if (!hasSetDefine)
                addDefine(defineSource, sources);

            sources.addAll(arguments.getSources(standardType.get().getFamily()).get());

            List<DataSource> dataSourceList =
                    DataSources.toDataSourceList(sources, cleanup.get());

            dataSource = DataSources
                    .toDataSource(dataSourceList,
                            cxt
                                    .withType(standardType.get())
                                    .withDefineSource(defineSourceType
                                            .withCalculated(DataSources.getDefineSourceType(dataSourceList))),
                            defineSourceType);

        } else if (hasSource(StandardFamily.BIMO, arguments)) {

            standardType =
                    standardType.withCalculated(StandardType.BIMOIG);

            if (!hasSetDefine)
                addDefine(defineSource, sources);

            sources.addAll(arguments.getSources(standardType.get().getFamily()).get());

            List<DataSource> dataSourceList =
                    DataSources.toDataSourceList(sources, cleanup.get());

            dataSource = DataSources
                    .toDataSource(dataSourceList,
                            cxt
                                    .withType(standardType.get())
                                    .withDefineSource(defineSourceType
                                            .withCalculated(DataSources.getDefineSourceType(dataSourceList))),
                            defineSourceType);

        } else if (arguments.getDefineFile().isProvided() &&
                !hasSource(null, arguments)) {

            // With only a define file, the data source is the resolved define file itself. That
            // call runs the existence check again, and the source format is replaced with a
            // calculated DEFINE_XML.
            dataSource = getDefineFile(arguments.getDefineFile(),
                    arguments.getDefineSourceType(),
                    cleanup);

            sourceFormatType = Input.asCalculated(FormatType.DEFINE_XML);
        } else if (hasSource(null, arguments)) {

            // General sources never upload, whatever upload was calculated above, and no define
            // file is added to them.
            List<DataSource> dataSourceList =
                    DataSources
                            .toDataSourceList(arguments.getSources().get(),
                                    cleanup.get());

            dataSource = DataSources
                    .toDataSource(dataSourceList,
                            cxt
                                    .withType(standardType.get())
                                    .withUpload(false)
                                    .withDefineSource(defineSourceType
                                            .withCalculated(DataSources.getDefineSourceType(dataSourceList))),
                            defineSourceType);
        }

        // Null here means no branch applied, for example only DEFINE-family sources and no define
        // file.
        if (dataSource == null) {
            throw new CLIException(
                    ValidationExceptions.INVALID_DATA_SOURCE,
                    String.format(
                            "Data source is not provided for validator. args=%s",
                            parseResults.getInput()));
        }

        Input<StandardFamily> standardFamily =
                Input.asDefault(StandardFamily.UNDEFINED);

        // The family comes from the standard type when one is set. In the define-only and
        // general-source branches the standard type stays as given on the CLI, so the family may
        // remain UNDEFINED.
        if (!standardType.isEmpty())
            standardFamily =
                    Input.asCalculated(standardType.get().getFamily());

        return bld
                .setDataSource(dataSource)
                .setSourceFormat(sourceFormatType)
                .setStandardType(standardType)
                .setStandardFamily(standardFamily)
                .setParseResults(parseResults);
    }

    /**
     * Only a valid define source with a combinable schema is added; anything else leaves sources
     * unchanged. A file already named define.xml, in any case such as "DEFINE.XML", is added by
     * its own path. A file like "/tmp/study_define.xml" is first copied to a file named
     * define.xml, and the copy's path is added.
     */
    public static void addDefine(DataSourceInfo defineSourceInfo, List<String> sources) {
        DataSource defineSource = defineSourceInfo.getDataSource();
        if (DataSources.isValid(defineSource)
                && DataSources.COMBINABLE.contains(defineSource.getSchema())) {
            if (!"define.xml".equalsIgnoreCase(FilenameUtils.getName(defineSource.getAbsolutePath()))) {
                // enforce the same name on the temp define file
                defineSource = DataSources
                        .copyDataSource(defineSource, "define.xml");
            }
            sources.add(defineSource.getAbsolutePath());
        }
    }

    /**
     * True only when DEFINE-family sources exist, no other named family (leaving out UNDEFINED)
     * has sources, the define source type is DEFINE_DESIGNER, and an output is given. General
     * sources without a family are not counted here.
     */
    private static boolean isDefineExportRequest(CliParameters args) {

        boolean isDataSourcesPresent = Arrays.stream(StandardFamily.values())
                .filter(standard -> !StandardFamily.DEFINE.equals(standard))
                .filter(standard -> !StandardFamily.UNDEFINED.equals(standard))
                .anyMatch(standard -> hasSource(standard, args));

        return hasSource(StandardFamily.DEFINE, args)
                && !isDataSourcesPresent
                && DefineSourceType.DEFINE_DESIGNER.equals(args.getDefineSourceType().get())
                && args.getOutput().isProvided();
    }

    /**
     * Returns true if input has source file(s) provided for the given family.
     */
    static boolean hasSource(StandardFamily family, CliParameters params) {
        // A null family is how callers test the general source list that is not tied to a family;
        // null params give false.
        return params != null
                && !params.getSources(family).get().isEmpty();
    }

    /**
     * Returns true if input has source file(s) provided.
     */
    static boolean hasSource(CliParameters params) {
        // Checks every family except UNDEFINED, including DEFINE, and then the general list, so
        // any source at all makes it true.
        for (StandardFamily family : StandardFamily.values())
            if (family != StandardFamily.UNDEFINED && hasSource(family, params)) {
                return true;
            }
        return hasSource(null, params);
    }

    /**
     * Collects a schema for every source path, family by family and then from the general list,
     * and reports true on the first schema marked for upload.
     */
    private static Input<Boolean> isUploadSource(
            CliParameters params) {

        List<Schema> schemas = new ArrayList<>();

        for (StandardFamily family : StandardFamily.values()) {
            if (family != StandardFamily.UNDEFINED && hasSource(family, params)) {
                schemas.addAll(params.getSources(family).get().stream().map(Schema::fromPath)
                        .collect(Collectors.toList()));
            }
        }

        if (hasSource(null, params))
            schemas.addAll(params.getSources().get().stream().map(Schema::fromPath)
                    .collect(Collectors.toList()));

        for (Schema schema : schemas) {
            if (schema.isUpload())
                return Input.asBool(true);
        }

        return Input.asBool(false);
    }

    /**
     * Needs a builder that already holds parse results, which the public resolve stores, and
     * throws a CLIException otherwise. The data package builder is filled in place and the same
     * request builder is returned.
     */
    private static StandardRequestBuilder<?, ?> resolve(StandardRequestBuilder<?, ?> stdBuilder) {

        if (stdBuilder != null && stdBuilder.getParseResults() != null) {

            ParseResults results = stdBuilder.getParseResults();
            resolveParams(stdBuilder.getDataPackageBuilder(), results);
            return stdBuilder;
        }

        throw new CLIException("Malformed standard request builder");
    }

    /**
     * Map and resolve the cmd args with arguments in the properties file.
     */
    private static void resolveParams(DataPackage.Builder bld,
                                      ParseResults parseRes) {

        if (bld == null) {
            bld = DataPackage.Builder.builder(); // use default as builder
        }

        CliParameters cliParameters = parseRes.getCliParameters();
        Config config = parseRes.getConfig();

        // Each value comes first from the CLI and then from config. Project and study must come
        // from one of them unless configuration is being listed; otherwise NoSuchElementException
        // is thrown. Group defaults to "enterprise_cli".
        Input<String> project = cliParameters.getProject();
        Input<String> study = cliParameters.getStudy();
        Input<String> group = cliParameters.getGroup();
        Input<String> dataPackage = cliParameters.getDataPackage();
        Input<Boolean> createAlways = cliParameters.getEnterpriseInfo().isCreateAlways();

        boolean isListConfig = cliParameters.listConfiguration().get();

        if (!project.isProvided() && !isListConfig) {
            if (!config.hasPath("enterprise.project"))
                throw new NoSuchElementException("Project is required and not specified");

            project = Input.asString(config.getString("enterprise.project"));
        }

        if (!study.isProvided() && !isListConfig) {
            if (!config.hasPath("enterprise.study"))
                throw new NoSuchElementException("Study is required and not specified");

            study = Input.asString(config.getString("enterprise.study"));
        }

        if (!group.isProvided()) {
            if (config.hasPath("enterprise.group"))
                group = Input.asString(config.getString("enterprise.group"));
            else
                group = Input.asDefault("enterprise_cli");
        }

        if (!dataPackage.isProvided() && !isListConfig) {
            if (config.hasPath("enterprise.datapackage"))
                dataPackage = Input.asString(config.getString("enterprise.datapackage"));
            else {
                // With no data package given on the CLI or in config, the package name is taken
                // from the CLI standard's enum name. If no standard was given, it is taken from
                // the family that StandardUtils resolves from the parameters.
                if (!cliParameters.getStandard().isProvided()) {
                    dataPackage = Input.asCalculated(
                            StandardUtils.resolveStandardFamily(cliParameters));
                } else {
                    dataPackage = Input.asCalculated(
                            cliParameters.getStandard().get().name());
                }

            }
        }

        // create.always from config is read with BooleanUtils.toBoolean, so text such as "yes" or
        // "on" gives true and unrecognized text gives false; a CLI value always takes precedence.
        if (!createAlways.isProvided() && config.hasPath("create.always")) {
            createAlways = Input.asBool(BooleanUtils.toBoolean(config.getString("create.always")));
        }

        bld
                .setProjectName(project)
                .setGroupName(group)
                .setStudyName(study)
                .setDataPackageName(dataPackage)
                .setCreateAlways(createAlways);
    }
}
