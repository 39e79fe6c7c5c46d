/*
 * Resolves the project named in a data package, creating it in the package's group when the lookup
 * fails with a not-found error and create-always is enabled. Results are wrapped in
 * GetOrCreateResponse, whose boolean is true only for a newly created project. A separate
 * read-only lookup performs the same fetch without the fallback.
 */
package net.sollatro.oce.services;

import net.sollatro.oce.clients.core.exception.ClientErrorUtils;
import net.sollatro.oce.clients.projects.ProjectClient;
import net.sollatro.oce.clients.projects.data.ProjectResponse;
import net.sollatro.oce.clients.projects.exception.ProjectErrorCode;
import net.sollatro.oce.exceptions.CLIException;
import net.sollatro.oce.exceptions.SystemExceptions;
import net.sollatro.oce.model.datapackage.DataPackage;
import net.sollatro.oce.services.data.GetOrCreateResponse;
import net.sollatro.oce.utils.DataPackageUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.functions.Func1;

public class ProjectService {
  private final static Logger LOGGER = LoggerFactory.getLogger(ProjectService.class);

  private final ProjectClient projectClient;
  private final GroupService groupService;

  public ProjectService(ProjectClient projectClient, GroupService groupService) {
    this.projectClient = projectClient;
    this.groupService = groupService;
  }

  /**
   * Any error other than not-found, or not-found while createAlways is false, reaches the caller
   * unchanged. The project name is read with get(), so it must be present.
   */
  Observable<GetOrCreateResponse<ProjectResponse>> getOrCreateProject(final DataPackage dataPackage) {
    LOGGER.info("Determining whether to use an existing project or create a new one [{}]",
        dataPackage.getProjectName().get());

    return projectClient
        .getProject(dataPackage.getProjectName().get(), true)
        .map(new Func1<ProjectResponse, GetOrCreateResponse<ProjectResponse>>() {
          @Override
          public GetOrCreateResponse<ProjectResponse> call(net.sollatro.oce.clients.projects.data.ProjectResponse response) {
            // false marks a project that already existed.
            return new GetOrCreateResponse<>(response, false, null);
          }
        }).onErrorResumeNext(new Func1<Throwable, Observable<GetOrCreateResponse<ProjectResponse>>>() {
          @Override
          public Observable<GetOrCreateResponse<ProjectResponse>> call(Throwable throwable) {
            // The error code is read from the throwable and compared only with PROJECTS_NOT_FOUND.
            ProjectErrorCode errCode = ClientErrorUtils.getClientErrorCode(throwable, ProjectErrorCode.class);

            if(errCode == ProjectErrorCode.PROJECTS_NOT_FOUND && dataPackage.isCreateAlways().get()) {
              LOGGER.info("Project was not found ({}) - creating a new one (disable creating new objects with --createAlways=false)",
                      errCode.getCode());
              return createProject(dataPackage);
            }else{
              return Observable.error(throwable);
            }
          }
        });
  }

  /**
   * The group is resolved first; the INVALID_GROUP value becomes a NOTFOUND_GROUP error.
   * validateCreate runs before the create call, so an invalid package fails before anything is
   * created on the server.
   */
  private Observable<GetOrCreateResponse<ProjectResponse>> createProject(final DataPackage dataPackage) {
    LOGGER.info("Creating a project");
    Observable<Long> oGroup = groupService.getGroupId(dataPackage);

    return oGroup.flatMap(new Func1<Long, Observable<GetOrCreateResponse<ProjectResponse>>>() {
      @Override
      public Observable<GetOrCreateResponse<ProjectResponse>> call(Long groupId) {
        if (GroupService.INVALID_GROUP.equals(groupId)) {
          throw new CLIException(SystemExceptions.NOTFOUND_GROUP,
              String.format("Cannot find group '%s' on enterprise server", dataPackage.getGroupName()));
        }

        DataPackageUtils.validateCreate(dataPackage);

        return projectClient
            .createProject(dataPackage.getProjectName().get(), groupId)
            .map(new Func1<ProjectResponse, GetOrCreateResponse<ProjectResponse>>() {
              @Override
              public GetOrCreateResponse<ProjectResponse> call(ProjectResponse response) {
                // true marks a project created by this call.
                return new GetOrCreateResponse<>(response, true, null);
              }
            });
        }
      });
    }

  /**
   * Same getProject call as getOrCreateProject, with no create fallback, so a not-found error
   * reaches the caller.
   */
  public Observable<ProjectResponse> getProjectReadOnly(final DataPackage dataPackage) {
    LOGGER.info("Getting a project through the readonly API");

    return projectClient.getProject(dataPackage.getProjectName().get(), true);
  }

}
