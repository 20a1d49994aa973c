/*
 * Tells the IDE's project system which folders are IDM projects.
 */
package com.sun.idm.ide.xide.project.impl;

import com.sun.idm.ide.xide.project.IDMProjectMetadata;

import org.netbeans.api.project.Project;
import org.netbeans.spi.project.ProjectFactory;
import org.netbeans.spi.project.ProjectState;
import org.openide.filesystems.FileObject;

/**
 * Project factory of IDM projects: a folder holding the metadata file is one.
 */
public class IDMProjectFactory implements ProjectFactory {
    @Override
    public boolean isProject(FileObject dir) {
        return dir.getFileObject(IDMProjectMetadata.FILE_NAME) != null;
    }

    @Override
    public Project loadProject(FileObject dir, ProjectState state) {
        return isProject(dir) ? new IDMProjectImpl(dir) : null;
    }

    @Override
    public void saveProject(Project project) {
    }
}
