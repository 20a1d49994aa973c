/*
 * The connection of an IDM project to its IDM server.
 */
package com.sun.idm.ide.xide.common.session;

import com.sun.idm.ide.xide.project.IDMProject;
import com.sun.idm.idebridge.object.LighthouseContext;

import java.io.File;

import org.openide.filesystems.FileUtil;

/**
 * Session with the IDM server of a project, whose repository is the project's "repository" folder.
 */
public class SessionFacade {
    private final IDMProject _project;
    private LighthouseContext _context;

    public SessionFacade(IDMProject project) {
        _project = project;
    }

    public synchronized LighthouseContext getLighthouseContext() {
        if (_context == null) {
            _context = new LighthouseContext(new File(FileUtil.toFile(_project.getProjectDirectory()), "repository"));
        }
        return _context;
    }
}
