/*
 * Finds the IDE project, and the IDM project, that owns a file.
 */
package com.sun.idm.ide.project;

import com.sun.idm.ide.xide.project.IDMProject;

import java.io.File;

import org.netbeans.api.project.FileOwnerQuery;
import org.netbeans.api.project.Project;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;

/**
 * Project lookups for the Ant tasks.
 */
public final class ProjectUtil {
    private ProjectUtil() {
    }

    /**
     * Returns the IDM project owning the file, or null when the file is in no IDM project.
     */
    public static IDMProject getIDMProjectFromFile(File file) {
        FileObject fo = FileUtil.toFileObject(FileUtil.normalizeFile(file));
        return fo == null ? null : getIDMProjectFromFile(fo);
    }

    public static IDMProject getIDMProjectFromFile(FileObject fo) {
        Project p = FileOwnerQuery.getOwner(fo);
        return p == null ? null : p.getLookup().lookup(IDMProject.class);
    }

    /**
     * Returns the IDE project owning the file, whatever its type, or null.
     */
    public static Project getPhysicalProjectFromFile(File file) {
        return FileOwnerQuery.getOwner(FileUtil.normalizeFile(file).toURI());
    }
}
