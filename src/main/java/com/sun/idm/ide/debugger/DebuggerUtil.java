/*
 * Attaches the XPress debugger to a project's IDM server, and detaches it, through the project's
 * connection.
 */
package com.sun.idm.ide.debugger;

import com.sun.idm.ide.xide.project.IDMProject;

/**
 * XPress debugger helpers.
 */
public final class DebuggerUtil {
    private DebuggerUtil() {
    }

    public static void startXPressDebugger(IDMProject project) {
        project.getProjectConnection().getLighthouseContext().setDebuggerAttached(true);
    }

    public static void stopXPressDebugger(IDMProject project) {
        project.getProjectConnection().getLighthouseContext().setDebuggerAttached(false);
    }
}
