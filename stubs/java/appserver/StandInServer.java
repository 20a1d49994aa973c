/*
 * STAND-IN application server (not a real server): one per URL "standin:localhost:PORT", running in
 * this JVM. Started, it answers HTTP on localhost:PORT and serves each deployed WAR's files under
 * the WAR's name as context path; it lists, starts, stops and undeploys modules, and started for
 * debugging it reports a dt_socket debug port (PORT + 1000).
 */
package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.enterprise.deploy.model.DeployableObject;
import javax.enterprise.deploy.shared.ActionType;
import javax.enterprise.deploy.shared.CommandType;
import javax.enterprise.deploy.shared.DConfigBeanVersionType;
import javax.enterprise.deploy.shared.ModuleType;
import javax.enterprise.deploy.shared.StateType;
import javax.enterprise.deploy.spi.DeploymentConfiguration;
import javax.enterprise.deploy.spi.DeploymentManager;
import javax.enterprise.deploy.spi.Target;
import javax.enterprise.deploy.spi.TargetModuleID;
import javax.enterprise.deploy.spi.status.ClientConfiguration;
import javax.enterprise.deploy.spi.status.DeploymentStatus;
import javax.enterprise.deploy.spi.status.ProgressListener;
import javax.enterprise.deploy.spi.status.ProgressObject;

import org.netbeans.modules.j2ee.deployment.plugins.api.ServerDebugInfo;
import org.netbeans.modules.j2ee.deployment.plugins.spi.StartServer;

public class StandInServer extends StartServer implements DeploymentManager, Target {
    private static final Map<String, StandInServer> SERVERS = new HashMap<String, StandInServer>();

    private final int _port;
    private final Map<String, Module> _modules = new LinkedHashMap<String, Module>();
    private HttpServer _http;
    private boolean _debug;

    private StandInServer(int port) {
        _port = port;
    }

    static synchronized StandInServer forURI(String uri) {
        StandInServer server = SERVERS.get(uri);
        if (server == null) {
            server = new StandInServer(Integer.parseInt(uri.substring(uri.lastIndexOf(':') + 1)));
            SERVERS.put(uri, server);
        }
        return server;
    }

    /** A deployed WAR. */
    private final class Module implements TargetModuleID {
        final String context;
        final File war;

        Module(String context, File war) {
            this.context = context;
            this.war = war;
        }

        public Target getTarget() {
            return StandInServer.this;
        }

        public String getModuleID() {
            return context;
        }

        public String getWebURL() {
            return "http://localhost:" + _port + context;
        }

        public TargetModuleID getParentTargetModuleID() {
            return null;
        }

        public TargetModuleID[] getChildTargetModuleID() {
            return null;
        }

        @Override
        public String toString() {
            return getWebURL();
        }
    }

    /** An operation, done when it is returned. */
    private static final class Done implements ProgressObject, DeploymentStatus {
        private final CommandType _command;
        private final TargetModuleID[] _ids;

        Done(CommandType command, TargetModuleID... ids) {
            _command = command;
            _ids = ids;
        }

        public DeploymentStatus getDeploymentStatus() {
            return this;
        }

        public TargetModuleID[] getResultTargetModuleIDs() {
            return _ids;
        }

        public ClientConfiguration getClientConfiguration(TargetModuleID id) {
            return null;
        }

        public boolean isCancelSupported() {
            return false;
        }

        public void cancel() {
        }

        public boolean isStopSupported() {
            return false;
        }

        public void stop() {
        }

        /**
         * Listeners are dropped and never notified in this stub, unlike JSR-88, where a
         * ProgressObject reports progress events to its listeners; each operation here has already
         * finished when it is returned.
         */
        public void addProgressListener(ProgressListener l) {
        }

        public void removeProgressListener(ProgressListener l) {
        }

        public StateType getState() {
            return StateType.COMPLETED;
        }

        public CommandType getCommand() {
            return _command;
        }

        public ActionType getAction() {
            return ActionType.EXECUTE;
        }

        public String getMessage() {
            return _command + " done";
        }

        public boolean isCompleted() {
            return true;
        }

        public boolean isFailed() {
            return false;
        }

        public boolean isRunning() {
            return false;
        }
    }

    private synchronized void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = null;
        for (Module m : _modules.values()) {
            if (path.equals(m.context) || path.startsWith(m.context + "/")) {
                String name = path.length() <= m.context.length() + 1 ? "index.html" : path.substring(m.context.length() + 1);
                try (ZipFile zip = new ZipFile(m.war)) {
                    ZipEntry entry = zip.getEntry(name);
                    if (entry != null) {
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        try (InputStream in = zip.getInputStream(entry)) {
                            byte[] buf = new byte[8192];
                            for (int n; (n = in.read(buf)) > 0; ) {
                                bytes.write(buf, 0, n);
                            }
                        }
                        body = bytes.toByteArray();
                    }
                }
            }
        }
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    // StartServer

    public boolean isAlsoTargetServer(Target target) {
        return true;
    }

    public boolean supportsStartDeploymentManager() {
        return true;
    }

    @Override
    public boolean supportsStartDebugging(Target target) {
        return true;
    }

    public synchronized ProgressObject startDeploymentManager() {
        if (_http == null) {
            try {
                _http = HttpServer.create(new InetSocketAddress("localhost", _port), 0);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            _http.createContext("/", this::serve);
            // Started from the root thread group, so the server thread belongs to no build.
            ThreadGroup root = Thread.currentThread().getThreadGroup();
            while (root.getParent() != null) {
                root = root.getParent();
            }
            Thread starter = new Thread(root, _http::start);
            starter.start();
            try {
                starter.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return new Done(CommandType.START);
    }

    public synchronized ProgressObject stopDeploymentManager() {
        if (_http != null) {
            _http.stop(0);
            _http = null;
        }
        _debug = false;
        return new Done(CommandType.STOP);
    }

    public boolean needsStartForConfigure() {
        return false;
    }

    public boolean needsStartForTargetList() {
        return false;
    }

    public boolean needsStartForAdminConfig() {
        return false;
    }

    public synchronized boolean isRunning() {
        return _http != null;
    }

    public synchronized boolean isDebuggable(Target target) {
        return _http != null && _debug;
    }

    public synchronized ProgressObject startDebugging(Target target) {
        _debug = true;
        return startDeploymentManager();
    }

    public synchronized ServerDebugInfo getDebugInfo(Target target) {
        return _debug ? new ServerDebugInfo("localhost", _port + 1000) : null;
    }

    // DeploymentManager

    public Target[] getTargets() {
        return new Target[] {this};
    }

    public synchronized TargetModuleID[] getRunningModules(ModuleType type, Target[] targets) {
        return _modules.values().toArray(new TargetModuleID[0]);
    }

    public TargetModuleID[] getNonRunningModules(ModuleType type, Target[] targets) {
        return new TargetModuleID[0];
    }

    /** As JSR-88 says: null when no module is deployed. */
    public TargetModuleID[] getAvailableModules(ModuleType type, Target[] targets) {
        TargetModuleID[] ids = getRunningModules(type, targets);
        return ids.length == 0 ? null : ids;
    }

    /**
     * Gives null in this stub, whereas a JSR-88 DeploymentManager returns a
     * DeploymentConfiguration for the module.
     */
    public DeploymentConfiguration createConfiguration(DeployableObject module) {
        return null;
    }

    public synchronized ProgressObject distribute(Target[] targets, File archive, File plan) {
        String name = archive.getName();
        Module m = new Module("/" + (name.endsWith(".war") ? name.substring(0, name.length() - 4) : name), archive);
        _modules.put(m.context, m);
        return new Done(CommandType.DISTRIBUTE, m);
    }

    /**
     * Only File archives are deployed in this stub; JSR-88 also lets a manager distribute from
     * streams, but these overloads throw UnsupportedOperationException.
     */
    public ProgressObject distribute(Target[] targets, InputStream archive, InputStream plan) {
        throw new UnsupportedOperationException("deploys files only");
    }

    public ProgressObject distribute(Target[] targets, ModuleType type, InputStream archive, InputStream plan) {
        throw new UnsupportedOperationException("deploys files only");
    }

    /**
     * start and stop only report completion here; modules keep being served and listed as running,
     * while JSR-88 start and stop change whether the modules run.
     */
    public ProgressObject start(TargetModuleID[] ids) {
        return new Done(CommandType.START, ids);
    }

    public ProgressObject stop(TargetModuleID[] ids) {
        return new Done(CommandType.STOP, ids);
    }

    public synchronized ProgressObject undeploy(TargetModuleID[] ids) {
        for (TargetModuleID id : ids) {
            _modules.remove(id.getModuleID());
        }
        return new Done(CommandType.UNDEPLOY, ids);
    }

    public boolean isRedeploySupported() {
        return true;
    }

    /**
     * The ids are ignored: the archive is distributed again under its own file name, replacing
     * only a module with that context, whereas JSR-88 redeploy replaces the given modules.
     */
    public ProgressObject redeploy(TargetModuleID[] ids, File archive, File plan) {
        return distribute(null, archive, plan);
    }

    public ProgressObject redeploy(TargetModuleID[] ids, InputStream archive, InputStream plan) {
        throw new UnsupportedOperationException("deploys files only");
    }

    public void release() {
    }

    public Locale getDefaultLocale() {
        return Locale.getDefault();
    }

    public Locale getCurrentLocale() {
        return Locale.getDefault();
    }

    /**
     * The locale is ignored in this stub; JSR-88 setLocale sets the manager's active locale.
     */
    public void setLocale(Locale locale) {
    }

    public Locale[] getSupportedLocales() {
        return new Locale[] {Locale.getDefault()};
    }

    public boolean isLocaleSupported(Locale locale) {
        return true;
    }

    public DConfigBeanVersionType getDConfigBeanVersion() {
        return DConfigBeanVersionType.V1_4;
    }

    public boolean isDConfigBeanVersionSupported(DConfigBeanVersionType version) {
        return true;
    }

    public void setDConfigBeanVersion(DConfigBeanVersionType version) {
    }

    // Target

    public String getName() {
        return "localhost:" + _port;
    }

    public String getDescription() {
        return "Stand-in server on localhost:" + _port;
    }
}
