/*
 * Ant task that starts the XPress debugger for the IDM project found from the build's base
 * directory, leaving all the work to DebuggerUtil.
 */
package com.sun.idm.ide;

import com.sun.idm.ide.debugger.DebuggerUtil;
import com.sun.idm.ide.project.ProjectUtil;

import java.io.File;

import org.apache.tools.ant.BuildException;

/**
 * Ant task that starts the XPress debugger.
 */
public class StartXPressDebuggerTask extends BaseIDMAntTask {

    @Override
    protected void executeImpl() throws BuildException {
        log("Starting XPress debugger");
        File baseDir = getProject().getBaseDir();
        DebuggerUtil.startXPressDebugger(ProjectUtil.getIDMProjectFromFile(baseDir));
    }
}
