package com.sun.idm.ide;

import java.io.File;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;

/**
 * Runs targets of an example project's build.xml with plain Ant, as the launcher's builds do.
 */
final class ExampleBuild {
    static final File EXAMPLE = new File("example").getAbsoluteFile();
    /** The messages that the builds' tasks log. */
    static final StringBuilder LOG = new StringBuilder();

    private ExampleBuild() {
    }

    static Project run(File buildXml, String... targets) {
        Project p = new Project();
        p.setUserProperty("idm.tasks.jar", new File("target/classes").getAbsolutePath());
        p.setUserProperty("cbe.tasks.jar", new File("target/classes").getAbsolutePath());
        p.init();
        p.addBuildListener(new org.apache.tools.ant.DefaultLogger() {
            @Override
            public void messageLogged(BuildEvent event) {
                if (event.getTask() != null) {
                    LOG.append(event.getMessage()).append('\n');
                }
            }
        });
        ProjectHelper.configureProject(p, buildXml);
        // Maven's "basedir" system property would otherwise stand for the build's base directory.
        p.setBaseDir(buildXml.getParentFile());
        for (String t : targets) {
            p.executeTarget(t);
        }
        return p;
    }

    static Project run(String project, String... targets) {
        return run(new File(EXAMPLE, project + "/build.xml"), targets);
    }

    /** The message of the build's failure, or null when it passes. */
    static String failure(String project, String target) {
        try {
            run(project, target);
            return null;
        } catch (BuildException e) {
            return e.getMessage();
        }
    }
}
