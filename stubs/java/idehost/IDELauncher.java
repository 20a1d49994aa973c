/*
 * STAND-IN for the IDE (not the real host): runs Ant builds the way the IDE does, through the Ant
 * module's TargetExecutor inside the execution engine, in this JVM. Each argument is one build,
 * BUILDFILE:TARGET[,TARGET...]; the builds start one after another, a second apart, and may run at
 * the same time. Like the IDE's plug-in, it hands each build the location of the tasks' classes as
 * the properties idm.tasks.jar and cbe.tasks.jar. Registers one stand-in application server
 * instance for each port of the setting appserver.ports (default 18081; empty for none), named
 * standin-PORT. Exits with 1 when a build failed.
 */
package idehost;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.tools.ant.module.api.support.AntScriptUtils;
import org.apache.tools.ant.module.run.TargetExecutor;
import org.netbeans.modules.j2ee.deployment.plugins.api.InstanceProperties;
import org.openide.execution.ExecutorTask;
import org.openide.filesystems.FileUtil;

public final class IDELauncher {
    private IDELauncher() {
    }

    public static void main(String[] args) throws Exception {
        String tasks = new File(IDELauncher.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        Map<String, String> props = new HashMap<String, String>();
        props.put("idm.tasks.jar", tasks);
        props.put("cbe.tasks.jar", tasks);
        for (String port : System.getProperty("appserver.ports", "18081").split(",")) {
            String url = "standin:localhost:" + port.trim();
            if (!port.trim().isEmpty() && InstanceProperties.getInstanceProperties(url) == null) {
                InstanceProperties.createInstanceProperties(url, "", "", "standin-" + port.trim());
            }
        }
        ExecutorTask[] builds = new ExecutorTask[args.length];
        for (int i = 0; i < args.length; i++) {
            int colon = args[i].lastIndexOf(':');
            File script = FileUtil.normalizeFile(new File(args[i].substring(0, colon)));
            TargetExecutor executor = new TargetExecutor(
                    AntScriptUtils.antProjectCookieFor(FileUtil.toFileObject(script)), args[i].substring(colon + 1).split(","));
            executor.setSaveAllDocuments(false);
            executor.setProperties(props);
            builds[i] = executor.execute();
            Thread.sleep(1000);
        }
        int failed = 0;
        for (ExecutorTask task : builds) {
            failed += task.result() == 0 ? 0 : 1;
        }
        System.out.println(failed + " of " + builds.length + " builds failed");
        System.exit(failed == 0 ? 0 : 1);
    }
}
