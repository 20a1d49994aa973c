/*
 * Ant task that asks the project's profiler to start. The build fails when Profiler.getInstance
 * returns null for the project found from the Ant base directory. BuildExceptions pass through
 * unchanged, and any other exception is printed and wrapped.
 */
package com.sun.idm.ide;

import com.sun.idm.ide.profiler.Profiler;
import com.sun.idm.ide.project.ProjectUtil;
import com.sun.idm.ide.xide.project.IDMProject;

import java.io.File;

import org.apache.tools.ant.BuildException;

/**
 * Ant task that starts the Identity Manager profiler.
 */
public class StartIDMProfilerTask extends BaseIDMAntTask {    
    
    @Override
    protected void executeImpl() throws BuildException {
        log("Starting Identity Manager profiler");
        File baseDir = getProject().getBaseDir();
        IDMProject idmProject = ProjectUtil.getIDMProjectFromFile(baseDir);
        
        try {
            Profiler profiler = Profiler.getInstance(idmProject);
            if (profiler == null) {
                throw new BuildException("Unable to start profiler. Profiler not supported for this project type or version.");
            }
            // Only the start request is made here; how startup proceeds is left to the profiler.
            profiler.requestStartFromBuild();
        }
        catch (BuildException e) {
            throw e;
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new BuildException(e);
        }
    }
}
