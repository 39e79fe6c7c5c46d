package net.sollatro.oce.clients.projects;

import net.sollatro.oce.clients.projects.data.ProjectResponse;

import rx.Observable;

/**
 * Client to work with OCE projects.
 *
 */
public interface ProjectClient {

    /**
     * Find all projects.
     *
     * @return list of all projects
     */
    Observable<ProjectResponse> getProjects();

    /**
     * Find projects by name
     *
     * @param name project name
     * @return list of projects found
     */
    Observable<ProjectResponse> getProject(String name);

    /**
     * Find projects by name
     *
     * @param name project name
     * @param quiet only log a failed request instead of handling it as an error
     * @return list of projects found
     */
    Observable<ProjectResponse> getProject(String name, boolean quiet);

    /**
     * Create new project
     *
     * @param name project name
     * @param groupId group id
     * @return created project
     */
    Observable<ProjectResponse> createProject(String name, Long groupId);

    /**
     * Update project
     *
     * @param id project id
     * @param name project name
     * @param groupId group id
     * @return updated project
     */
    Observable<ProjectResponse> updateProject(Long id, String name, Long groupId);
}
