/*
 * An IDM project as the Ant tasks see it.
 */
package com.sun.idm.ide.xide.project;

import com.sun.idm.ide.core.util.VirtualClasses;
import com.sun.idm.ide.xide.common.session.SessionFacade;

import org.openide.filesystems.FileObject;

/**
 * An IDM project: its folder, metadata, server and repository.
 */
public interface IDMProject {
    FileObject getProjectDirectory();

    /**
     * The project's metadata, or null when the project has none that can be read.
     */
    IDMProjectMetadata getCachedIDMProjectMetadataIfExists();

    /**
     * True when the repository is the one of an embedded IDM instance.
     */
    boolean isEmbeddedRepository();

    /**
     * True when the application server of the project's IDM instance is running.
     */
    boolean isServerAlive();

    /**
     * The connection to the project's IDM server.
     */
    SessionFacade getProjectConnection();

    /**
     * The classes of the project's IDM server.
     */
    VirtualClasses getProjectClasses();
}
