/*
 * Runs targets of the example builds through ExampleBuild and checks what the Ant tasks defined in
 * com/sun/idm/ide/antlib.properties leave behind: properties on the returned Ant Project, the
 * messages of the BuildExceptions they throw, and the JPDA debug info registered for the NetBeans
 * project. The JPDA test queries one project handle after several builds, so its checks depend on
 * the order of the runs.
 */
package com.sun.idm.ide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.idm.ide.project.ProjectUtil;
import com.sun.idm.ide.project.webtemplate.JPDADebuggerRegistry;

import java.io.File;
import java.nio.file.Files;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.junit.Test;
import org.netbeans.modules.j2ee.deployment.plugins.api.ServerDebugInfo;

/**
 * Project properties, JPDA registration, the input handler task.
 */
public class ProjectTasksTest {
    @Test
    public void loadsPropertiesOfEmbeddedAndLiteProjects() {
        Project embedded = ExampleBuild.run("idm-project", "props");
        assertEquals("true", embedded.getProperty("p.embedded"));
        assertNull(embedded.getProperty("p.external"));
        assertEquals("true", embedded.getProperty("p.autopublish"));
        assertEquals("true", embedded.getProperty("p.license"));
        assertEquals("sandbox", embedded.getProperty("p.cbetarget"));
        assertNull(embedded.getProperty("p.running"));
        // getUserProperty returns only properties set as user properties, so p.force must arrive
        // that way (as with -D or setUserProperty), not as an ordinary property.
        assertEquals("true", embedded.getUserProperty("p.force"));

        // The same props target must give the lite example the opposite flags: external and lite
        // set, and the embedded-only properties absent.
        Project lite = ExampleBuild.run("lite-project", "props");
        assertEquals("true", lite.getProperty("p.external"));
        assertEquals("true", lite.getProperty("p.lite"));
        assertNull(lite.getProperty("p.embedded"));
        assertNull(lite.getProperty("p.autopublish"));
        assertNull(lite.getProperty("p.license"));
    }

    @Test
    public void failsOutsideAnIDMProject() throws Exception {
        File dir = Files.createTempDirectory("plain").toFile();
        File build = new File(dir, "build.xml");
        Files.write(build.toPath(), ("<project basedir='.'><taskdef resource='com/sun/idm/ide/antlib.properties'/>"
                + "<target name='t'><idmide.loadProjectProperties/></target></project>").getBytes("UTF-8"));
        try {
            ExampleBuild.run(build, "t");
            // AssertionError is an Error, not a BuildException, so the catch below does not
            // swallow it and a build that succeeds fails the test.
            throw new AssertionError("passed outside an IDM project");
        } catch (BuildException e) {
            assertEquals("idmide.loadProjectProperties may only be called in an IDM project", e.getMessage());
        }
        // an IDM project whose metadata can't be read
        File unreadable = Files.createTempDirectory("unreadable").toFile();
        Files.copy(build.toPath(), new File(unreadable, "build.xml").toPath());
        // A directory under the metadata file's name gets the build past the project check, yet
        // cannot be read as a file, which must give the second message.
        assertTrue(new File(unreadable, "idm-project.properties").mkdir());
        try {
            ExampleBuild.run(new File(unreadable, "build.xml"), "t");
            throw new AssertionError("passed without metadata");
        } catch (BuildException e) {
            assertEquals("idmide.loadProjectProperties cannot read the metadata of the IDM project", e.getMessage());
        }
    }

    @Test
    public void registersJPDAInfoForEachTransport() {
        // The project handle is resolved once and queried after each build; the shmem check passes
        // only if the second registration replaces the socket one for that project.
        org.netbeans.api.project.Project p = ProjectUtil.getPhysicalProjectFromFile(new File(ExampleBuild.EXAMPLE, "idm-project"));
        ExampleBuild.run("idm-project", "jpda-socket");
        ServerDebugInfo sdi = JPDADebuggerRegistry.getJPDADebugInfo(p);
        assertEquals(ServerDebugInfo.TRANSPORT_SOCKET, sdi.getTransport());
        assertEquals(9009, sdi.getPort());
        ExampleBuild.run("idm-project", "jpda-shmem");
        assertEquals("idm-shmem", JPDADebuggerRegistry.getJPDADebugInfo(p).getShmemName());
        // endsWith allows any text that ExampleBuild.failure puts ahead of the task's own message
        // about the address attribute.
        assertTrue(ExampleBuild.failure("idm-project", "jpda-bad-port").endsWith("Attribute 'address' must be an integer"));
    }

    @Test
    public void inputHandlerTaskPasses() {
        // The test expects null here, meaning the input-handler target completes without a failure
        // message.
        assertNull(ExampleBuild.failure("idm-project", "input-handler"));
    }
}
