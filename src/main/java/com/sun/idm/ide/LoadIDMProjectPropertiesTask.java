/*
 * Copies facts about the enclosing IDM project into Ant properties so that later targets can test
 * them. Each setter names an Ant property. At execution the project is resolved from the build's
 * base directory and its cached metadata is read. Each named property is then set to "true" only
 * when its condition holds, except the Cbe target property, which receives the current target.
 * Properties whose name was never given are skipped, and none is ever set to false, so targets
 * should test whether a property is set.
 */
package com.sun.idm.ide;

import com.sun.idm.ide.project.ProjectUtil;
import com.sun.idm.ide.xide.project.IDMProject;
import com.sun.idm.ide.xide.project.IDMProjectMetadata;

import java.io.File;

import org.apache.tools.ant.BuildException;

/**
 * Ant task that loads attributes of the project into the Ant global properties space.
 */
public class LoadIDMProjectPropertiesTask extends BaseIDMAntTask {
    /**
     * Each field holds the name of an Ant property, not its value; null means the caller did not
     * ask for that property.
     */
    private String _externalIDMInstanceProperty;
    private String _embeddedIDMInstanceProperty;
    private String _autoPublishIDMObjectsProperty;
    private String _idmProjectLiteProperty;
    private String _needLicenseProperty;
    private String _forceRedeployProperty;
    private String _cbeTargetProperty;
    private String _serverRunningProperty;

    /**
     * Sets properties related to auto-publish objects.
     * @param autoPublishIDMObjectsProperty the name of the new property
     */
    public void setAutoPublishIDMObjectsProperty(String autoPublishIDMObjectsProperty) {
         _autoPublishIDMObjectsProperty = autoPublishIDMObjectsProperty;
    }

    /**
     * Sets the property that is set when the embedded server is running.
     * @param prop the name of the new property
     */
    public void setServerRunningProperty(String prop) {
        _serverRunningProperty = prop;
    }

    /**
     * Sets the external IDM instance property.
     * @param externalIDMInstanceProperty the name of the new property
     */
    public void setExternalIDMInstanceProperty(String externalIDMInstanceProperty) {
        _externalIDMInstanceProperty = externalIDMInstanceProperty;
    }

    /**
     * Sets the embedded IDM instance property.
     * @param embeddedIDMInstanceProperty the name of the new property
     */
    public void setEmbeddedIDMInstanceProperty(String embeddedIDMInstanceProperty) {
        _embeddedIDMInstanceProperty = embeddedIDMInstanceProperty;
    }

    /**
     * Sets the IDM project lite property.
     * @param idmProjectLiteProperty the name of the new property
     */
    public void setProjectLiteProperty(String idmProjectLiteProperty) {
        _idmProjectLiteProperty = idmProjectLiteProperty;
    }

    /**
     * Sets the license required property.
     * @param needLicenseProperty the name of the new property
     */
    public void setNeedLicenseProperty(String needLicenseProperty) {
        _needLicenseProperty = needLicenseProperty;
    }

    /**
     * Sets the user property that forces a redeploy.
     * @param force the name of the new property
     */
    public void setForceRedeployProperty(String force) {
        _forceRedeployProperty = force;
    }

    /**
     * Sets the property that receives the current Cbe target.
     * @param target the name of the new property
     */
    public void setCbeTargetProperty(String target) {
        _cbeTargetProperty = target;
    }

    @Override
    protected void executeImpl() throws BuildException {
        File baseDir = getProject().getBaseDir();
        IDMProject idmProject = ProjectUtil.getIDMProjectFromFile(baseDir);
        if (idmProject == null) {
            throw new BuildException(getTaskName() + " may only be called in an IDM project");
        }
        // Metadata is taken from the project's cache, and every condition below reads it.
        IDMProjectMetadata md = idmProject.getCachedIDMProjectMetadataIfExists();
        if (md == null) {
            throw new BuildException(getTaskName() + " cannot read the metadata of the IDM project");
        }
        // Auto-publish requires both the metadata flag and an embedded repository.
        if (_autoPublishIDMObjectsProperty != null && md.getAutoPublishObjects() && idmProject.isEmbeddedRepository()) {
            getProject().setProperty(_autoPublishIDMObjectsProperty, "true");
        }
        // The name check comes first, so the server liveness probe runs only when this property
        // was requested and the instance is embedded.
        if (_serverRunningProperty != null && md.getIDMInstance() == IDMProjectMetadata.IDMInstance.EMBEDDED &&
                idmProject.isServerAlive()) {
            getProject().setProperty(_serverRunningProperty, "true");
        }
        if (md.getIDMInstance() == IDMProjectMetadata.IDMInstance.EMBEDDED && _embeddedIDMInstanceProperty != null) {
            getProject().setProperty(_embeddedIDMInstanceProperty, "true");
        }
        if (md.getIDMInstance() == IDMProjectMetadata.IDMInstance.EXTERNAL && _externalIDMInstanceProperty != null) {
            getProject().setProperty(_externalIDMInstanceProperty, "true");
        }
        if (md.getProjectType() == IDMProjectMetadata.ProjectType.LITE && _idmProjectLiteProperty != null) {
            getProject().setProperty(_idmProjectLiteProperty, "true");
        }
        // Set when the server version string begins with the given release prefix.
        if (md.getServerVersion().startsWith("2005Q4M3.") && _needLicenseProperty != null) {
            getProject().setProperty(_needLicenseProperty, "true");
        }
        if (_cbeTargetProperty != null) {
            // Unlike the others, this property carries a value: the metadata's current target.
            getProject().setProperty(_cbeTargetProperty, md.getCurrentTarget());
        }
        if (_forceRedeployProperty != null) {
            // Set whenever a name is given, and as a user property, which later property
            // definitions in this build cannot override.
            getProject().setUserProperty(_forceRedeployProperty, "true");
        }
    }
}
