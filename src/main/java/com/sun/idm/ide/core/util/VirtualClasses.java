/*
 * The classes of a project's IDM server, as the IDE sees them.
 */
package com.sun.idm.ide.core.util;

import com.sun.idm.ide.xide.project.IDMProject;
import com.sun.idm.idebridge.object.Type;

/**
 * Classes of the IDM server of a project.
 */
public class VirtualClasses {
    private final IDMProject _project;

    public VirtualClasses(IDMProject project) {
        _project = project;
    }

    public TypeClass getTypeClass() {
        return new TypeClass();
    }

    /**
     * The server's class of object types.
     */
    public class TypeClass {
        /**
         * The object types of the project's repository.
         */
        public Type[] getTypes() {
            return _project.getProjectConnection().getLighthouseContext().getTypes();
        }
    }
}
