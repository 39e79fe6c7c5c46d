/*
 * Resolves which study a data package should be validated against, and returns it as a
 * GetOrCreateResponse that records whether the study was newly created and the id of the project
 * that owns it. getOrCreateStudy first asks ProjectService to get or create the project. It then
 * either creates the study directly, for a new project, or looks the study up by name and creates
 * it only when the package asks to always create. If the chain fails with a FORBIDDEN client
 * error, it switches to a read-only path that fetches the project and the study by name in
 * parallel and zips them. createStudy is the one place that validates the package and issues the
 * create call.
 */
package net.sollatro.oce.services;

import net.sollatro.oce.clients.core.exception.ClientErrorUtils;
import net.sollatro.oce.clients.http.exception.HttpErrorCode;
import net.sollatro.oce.clients.projects.data.ProjectResponse;
import net.sollatro.oce.clients.studies.StudyClient;
import net.sollatro.oce.clients.studies.data.StudyResponse;
import net.sollatro.oce.model.datapackage.DataPackage;
import net.sollatro.oce.services.data.GetOrCreateResponse;
import net.sollatro.oce.utils.DataPackageUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.schedulers.Schedulers;

public class StudyService {

    // == Members ==
    private static final Logger LOGGER = LoggerFactory.getLogger(StudyService.class);

    /**
     * Supplies the project step; a FORBIDDEN failure from it, or from anything after it, sends
     * getOrCreateStudy down the read-only fallback.
     */
    private final ProjectService projectService;
    private final StudyClient studyClient;

    // == Ctor ==
    public StudyService(final ProjectService projectService,
                        final StudyClient studyClient) {
        this.projectService = projectService;
        this.studyClient = studyClient;
    }

    // == Accessors ==
    public Observable<StudyResponse> getStudies(final long projectId) {
        // Plain pass-through to the client; unlike getOrCreateStudy, it never creates or looks up
        // a project.
        return studyClient.getStudies(projectId);
    }

    // == Functions ==
    public Observable<GetOrCreateResponse<StudyResponse>> getOrCreateStudy(final DataPackage dataPackage) {
        LOGGER.info("Determining whether to use an existing study or create a new one");

        // 1) Determine the project
        return projectService
                .getOrCreateProject(dataPackage)
                // 2) Check if project exists in enterprise
                .flatMap(new Func1<GetOrCreateResponse<ProjectResponse>, Observable<GetOrCreateResponse<StudyResponse>>>() {
                    @Override
                    public Observable<GetOrCreateResponse<StudyResponse>> call(final GetOrCreateResponse<ProjectResponse> project) {
                        // if project id is created, then we just need to create the study
                        if (project.isCreated()) {
                            // A project that was only just created cannot hold the study yet, so
                            // the name lookup is skipped and the study is created straight away.
                            return createStudy(project.getResponse().getId(), dataPackage);
                        }
                        // 3) Check if study exists
                        return studyClient
                                .getStudyByName(project.getResponse().getId(), dataPackage.getStudyName().get())
                                // 4) Study exists, use it
                                .map(new Func1<StudyResponse, GetOrCreateResponse<StudyResponse>>() {
                                    @Override
                                    public GetOrCreateResponse<StudyResponse> call(final StudyResponse response) {
                                        // An existing study is marked created=false, and its
                                        // parent id comes from the captured project response
                                        // rather than from the study.
                                        return new GetOrCreateResponse<>(response, false, project.getResponse().getId());
                                    }

                                    // 5) Study lookup failed, so create it if always creating is requested
                                }).onErrorResumeNext(new Func1<Throwable, Observable<GetOrCreateResponse<StudyResponse>>>() {
                            @Override
                            public Observable<GetOrCreateResponse<StudyResponse>> call(final Throwable throwable) {
                                // Any lookup error, not only a not-found, leads to creation when
                                // createAlways is set; otherwise the original error goes on to the
                                // outer handler below.
                                if (dataPackage.isCreateAlways().get()) {
                                    return createStudy(project.getResponse().getId(), dataPackage);
                                }
                                return Observable.error(throwable);
                            }
                        });
                    }
                }).onErrorResumeNext(new Func1<Throwable, Observable<? extends GetOrCreateResponse<StudyResponse>>>() {
                    @Override
                    public Observable<? extends GetOrCreateResponse<StudyResponse>> call(final Throwable throwable) {
                        // This handler sees failures from the whole chain above: project
                        // resolution, the study lookup and createStudy. Only FORBIDDEN switches to
                        // read-only lookups; every other error is re-emitted unchanged.
                        if (ClientErrorUtils.getClientErrorCode(throwable) == HttpErrorCode.FORBIDDEN_ERROR) {
                            LOGGER.info("Cannot create or update projects. Trying existing project");
                            // 4) Check if project exists
                            final Observable<ProjectResponse> oProject = projectService.getProjectReadOnly(dataPackage);
                            final Observable<StudyResponse> oStudy = studyClient.getStudyByNameAndProject(
                                    dataPackage.getProjectName().get(), dataPackage.getStudyName().get());
                            // Both lookups are subscribed on the io scheduler so they run
                            // concurrently, and zip emits once both have emitted. If either fails,
                            // the result fails too, so a missing project or study is never created
                            // on this path.
                            return Observable
                                    .zip(oProject.subscribeOn(Schedulers.io()),
                                            oStudy.subscribeOn(Schedulers.io()),
                                            new Func2<ProjectResponse, StudyResponse, GetOrCreateResponse<StudyResponse>>() {
                                                @Override
                                                public GetOrCreateResponse<StudyResponse> call(
                                                        final ProjectResponse projectResponse,
                                                        final StudyResponse studyResponse) {
                                                    return new GetOrCreateResponse<>(studyResponse, false, projectResponse.getId());
                                                }
                                            });
                        }
                        return Observable.error(throwable);
                    }
                });
    }

    // == Utility ==
    private Observable<GetOrCreateResponse<StudyResponse>> createStudy(final Long projectId, final DataPackage dataPackage) {
        LOGGER.info("Creating a study");
        // Runs before the client call, so a package that fails validation never reaches the create
        // request.
        DataPackageUtils.validateCreate(dataPackage);
        return studyClient
                .createStudy(projectId, dataPackage.getStudyName().get())
                .map(new Func1<StudyResponse, GetOrCreateResponse<StudyResponse>>() {
                    @Override
                    public GetOrCreateResponse<StudyResponse> call(final StudyResponse response) {
                        // created=true is the flag callers read to know the study is new;
                        // projectId is carried as the parent id for later steps.
                        return new GetOrCreateResponse<>(response, true, projectId);
                    }
                });
    }
}
