/*
 * Profiling of a project's IDM server, which the build switches on and off through the project's
 * connection. Lite projects have no profiler.
 */
package com.sun.idm.ide.profiler;

import com.sun.idm.ide.xide.project.IDMProject;
import com.sun.idm.ide.xide.project.IDMProjectMetadata;

/**
 * The profiler of an IDM project.
 */
public final class Profiler {
    private final IDMProject _project;

    private Profiler(IDMProject project) {
        _project = project;
    }

    /**
     * The profiler of the project, or null when the project has none.
     */
    public static Profiler getInstance(IDMProject project) {
        IDMProjectMetadata md = project == null ? null : project.getCachedIDMProjectMetadataIfExists();
        if (md == null || md.getProjectType() == IDMProjectMetadata.ProjectType.LITE) {
            return null;
        }
        return new Profiler(project);
    }

    public void requestStartFromBuild() {
        _project.getProjectConnection().getLighthouseContext().setProfiling(true);
    }

    public void requestStopFromBuild() {
        _project.getProjectConnection().getLighthouseContext().setProfiling(false);
    }
}
