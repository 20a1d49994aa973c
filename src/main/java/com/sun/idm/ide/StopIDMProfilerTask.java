/*
 * Ant task that asks the project's profiler to stop. Unlike starting, a project with no profiler
 * is not an error, and the stop request is simply skipped. Any exception, a BuildException
 * included, is wrapped in a new BuildException.
 */
package com.sun.idm.ide;

import com.sun.idm.ide.profiler.Profiler;
import com.sun.idm.ide.project.ProjectUtil;
import com.sun.idm.ide.xide.project.IDMProject;

import java.io.File;

import org.apache.tools.ant.BuildException;

/**
 * Ant task that stops the Identity Manager profiler.
 */
public class StopIDMProfilerTask extends BaseIDMAntTask {
    
    @Override
    protected void executeImpl() throws BuildException {
        log("Stopping Identity Manager profiler");
        File baseDir = getProject().getBaseDir();
        IDMProject idmProject = ProjectUtil.getIDMProjectFromFile(baseDir);
                      
        try {
            Profiler profiler = Profiler.getInstance(idmProject);
            if (profiler != null) {
                profiler.requestStopFromBuild();
            }
        } catch (Exception ex) {
               throw new BuildException(ex);
        }
    }
    
}
