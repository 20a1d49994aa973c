/*
 * The web module of an IDM project, as the IDE's deployment support sees it. The deploy task fills
 * a Config (the WAR, its exploded folder, web.xml, the chosen server instance) and hands it over
 * before it deploys.
 */
package com.sun.idm.ide.project.deploy;

import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import org.netbeans.modules.j2ee.deployment.common.api.EjbChangeDescriptor;
import org.netbeans.modules.j2ee.deployment.devmodules.api.Deployment;
import org.netbeans.modules.j2ee.deployment.devmodules.api.J2eeModule;
import org.netbeans.modules.j2ee.deployment.devmodules.api.ModuleChangeReporter;
import org.netbeans.modules.j2ee.deployment.devmodules.spi.J2eeModuleFactory;
import org.netbeans.modules.j2ee.deployment.devmodules.spi.J2eeModuleImplementation2;
import org.netbeans.modules.j2ee.deployment.devmodules.spi.J2eeModuleProvider;
import org.netbeans.modules.j2ee.metadata.model.api.MetadataModel;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;

/**
 * Module provider of an IDM project's web application.
 */
public class StandaloneJ2EEModuleProvider extends J2eeModuleProvider {
    /**
     * What the deploy task sets.
     */
    public static class Config {
        /**
         * A plain mutable holder with no checks, where every field starts null or false. The
         * WebModule reads these fields through _config on each call, so whichever Config was set
         * last is the one it sees.
         */
        public Deployment.Logger logger;
        public File warArchive;
        public File webDocBaseDir;
        public File confDir;
        public File buildWebDir;
        public File webXml;
        public boolean debugMode;
        public boolean forceRedeploy;
        public File resourceDirectory;
        public String warName;
        public String clientUrlPart;
        public String clientModuleUrl;
        public String serverInstanceID;
    }

    /**
     * Starts as an empty Config, so getters called before setConfig return null rather than
     * throwing. setConfig replaces the whole object, so a serverInstanceID stored earlier through
     * setServerInstanceID is dropped unless the new Config carries it.
     */
    private Config _config = new Config();
    private J2eeModule _module;

    public synchronized void setConfig(Config config) {
        _config = config;
    }

    @Override
    public synchronized J2eeModule getJ2eeModule() {
        // Made once and kept. Its WebModule reads _config live, so the same module stays valid
        // across later setConfig calls.
        if (_module == null) {
            _module = J2eeModuleFactory.createJ2eeModule(new WebModule());
        }
        return _module;
    }

    @Override
    public ModuleChangeReporter getModuleChangeReporter() {
        // Reports no EJB changes and no manifest change for any timestamp. A new reporter with no
        // state is made on each call.
        return new ModuleChangeReporter() {
            public EjbChangeDescriptor getEjbChanges(long timestamp) {
                return null;
            }

            public boolean isManifestChanged(long timestamp) {
                return false;
            }
        };
    }

    @Override
    public synchronized void setServerInstanceID(String id) {
        // Writes into the current Config, so the ID lasts only until the next setConfig.
        _config.serverInstanceID = id;
    }

    @Override
    public synchronized String getServerInstanceID() {
        return _config.serverInstanceID;
    }

    @Override
    public String getServerID() {
        String id = getServerInstanceID();
        // Maps the instance ID to its server type ID through the IDE's deployment registry; with
        // no instance chosen the result is null and the registry is not asked.
        return id == null ? null : Deployment.getDefault().getServerID(id);
    }

    @Override
    public synchronized String getDeploymentName() {
        // The Config's WAR name wins; with none set, the superclass's default name is used.
        return _config.warName != null ? _config.warName : super.getDeploymentName();
    }

    /**
     * The WAR of the Config: its archive, the exploded folder it is built from, and web.xml.
     */
    private class WebModule implements J2eeModuleImplementation2 {
        public J2eeModule.Type getModuleType() {
            return J2eeModule.Type.WAR;
        }

        public String getModuleVersion() {
            // Declares servlet version 2.4 whatever the web.xml holds.
            return "2.4";
        }

        public String getUrl() {
            return "";
        }

        public FileObject getArchive() {
            // Null when no archive is set. Otherwise it is the normalized file as a FileObject,
            // which is also null when that file doesn't exist.
            return _config.warArchive == null ? null : FileUtil.toFileObject(FileUtil.normalizeFile(_config.warArchive));
        }

        public Iterator<J2eeModule.RootedEntry> getArchiveContents() {
            // Walks every file and folder under the content directory recursively and pairs each
            // with its path relative to that root, e.g. WEB-INF/web.xml. With no content directory
            // the iterator is empty.
            List<J2eeModule.RootedEntry> entries = new ArrayList<J2eeModule.RootedEntry>();
            final FileObject root = getContentDirectory();
            if (root != null) {
                Enumeration<? extends FileObject> all = root.getChildren(true);
                while (all.hasMoreElements()) {
                    final FileObject fo = all.nextElement();
                    entries.add(new J2eeModule.RootedEntry() {
                        public FileObject getFileObject() {
                            return fo;
                        }

                        public String getRelativePath() {
                            // The relative path is worked out on each call from the captured root
                            // and entry.
                            return FileUtil.getRelativePath(root, fo);
                        }
                    });
                }
            }
            return entries.iterator();
        }

        public FileObject getContentDirectory() {
            // The build's web folder is preferred over the document base whenever both are set.
            File dir = _config.buildWebDir != null ? _config.buildWebDir : _config.webDocBaseDir;
            return dir == null ? null : FileUtil.toFileObject(FileUtil.normalizeFile(dir));
        }

        public <T> MetadataModel<T> getMetadataModel(Class<T> type) {
            return null;
        }

        public File getResourceDirectory() {
            return _config.resourceDirectory;
        }

        public File getDeploymentConfigurationFile(String name) {
            // name must not be null. web.xml comes from its own field; any other name resolves
            // inside confDir, e.g. sun-web.xml gives confDir/sun-web.xml, and the result is null
            // when no confDir is set.
            if (name.equals(J2eeModule.WEB_XML)) {
                return _config.webXml;
            }
            return _config.confDir == null ? null : new File(_config.confDir, name);
        }

        /**
         * Listeners are not stored, so no change events are ever fired.
         */
        public void addPropertyChangeListener(PropertyChangeListener l) {
        }

        public void removePropertyChangeListener(PropertyChangeListener l) {
        }
    }
}
