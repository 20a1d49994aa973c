/*
 * Drives the example projects' deploy and shutdown targets through ExampleBuild against two
 * registered server instances on ports 18081 and 18082. It checks the results through build
 * properties, HTTP requests to the deployed pages, the shared task log and the IDE's deployment
 * registry. The tests share that registry and ExampleBuild.LOG, so one test's deployments and log
 * text can reach another. choosesTheServerByEachRule clears the log first, and it removes every
 * instance before registering both again in its finally.
 */
package com.sun.idm.ide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.idm.ide.xide.project.impl.IDMProjectImpl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import org.apache.tools.ant.Project;
import org.junit.BeforeClass;
import org.junit.Test;
import org.netbeans.modules.j2ee.deployment.devmodules.api.Deployment;
import org.netbeans.modules.j2ee.deployment.impl.ServerRegistry;
import org.netbeans.modules.j2ee.deployment.impl.ui.ProgressUI;
import org.netbeans.modules.j2ee.deployment.plugins.api.InstanceProperties;

/**
 * Deploy to and stop the registered stand-in servers on ports 18081 and 18082.
 */
public class DeployTasksTest {
    @BeforeClass
    public static void registerServers() throws Exception {
        // Each instance is registered only when absent, so a second call, as from the finally
        // below, leaves existing instances alone.
        for (String url : new String[] {"standin:localhost:18081", "standin:localhost:18082"}) {
            if (InstanceProperties.getInstanceProperties(url) == null) {
                InstanceProperties.createInstanceProperties(url, "", "", url);
            }
        }
    }

    private static String get(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            // The \A delimiter makes next() return the whole response body as one token.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    @Test
    public void deploysTheWarAndReportsItsUrlAndDebugInfo() throws Exception {
        Project p = ExampleBuild.run("idm-project", "deploy-debug", "props");
        String url = p.getProperty("client.url");
        assertEquals("http://localhost:18081/idm/index.html", url);
        assertTrue(get(url).contains("IDM example"));
        assertEquals("http://localhost:18081/idm", IDMProjectImpl.forFileInProject(p.getBaseDir()).getLocalConnectionData().toBaseURL());
        // The three debug properties are joined with spaces, so one assert checks transport, host
        // and address together.
        assertEquals("dt_socket localhost 19081", p.getProperty("jpda.transport") + " " + p.getProperty("jpda.host") + " " + p.getProperty("jpda.address"));
        assertEquals("true", p.getProperty("p.running"));
    }

    @Test
    public void shutdownUndeploysAndStopsOnlyTheProjectsServer() throws Exception {
        // Deploys the lite project to the 18082 instance first, so the later check can show that
        // shutting down the idm project leaves that server running.
        ExampleBuild.run("lite-project", "deploy-instance");
        String url = ExampleBuild.run("idm-project", "deploy").getProperty("client.url");
        Project p = ExampleBuild.run("idm-project", "shutdown", "props");
        assertNull(p.getProperty("p.running"));
        assertTrue(ExampleBuild.LOG.toString(), ExampleBuild.LOG.toString().contains("Undeploying: [http://localhost:18081/idm]"));
        // After shutdown the page must fail to load; any answer means the server is still up.
        try {
            get(url);
            fail(url + " still answers");
        } catch (IOException expected) {
            // the server is stopped
        }
        assertTrue(Deployment.getDefault().isRunning("standin:localhost:18082"));
        // a running server with no module deployed is stopped too
        ServerRegistry.getInstance().getServerInstance("standin:localhost:18081").start(new ProgressUI("start", false));
        // Shutdown here has no deployed module to undeploy, yet the 18081 instance must end up
        // stopped.
        ExampleBuild.run("idm-project", "shutdown");
        assertFalse(Deployment.getDefault().isRunning("standin:localhost:18081"));
    }

    @Test
    public void choosesTheServerByEachRule() throws Exception {
        // Clears the shared log so the messages asserted below come only from this test's builds.
        ExampleBuild.LOG.setLength(0);
        // the metadata's instance wins over the attribute, with a warning
        assertEquals("http://localhost:18081/idm/index.html", ExampleBuild.run("idm-project", "deploy-instance").getProperty("client.url"));
        assertTrue(ExampleBuild.LOG.toString().contains("Will be using the project setting: standin:localhost:18081"));
        // without one: serverInstanceID, then the first instance of serverID, then the first instance
        assertEquals("http://localhost:18082/idm/index.html", ExampleBuild.run("lite-project", "deploy-instance").getProperty("client.url"));
        // Two instances share serverID StandIn, and deploy-server lands on 18081, the first of
        // them; the log must carry the "more than one" warning.
        assertEquals("http://localhost:18081/idm/index.html", ExampleBuild.run("lite-project", "deploy-server").getProperty("client.url"));
        // With neither attribute the first instance, 18081, is used, and the log must report the
        // ambiguous deployment.
        assertEquals("http://localhost:18081/idm/index.html", ExampleBuild.run("lite-project", "deploy").getProperty("client.url"));
        String log = ExampleBuild.LOG.toString();
        assertTrue(log, log.contains("The new way of selecting the app server"));
        assertTrue(log, log.contains("more than one server instance matches serverID=StandIn"));
        assertTrue(log, log.contains("ambiguous server deployment. Deploying to standin:localhost:18081"));
        // Removes every registered instance so the next deploy finds none; the finally registers
        // both again for the other tests.
        for (String id : Deployment.getDefault().getServerInstanceIDs()) {
            InstanceProperties.removeInstance(id);
        }
        try {
            assertTrue(ExampleBuild.failure("lite-project", "deploy").endsWith("Cannot deploy. There are no configured servers."));
            // the project's server was removed: nothing to stop
            assertNull(ExampleBuild.failure("idm-project", "shutdown"));
        } finally {
            registerServers();
        }
    }
}
