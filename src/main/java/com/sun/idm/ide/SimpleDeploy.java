/*
 * Deploys the project's module to one registered server through the public deployment API, driven
 * by attributes the Ant build sets. Each setter fills a shared Config object that the project's
 * module provider receives before deploy is called. executeImpl first picks the server instance ID
 * in this order: the one in the project's cached metadata, a given instance ID, the first instance
 * of a given server ID, then the first registered instance. A returned client URL is stored as the
 * client.url property and as the project's local connection data. Any debug info from the provider
 * becomes the jpda.transport, jpda.host and jpda.address properties.
 */
package com.sun.idm.ide;

import com.sun.idm.ide.project.ProjectUtil;
import com.sun.idm.ide.project.deploy.StandaloneJ2EEModuleProvider;
import com.sun.idm.ide.xide.common.session.ConnectionData;
import com.sun.idm.ide.xide.project.IDMProject;
import com.sun.idm.ide.xide.project.IDMProjectMetadata;
import com.sun.idm.ide.xide.project.impl.IDMProjectImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.tools.ant.BuildException;
import org.netbeans.api.project.FileOwnerQuery;
import org.netbeans.modules.j2ee.deployment.devmodules.api.Deployment;
import org.netbeans.modules.j2ee.deployment.devmodules.spi.J2eeModuleProvider;
import org.netbeans.modules.j2ee.deployment.plugins.api.ServerDebugInfo;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;

/**
 * Simple deployment task using the public deployment API. Deploys the
 * project's module to a configured server and publishes the client URL and
 * debugger connection settings as project properties.
 */
public class SimpleDeploy extends BaseIDMAntTask implements Deployment.Logger {

	/**
	 * Both IDs stay null unless set. They feed calculateServerInstanceID and are not copied into
	 * the Config directly.
	 */
	private String _serverID;
	private String _serverInstanceID;
	/**
	 * Holds every deploy setting. The provider receives this same object in executeImpl, so the
	 * setters must run before execution.
	 */
	private StandaloneJ2EEModuleProvider.Config _config = new StandaloneJ2EEModuleProvider.Config();

	/**
	 * public-ness required by Ant
	 */
	public SimpleDeploy() {
		// The Config reports through this task, which serves as its Deployment.Logger.
		_config.logger = this;
	}

	/**
	 * Set the WAR file.
	 */
	public void setWarArchive(File f) {
		_config.warArchive = f;
	}

	/**
	 * Set the web document base directory.
	 */
	public void setWebDocBaseDir(File f) {
		_config.webDocBaseDir = f;
	}

	/**
	 * Set the configuration directory.
	 */
	public void setConfDir(File f) {
		_config.confDir = f;
	}

	/**
	 * Set the build web directory.
	 */
	public void setBuildWebDir(File f) {
		_config.buildWebDir = f;
	}

	/**
	 * Set web.xml.
	 */
	public void setWebXml(File f) {
		_config.webXml = f;
	}

	/**
	 * Set whether to enable debug mode when deploying
	 */
	public void setDebugmode(boolean b) {
		_config.debugMode = b;
	}

	/**
	 * Set whether to force a redeploy (versus incremental)
	 */
	public void setForceRedeploy(boolean b) {
		_config.forceRedeploy = b;
	}

	/**
	 * Set the directory where enterprise resources are located.
	 */
	public void setEnterpriseResourceDirectory(File f) {
		_config.resourceDirectory = f;
	}

	/**
	 * Set the WAR name.
	 */
	public void setWarName(String s) {
		_config.warName = s;
	}

	/**
	 * Set the server id, used to pick a server instance if no server instance
	 * ID resolves. If nothing matches, the first registered server instance
	 * is used.
	 */
	public void setServerID(String id) {
		_serverID = id;
	}

	/**
	 * Set the server instance ID (you may also use server ID, see
	 * {@link SimpleDeploy#setServerID(String)}).
	 */
	public void setServerInstanceID(String id) {
		_serverInstanceID = id;
	}

	/**
	 * Set the relative client url part. Defaults to an empty string.
	 */
	public void setClientUrlPart(String s) {
		_config.clientUrlPart = s;
	}

	/**
	 * use this to specify your context/client/module uri
	 */
	public void setClientModuleUri(String s) {
		_config.clientModuleUrl = s;
	}

	@Override
    protected void executeImpl() throws BuildException {

		StandaloneJ2EEModuleProvider jmp = null;
        try {
            // refresh brings the FileObject view of the base directory in line with the disk
            // before the owning project is looked up.
            FileObject fob = FileUtil.toFileObject(getProject().getBaseDir());
			fob.refresh();
            // The owner's module provider must be a StandaloneJ2EEModuleProvider; a provider of
            // any other type fails the cast and is wrapped below.
            jmp = (StandaloneJ2EEModuleProvider) FileOwnerQuery.getOwner(fob).getLookup().lookup(J2eeModuleProvider.class);
			_config.serverInstanceID = calculateServerInstanceID(_serverInstanceID, _serverID);

			// A null URL part becomes empty, so deploy always receives a string.
			if (_config.clientUrlPart == null) {
				_config.clientUrlPart = "";
			}
			
			jmp.setConfig(_config);
		} catch (BuildException e) {
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			throw new BuildException(e);
		}

		try {
			// Deploys with the Config's debug and redeploy flags and URL parts, returning the
			// client URL or null.
			String clientUrl = Deployment.getDefault().deploy(jmp, _config.debugMode, _config.clientModuleUrl, _config.clientUrlPart, _config.forceRedeploy, this);
			if (clientUrl != null) {
				getProject().setProperty("client.url", clientUrl);
                
                File baseDir = getProject().getBaseDir();
                // The client URL also becomes the project's local connection data, which the
                // shutdown task reads later to find the modules to undeploy.
                ConnectionData cdata = ConnectionData.forURL(clientUrl);
                IDMProjectImpl impl = IDMProjectImpl.forFileInProject(baseDir);
                
                impl.setLocalConnectionData(cdata);
			}
			ServerDebugInfo sdi = jmp.getServerDebugInfo();
			if (sdi != null) {
				String h = sdi.getHost();
				String transport = sdi.getTransport();
				String address = "";
				// For the shared-memory transport the address is the shared memory name. For any
				// other transport it is the port, so port 9009 gives jpda.address 9009.
				if (transport.equals("dt_shmem")) {
					address = sdi.getShmemName();
				} else {
					address = Integer.toString(sdi.getPort());
				}
				getProject().setProperty("jpda.transport", transport);
                getProject().setProperty("jpda.host", h);
				getProject().setProperty("jpda.address", address);        
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new BuildException(ex);
		}
	}

	/**
	 * Chooses the instance ID in this order: project metadata setting, the given instance ID if
	 * registered, the first instance whose server ID matches, then the first registered instance.
	 * Warnings are logged when task attributes are overridden or ignored, or when the choice is
	 * ambiguous. It throws only when no servers exist.
	 */
	private String calculateServerInstanceID(String inputServerInstanceID, String inputServerID) throws BuildException {
		List<String> allServers = Arrays.asList(Deployment.getDefault().getServerInstanceIDs());
		if (allServers.size() == 0) {
			throw new BuildException("Cannot deploy. There are no configured servers.");
		}
        
        IDMProject idmProject = ProjectUtil.getIDMProjectFromFile(FileUtil.toFileObject(getProject().getBaseDir()));
        IDMProjectMetadata md = idmProject.getCachedIDMProjectMetadataIfExists();
        
        String prjInstanceId = null;
        if (md != null) {
            prjInstanceId = md.getServerInstanceId();
        }
        
        // Both branches only log; neither changes which server is chosen.
        if (prjInstanceId == null && (inputServerID != null || inputServerInstanceID != null)) {
            log("WARNING: You've configured either serverInstanceID or serverID " +
                    "in the the idmide.simpleDeploy task in build-netbeans.xml.\n" +
                    "The new way of selecting the app server for an embedded instance " +
                    "is the IDM instance section of the project properties.");
        }
        else if (prjInstanceId != null && (inputServerID != null || inputServerInstanceID != null)) {
            log("WARNING: You've configured either serverInstanceID or serverID "+
                    "in the the idmide.simpleDeploy task in build-netbeans.xml " +
                    "AND have set the app server in the IDM instance section of the " +
                    "project properties. Will be using the project setting: "+prjInstanceId);
        }
        
        // The project setting replaces any given instance ID. If it is no longer registered, the
        // lookup below logs a warning and falls through to the server ID and then the first
        // instance.
        if (prjInstanceId != null) {
            inputServerInstanceID = prjInstanceId;
        }
        
		if (inputServerInstanceID != null) {
			if (allServers.indexOf(inputServerInstanceID) >= 0) {
				return inputServerInstanceID;
			}
			log("WARNING: serverInstanceID not found: " + inputServerInstanceID);
		}
		// Example: with instances a and b both under server ID x, serverID=x picks a, the first in
		// registration order, and logs an ambiguity warning.
		Map<String,List<String>> instanceIDsForServerID = getInstanceIDsForServerID();
		if (inputServerID != null) {
			List<String> instances = instanceIDsForServerID.get(inputServerID);
			if (instances != null) {
				if (instances.size() > 1) {
					log("WARNING: ambiguous serverInstanceID: more than one server instance matches serverID=" + inputServerID + "\nPlease consider setting the server instance "
                            + "through the IDM instance section in the project properties.");
				}
				return instances.get(0);
            }
            log("WARNING: serverID not found: " + inputServerID);
		}
		// This is the fallback when nothing resolved. With several servers the first one is used
		// with a warning; a single server is used silently.
		if (allServers.size() > 1) {
            StringBuilder msg = new StringBuilder();
			msg.append("WARNING: ambiguous server deployment. Deploying to " + allServers.get(0) + "\n");
			msg.append("    You might wish to specify a specific server in the " +
                    "    IDM instance section of the project properties.");
            log(msg.toString());
		}
		return allServers.get(0);
	}

	/**
	 * Groups every registered instance ID by its server ID. Within each list, the order returned
	 * by getServerInstanceIDs is kept.
	 */
	private static Map<String, List<String>> getInstanceIDsForServerID() {
		Map<String, List<String>> rv = new HashMap<String, List<String>>();
		List<String> allServers = Arrays.asList(Deployment.getDefault().getServerInstanceIDs());
		for (String inst : allServers) {
			String id = Deployment.getDefault().getServerID(inst);
			List<String> instances = rv.get(id);
			if (instances == null) {
				instances = new ArrayList<String>();
				rv.put(id, instances);
			}
			instances.add(inst);
		}
		return rv;
	}
}
