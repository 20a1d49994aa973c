/*
 * The IDM project type of the IDE: a folder holding idm-project.properties. Its lookup holds the
 * project itself and its web module provider.
 */
package com.sun.idm.ide.xide.project.impl;

import com.sun.idm.ide.core.util.VirtualClasses;
import com.sun.idm.ide.project.ProjectUtil;
import com.sun.idm.ide.project.deploy.StandaloneJ2EEModuleProvider;
import com.sun.idm.ide.xide.common.session.ConnectionData;
import com.sun.idm.ide.xide.common.session.SessionFacade;
import com.sun.idm.ide.xide.project.IDMProject;
import com.sun.idm.ide.xide.project.IDMProjectMetadata;

import java.io.File;

import org.netbeans.api.project.Project;
import org.netbeans.modules.j2ee.deployment.devmodules.api.Deployment;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.util.Lookup;
import org.openide.util.lookup.Lookups;

/**
 * An IDM project of the IDE.
 */
public class IDMProjectImpl implements Project, IDMProject {
    private final FileObject _dir;
    private final Lookup _lookup;
    /**
     * _metadata, _localConnectionData and _connection are read and written only through methods
     * synchronized on this object.
     */
    private IDMProjectMetadata _metadata;
    private ConnectionData _localConnectionData;
    private SessionFacade _connection;

    public IDMProjectImpl(FileObject dir) {
        _dir = dir;
        // The lookup is fixed at construction. ProjectUtil finds the IDMProject through it, and
        // the single module provider made here is the one every lookup of it returns for this
        // project.
        _lookup = Lookups.fixed(this, new StandaloneJ2EEModuleProvider());
    }

    /**
     * Returns the IDM project owning the file, or null.
     */
    public static IDMProjectImpl forFileInProject(File file) {
        // Null when no IDM project owns the file; an owner of another IDMProject class makes the
        // cast throw ClassCastException.
        return (IDMProjectImpl) ProjectUtil.getIDMProjectFromFile(file);
    }

    @Override
    public FileObject getProjectDirectory() {
        return _dir;
    }

    @Override
    public Lookup getLookup() {
        return _lookup;
    }

    @Override
    public synchronized IDMProjectMetadata getCachedIDMProjectMetadataIfExists() {
        if (_metadata == null) {
            // Read on first use. An unreadable file leaves null, so the next call tries again,
            // while metadata once read is kept even if the file changes later.
            _metadata = IDMProjectMetadata.read(FileUtil.toFile(_dir));
        }
        return _metadata;
    }

    @Override
    public boolean isEmbeddedRepository() {
        IDMProjectMetadata md = getCachedIDMProjectMetadataIfExists();
        // No metadata counts as not embedded.
        return md != null && md.getIDMInstance() == IDMProjectMetadata.IDMInstance.EMBEDDED;
    }

    @Override
    public boolean isServerAlive() {
        IDMProjectMetadata md = getCachedIDMProjectMetadataIfExists();
        String id = md == null ? null : md.getServerInstanceId();
        // True only when the metadata names a server instance and the IDE's deployment registry
        // reports it running; with no metadata or no ID the registry is not asked.
        return id != null && Deployment.getDefault().isRunning(id);
    }

    @Override
    public synchronized SessionFacade getProjectConnection() {
        if (_connection == null) {
            // One SessionFacade per project, so the debugger, profiler and type lookups all share
            // its lazily made LighthouseContext.
            _connection = new SessionFacade(this);
        }
        return _connection;
    }

    @Override
    public VirtualClasses getProjectClasses() {
        // A new instance on each call; it holds only this project, so nothing is cached.
        return new VirtualClasses(this);
    }

    /**
     * Where the project's web application was last deployed, or null.
     */
    public synchronized ConnectionData getLocalConnectionData() {
        // Null until setLocalConnectionData is called.
        return _localConnectionData;
    }

    public synchronized void setLocalConnectionData(ConnectionData data) {
        _localConnectionData = data;
    }
}
