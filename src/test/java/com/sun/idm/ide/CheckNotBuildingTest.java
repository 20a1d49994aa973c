/*
 * Runs example builds through the IDE's TargetExecutor, so they run inside its execution engine,
 * and checks the build-in-progress guard by exit results and captured output. Each start call
 * returns about 1.5 seconds after launching a build, so a long target is already running when the
 * next build starts. The test expects a second check of the same project to return 1 while a check
 * of the other project returns 0, and a running lh command to make a check of the lite project
 * return 1. Under plain Ant the check target passes.
 */
package com.sun.idm.ide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.apache.tools.ant.module.api.support.AntScriptUtils;
import org.apache.tools.ant.module.run.TargetExecutor;
import org.junit.Test;
import org.openide.execution.ExecutorTask;
import org.openide.filesystems.FileUtil;

/**
 * The build-in-progress check, builds run as the IDE runs them: TargetExecutor in the execution engine.
 */
public class CheckNotBuildingTest {
    private static ExecutorTask start(String project, String target) throws Exception {
        File script = new File(ExampleBuild.EXAMPLE, project + "/build.xml");
        TargetExecutor executor = new TargetExecutor(AntScriptUtils.antProjectCookieFor(FileUtil.toFileObject(script)), new String[] {target});
        executor.setSaveAllDocuments(false);
        // Points idm.tasks.jar at the compiled classes, as ExampleBuild does for its builds.
        executor.setProperties(java.util.Collections.singletonMap("idm.tasks.jar", new File("target/classes").getAbsolutePath()));
        ExecutorTask task = executor.execute();
        // The pause lets the started build begin before the caller starts the next one; result()
        // later blocks until the build ends and gives its exit code.
        Thread.sleep(1500);
        return task;
    }

    @Test
    public void refusesASecondBuildOfTheSameProjectOnly() throws Exception {
        // Maven's "basedir" system property would otherwise stand for the builds' base directory.
        System.clearProperty("basedir");
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // The asserts on messages search this buffer, and stderr goes into the same buffer; the
        // finally restores both streams even when an assert fails.
        System.setOut(new PrintStream(log, true));
        System.setErr(System.out);
        try {
            assertEquals(0, start("idm-project", "check").result());
            ExecutorTask busy = start("idm-project", "busy");
            assertEquals(1, start("idm-project", "check").result());
            assertEquals(0, start("lite-project", "check").result());
            assertEquals(0, busy.result());
            ExecutorTask lh = start("lite-project", "runLHCommand");
            assertEquals(1, start("lite-project", "check").result());
            assertEquals(0, lh.result());
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        String text = log.toString("UTF-8");
        assertTrue(text, text.contains("there is already a build in progress for this project: [busy]"));
        assertTrue(text, text.contains("there is an lh command in progress"));
        // Inside the engine no build may print the "unable to detect" warning.
        assertTrue(text, !text.contains("WARNING: unable to detect"));
    }

    @Test
    public void onlyWarnsOutsideTheEngine() {
        // failure returns null when no BuildException is thrown, so this asserts that the check
        // target passes under plain Ant.
        assertNull(ExampleBuild.failure("idm-project", "check"));
    }
}
