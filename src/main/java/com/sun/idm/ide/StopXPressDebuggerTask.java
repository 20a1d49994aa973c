/*
 * Ant task that stops the XPress debugger for the IDM project found from the build's base
 * directory, leaving all the work to DebuggerUtil.
 */
package com.sun.idm.ide;

import com.sun.idm.ide.debugger.DebuggerUtil;
import com.sun.idm.ide.project.ProjectUtil;

import java.io.File;

import org.apache.tools.ant.BuildException;

/**
 * Ant task that stops the XPress debugger.
 */
public class StopXPressDebuggerTask extends BaseIDMAntTask {

    @Override
    protected void executeImpl() throws BuildException {
        log("Stopping XPress debugger");
        File baseDir = getProject().getBaseDir();
        DebuggerUtil.stopXPressDebugger(ProjectUtil.getIDMProjectFromFile(baseDir));
    }
}
