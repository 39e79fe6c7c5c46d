/*
 * Decides whether a study's data package on the server must be created, updated or left alone, and
 * builds the request that carries the resolved standard, dictionary, terminology and engine ids.
 * createOrUpdateDataPackage first fills in versions the user left out (getLatestVersions), then
 * either creates a package or fetches the existing one by name, checks its engine filter, and
 * sends an update only when isUpdateRequired finds a difference. Both paths build their request
 * through getDataPackageInput, which runs every lookup in parallel on the io scheduler and zips
 * the results by position. The engines cache is filled in the background by the constructor, so it
 * can still be empty when validateEngine reads it.
 */
package net.sollatro.oce.services;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import net.belvelor.core.model.EngineDescriptor;
import net.sollatro.oce.clients.core.data.IdResponse;
import net.sollatro.oce.clients.core.data.Release;
import net.sollatro.oce.clients.core.exception.ClientErrorCode;
import net.sollatro.oce.clients.core.exception.ClientErrorUtils;
import net.sollatro.oce.clients.core.exception.ClientException;
import net.sollatro.oce.clients.datapackages.DataPackageClient;
import net.sollatro.oce.clients.datapackages.data.DataPackageInput;
import net.sollatro.oce.clients.datapackages.data.DataPackageResponse;
import net.sollatro.oce.clients.datapackages.exception.DataPackageErrorCode;
import net.sollatro.oce.clients.dictionary.DictionaryClient;
import net.sollatro.oce.clients.dictionary.data.DictionaryResponse;
import net.sollatro.oce.clients.dictionary.exception.DictionaryErrorCode;
import net.sollatro.oce.clients.engines.EnginesClient;
import net.sollatro.oce.clients.http.exception.HttpErrorCode;
import net.sollatro.oce.clients.standards.StandardClient;
import net.sollatro.oce.clients.standards.data.StandardInfoResponse;
import net.sollatro.oce.clients.terminology.TerminologyClient;
import net.sollatro.oce.clients.terminology.data.TerminologyResponse;
import net.sollatro.oce.exceptions.CLIException;
import net.sollatro.oce.exceptions.DataExceptions;
import net.sollatro.oce.exceptions.SystemExceptions;
import net.sollatro.oce.exceptions.ValidationExceptions;
import net.sollatro.oce.model.Dictionaries;
import net.sollatro.oce.model.RuleFilter;
import net.sollatro.oce.model.StandardType;
import net.sollatro.oce.model.Terminologies;
import net.sollatro.oce.model.datapackage.DataPackage;
import net.sollatro.oce.model.datapackage.MetadataMapper;
import net.sollatro.oce.model.input.Input;
import net.sollatro.oce.services.data.GetOrCreateResponse;
import net.sollatro.oce.utils.CliErrorUtils;
import net.sollatro.oce.utils.ClientErrorMapper;
import net.sollatro.oce.utils.DataPackageUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.DiffBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.exceptions.Exceptions;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.FuncN;
import rx.schedulers.Schedulers;

public class DataPackageService {
    private static final Logger LOGGER = LoggerFactory.getLogger(DataPackageService.class);
    /**
     * Marker id meaning "the server has no engine support"; it differs from -1, which means
     * "engine not found", and when it comes back the engine id is left off the request.
     */
    private static final long NO_ENGINES = -2;

    private final StandardClient standardClient;
    private final DictionaryClient dictionaryClient;
    private final TerminologyClient terminologyClient;
    private final DataPackageClient dataPackageClient;
    private final EnginesClient enginesClient;

    private final GroupService groupService;
    /**
     * Engine cache keyed by engine id, written from the io thread started in the constructor and
     * read by validateEngine and getEngines, which is why a concurrent map is used.
     */
    private final Map<Integer, EngineDescriptor> engines = new ConcurrentHashMap<>();

    public DataPackageService(StandardClient standardClient,
                              DictionaryClient dictionaryClient,
                              TerminologyClient terminologyClient,
                              DataPackageClient dataPackageClient,
                              EnginesClient enginesClient,
                              GroupService groupService) {
        this.standardClient = standardClient;
        this.dictionaryClient = dictionaryClient;
        this.terminologyClient = terminologyClient;
        this.dataPackageClient = dataPackageClient;
        this.enginesClient = enginesClient;
        this.groupService = groupService;
        // Fire-and-forget subscription: the constructor returns before any engine arrives, and a
        // failed fetch is only logged, leaving the cache empty.
        this.enginesClient.getEngines().doOnNext(new Action1<EngineDescriptor>() {
            @Override
            public void call(EngineDescriptor engine) {
                engines.put(engine.getId(), engine);
            }
        }).onErrorReturn(new Func1<Throwable, EngineDescriptor>() {
            @Override
            public EngineDescriptor call(Throwable throwable) {
                LOGGER.info("No engines");
                return null;
            }
        }).subscribeOn(Schedulers.io()).subscribe();
    }

    /**
     * Emits one response pairing the package that was sent (with latest versions filled in) with
     * the server's package; the created flag is true only on the createDataPackage path. When
     * isCreate is true the existing-package lookup is skipped entirely.
     */
    Observable<GetOrCreateResponse<Pair<DataPackage, DataPackageResponse>>> createOrUpdateDataPackage(final Long studyId, final boolean isCreate, final DataPackage dataPackage) {
        LOGGER.info("Determining whether to use an existing data package or create a new one");
        return getLatestVersions(dataPackage).flatMap(
            new Func1<DataPackage, Observable<GetOrCreateResponse<Pair<DataPackage, DataPackageResponse>>>>() {
                @Override public Observable<GetOrCreateResponse<Pair<DataPackage, DataPackageResponse>>> call(final DataPackage latestPackage) {
                    if (isCreate) {
                        return createDataPackage(studyId, latestPackage);
                    }
                    // The package name must be present; a lookup that fails with
                    // PACKAGES_NOT_FOUND falls through to creation below.
                    return dataPackageClient.getDataPackageByName(studyId, dataPackage.getDataPackageName().get())
                        .flatMap(new Func1<DataPackageResponse, Observable<GetOrCreateResponse<Pair<DataPackage, DataPackageResponse>>>>() {
                            @Override
                            public Observable<GetOrCreateResponse<Pair<DataPackage, DataPackageResponse>>> call(final DataPackageResponse response) {
                                // A CLIException thrown here becomes an error on this stream, and
                                // the handler at the end passes it on because it is not
                                // PACKAGES_NOT_FOUND.
                                final RuleFilter filter = validateEngine(response, dataPackage);
                                // The engine's filter, when known, replaces the user's standard
                                // filter, and the existing package's values are merged in through
                                // and(response) before the update is built.
                                return updateDataPackage(response, studyId,
                                    DataPackage.Builder.from(dataPackage).setStandardFilter(Input.asInput(filter)).and(response).build())
                                    .onErrorReturn(throwable -> {
                                        // A missing dictionary licence is rethrown as the same
                                        // CLIException so the caller sees that specific code
                                        // rather than a wrapped one.
                                        if(isNoLicenseError(throwable)) {
                                            throw (CLIException)throwable;
                                        }
                                        // Only a 403 is swallowed; it yields an unchanged result
                                        // using the existing package and its id, with the created
                                        // flag false.
                                        if(isNotForbiddenError(throwable)) {
                                            throw Exceptions.propagate(throwable);
                                        }
                                        // a 403 is expected here in 5.0 enterprise
                                        LOGGER.warn("Could not update a data package. This is expected behavior against 5.0 Enterprise.", throwable);
                                        return new GetOrCreateResponse<>(Pair.of(dataPackage, response), false, response.getId());
                                    });
                            }
                        }).onErrorResumeNext(throwable -> {
                            // Applies to errors from both the name lookup and the update, so a
                            // missing package is created from the latest-version package rather
                            // than failing.
                            if (ClientErrorUtils.getClientErrorCode(throwable) == DataPackageErrorCode.PACKAGES_NOT_FOUND) {
                                return createDataPackage(studyId, latestPackage);
                            }
                            LOGGER.warn("Error updating datapackage.", throwable);
                            return Observable.error(throwable);
                        });
                }
            }
        );
    }

    private static boolean isNoLicenseError(Throwable t) {
        if (t instanceof CLIException) {
            return ((CLIException) t).getCode() == DataExceptions.NOLICENSE_DICTIONARY;
        }
        return false;
    }

    private static boolean isNotForbiddenError(Throwable t) {
        return ClientErrorUtils.getClientErrorCode(t) != HttpErrorCode.FORBIDDEN_ERROR;
    }

    /**
     * Returns the rule filter for the agency of the engine the existing package uses, or null when
     * the cache is empty, the package has no engine id, or that engine is not cached. It throws
     * only when the user gave no engine version but did give a filter that differs from the
     * engine's and the engine's filter is not ALL; for example, with engine filter X and user
     * filter Y, the call fails, while with engine filter ALL any user filter passes.
     */
    private RuleFilter validateEngine(final DataPackageResponse response, DataPackage dataPackage) {
        if (!engines.isEmpty() && response.getEngineId() != null) {
            EngineDescriptor engine = engines.get(response.getEngineId().intValue());
            final RuleFilter filter = engine != null ? RuleFilter.fromValue(engine.getAgency()) : null;
            if (StringUtils.isBlank(dataPackage.getEngineVersion()) &&
                dataPackage.getStandardFilter().isProvided() && dataPackage.getStandardFilter().get() != filter &&
                filter != RuleFilter.ALL) {
                throw new CLIException(ValidationExceptions.INVALID_FILTER, String.format("Filter value %s is not allowed for engine %s", dataPackage.getStandardFilter().get().getValue(), engine != null ? engine.getName() : response.getEngineId()));
            }
            return filter;
        }
        return null;
    }

    /**
     * Builds the request as a non-new package, then carries over the package id, latest generated
     * define and users from the server copy so the update keeps them.
     */
    private Observable<GetOrCreateResponse<Pair<DataPackage, DataPackageResponse>>> updateDataPackage(final DataPackageResponse packageResponse, final Long studyId, final DataPackage updatePackage) {
        LOGGER.info("Updating an existing data package");
        return getDataPackageInput(studyId, updatePackage, false).flatMap(new Func1<DataPackageInput, Observable<GetOrCreateResponse<Pair<DataPackage, DataPackageResponse>>>>() {
            @Override
            public Observable<GetOrCreateResponse<Pair<DataPackage, DataPackageResponse>>> call(final DataPackageInput input) {
                input.setPackageId(packageResponse.getId());
                input.setLatestGeneratedDefine(packageResponse.getLatestGeneratedDefine());
                input.setUsers(packageResponse.getUsers());

                // The group is looked up only when a group name was given; otherwise a single null
                // flows on and no group is added.
                final Observable<Long> oGroup = updatePackage.getGroupName().isProvided() ? groupService.getGroupId(updatePackage) : Observable.just((Long)null);

                return oGroup.flatMap(new Func1<Long, Observable<GetOrCreateResponse<Pair<DataPackage, DataPackageResponse>>>>() {
                    @Override
                    public Observable<GetOrCreateResponse<Pair<DataPackage, DataPackageResponse>>> call(Long groupId) {

                        // The set joins the requested group with the package's current groups, so
                        // an update adds membership and never drops an existing group.
                        Set<Long> groupIds = new HashSet<>();
                        if (GroupService.INVALID_GROUP.equals(groupId)) {
                            throw new CLIException(SystemExceptions.NOTFOUND_GROUP, String.format("Cannot find group '%s' on enterprise server", updatePackage.getGroupName()));
                        }
                        else if (groupId != null) {
                            groupIds.add(groupId);
                        }
                        if (packageResponse.getGroups() != null && !packageResponse.getGroups().isEmpty()) {
                            groupIds.addAll(packageResponse.getGroups());
                        }

                        // Skips the server call when nothing differs; the result then holds the
                        // existing server package and the study id, with the created flag false.
                        if(!isUpdateRequired(updatePackage, packageResponse, groupId, input.getEngineId())) {
                            LOGGER.trace("Determined no update is required for data package.");
                            return Observable.just(new GetOrCreateResponse<>(Pair.of(updatePackage, packageResponse), false, studyId));
                        }

                        return dataPackageClient.updateDataPackage(input, groupIds, updatePackage.getDataPackageName().get()).map(new Func1<DataPackageResponse, GetOrCreateResponse<Pair<DataPackage, DataPackageResponse>>>() {
                            @Override
                            public GetOrCreateResponse<Pair<DataPackage, DataPackageResponse>> call(DataPackageResponse response) {
                                return new GetOrCreateResponse<>(ImmutablePair.of(updatePackage, response), false, studyId);
                            }
                        });

                    }
                });
            }
        });

    }

    /**
     * validateCreate runs before the observable is built, so it throws straight to the caller;
     * from createOrUpdateDataPackage that caller is a flatMap, which turns it into a stream error.
     */
    private Observable<GetOrCreateResponse<Pair<DataPackage, DataPackageResponse>>> createDataPackage(final Long studyId, final DataPackage dataPackage) {
        LOGGER.info("Creating a data package");
        DataPackageUtils.validateCreate(dataPackage);

        return getDataPackageInput(studyId, dataPackage, true).flatMap(new Func1<DataPackageInput, Observable<GetOrCreateResponse<Pair<DataPackage, DataPackageResponse>>>>() {
            @Override
            public Observable<GetOrCreateResponse<Pair<DataPackage, DataPackageResponse>>> call(final DataPackageInput input) {

                Observable<Long> oGroup = dataPackage.getGroupName().isProvided() ? groupService.getGroupId(dataPackage) : Observable.just((Long)null);
                // Guards against the group service returning no observable, treating it like "no
                // group requested".
                if (oGroup == null) {
                    oGroup = Observable.just((Long)null);
                }
                return oGroup.flatMap(new Func1<Long, Observable<GetOrCreateResponse<Pair<DataPackage, DataPackageResponse>>>>() {
                    @Override
                    public Observable<GetOrCreateResponse<Pair<DataPackage, DataPackageResponse>>> call(Long groupId) {

                        // A new package can only get the one requested group, since there are no
                        // existing groups to keep.
                        Set<Long> groupIds = new HashSet<>();
                        if (GroupService.INVALID_GROUP.equals(groupId)) {
                            throw new CLIException(SystemExceptions.NOTFOUND_GROUP, String.format("dataPackage find group '%s' on enterprise server", dataPackage.getGroupName()));
                        }
                        else if (groupId != null) {
                            groupIds.add(groupId);
                        }
                        return dataPackageClient.createDataPackage(input, groupIds, dataPackage.getDataPackageName().get()).map(new Func1<DataPackageResponse, GetOrCreateResponse<Pair<DataPackage, DataPackageResponse>>>() {
                            @Override
                            public GetOrCreateResponse<Pair<DataPackage, DataPackageResponse>> call(DataPackageResponse response) {
                                return new GetOrCreateResponse<>(ImmutablePair.of(dataPackage, response), true, studyId);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Every lookup is appended to results and its position is recorded in indexMap under the
     * standard's, dictionary's or terminology's value, or under the engine key; the final zip
     * reads each answer back by that index. Zip waits for all lookups, and the first error from
     * any of them fails the whole request.
     */
    private Observable<DataPackageInput> getDataPackageInput(final Long studyId, final DataPackage dataPackage, final boolean isNew) {
        LOGGER.info("Determining available versions of standards, engines, and terminology");
        // get each of the ids, validating that everything provided is available as well, so we can provide a detailed error message instead of a generic transaction error message

        @SuppressWarnings("rawtypes")
        List<Observable<?>> results = new ArrayList<>();
        final Map<String, Integer> indexMap = new HashMap<>();
        // need to handle standard version differently from other lookups
        results.add(standardClient.getStandardByNameAndVersion(dataPackage.getStandard().get().getAliases(), dataPackage.getStandardVersion().get()).onErrorResumeNext(new Func1<Throwable, Observable<? extends StandardInfoResponse>>() {
            @Override
            public Observable<? extends StandardInfoResponse> call(Throwable throwable) {
                // Client errors pass through unchanged; any other failure is reported as a missing
                // required standard for the given name and version.
                if (throwable instanceof ClientException) {
                    return Observable.error(throwable);
                }
                else {
                    return Observable.error(new CLIException(ValidationExceptions.REQUIRED_STANDARD, String.format("Failed to find standard=%s and version=%s", dataPackage.getStandard().get().getValue(), dataPackage.getStandardVersion()), throwable));
                }
            }
        }).subscribeOn(Schedulers.io()));
        // Key under which the zip callback finds the standard lookup's result.
        indexMap.put(dataPackage.getStandard().get().getValue(), results.size() - 1);

        // Three cases per dictionary: an optional dictionary with no version on a new package is
        // only logged and gets no lookup; an empty version is skipped; otherwise the version is
        // looked up unless it is a "latest" value that isLatest accepts, which is handled through
        // the using-latest flags instead of an id.
        for (final Dictionaries dictionary : Dictionaries.values()) {
            final Input<String> version = dictionary.getVersion(dataPackage);
            if(!dictionary.isRequired() && !version.isProvided() && isNew) {
                LOGGER.info("The dictionary {} is optional and no version was provided, so it will not be saved to the data package.", dictionary.getValue());
            }
            else if (version.isEmpty()) {
                continue;
            }
            else {
                final String dictionaryVersion = version.get();
                if (isLatest(dictionary, dictionaryVersion)) {
                    continue;
                }

                results.add(dictionaryClient.getDictionaryIdByNameAndVersion(dictionary.getValue(), dictionaryVersion).onErrorResumeNext(new Func1<Throwable, Observable<? extends IdResponse>>() {
                    @Override
                    public Observable<? extends IdResponse> call(Throwable throwable) {
                        // On a 403 an explicitly provided version is a licence error, which
                        // createOrUpdateDataPackage rethrows as is; otherwise an empty IdResponse
                        // stands in so the zip can still finish.
                        if(ClientErrorUtils.getClientErrorCode(throwable) == HttpErrorCode.FORBIDDEN_ERROR) {
                            if(version.isProvided()) {
                                LOGGER.error("{} dictionary cannot be set because no license was found", dictionary.getValue());
                                return Observable.error(new CLIException(DataExceptions.NOLICENSE_DICTIONARY, "Trying to set dictionary you have no license for", throwable));
                            }
                            return Observable.just(new IdResponse());
                        }
                        else {
                            // Any other failure is reported as the dictionary name and version not
                            // being found.
                            return Observable.error(new CLIException(SystemExceptions.EXISTS_CT_TERMINOLOGY, String.format("Failed to find dictionary=%s and version=%s", dictionary.getValue(), dictionary.getVersion(dataPackage)), throwable));
                        }
                    }
                }).subscribeOn(Schedulers.io()));
                indexMap.put(dictionary.getValue(), results.size() - 1);
            }
        }

        // Each terminology with a non-empty version is looked up by that version string;
        // terminologies with an empty version get no index and stay unset on the request.
        for (final Terminologies terminology : Terminologies.values()) {
            final Input<String> version = terminology.getVersion(dataPackage);
            if (version.isEmpty()) {
                continue;
            }

            // the lookup may return several terminologies; pick the one matching both label and version
            results.add(terminologyClient.getTerminologiesByName(version.get()).onErrorResumeNext(new Func1<Throwable, Observable<? extends TerminologyResponse>>() {
                @Override
                public Observable<? extends TerminologyResponse> call(Throwable throwable) {
                    return Observable.error(new CLIException(SystemExceptions.EXISTS_CT_TERMINOLOGY, String.format("Failed to find terminology=%s and version=%s", terminology.getValue(), terminology.getVersion(dataPackage)), throwable));
                }
            }).toList().map(response -> {
                // A single result is taken as is; with several or none, the list is narrowed to
                // entries whose label and version match case-insensitively, and exactly one must
                // remain. For example, two hits with one matching label gives that one, and zero
                // hits ends in the not-found error.
                if(CollectionUtils.size(response) == 1) {
                    return response.get(0);
                }
                else {
                    List<TerminologyResponse> foundTerms = ListUtils.emptyIfNull(response).stream()
                        .filter(terminologyItem -> terminologyItem.getLabel().equalsIgnoreCase(terminology.getValue()) && terminologyItem.getVersion().equalsIgnoreCase(version.get()))
                        .collect(Collectors.toList());
                    if(CollectionUtils.size(foundTerms) == 1) {
                        return foundTerms.get(0);
                    }
                    else {
                        throw new CLIException(SystemExceptions.EXISTS_CT_TERMINOLOGY, String.format("Failed to find terminology=%s and version=%s", terminology.getValue(), terminology.getVersion(dataPackage)));
                    }
                }
            }).subscribeOn(Schedulers.io()));

            indexMap.put(terminology.getValue(), results.size() - 1);

        }
        // This string is only the indexMap key for the engine lookup: the engine version given by
        // the user, or the fixed fallback text when it is blank.
        String engineVersion = StringUtils.defaultIfBlank(dataPackage.getEngineVersion(), "ENGINE_VERSION");
        // With neither a uuid nor an id, the latest engine is used and any failure maps to
        // NO_ENGINES; with a uuid but no id, the engine is looked up by its version name; with an
        // id, that value is used as the result directly.
        if(StringUtils.isBlank(dataPackage.getEngineVersionId().getUuid()) && dataPackage.getEngineVersionId().getId() == null) {
            results.add(enginesClient.getLatestEngine().map(new Func1<EngineDescriptor, IdResponse>() {
                @Override
                public IdResponse call(EngineDescriptor engine) {
                    return IdResponse.idResponse(Long.valueOf(engine.getId()));
                }
            }).onErrorReturn(new Func1<Throwable, IdResponse>() {
                @Override
                public IdResponse call(Throwable throwable) {
                    LOGGER.warn("Enterprise engine version support is not available. Error code {}", CliErrorUtils.getErrorCode(throwable, ClientErrorMapper.DEFAULT).getCode());
                    return IdResponse.idResponse(Long.valueOf(NO_ENGINES));
                }
            }).subscribeOn(Schedulers.io()));
        }
        else if(dataPackage.getEngineVersionId().getId() == null) {
            results.add(enginesClient.getEngineByName(dataPackage.getEngineVersion()).map(new Func1<EngineDescriptor, IdResponse>() {
                @Override
                public IdResponse call(EngineDescriptor engine) {
                    return IdResponse.idResponse(Long.valueOf(engine.getId()));
                }
            }).onErrorReturn(new Func1<Throwable, IdResponse>() {
                @Override
                public IdResponse call(Throwable e) {
                    ClientErrorCode code = ClientErrorUtils.getClientErrorCode(e);
                    //this is if enterprise does not support multiple engines
                    if(code == HttpErrorCode.DATA_NOT_FOUND) {
                        LOGGER.warn("Trying to use engine version {} on enterprise server that does not support multiple engines. Error: {}", dataPackage.getEngineVersion(), e.getMessage());
                        LOGGER.debug("Error: ", e);
                        return IdResponse.idResponse(Long.valueOf(NO_ENGINES));
                    }
                    return IdResponse.idResponse(Long.valueOf(-1));
                }
            }).defaultIfEmpty(IdResponse.idResponse(Long.valueOf(-1))).subscribeOn(Schedulers.io()));
        }
        else {
            results.add(Observable.just(dataPackage.getEngineVersionId()));
        }
        indexMap.put(engineVersion, results.size() - 1);

        // Runs once, after every lookup has emitted; args follows the order of results, so
        // indexMap is the only safe way to find each answer.
        return Observable.zip(results, new FuncN<DataPackageInput>() {
            @Override
            public DataPackageInput call(Object... args) {
                DataPackageInput input = new DataPackageInput();
                if (isNew) {
                    // default to the latest release when none is provided, except LOINC which uses latest only when provided and requested
                    input.setUsingLatestLoincRelease(dataPackage.getLoinc().isProvided() && dataPackage.isUsingLatestLoincRelease());
                    input.setUsingLatestSnomedRelease(!dataPackage.getSnomed().isProvided() || dataPackage.isUsingLatestSnomedRelease());
                    input.setUsingLatestUniiRelease(!dataPackage.getUnii().isProvided() || dataPackage.isUsingLatestUniiRelease());
                    input.setUsingLatestNdfrtRelease(!dataPackage.getNdfrt().isProvided() || dataPackage.isUsingLatestNdfRtRelease());
                }
                else {
                    // On update the using-latest flags are copied exactly as the user set them,
                    // without the defaults applied to new packages.
                    input.setUsingLatestLoincRelease(dataPackage.isUsingLatestLoincRelease());
                    input.setUsingLatestNdfrtRelease(dataPackage.isUsingLatestNdfRtRelease());
                    input.setUsingLatestSnomedRelease(dataPackage.isUsingLatestSnomedRelease());
                    input.setUsingLatestUniiRelease(dataPackage.isUsingLatestUniiRelease());
                }
                input.setDefineStandard(DataPackageInput.DefineStandard.from(dataPackage.getDefineStandard().get()));

                // The standard type writes its own lookup result into the request.
                dataPackage.getStandard().get().setVersion(args[indexMap.get(dataPackage.getStandard().get().getValue())], input);
                input.setStandardName(dataPackage.getStandard().get().name());

                input.setStudyId(studyId);

                // A missing index means that dictionary was skipped above, so its field on the
                // request stays unset; the terminology loop below works the same way.
                for (Dictionaries dictionary : Dictionaries.values()) {
                    final Integer idx = indexMap.get(dictionary.getValue());
                    if(idx != null) {
                        dictionary.setVersion(args[idx], input);
                    }
                }
                for (Terminologies terminology : Terminologies.values()) {
                    final Integer idx = indexMap.get(terminology.getValue());
                    if(idx != null) {
                        terminology.setVersion(args[idx], input);
                    }
                }

                final IdResponse engineId = (IdResponse) args[indexMap.get(engineVersion)];
                // Null or -1 means the engine could not be resolved and fails the request;
                // NO_ENGINES (-2) is accepted, but no engine id is set, so the package is saved
                // without one.
                if (engineId == null || engineId.getId() == -1L) {
                    throw new CLIException(ValidationExceptions.INVALID_ENGINE_VERSION, String.format("Engine version %s was not found", dataPackage.getEngineVersion()));
                }
                if(engineId.getId() != NO_ENGINES) {
                    input.setEngineId(engineId.getId());
                }
                return input;
            }
        });
    }

    /**
     * A "latest" value counts only for the four dictionaries listed in isLatestSupported; for any
     * other dictionary it is looked up like a normal version.
     */
    private static boolean isLatest(Dictionaries dictionary, String input) {
        return DataPackage.isLatest(input) && isLatestSupported(dictionary);
    }

    private static boolean isLatestSupported(Dictionaries dictionary) {
        return Dictionaries.LOINC == dictionary || Dictionaries.SNOMED == dictionary || Dictionaries.UNII == dictionary || Dictionaries.NDF_RT == dictionary;
    }


    /**
     * Starts at most two catalogue fetches: one for all terminologies as soon as any terminology
     * version is not provided, and one for all dictionaries as soon as a required dictionary
     * version is not provided; the loops break after the first match. Each fetch is reduced into a
     * map through DataPackageUtils.createMap, and the zip copies the latest versions into a copy
     * of the user's package. With nothing missing, the input is returned unchanged.
     */
    private Observable<DataPackage> getLatestVersions(DataPackage userInput) {
        LOGGER.info("Determining most recent versions of terminologies and dictionaries");
        List<Observable<Map<MetadataMapper, List<Release>>>> releases = new ArrayList<>();
        for(Terminologies terminology : Terminologies.values()) {
            Input<String> termVersion = terminology.getVersion(userInput);
            // if one or more is not provided, just have to get all
            if(!termVersion.isProvided()) {
                releases.add(terminologyClient.getTerminologies().reduce(new HashMap(), DataPackageUtils.createMap(userInput)).subscribeOn(Schedulers.io()));
                break;
            }
        }
        for(Dictionaries dictionary : Dictionaries.values()) {
            Input<String> termVersion = dictionary.getVersion(userInput);
            // if one or more is not provided, just have to get all
            if(!termVersion.isProvided() && dictionary.isRequired()) {
                LOGGER.info("Dictionary {} is not provided. Lookup latest version.", dictionary.getValue());
                releases.add(dictionaryClient.getDictionaries()
                        .onErrorReturn(new Func1<Throwable, DictionaryResponse>() {
                            @Override
                            public DictionaryResponse call(Throwable ex) {
                                ClientErrorCode errCode = ClientErrorUtils.getClientErrorCode(ex);
                                if(errCode != HttpErrorCode.DATA_NOT_FOUND &&
                                    errCode != DictionaryErrorCode.NODATA_DICTIONARIES &&
                                    errCode != HttpErrorCode.IO_ERROR
                                ) {
                                    throw Exceptions.propagate(ex);
                                }
                                LOGGER.warn("Dictionary {} version is not found or error occurred.", dictionary.getValue());
                                return DictionaryResponse.NULL_RESPONSE;
                            }})
                        .reduce(new HashMap(), DataPackageUtils.createMap(userInput)).subscribeOn(Schedulers.io()));
                break;
            }
        }
        if(releases.isEmpty()) {
            return Observable.just(userInput);
        }
        return Observable.zip(releases, new FuncN<DataPackage>() {
            @Override
            public DataPackage call(Object... maps) {
                DataPackage.Builder builder = DataPackage.Builder.from(userInput);
                for(Object map: maps) {
                    DataPackageUtils.putLatestVersion((Map)map, builder);
                }
                return builder.build();
            }
        });
    }

    /**
     * Passes straight through to the client with no extra handling.
     */
    public Observable<DataPackageResponse> getDataPackageById(long dataPackageId) {
        return dataPackageClient.getDataPackageById(dataPackageId);
    }

    public Observable<DataPackageResponse> getDataPackages(long studyId) {
        LOGGER.info("Listing data packages for a study");
        return dataPackageClient.getDataPackages(studyId);
    }

    /**
     * Returns the live cache, not a copy; it may be empty or still filling while the constructor's
     * subscription runs.
     */
    public Map<Integer, EngineDescriptor> getEngines() {
        return engines;
    }

    /**
     * A group the package is not yet in forces an update; otherwise only fields the user provided
     * are compared with the server copy, and any single difference means an update. For example,
     * if only meddraVersion is given and it equals the server's meddra release, there are zero
     * differences and the result is false.
     */
    private static boolean isUpdateRequired(DataPackage dp, DataPackageResponse response, Long groupId, Long engineId) {
        // a group the package does not belong to yet always requires an update
        if(groupId != null && (response.getGroups() == null || !response.getGroups().contains(groupId))) {
            return true;
        }

        // With the trivial-equality shortcut turned off, every appended field is compared, even
        // when the two objects happen to be equal.
        DiffBuilder<?> builder = new DiffBuilder<>(dp, response, ToStringStyle.DEFAULT_STYLE, false);

        diffAppend(builder, "standard", dp.getStandard(), StandardType.fromValue(response.getStandard()));

        // The standard version is not compared for custom standards, so a version mismatch there
        // never triggers an update.
        if(!dp.isCustomStandard()) {
            diffAppend(builder, "standardVersion", dp.getStandardVersion(), response.getStandardVersion());
        }

        diffAppend(builder, "meddraVersion", dp.getMeddraVersion(), response.getMeddraRelease());

        diffAppend(builder, "sdtmCtName", dp.getSdtmCtName(), response.getSdtmCtName());
        diffAppend(builder, "sdtmCtRelease", dp.getSdtmCtVersion(), response.getSdtmCtRelease());

        diffAppend(builder, "adamCtName", dp.getAdamCtName(), response.getAdamCtName());
        diffAppend(builder, "adamCtRelease", dp.getAdamCtVersion(), response.getAdamCtRelease());

        diffAppend(builder, "bimoCtName", dp.getBimoCtName(), response.getBimoCtName());
        diffAppend(builder, "bimoCtRelease", dp.getBimoCtVersion(), response.getBimoCtRelease());

        diffAppend(builder, "sendCtName", dp.getSendCtName(), response.getSendCtName());
        diffAppend(builder, "sendCtRelease", dp.getSendCtVersion(), response.getSendCtRelease());

        diffAppend(builder, "whodrugRelease", dp.getWhodrug(), response.getWhodrugRelease());

        diffAppend(builder, "defineStandard", dp.getDefineStandard(), response.getDefineStandard());

        // The resolved engine id is compared only when the user supplied engine input; otherwise
        // the engine the server already has is left as it is.
        if(dp.getEngineInput().isProvided()) {
            builder.append("engineId", engineId, response.getEngineId());
        }


        // These four releases can be "latest", so they go through diffAppendLatest.
        diffAppendLatest(builder, "snomedRelease", dp.getSnomed(), response.getSnomedRelease());
        diffAppendLatest(builder, "uniiRelease", dp.getUnii(), response.getUniiRelease());
        diffAppendLatest(builder, "ndfRtRelease", dp.getNdfrt(), response.getNdfRtRelease());

        diffAppendLatest(builder, "loincRelease", dp.getLoinc(), response.getLoincRelease());

        return builder.build().getNumberOfDiffs() > 0;
    }

    /**
     * Fields the user did not provide are never compared, so the server's value for them is left
     * untouched.
     */
    private static void diffAppend(DiffBuilder<?> builder, String field, Input<?> input, Object value) {
        if (input.isProvided()){
            builder.append(field, input.get(), value);
        }
    }

    /**
     * When both the server value and the requested value are "latest", the field is not treated as
     * changed; any other combination falls back to the normal provided-field comparison.
     */
    private static void diffAppendLatest(DiffBuilder<?> builder, String field, Input<String> input, String value) {
        if (DataPackage.isLatest(value) && DataPackage.isLatest(input.get())){
            return;
        }
        diffAppend(builder, field, input, value);
    }
}
