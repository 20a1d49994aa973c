/*
 * Common base of the IDM Ant tasks: Ant calls execute(), which runs the task's executeImpl().
 */
package com.sun.idm.ide;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * Base class of the Ant tasks that the IDE hands to the builds of IDM projects.
 */
public abstract class BaseIDMAntTask extends Task {
    @Override
    public void execute() throws BuildException {
        executeImpl();
    }

    /**
     * Does the work of the task.
     */
    protected abstract void executeImpl() throws BuildException;
}
