/*
 * Defines an Ant task that succeeds without doing anything when executed.
 */
package com.sun.idm.ide;

import org.apache.tools.ant.BuildException;

/**
 * Ant task whose execution does nothing.
 */
public class SetDefaultInputHandlerTask extends BaseIDMAntTask {
    @Override
    protected void executeImpl() throws BuildException {
    }
}
