/*
 * Records JPDA attach information for the project that owns the build's base directory. The
 * transport chooses its form: dt_socket needs a numeric port in address, and dt_shmem passes
 * address through as text. Other transports and missing attributes fail the build.
 */
package com.sun.idm.ide;

import com.sun.idm.ide.project.ProjectUtil;
import com.sun.idm.ide.project.webtemplate.JPDADebuggerRegistry;

import java.io.File;

import org.apache.tools.ant.BuildException;
import org.netbeans.api.project.Project;
import org.netbeans.modules.j2ee.deployment.plugins.api.ServerDebugInfo;

/**
 * Ant task that registers JPDA debug info for a project.
 */
public class RegisterProjectJPDADebuggerTask extends BaseIDMAntTask {
    private String _transport;
    private String _host;
    private String _address;

    public void setTransport(String t) {
        _transport = t;
    }

    public void setHost(String h) {
        _host = h;
    }

    public void setAddress(String a) {
        _address = a;
    }

    @Override
    protected void executeImpl() throws BuildException {
        if (_transport == null) {
            throw new BuildException("Attribute 'transport' must be specified");
        }
        if (_host == null) {
            throw new BuildException("Attribute 'host' must be specified");
        }
        if (_address == null) {
            throw new BuildException("Attribute 'address' must be specified");
        }
        ServerDebugInfo sdi;
        if ("dt_socket".equals(_transport)) {
            int port;
            try {
                // Example: address "9009" gives port 9009, while "9009a" fails with the message
                // below.
                port = Integer.parseInt(_address);
            } catch (NumberFormatException e) {
                throw new BuildException("Attribute 'address' must be an integer");
            }
            sdi = new ServerDebugInfo(_host, port);
        } else if ("dt_shmem".equals(_transport)) {
            sdi = new ServerDebugInfo(_host, _address);
        } else {
            throw new BuildException("Unrecognized transport: " + _transport);
        }
        File baseDir = getProject().getBaseDir();
        // The debug info is stored against the IDE project resolved from the base directory, not
        // the IDM project.
        Project p = ProjectUtil.getPhysicalProjectFromFile(baseDir);
        JPDADebuggerRegistry.setJPDADebugInfo(p, sdi);
    }
}
