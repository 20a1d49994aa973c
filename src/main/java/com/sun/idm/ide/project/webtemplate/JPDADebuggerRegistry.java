/*
 * Keeps the JPDA attach information registered for each project.
 */
package com.sun.idm.ide.project.webtemplate;

import java.util.Map;
import java.util.WeakHashMap;

import org.netbeans.api.project.Project;
import org.netbeans.modules.j2ee.deployment.plugins.api.ServerDebugInfo;

/**
 * Where a debugger attaches to the server of each project.
 */
public final class JPDADebuggerRegistry {
    private static final Map<Project, ServerDebugInfo> INFOS = new WeakHashMap<Project, ServerDebugInfo>();

    private JPDADebuggerRegistry() {
    }

    public static synchronized void setJPDADebugInfo(Project p, ServerDebugInfo sdi) {
        INFOS.put(p, sdi);
    }

    public static synchronized ServerDebugInfo getJPDADebugInfo(Project p) {
        return INFOS.get(p);
    }
}
