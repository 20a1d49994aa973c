/*
 * Fails an Ant build when another Ant run is already executing for the same IDM project, by
 * reading the IDE execution engine's internals through reflection. The default ExecutionEngine's
 * private "base" ThreadGroup is read, and every thread in it is enumerated. Each thread's runner
 * is then probed for the Ant project cookie and target names it holds. A thread whose cookie
 * resolves to the same IDM project as this build's base directory causes a BuildException. If the
 * expected fields cannot be read, the task only logs a warning and lets the build go on.
 */
package com.sun.idm.ide;

import com.sun.idm.ide.project.ProjectUtil;
import com.sun.idm.ide.xide.project.IDMProject;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.module.api.AntProjectCookie;
import org.openide.execution.ExecutionEngine;

/**
 * Ant task that fails when a build is in progress on the current project.
 */
public class CheckNotBuilding extends BaseIDMAntTask {
    @Override
    protected void executeImpl() throws BuildException {
        ExecutionEngine engine = ExecutionEngine.getDefault();
        // getFieldIfExists yields null when the engine is not, and does not derive from, the named
        // implementation class; the instanceof check below treats that as undetectable too.
        Object obj = getFieldIfExists(engine, "org.netbeans.core.execution.ExecutionEngine", "base");
        if (!(obj instanceof ThreadGroup)) {
            // unable to detect if build is running
            // just log and return
            log("WARNING: unable to detect if build is already running");
            return;
        }
        ThreadGroup group = (ThreadGroup)obj;

        // check for another build on this project
        File baseDir = getProject().getBaseDir();
        IDMProject thisProject = ProjectUtil.getIDMProjectFromFile(baseDir);
        // enumerate copies the threads of this group and its subgroups into the array, stops at
        // the array's length, and returns how many it stored.
        Thread threads[] = new Thread[10000];
        int count = group.enumerate(threads);
        boolean foundThisThreadAndAllFieldsAreAsExpected = false;
        for (int i = 0; i < count; i++) {
            // Look up, via reflection, the Ant project and the targets
            // run by each execution thread.
            Object RunClassThread_run = getFieldIfExists(threads[i], "org.netbeans.core.execution.RunClassThread", "run");
            // If the thread is not a RunClassThread, or its run object is not a TargetExecutor,
            // these lookups return null and the instanceof test below skips the thread.
            Object TargetExecutor_pcookie = getFieldIfExists(RunClassThread_run, "org.apache.tools.ant.module.run.TargetExecutor", "pcookie");
            Object TargetExecutor_targetNames = getFieldIfExists(RunClassThread_run, "org.apache.tools.ant.module.run.TargetExecutor", "targetNames");
            if ((TargetExecutor_pcookie instanceof AntProjectCookie) && (TargetExecutor_targetNames instanceof List)) {
                // The current thread is itself an Ant execution thread, so seeing it proves the
                // reflective lookups match the running IDE's classes; it is recorded rather than
                // compared with this project.
                if (threads[i] == Thread.currentThread()) {
                    // found this build!
                    foundThisThreadAndAllFieldsAreAsExpected = true;
                    continue;
                }
                AntProjectCookie cookie = (AntProjectCookie)TargetExecutor_pcookie;
                List targetNames = (List)TargetExecutor_targetNames;
                if (thisProject.equals(ProjectUtil.getIDMProjectFromFile(cookie.getFile()))) {
                    // there is already a build running on this project, fail
                    if (targetNames.contains("runLHCommand")) {
                        throw new BuildException("Operation cannot be performed as there is an lh command in progress. You must first stop the lh command.");
                    }
                    throw new BuildException("Operation cannot be performed as there is already a build in progress for this project: " + targetNames);
                }
            }
        } // for i
        // If this very thread was not recognised, the field layout did not match and an empty scan
        // proves nothing, so only a warning is logged.
        if (!foundThisThreadAndAllFieldsAreAsExpected) {
            // log warning but return non-exceptionally
            log("WARNING: unable to detect if build is already running");
        }
        // no build in progress on this project
    }

    /**
     * Reads a field declared by the class in object's hierarchy whose fully qualified name equals
     * expectedClass, bypassing access checks. It returns null for a null object, when no ancestor
     * has that name, or when that class declares no such field, so calls can be chained with null
     * passing through each step. Example: for a subclass of RunClassThread, the loop walks up to
     * RunClassThread and reads its 'run' field there.
     */
    private Object getFieldIfExists(Object object, String expectedClass, String expectedField) throws BuildException {
        if (object == null) {
            return null;
        }
        Class clazz = object.getClass();
        while (clazz != null && !clazz.getName().equals(expectedClass)) {
            clazz = clazz.getSuperclass();
        }
        if (clazz == null) {
            return null;
        }
        Field field;
        try {
            field = clazz.getDeclaredField(expectedField);
        } catch (NoSuchFieldException ex) {
            // field not found
            field = null;
        }
        if (field == null) {
            return null;
        }
        // The targeted fields belong to other modules' classes and are generally not public, so
        // access checks must be lifted before get.
        field.setAccessible(true);
        try {
            return field.get(object);
        } catch (IllegalAccessException ex) {
            // this should never happen since we set accessible to true
            // but if it does, throw/rethrow the exception
            throw new BuildException(ex);
        }
    }
}
