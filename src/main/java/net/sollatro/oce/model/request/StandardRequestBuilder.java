/*
 * Shared builder for requests that work on a data source and a standard. getDataPackageBuilder
 * settles the source format and resolves the engine version and rule filter. setupMetadata then
 * writes terminology and dictionary versions and infers a missing standard, and CLI settings are
 * loaded last. The data source, family, type and format come from the fluent setters.
 * setupMetadata may replace the type and family fields, so validate sees the inferred values only
 * when it runs afterwards.
 */
package net.sollatro.oce.model.request;

import java.util.EnumSet;
import java.util.Set;

import net.sollatro.oce.clients.core.data.IdResponse;
import net.sollatro.oce.exceptions.CLIException;
import net.sollatro.oce.exceptions.ValidationExceptions;
import net.sollatro.oce.model.Dictionaries;
import net.sollatro.oce.model.FormatType;
import net.sollatro.oce.model.RuleFilter;
import net.sollatro.oce.model.StandardFamily;
import net.sollatro.oce.model.StandardType;
import net.sollatro.oce.model.Terminologies;
import net.sollatro.oce.model.datapackage.DataPackage;
import net.sollatro.oce.model.datasource.DataSource;
import net.sollatro.oce.model.datasource.Schema;
import net.sollatro.oce.model.input.CliParameters;
import net.sollatro.oce.model.input.DataSourceInfo;
import net.sollatro.oce.model.input.Input;
import net.sollatro.oce.utils.CliPreconditions;
import net.sollatro.oce.utils.DataSources;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.functions.Func1;

public abstract class StandardRequestBuilder<T extends StandardRequestBuilder<?, ?>, R extends Request>
        extends AbstractRequestBuilder<T, R > {

    private static final Logger LOGGER = LoggerFactory.getLogger(StandardRequestBuilder.class);

    /**
     * Must be set before validate or getDataPackageBuilder, since both dereference it.
     */
    private DataSourceInfo dataSourceInfo;
    /**
     * Has no default value. A non-URL source reads it in getDataPackageBuilder, so setSourceFormat
     * must be called before then.
     */
    private Input<FormatType> sourceFormat;
    /**
     * Both of these start as UNDEFINED defaults. setupMetadata replaces them with calculated
     * values when they report empty.
     */
    private Input<StandardFamily> standardFamily = Input.asDefault(StandardFamily.UNDEFINED);
    private Input<StandardType> standardType = Input.asDefault(StandardType.UNDEFINED);
    /**
     * One builder per instance. setupMetadata adds versions to it and returns it, so repeated
     * calls to getDataPackageBuilder keep adding to the same builder.
     */
    protected final DataPackage.Builder builder = DataPackage.Builder.builder();

    /**
     * The DEFINE family skips the check. For any other family, the family must equal the standard
     * type's own family, otherwise INVALID_DATA_SOURCE is raised with both values in the message.
     */
    void validate() {
        if (standardFamily.get() != StandardFamily.DEFINE) {
            CliPreconditions.checkState(
                    standardFamily.get() == standardType.get().getFamily(),
                    ValidationExceptions.INVALID_DATA_SOURCE,
                    String.format("Data source family=%s is invalid for standard=%s",
                            standardFamily, standardType)
            );
        }
        dataSourceInfo.getDataSource();
    }

    /**
     * Settles the source format in one of three cases. A URL source is always given UNKNOWN_FORMAT
     * as a default. An UNKNOWN_FORMAT is detected from the source, and if it is still unknown it
     * falls back to XPORT as a calculated value. Any other format is kept as given and logged.
     */
    public DataPackage.Builder getDataPackageBuilder() {
        DataSource dataSource = dataSourceInfo.getDataSource();

        if (dataSource.getSchema() == Schema.URL) {
            sourceFormat = Input.asDefault(FormatType.UNKNOWN_FORMAT);
        } else if (sourceFormat.get() == FormatType.UNKNOWN_FORMAT) {
            sourceFormat = Input.asCalculated(
                    DataSources.determineSourceFormatType(
                            dataSource,
                            true
                    )
            );

            if (sourceFormat.get() == FormatType.UNKNOWN_FORMAT) {
                sourceFormat = Input.asCalculated(FormatType.XPORT);

                LOGGER.info("Source format cannot be determined. Defaulting to '{}'", sourceFormat.get().getValue());
            } else {
                LOGGER.info(
                        "Source format is {} as '{}'",
                        sourceFormat.describe(),
                        sourceFormat.get().getValue()
                );
            }
        } else {
            LOGGER.info(
                    "Source format is {} as '{}'",
                    sourceFormat.describe(),
                    sourceFormat.get().getValue()
            );
        }
        // Resolved before setupMetadata, so a mismatch between engine version and filter throws
        // before any terminology or dictionary version is written to the shared builder.
        Pair<Input<RuleFilter>, Input<IdResponse>> resolvedFilterAndEngine = resolveEngineVersionAndFilter();
        return setupMetadata()
                .setSource(dataSourceInfo.getDataSource())
                .setSourceFormatType(sourceFormat)
                .setEngineVersion(resolvedFilterAndEngine.getRight())
                .setStandardFilter(resolvedFilterAndEngine.getLeft())
                .setComment(getParseResults().getCliParameters().getSourceComment())
                .setDefineSourceType(dataSourceInfo.getDefineSourceType())
                .setAscpPath(getParseResults().getCliParameters().getAscpPath().get())
                .setTransferTargetRate(getParseResults().getCliParameters().getTransferTargetRate())
                .setDefineStandard(getParseResults().getCliParameters().getDefineStandard());
    }

    /**
     * Returns the filter on the left and the engine version on the right. A provided engine
     * version becomes an IdResponse input; otherwise an empty IdResponse is used as the default.
     * When only the engine version is given, the filter is derived from its UUID through
     * RuleFilter.fromValue.
     */
    protected Pair<Input<RuleFilter>, Input<IdResponse>> resolveEngineVersionAndFilter() {
        CliParameters parameters = getParseResults().getCliParameters();
        Input<String> engineVersion = getParseResults().getEngineVersion();
        Input<RuleFilter> paramFilter = parameters.getRuleFilter();
        Input<RuleFilter> resolvedFilter = paramFilter;
        Input<IdResponse> resolvedEngineVersion;

        // A null engine version input is treated the same as one that was not provided.
        if (engineVersion != null && engineVersion.isProvided()) {
            resolvedEngineVersion = Input.asInput(IdResponse.idResponse(engineVersion.get()));
        } else {
            resolvedEngineVersion = Input.asDefault(new IdResponse());
        }

        if (!paramFilter.isProvided() && resolvedEngineVersion.isProvided()) {
            resolvedFilter = Input.asInput(RuleFilter.fromValue(resolvedEngineVersion.get().getUuid()));
        }

        // These log lines run before the agreement check below, so conflicting values are logged
        // before the exception is thrown.
        LOGGER.info("Determined engine version {}", resolvedEngineVersion.get().getUuid());
        LOGGER.info("Determined filter {}", resolvedFilter.get().getValue());

        // When both are given they must agree, unless the engine's UUID maps to ALL. An engine
        // whose filter is ALL accepts any given filter, while any other engine filter that differs
        // from the given one throws INVALID_ENGINE_VERSION.
        if (paramFilter.isProvided() && resolvedEngineVersion.isProvided()) {
            RuleFilter fromEngine = RuleFilter.fromValue(resolvedEngineVersion.get().getUuid());

            if (fromEngine != RuleFilter.ALL && paramFilter.get() != fromEngine) {
                throw new CLIException(
                        ValidationExceptions.INVALID_ENGINE_VERSION,
                        String.format(
                                "Provided engine verions %s and filter %s do not agree",
                                resolvedEngineVersion.get().getUuid(),
                                paramFilter.get().getValue()
                        )
                );
            }
        }
        return ImmutablePair.of(resolvedFilter, resolvedEngineVersion);
    }

    /**
     * Sets each terminology and dictionary version on the shared builder and records which
     * terminologies were provided. It then infers a missing standard type from those terminologies
     * and a missing family from the type, before setting the standard and its version.
     */
    private DataPackage.Builder setupMetadata() {
        CliParameters cliParameters = getParseResults().getCliParameters();

        // Filled inside the mapping function below; it is read only after the blocking call has
        // run every mapping.
        final Set<Terminologies> providedTerminologies = EnumSet.noneOf(Terminologies.class);
        Observable<DataPackage.Builder> oTerms = Observable.from(Terminologies.values())
                .map(new Func1<Terminologies, DataPackage.Builder>() {
                    @Override
                    public DataPackage.Builder call(Terminologies terminology) {
                        Input<String> inputTerm = cliParameters.getTerminology(terminology);
                        if (inputTerm.isProvided()) {
                            providedTerminologies.add(terminology);
                        }

                        terminology.setVersion(inputTerm, builder);
                        return builder;
                    }
                });
        Observable<DataPackage.Builder> oDics = Observable.from(Dictionaries.values())
                .map(new Func1<Dictionaries, DataPackage.Builder>() {
                    @Override
                    public DataPackage.Builder call(Dictionaries dictionary) {
                        dictionary.setVersion(cliParameters.getDictionary(dictionary), builder);
                        return builder;
                    }
                });

        // Run both mappings synchronously so every version is applied to the builder
        Observable.concat(oTerms, oDics)
                .toList()
                .toBlocking()
                .single();

        // The order of checks is fixed, so ADaM CT wins over SDTM CT, which wins over SEND CT.
        // Giving both ADaM and SDTM terminology therefore yields ADaMIG. With none of the three,
        // the type keeps its current value.
        if (standardType.isEmpty()) {
            if (providedTerminologies.contains(Terminologies.ADaM_CT)) {
                standardType = Input.asCalculated(StandardType.ADaMIG);
            } else if (providedTerminologies.contains(Terminologies.SDTM_CT)) {
                standardType = Input.asCalculated(StandardType.SDTMIG);
            } else if (providedTerminologies.contains(Terminologies.SEND_CT)) {
                standardType = Input.asCalculated(StandardType.SENDIG);
            }
        }

        // Takes the family from the type, which may have just been inferred above. For example,
        // ADaMIG inferred from ADaM CT also sets ADaMIG's family.
        if (standardFamily.isEmpty()) {
            standardFamily = Input.asCalculated(standardType.get().getFamily());
        }

        return builder
                .setStandard(standardType)
                .setStandardVersion(cliParameters.getStandardVersion());
    }

    /**
     * Stores the value without a check; validate and getDataPackageBuilder both read it later.
     */
    public T setDataSource(DataSourceInfo dataSourceInfo) {
        this.dataSourceInfo = dataSourceInfo;
        return getThis();
    }

    public T setStandardFamily(Input<StandardFamily> standardFamily) {
        this.standardFamily = standardFamily;
        return getThis();
    }

    /**
     * If this input reports empty when setupMetadata runs, it is replaced by a type inferred from
     * the provided terminologies.
     */
    public T setStandardType(Input<StandardType> standardType) {
        this.standardType = standardType;
        return getThis();
    }

    public T setSourceFormat(Input<FormatType> sourceFormat) {
        this.sourceFormat = sourceFormat;
        return getThis();
    }
}
