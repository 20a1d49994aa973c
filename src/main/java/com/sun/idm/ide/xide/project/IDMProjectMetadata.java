/*
 * The settings of an IDM project, read from the properties file idm-project.properties in the
 * project folder: idmInstance (EMBEDDED or EXTERNAL), projectType (FULL or LITE), serverVersion,
 * currentTarget, serverInstanceId and autoPublishObjects.
 */
package com.sun.idm.ide.xide.project;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Metadata of an IDM project.
 */
public final class IDMProjectMetadata {
    /** Name of the metadata file in the project folder. */
    public static final String FILE_NAME = "idm-project.properties";

    /** Where the project's IDM runs: in the project's own application server, or elsewhere. */
    public enum IDMInstance { EMBEDDED, EXTERNAL }

    /** A full project, or a lite one. */
    public enum ProjectType { FULL, LITE }

    private final Properties _props;

    private IDMProjectMetadata(Properties props) {
        _props = props;
    }

    /**
     * Reads the metadata file of the project folder; null when it can't be read.
     */
    public static IDMProjectMetadata read(File projectDir) {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(new File(projectDir, FILE_NAME))) {
            props.load(in);
        } catch (IOException e) {
            return null;
        }
        return new IDMProjectMetadata(props);
    }

    public IDMInstance getIDMInstance() {
        return IDMInstance.valueOf(_props.getProperty("idmInstance", "EMBEDDED"));
    }

    public ProjectType getProjectType() {
        return ProjectType.valueOf(_props.getProperty("projectType", "FULL"));
    }

    public String getServerVersion() {
        return _props.getProperty("serverVersion", "");
    }

    public String getCurrentTarget() {
        return _props.getProperty("currentTarget", "");
    }

    /**
     * The application server instance chosen for an embedded instance, or null.
     */
    public String getServerInstanceId() {
        return _props.getProperty("serverInstanceId");
    }

    public boolean getAutoPublishObjects() {
        return Boolean.parseBoolean(_props.getProperty("autoPublishObjects"));
    }
}
