package net.sollatro.oce.clients.studies;

import net.sollatro.oce.clients.studies.data.StudyResponse;

import rx.Observable;

/**
 * This client provides access to the Study Service
 */
public interface StudyClient {

    /**
     * Get a list of studies for the given project
     *
     * @param project project
     * @return the project's studies; errors if none is found
     */
    Observable<StudyResponse> getStudies(long project);

    /**
     * Get a list of all available studies
     *
     * @return all studies; errors if none is found
     */
    Observable<StudyResponse> getAllStudies();

    /**
     * Get a study by name and project
     *
     * @param project project id
     * @param name    study name
     * @return matching studies; errors if none is found
     */
    Observable<StudyResponse> getStudyByName(long project, String name);

    /**
     * Get a study by name and project name
     *
     * @param project project name
     * @param name    study name
     * @return matching studies; errors if none is found
     */
    Observable<StudyResponse> getStudyByNameAndProject(String project, String name);

    /**
     * Make a study for the given project and name
     *
     * @param project project id
     * @param name    study name
     * @return the created study
     */
    Observable<StudyResponse> createStudy(long project, String name);
}
