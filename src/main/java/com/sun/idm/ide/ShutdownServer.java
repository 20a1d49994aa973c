/*
 * Undeploys the project's web module and stops application servers from an Ant build, reaching
 * NetBeans deployment internals by reflection. executeImpl picks the servers. If the project's
 * cached metadata marks an embedded IDM instance, it handles only the server instance recorded
 * there; otherwise it handles every registered instance. For each server that reports itself
 * running, WAR modules whose web URL matches the project's local connection base URL are
 * undeployed and waited on. The server is then stopped with a progress UI that logs through this
 * task. The reflective helpers load the internal classes by name and wrap every failure in a
 * BuildException.
 */
package com.sun.idm.ide;

import com.sun.idm.ide.xide.common.session.ConnectionData;
import com.sun.idm.ide.xide.project.IDMProjectMetadata;
import com.sun.idm.ide.xide.project.impl.IDMProjectImpl;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.enterprise.deploy.shared.ModuleType;
import javax.enterprise.deploy.spi.DeploymentManager;
import javax.enterprise.deploy.spi.TargetModuleID;
import javax.enterprise.deploy.spi.status.ProgressEvent;
import javax.enterprise.deploy.spi.status.ProgressListener;
import javax.enterprise.deploy.spi.status.ProgressObject;

import org.apache.tools.ant.BuildException;
import org.netbeans.modules.j2ee.deployment.devmodules.api.Deployment;

/**
 * An Ant task that undeploys the project's application from running
 * application servers and stops them.
 */
public class ShutdownServer extends BaseIDMAntTask
                            implements Deployment.Logger {
    @Override
    protected void executeImpl() throws BuildException {
        // The project is located from the Ant base directory, and its local connection data may be
        // null. In that case servers are stopped without undeploying anything.
        File baseDir = getProject().getBaseDir();
        IDMProjectImpl idmProject = IDMProjectImpl.forFileInProject(baseDir);
        ConnectionData data = idmProject.getLocalConnectionData();
        // The registry is fetched first, so a missing registry class fails the build before any
        // server is touched.
        Object registry = getServerRegistry();
        IDMProjectMetadata md = idmProject.getCachedIDMProjectMetadataIfExists();
        // Metadata is read only if it is already cached. Without it, or for a non-embedded
        // instance, the loop over all servers runs instead.
        if (md != null && md.getIDMInstance() == IDMProjectMetadata.IDMInstance.EMBEDDED) {
            String serverInstanceId = md.getServerInstanceId();
            if (serverInstanceId != null) {
                // The instance is resolved through the internal registry (null once the server is
                // removed), and the check below confirms it is the internal ServerInstance type
                // before any reflective call is made on it.
                Object instance = getServerInstance(registry, serverInstanceId);
                if (instance != null && getServerInstanceClass().isAssignableFrom(instance.getClass())) {
                    // Only servers that report running are undeployed from and stopped; a stopped
                    // server is skipped entirely.
                    if (isReallyRunning(instance)) {
                        if (data != null) {
                            DeploymentManager manager = getDeploymentManager(instance);
                            // Undeploy comes before stop because modules are listed and removed
                            // through the running server's deployment manager.
                            undeploy(manager, data.toBaseURL());
                        }
                        // The progress UI is non-modal and reports through this task as its
                        // Deployment.Logger.
                        Object progressUI = createProgressUI("Stopping Application Server", false, this);
                        stop(instance, progressUI);
                    }
                }
            }
        }
        else {
            // Each registered instance ID is resolved through the internal registry to the
            // ServerInstance object that the reflective helpers work on.
            for (String url : Deployment.getDefault().getServerInstanceIDs()) {
                Object instance = getServerInstance(registry, url);
                if (isReallyRunning(instance)) {
                    if (data != null) {
                        DeploymentManager manager = getDeploymentManager(instance);
                        undeploy(manager, data.toBaseURL());
                    }
                    Object progressUI = createProgressUI("Stopping Application Server", false, this);
                    stop(instance, progressUI);
                }
            }
        }
    }
    
    /**
     * Removes each WAR module on the manager's targets whose web URL equals the given base URL,
     * ignoring trailing slashes, then blocks until the undeploy ends. Nothing is sent if no module
     * matches. Any failure, including from listing modules, becomes a BuildException.
     */
    private void undeploy(DeploymentManager manager, String url) {
        try {
            TargetModuleID[] moduleIDs = manager.getAvailableModules(ModuleType.WAR, manager.getTargets());
            if (moduleIDs == null) {
                // JSR-88 answers null when no module is deployed.
                return;
            }
            List<TargetModuleID> matching = new ArrayList<TargetModuleID>();
            for (TargetModuleID id : moduleIDs) {
                if (sameURL(url, id.getWebURL())) {
                    matching.add(id);
                }
            }
            if (matching.size() > 0) {
                log("Undeploying: " + matching);
                // All matches go in one undeploy call, so a single progress object tracks them.
                ProgressObject obj = manager.undeploy(matching.toArray(new TargetModuleID[matching.size()]));
                waitFinished(obj);
                log("Finished undeploying: " + matching);
            }
        }
        catch (Exception e) {
            throw new BuildException(e);
        }
    }
    
    private boolean sameURL(String u1, String u2) {
        return normalizeURL(u1).equals(normalizeURL(u2));
    }
    
    /**
     * Strips every trailing slash, so "a//" becomes "a" and a URL made only of slashes becomes
     * empty. Other differences, such as case or an explicit default port, still make URLs unequal.
     */
    private String normalizeURL(String url) {
        String urlCopy = url;
        
        while (urlCopy.endsWith("/")) {
            urlCopy = urlCopy.substring(0, urlCopy.length() - 1);
        }
        
        return urlCopy;
    }
    
    /**
     * Blocks until the progress object stops reporting running. The listener wakes the waiter on
     * any progress event. The ten second timed wait makes the loop re-check the status at least
     * that often, so a notification sent before the wait begins costs at most that delay.
     */
    private void waitFinished(ProgressObject obj) throws Exception {
        final Object lock = new Object();
        obj.addProgressListener(new ProgressListener() {
            public void handleProgressEvent(ProgressEvent e) {
                synchronized (lock) {
                    lock.notifyAll();
                }
            }
        });
        
        synchronized (lock) {
            // Status is checked while holding the lock, and the listener needs the same lock to
            // notify, so an event arriving after this check wakes the wait rather than passing
            // unseen.
            while (obj.getDeploymentStatus().isRunning()) {
                lock.wait(10000);
            }
        }
    }
    
    /**
     * Calls the no-argument getDeploymentManager on the internal ServerInstance.
     */
    private DeploymentManager getDeploymentManager(Object instance) throws BuildException {
        Class ServerInstance = getServerInstanceClass();
        return (DeploymentManager) invoke("getDeploymentManager", ServerInstance, instance, new Class[] {}, new Object[] {});
    }
    
    /**
     * Calls ServerInstance.stop(ProgressUI), so the parameter type must be the ProgressUI class
     * loaded by the same loader as the UI object.
     */
    private void stop(Object instance, Object ui) throws BuildException {
        Class ServerInstance = getServerInstanceClass();
        Class ProgressUI = getProgressUIClass();
        invoke("stop", ServerInstance, instance, new Class[] { ProgressUI }, new Object[] { ui });
    }
    
    private boolean isReallyRunning(Object instance) throws BuildException {
        Class ServerInstance = getServerInstanceClass();
        // The reflective call returns the boxed result, which is unboxed here.
        return (Boolean) invoke("isReallyRunning", ServerInstance, instance, new Class[] { }, new Object[] { });
    }
    
    /**
     * Builds the UI through its (String, boolean, Deployment.Logger) constructor. Boolean.TYPE
     * selects the primitive parameter, and modal is autoboxed into the argument array.
     */
    private Object createProgressUI(String title, boolean modal, Deployment.Logger logger) throws BuildException {
        Class ProgressUI = getProgressUIClass();
        return create(ProgressUI, new Class[] { String.class, Boolean.TYPE, Deployment.Logger.class }, new Object[] { title, modal, logger });
    }
    
    private Object getServerInstance(Object registry, String url) throws BuildException {
        Class ServerRegistry = getServerRegistryClass();
        return invoke("getServerInstance",  ServerRegistry, registry, new Class[] { String.class }, new Object[] { url });
    }
    
    private Object getServerRegistry() throws BuildException {
        Class ServerRegistry = getServerRegistryClass();
        // getInstance is static, so the target object passed to invoke is null.
        return invoke("getInstance", ServerRegistry, null, new Class[] { }, new Object[] { });
    }
    
    private Class getServerInstanceClass() throws BuildException {
        return getClass("org.netbeans.modules.j2ee.deployment.impl.ServerInstance");
    }
    
    private Class getServerRegistryClass() throws BuildException {
        return getClass("org.netbeans.modules.j2ee.deployment.impl.ServerRegistry");
    }
    
    private Class getProgressUIClass() throws BuildException {
        return getClass("org.netbeans.modules.j2ee.deployment.impl.ui.ProgressUI");
    }
    
    /**
     * Any load failure, such as the class not being visible to that loader, ends the build with a
     * BuildException wrapping the cause.
     */
    private Class getClass(String name) throws BuildException {
        // NetBeans internal classes are resolved through the context class loader
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try {
            return loader.loadClass(name);
        }
        catch (Exception e) {
            throw new BuildException(e);
        }
    }
    
    /**
     * getMethod finds only public methods, inherited ones included, by exact parameter types. An
     * exception thrown by the target method arrives as an InvocationTargetException inside the
     * BuildException.
     */
    private Object invoke(String name, Class declaringClass, Object object, Class[] paramTypes, Object[] args) throws BuildException {
        try {
            Method method = declaringClass.getMethod(name, paramTypes);
            return method.invoke(object, args);
        }
        catch (Exception e) {
            throw new BuildException(e);
        }
    }
    
    /**
     * getConstructor finds only public constructors; failures are wrapped the same way as in
     * invoke.
     */
    private Object create(Class declaringClass, Class[] paramTypes, Object[] args) throws BuildException {
        try {
            Constructor constructor = declaringClass.getConstructor(paramTypes);
            return constructor.newInstance(args);
        }
        catch (Exception e) {
            throw new BuildException(e);
        }
    }
}
