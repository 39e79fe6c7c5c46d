/*
 * Wires the remote clients into services and exposes the CLI operations as RxJava observables:
 * validation, define conversion, option listing and define export. A lazily created singleton
 * holds the shared services. Validation and conversion first get or create a study and then hand
 * the work to the define or validation service on the IO scheduler. Listing and export share one
 * search by name over projects, studies and data packages, and the level of what that search emits
 * depends on which names the data package carries. Failures from the study-based operations reach
 * subscribers as CLIException.
 */
package net.sollatro.oce.clients;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.UUID;

import net.belvelor.core.model.EngineDescriptor;
import net.sollatro.oce.clients.core.data.BaseModifyableResponse;
import net.sollatro.oce.clients.datapackages.DataPackageClient;
import net.sollatro.oce.clients.datapackages.DataPackageClientImpl;
import net.sollatro.oce.clients.datapackages.data.DataPackageResponse;
import net.sollatro.oce.clients.define.DefineClient;
import net.sollatro.oce.clients.define.DefineClientImpl;
import net.sollatro.oce.clients.dictionary.DictionaryClient;
import net.sollatro.oce.clients.dictionary.DictionaryClientImpl;
import net.sollatro.oce.clients.engines.EnginesClient;
import net.sollatro.oce.clients.engines.EnginesClientImpl;
import net.sollatro.oce.clients.filters.IssueFiltersClient;
import net.sollatro.oce.clients.filters.IssueFiltersClientImpl;
import net.sollatro.oce.clients.groups.GroupsClient;
import net.sollatro.oce.clients.groups.GroupsClientImpl;
import net.sollatro.oce.clients.progress.ProgressClient;
import net.sollatro.oce.clients.progress.ProgressClientImpl;
import net.sollatro.oce.clients.projects.ProjectClient;
import net.sollatro.oce.clients.projects.ProjectClientImpl;
import net.sollatro.oce.clients.projects.data.ProjectResponse;
import net.sollatro.oce.clients.standards.StandardClient;
import net.sollatro.oce.clients.standards.StandardClientImpl;
import net.sollatro.oce.clients.studies.StudyClient;
import net.sollatro.oce.clients.studies.StudyClientImpl;
import net.sollatro.oce.clients.studies.data.StudyResponse;
import net.sollatro.oce.clients.terminology.TerminologyClient;
import net.sollatro.oce.clients.terminology.TerminologyClientImpl;
import net.sollatro.oce.clients.validator.ValidatorClient;
import net.sollatro.oce.clients.validator.ValidatorClientImpl;
import net.sollatro.oce.events.CompletedEvent;
import net.sollatro.oce.events.Listener;
import net.sollatro.oce.events.StateEvent;
import net.sollatro.oce.exceptions.CLIException;
import net.sollatro.oce.exceptions.DataExceptions;
import net.sollatro.oce.model.DefineConversionInfo;
import net.sollatro.oce.model.ExportDefine;
import net.sollatro.oce.model.FormatType;
import net.sollatro.oce.model.InstallInfo;
import net.sollatro.oce.model.ListInfo;
import net.sollatro.oce.model.datapackage.DataPackage;
import net.sollatro.oce.model.datasource.DataSource;
import net.sollatro.oce.model.response.SuccessResponse;
import net.sollatro.oce.model.response.ValidatorResponse;
import net.sollatro.oce.services.AsperaService;
import net.sollatro.oce.services.DataPackageService;
import net.sollatro.oce.services.DefineService;
import net.sollatro.oce.services.GroupService;
import net.sollatro.oce.services.JsonService;
import net.sollatro.oce.services.ProjectService;
import net.sollatro.oce.services.StudyService;
import net.sollatro.oce.services.ValidationService;
import net.sollatro.oce.utils.CliErrorUtils;
import net.sollatro.oce.utils.ClientErrorMapper;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class EnterpriseCli {
    private static final Logger LOGGER = LoggerFactory.getLogger(EnterpriseCli.class);
    private final ValidationService validationService;
    private final StudyService studyService;
    private final DefineService defineService;
    private final ProjectService projectService;
    private final DataPackageService dataPackageService;
    private final JsonService jsonService;

    /**
     * Volatile so a thread that reads a non-null instance without the lock sees a fully
     * constructed object; without it, the double-checked locking in getInstance could hand out a
     * partly built CLI.
     */
    private static volatile EnterpriseCli instance;

    public static EnterpriseCli getInstance() {
        // in most cases just returns the instance without acquiring lock.
        EnterpriseCli cli = instance;
        if (cli != null) {
            return cli;
        }
        // The lock is only reached while no instance has been published yet.
        synchronized (EnterpriseCli.class) {
            // Checked again inside the lock because another thread may have created the instance
            // between the unlocked read and acquiring the lock; this keeps create from running
            // twice.
            if (instance == null) {
                instance = create();
            }
            return instance;
        }
    }

    /**
     * Builds the object graph bottom-up, because each service takes its dependencies in its
     * constructor. The group service feeds both the project and the data package services, the
     * project service feeds the study service, and the data package service feeds both the
     * validation and the define services.
     */
    private static EnterpriseCli create() {
        GroupsClient groupsClient = Clients.newInstance(GroupsClientImpl.class);
        GroupService groupService = new GroupService(groupsClient);

        ProjectClient projectClient = Clients.newInstance(ProjectClientImpl.class);
        ProjectService projectService = new ProjectService(projectClient, groupService);

        StudyClient studyClient = Clients.newInstance(StudyClientImpl.class);
        StudyService studyService = new StudyService(projectService, studyClient);

        StandardClient standardClient = Clients.newInstance(StandardClientImpl.class);
        DictionaryClient dictionaryClient = Clients.newInstance(DictionaryClientImpl.class);
        TerminologyClient terminologyClient = Clients.newInstance(TerminologyClientImpl.class);
        DataPackageClient dataPackageClient = Clients.newInstance(DataPackageClientImpl.class);
        EnginesClient enginesClient = Clients.newInstance(EnginesClientImpl.class);
        DataPackageService dataPackageService = new DataPackageService(
                standardClient,
                dictionaryClient,
                terminologyClient,
                dataPackageClient,
                enginesClient,
                groupService);

        ValidatorClient validatorClient = Clients.newInstance(ValidatorClientImpl.class);
        IssueFiltersClient issueFiltersClient = Clients.newInstance(IssueFiltersClientImpl.class);
        AsperaService asperaService = new AsperaService();
        // This one define client goes to both the validation service and the define service, and
        // the data package client above is likewise shared with the define service.
        DefineClient defineClient = Clients.newInstance(DefineClientImpl.class);
        ValidationService validationService =
                new ValidationService(dataPackageService,
                        validatorClient,
                        issueFiltersClient,
                        asperaService,
                        defineClient);
        ProgressClient progressClient = Clients.newInstance(ProgressClientImpl.class);
        DefineService defineService = new DefineService(dataPackageService, defineClient, progressClient, dataPackageClient);

        JsonService jsonService = new JsonService();
        return new EnterpriseCli(studyService, validationService, defineService, projectService, dataPackageService, jsonService);

    }


    /**
     * Public so callers can pass their own services instead of those wired by create; getInstance
     * never uses an instance built this way.
     */
    public EnterpriseCli(StudyService studyService,
                         ValidationService validationService,
                         DefineService defineService,
                         ProjectService projectService,
                         DataPackageService dataPackageService,
                         JsonService jsonService) {
        this.studyService = studyService;
        this.validationService = validationService;
        this.defineService = defineService;
        this.projectService = projectService;
        this.dataPackageService = dataPackageService;
        this.jsonService = jsonService;
    }

    public Observable<ValidatorResponse> validate(DataPackage dataPackage, Listener<StateEvent<?, ?>> listener) {
        if (dataPackage == null) {
            // fromCallable defers the work, so the listener is notified only when the observable
            // is subscribed, not when validate is called. It then gets a CompletedEvent whose
            // target carries -1, and one empty ValidatorResponse is emitted.
            return Observable.<ValidatorResponse>fromCallable(() -> {
                listener.listen(
                        CompletedEvent.Builder.builder()
                                .setLabel("no data for validation")
                                .setTarget(new SuccessResponse(-1, null))
                                .build());
                return new ValidatorResponse();
            });
        }



        // The study id and the flag saying whether the study was just created are passed on to the
        // chosen service.
        return studyService.getOrCreateStudy(dataPackage)
                .flatMap((study) -> {

                    // Engine descriptors are fetched before the branch, but only the submit path
                    // receives them.
                    Map<Integer, EngineDescriptor> engines = dataPackageService.getEngines();

                    // DEFINE_XML sources go to the define service with the study id. Every other
                    // format type goes to the validation service with the whole study response.
                    // The format is read with get() and no presence check, so the package must
                    // carry a source format type.
                    if (dataPackage.getSourceFormatType().get() == FormatType.DEFINE_XML) {
                        return defineService.validate(
                                study.getResponse().getId(),
                                study.isCreated(),
                                dataPackage,
                                listener).
                                subscribeOn(Schedulers.io());
                    } else {
                        return validationService.submit(
                                study,
                                dataPackage,
                                listener, engines)
                                .subscribeOn(Schedulers.io());

                    }


                })
                .onErrorReturn(e -> {
                    // An error whose message contains FiltersResponse counts as completion: it is
                    // logged at info level and an empty ValidatorResponse is emitted instead of an
                    // error. StringUtils.contains returns false for a null message, so such errors
                    // go to the branch below.
                    if (StringUtils.contains(e.getMessage(), "FiltersResponse")) {
                        LOGGER.info("Validation Completed");
                        return new ValidatorResponse();
                    }

                    // Any other error is mapped through ClientErrorMapper.DEFAULT and thrown as
                    // CLIException, so subscribers get that error in place of the raw client
                    // error.
                    throw new CLIException(CliErrorUtils.getProcessException(e, ClientErrorMapper.DEFAULT));
                });
    }

    public Observable<Integer> convertDefine(DefineConversionInfo info,
                                             Listener<StateEvent<?, ?>> listener) {
        if (info == null) {
            // A null info yields a stream with one null item, not an error or an empty stream.
            return Observable.just(null);
        }
        // Conversion progress is capped at 100: a reported 130 becomes 100, while 40 passes
        // unchanged.
        return studyService.getOrCreateStudy(info.getDataPackage())
                .flatMap((study) -> defineService.convert(
                        study.getResponse().getId(),
                        study.isCreated(),
                        info, listener)
                        .map(result-> Math.min(100, result))
                        .subscribeOn(Schedulers.io()))
                .onErrorReturn(e -> {
                            // The handler never returns a value. It throws via
                            // CliErrorUtils.propagate with a CLIException whose message holds the
                            // process message and the conversion info on separate lines (%n is the
                            // platform line break), with the original error kept as cause.
                            throw CliErrorUtils.propagate(
                                    e,
                                    new CLIException(CliErrorUtils.getProcessException(e, ClientErrorMapper.DEFAULT),
                                            String.format("Failed enterprise define conversion process. Process error: %s%ninfos=%s",
                                                    CliErrorUtils.getProcessMessage(e),
                                                    info),
                                            e));
                        }
                );
    }

    public Observable<Integer> install(InstallInfo info,
                                       Listener<StateEvent<?, ?>> listener) {
        return Observable.just(0);
    }

    /**
     * Collects every match of possibleDataPackages into one list, writes it as JSON to the
     * listInfo output and emits the entry count. toList emits an empty list when nothing matched,
     * so 0 is emitted then. Nothing is written until the result is subscribed.
     */
    public Observable<Integer> listOptions(ListInfo listInfo, Listener<StateEvent<?, ?>> listener) {

        DataPackage dataPackage = listInfo.getDataPackage();
        Observable<BaseModifyableResponse> result = possibleDataPackages(dataPackage, listener);

        return result.toList()
                .map((responses) -> {
                    jsonService.write(responses, listInfo.getOutput());
                    return responses == null ? 0 :responses.size();
                });




    }

    public Observable<Integer> exportDefine(ExportDefine exportDefine, Listener<StateEvent<?, ?>> listener) {

        DataPackage dataPackage = exportDefine.getDataPackage();
        DataSource defineOutput = exportDefine.getOutput();
        Observable<BaseModifyableResponse> result = possibleDataPackages(dataPackage, listener);

        // An empty search becomes a NOTFOUND_DATAPACKAGE error, so the export steps below run only
        // when at least one response was found.
        result = result.switchIfEmpty(Observable.error(new CLIException(DataExceptions.NOTFOUND_DATAPACKAGE)));

         // Each found response gets its define XML exported under a fresh random UUID and written
         // to the output path. The file is created first if it is missing.
         result = result.flatMap(response -> {
            return defineService
                    .exportDefineXml(response.getId(), UUID.randomUUID().toString())
                    .map(inputStream -> {
                        Path definePath = Paths.get(defineOutput.getAbsolutePath());
                        if (!Files.exists(definePath)) {
                            try {
                                Files.createFile(definePath);
                            } catch (IOException e) {
                                // Rx functions cannot throw checked exceptions, so the IOException
                                // is rethrown unchecked and ends the stream with an error.
                                throw new UncheckedIOException(e);
                            }
                        }

                        DefineService.writeToFile(inputStream,definePath.toFile());
                        LOGGER.info("Define exported to {}", defineOutput.getAbsolutePath());
                        return response;
                    });
        });



        result = result.map((response) -> {
            // The issue report is exported only when the package has a report source; otherwise
            // the response passes on untouched.
            if (dataPackage.getReportSource() ==  null)
                return response;
            UUID uuid = UUID.randomUUID();
            Path report = Paths.get(dataPackage.getReportSource().getDataSource().getAbsolutePath());

            // toBlocking().single() waits on the current thread for exactly one stream and fails
            // if the export emits none or more than one. try-with-resources closes the stream
            // after copying.
            try (InputStream in = defineService
                    .exportIssueReport(response.getId(), uuid.toString())
                    .toBlocking()
                    .single()) {
                // REPLACE_EXISTING overwrites a report file that is already there instead of
                // failing because it exists.
                Files.copy(IOUtils.buffer(in), report, StandardCopyOption.REPLACE_EXISTING);

            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }

            return response;
        });

        return result.map(response -> {
            // Each response maps to 0 when it has an id and to 1 when its id is null.
            return response.getId() != null ? 0 : 1;
        });

    }

    /**
     * Searches by name, and the level of the results depends on which names are set. With neither
     * a project nor a study name it emits projects. With only a project name it emits all studies
     * of the matching projects. With a study name it emits the data packages of the matching
     * studies, filtered by package name when one is given. A package name without a study name is
     * never consulted. Names match ignoring case, and an absent name matches everything.
     */
    public Observable<BaseModifyableResponse> possibleDataPackages(DataPackage dataPackage, Listener<StateEvent<?, ?>> listener) {
        Observable<BaseModifyableResponse> result = projectService.getProjectReadOnly(dataPackage).filter(new Func1<ProjectResponse, Boolean>() {
            @Override
            public Boolean call(ProjectResponse response) {
                // An absent project name keeps every project; otherwise a project passes only when
                // its name equals the given one ignoring case, so demo matches DEMO.
                return dataPackage.getProjectName().isEmpty() || dataPackage.getProjectName().get().equalsIgnoreCase(response.getName());
            }
        }).map(new Func1<ProjectResponse, BaseModifyableResponse>() {

            // Upcasting lets the later stages replace projects with studies or packages within one
            // stream type.
            @Override
            public BaseModifyableResponse call(ProjectResponse projectResponse) {
                return projectResponse;
            }
        });

        // a study is looked up in the projects' studies, also when no project is given
        if (!dataPackage.getProjectName().isEmpty() || !dataPackage.getStudyName().isEmpty()) {
            // Each project in the stream is replaced by its studies, so from here on the items are
            // studies.
            result = result.flatMap(new Func1<BaseModifyableResponse, Observable<BaseModifyableResponse>>() {
                @Override
                public Observable<BaseModifyableResponse> call(BaseModifyableResponse response) {
                    return studyService.getStudies(response.getId()).filter(new Func1<StudyResponse, Boolean>() {
                        @Override
                        public Boolean call(StudyResponse response) {
                            return dataPackage.getStudyName().isEmpty() || dataPackage.getStudyName().get().equalsIgnoreCase(response.getName());
                        }
                    }).map(new Func1<StudyResponse, BaseModifyableResponse>() {
                        @Override
                        public BaseModifyableResponse call(StudyResponse studyResponse) {
                            return studyResponse;
                        }
                    });
                }
            });
        }

        // The items are studies at this point, because the block above always runs when a study
        // name is set.
        if (!dataPackage.getStudyName().isEmpty()) {
            result = result.flatMap(new Func1<BaseModifyableResponse, Observable<BaseModifyableResponse>>() {
                @Override
                public Observable<BaseModifyableResponse> call(BaseModifyableResponse response) {
                    // The study id selects which data packages are fetched; each study is replaced
                    // by its matching packages.
                    return dataPackageService.getDataPackages(response.getId()).filter(new Func1<DataPackageResponse, Boolean>() {
                        @Override
                        public Boolean call(DataPackageResponse response) {
                            return dataPackage.getDataPackageName().isEmpty() || dataPackage.getDataPackageName().get().equalsIgnoreCase(response.getName());
                        }
                    }).map(new Func1<DataPackageResponse, BaseModifyableResponse>() {
                        @Override
                        public BaseModifyableResponse call(DataPackageResponse packageResponse) {
                            return packageResponse;
                        }
                    });
                }
            });
        }
        // Nothing is fetched until the returned observable is subscribed.
        return result;
    }

}
