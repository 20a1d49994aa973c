/*
 * Runs server-facing targets of the example builds and checks their effects: the report printed by
 * the compare target, its failures without a tmpDir or a cache, and the profiling and
 * XPress-debugger flags that the profiler and debugger targets switch on the example project's
 * LighthouseContext.
 */
package com.sun.idm.ide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.idm.ide.project.ProjectUtil;
import com.sun.idm.idebridge.object.LighthouseContext;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Test;

/**
 * The repository against the summary cache, the profiler and the XPress debugger.
 */
public class ServerRequestTasksTest {
    /**
     * Resolves the server on each call from the example idm-project's connection, so each
     * assertion reads the flags as the last build left them.
     */
    private static LighthouseContext server() {
        return ProjectUtil.getIDMProjectFromFile(new File(ExampleBuild.EXAMPLE, "idm-project")).getProjectConnection().getLighthouseContext();
    }

    @Test
    public void comparesRepositoryWithCacheByIdThenByName() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // The compare report goes to System.out, so it is captured with autoflush on; the finally
        // restores the real stream even when the build throws.
        System.setOut(new PrintStream(log, true));
        try {
            ExampleBuild.run("idm-project", "compare");
        } finally {
            System.setOut(out);
        }
        // UserForm 2 matches the cache's entry without id by its name; included rules.xml is read.
        assertEquals("SURPLUS OBJECTS IN REPO ---------------------------------\n"
                + "UserForm - #ID#UserForm:3 - Extra Form\n"
                + "SURPLUS OBJECTS IN INDEX --------------------------------\n"
                + "Rule - #ID#Rule:9 - Old Rule\n", log.toString("UTF-8").replace(System.lineSeparator(), "\n"));
    }

    @Test
    public void compareFailsWithoutTmpDirOrCache() {
        assertTrue(ExampleBuild.failure("idm-project", "compare-no-tmpdir").endsWith("Attribute 'tmpDir' must be specified."));
        // Unlike the tmpDir case, the missing cache must give exactly this message, with nothing
        // ahead of it.
        assertEquals("Could not read cache", ExampleBuild.failure("idm-project", "compare-no-cache"));
    }

    @Test
    public void profilerStartsAndStopsOnTheServer() {
        ExampleBuild.run("idm-project", "start-profiler");
        assertTrue(server().isProfiling());
        ExampleBuild.run("idm-project", "stop-profiler");
        assertFalse(server().isProfiling());
        // The lite project must refuse to start the profiler with this message instead of
        // switching the flag.
        assertTrue(ExampleBuild.failure("lite-project", "start-profiler").endsWith(
                "Unable to start profiler. Profiler not supported for this project type or version."));
    }

    @Test
    public void xpressDebuggerAttachesAndDetaches() {
        ExampleBuild.run("idm-project", "start-xpress-debugger");
        assertTrue(server().isDebuggerAttached());
        ExampleBuild.run("idm-project", "stop-xpress-debugger");
        assertFalse(server().isDebuggerAttached());
    }
}
