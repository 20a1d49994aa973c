/*
 * STAND-IN application server plugin (not a real server's): the IDE's J2EE/DeploymentPlugins
 * entry (stubs/resources/META-INF/generated-layer.xml) for servers whose URL is
 * "standin:localhost:PORT".
 */
package appserver;

import javax.enterprise.deploy.spi.DeploymentManager;
import javax.enterprise.deploy.spi.factories.DeploymentFactory;

import org.netbeans.modules.j2ee.deployment.devmodules.api.J2eeModule;
import org.netbeans.modules.j2ee.deployment.plugins.spi.FindJSPServlet;
import org.netbeans.modules.j2ee.deployment.plugins.spi.IncrementalDeployment;
import org.netbeans.modules.j2ee.deployment.plugins.spi.OptionalDeploymentManagerFactory;
import org.netbeans.modules.j2ee.deployment.plugins.spi.StartServer;
import org.netbeans.modules.j2ee.deployment.plugins.spi.config.ModuleConfiguration;
import org.netbeans.modules.j2ee.deployment.plugins.spi.config.ModuleConfigurationFactory;
import org.openide.util.Lookup;
import org.openide.util.lookup.Lookups;

public class StandInFactory extends OptionalDeploymentManagerFactory implements DeploymentFactory, ModuleConfigurationFactory {
    public static final String PREFIX = "standin:";

    public boolean handlesURI(String uri) {
        return uri != null && uri.startsWith(PREFIX);
    }

    /**
     * The user and password are ignored and the shared per-URL manager is returned, whereas JSR-88
     * has getDeploymentManager return a connected manager for those credentials.
     */
    public DeploymentManager getDeploymentManager(String uri, String user, String password) {
        return StandInServer.forURI(uri);
    }

    public DeploymentManager getDisconnectedDeploymentManager(String uri) {
        return StandInServer.forURI(uri);
    }

    public String getDisplayName() {
        return "Stand-in Application Server";
    }

    public String getProductVersion() {
        return "1.0";
    }

    @Override
    public StartServer getStartServer(DeploymentManager dm) {
        return (StandInServer) dm;
    }

    @Override
    public IncrementalDeployment getIncrementalDeployment(DeploymentManager dm) {
        return null;
    }

    @Override
    public FindJSPServlet getFindJSPServlet(DeploymentManager dm) {
        return null;
    }

    public ModuleConfiguration create(final J2eeModule module) {
        return new ModuleConfiguration() {
            public Lookup getLookup() {
                return Lookups.fixed(this);
            }

            public J2eeModule getJ2eeModule() {
                return module;
            }

            public void dispose() {
            }
        };
    }
}
