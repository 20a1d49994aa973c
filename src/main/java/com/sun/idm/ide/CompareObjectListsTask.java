/*
 * Reports differences between the IDM objects in a project's repository and those recorded in the
 * builder's on-disk summary cache. The repository side is collected per Type through the project's
 * LighthouseContext. The cache side comes from a reflective call to
 * FileSummaryCacheManager.loadCache, after cbeTasksJar is appended to this task's URLClassLoader.
 * A working copy of the index is then consumed: each repository object removes one matching index
 * entry, either by id or by name where the index entry has no id. Unmatched repository objects and
 * leftover index entries are printed to standard output as the two surplus lists.
 */
package com.sun.idm.ide;

import com.sun.idm.ide.core.util.VirtualClasses;
import com.sun.idm.ide.project.ProjectUtil;
import com.sun.idm.ide.xide.common.session.SessionFacade;
import com.sun.idm.ide.xide.project.IDMProject;
import com.sun.idm.idebridge.object.LighthouseContext;
import com.sun.idm.idebridge.object.QueryResult;
import com.sun.idm.idebridge.object.QueryResultRow;
import com.sun.idm.idebridge.object.Type;
import com.sun.idm.idebridge.util.WavesetException;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.tools.ant.BuildException;

/**
 * Ant task that lists the objects found only in the repository or only in the cache index.
 */
public class CompareObjectListsTask extends BaseIDMAntTask {
    /**
     * Cache directory handed to loadCache; the task fails if it is not set.
     */
    private File _tmpDir;
    /**
     * Jar holding the builder classes that are loaded by name below; the task fails if it is not
     * set.
     */
    private File _cbeTasksJar;

    public File getTmpDir() {
        return _tmpDir;
    }

    public void setTmpDir(File _tmpDir) {
        this._tmpDir = _tmpDir;
    }

    public File getCbeTasksJar() {
        return _cbeTasksJar;
    }

    public void setCbeTasksJar(File _cbeTasksJar) {
        this._cbeTasksJar = _cbeTasksJar;
    }

    @Override
    protected void executeImpl() throws BuildException {
        if (_tmpDir == null) {
            // property must be specified
            throw new BuildException("Attribute 'tmpDir' must be specified.", getLocation());
        }

        if (_cbeTasksJar == null) {
            // property must be specified
            throw new BuildException("Attribute 'cbeTasksJar' must be specified.", getLocation());
        }

        // get the IDM project
        File baseDir = getProject().getBaseDir();
        IDMProject idmProject = ProjectUtil.getIDMProjectFromFile(baseDir);
        if (idmProject == null) {
            throw new BuildException(getTaskName() + " may only be called in an IDM project");
        }

        // get context
        SessionFacade connection = idmProject.getProjectConnection();
        LighthouseContext ctx = connection.getLighthouseContext();

        // build up map from type to object names in repo
        Map<Type,List<Map<String,String>>> repoObjects = new HashMap<Type,List<Map<String,String>>>();
        VirtualClasses classes = idmProject.getProjectClasses();
        Type[] types = classes.getTypeClass().getTypes();
        for (Type t: types) {
            try {
                // Each type is listed with an empty options map. A type whose listing throws
                // WavesetException is printed and left out of repoObjects, so any index entries of
                // that type stay in the working copy and are reported as index surplus.
                QueryResult res = ctx.listObjects(t,new HashMap());
                List<Map<String,String>> resObjects = new ArrayList<Map<String,String>>();
                while (res.hasNext()) {
                    QueryResultRow row = res.next();
                    boolean newOne = true;
                    // Rows are deduplicated on the pair (id, name), with two nulls counting as
                    // equal; the scan is linear, so collecting one type costs time quadratic in
                    // its row count.
                    for (Map<String,String> elem : resObjects) {
                        if (((elem.get("id") == null && row.getId() == null) || (elem.get("id") != null && elem.get("id").equals(row.getId())))
                            && ((elem.get("name") == null && row.getName() == null) || (elem.get("name") != null && elem.get("name").equals(row.getName())))) {
                            newOne = false;
                        }
                    }
                    if (newOne) {
                        Map<String,String> object = new HashMap<String,String>();
                        object.put("id",row.getId());
                        object.put("name",row.getName());
                        resObjects.add(object);
                    }
                }
                repoObjects.put(t,resObjects);
            }
            catch (WavesetException we) {
                we.printStackTrace();
            }
        }

        // add jars to the classpath
        ClassLoader loader = this.getClass().getClassLoader();
        // addURL can only be reached on a URLClassLoader; with any other loader the jar is not
        // added, and the builder classes must already be visible to that loader.
        if (loader instanceof URLClassLoader) {
            URLClassLoader urlLoader = (URLClassLoader) loader;
            addJarsToClassPath(urlLoader, _cbeTasksJar);
        }
        else {
            System.err.println("loader not URLClassloader");
        }

        // build up map from type to object names in index
        Map<String,List<Map<String,String>>> indexObjects = new HashMap<String,List<Map<String,String>>>();
        try {
            Class  fscmClass = loader.loadClass(
                    "com.sun.idm.ide.cbe.builder.FileSummaryCacheManager");
            Method loadCache = fscmClass.getDeclaredMethod(
                    "loadCache", File.class);
            loadCache.setAccessible(true);
            // loadCache is called as a static method with a null receiver; its result is used as a
            // List of file summary items, and null is taken to mean the cache could not be read.
            Object fInfos = loadCache.invoke(null, _tmpDir);
            if (fInfos == null) {
                throw new BuildException("Could not read cache");
            }
            List fInfoList = (List)fInfos;

            // add all objects and includes in the loaded files
            for (Object i: fInfoList) {
                addObjectSummaryInfo(loader, i, indexObjects);
            }
        } catch (ClassNotFoundException cnfe) {
            throw new BuildException(cnfe.toString());
        }
        catch (NoSuchMethodException nsme) {
            throw new BuildException(nsme.toString());
        }
        catch (InvocationTargetException ite) {
            throw new BuildException(ite.toString());
        }
        catch (IllegalAccessException iae) {
            throw new BuildException(iae.toString());
        }

        // work on a copy of the index; entries matched by repository objects
        // are removed, so what remains is surplus in the index
        Map<String,List<Map<String,String>>> workIndexObjects = new HashMap<String,List<Map<String,String>>>();
        // The lists are built fresh, so removing entries from them below leaves indexObjects
        // unchanged.
        for (String key : indexObjects.keySet()) {
            List<Map<String,String>> objects = indexObjects.get(key);
            List<Map<String,String>> workList = new ArrayList<Map<String,String>>();
            workIndexObjects.put(key,workList);
            for (Map<String,String> object : objects) {
                Map<String,String> workObject = new HashMap<String,String>();
                for (String property : object.keySet()) {
                    workObject.put(property,object.get(property));
                }
                workList.add(workObject);
            }
        }

        Map<String,List<Map<String,String>>> repoSurplusObjects = new HashMap<String,List<Map<String,String>>>();
        Iterator<Type> typeIter = repoObjects.keySet().iterator();
        while (typeIter.hasNext()) {
            Type t = typeIter.next();
            List<Map<String,String>> repoTypeList = repoObjects.get(t);
            for (Map<String,String> row : repoTypeList) {
                // Index keys are the type strings reported by the cache, so repository types are
                // matched through Type.toString.
                String type = t.toString();
                String id = row.get("id");
                String name = row.get("name");
                List<Map<String,String>> typeList = workIndexObjects.get(type);
                boolean found = false;

                // only do this if types match
                if (typeList != null) {
                    // A repository object whose type has no index list skips this lookup and is
                    // not added to the repository surplus either.
                    int byName = -1;
                    for (int i = 0; i < typeList.size(); i++) {
                        Map<String,String> object = typeList.get(i);
                        // The first index entry in list order that matches by id is removed, else
                        // the first that matches by name without an id, so at most one entry goes
                        // per repository object. Setting i to the size ends the loop. Example:
                        // repository row (id A, name x) against index [(null, x), (A, y)] removes
                        // (A, y) and leaves (null, x) as index surplus.
                        if (id.equals(object.get("id"))) {
                            typeList.remove(i);
                            i = typeList.size();
                            found = true;
                        }
                        // Name matching applies only to index entries that carry no id.
                        if (!found && byName < 0 && name.equals(object.get("name")) && object.get("id") == null) {
                            byName = i;
                        }
                    }
                    if (!found && byName >= 0) {
                        typeList.remove(byName);
                        found = true;
                    }
                    if (!found) {
                        // The surplus list for a type is created the first time that type has an
                        // unmatched object.
                        if (repoSurplusObjects.get(type) == null) {
                            List<Map<String,String>> newType = new ArrayList<Map<String,String>>();
                            repoSurplusObjects.put(type,newType);
                        }

                        Map<String,String> surplus = new HashMap<String,String>();
                        surplus.put("id",id);
                        surplus.put("name",name);
                        repoSurplusObjects.get(type).add(surplus);
                    }
                }
            }
        }

        // Both reports go to System.out rather than the Ant log.
        System.out.println("SURPLUS OBJECTS IN REPO ---------------------------------");
        Iterator<String> repoSurplusTypeIter = repoSurplusObjects.keySet().iterator();
        while (repoSurplusTypeIter.hasNext()) {
            String type = repoSurplusTypeIter.next();
            List<Map<String,String>> typeList = repoSurplusObjects.get(type);
            for (Map<String,String> object : typeList) {
                System.out.println(type + " - " + object.get("id") + " - " + object.get("name"));
            }
        }
        // Whatever remains in the working copy had no repository counterpart; a type whose list
        // was emptied prints no rows.
        System.out.println("SURPLUS OBJECTS IN INDEX --------------------------------");
        Iterator<String> indexSurplusTypeIter = workIndexObjects.keySet().iterator();
        while (indexSurplusTypeIter.hasNext()) {
            String type = indexSurplusTypeIter.next();
            List<Map<String,String>> typeList = workIndexObjects.get(type);
            for (Map<String,String> object : typeList) {
                System.out.println(type + " - " + object.get("id") + " - " + object.get("name"));
            }
        }
    }

    /* Adds the type, id and name of an object summary to the index map;
    * a file summary is handled by recursing into its objects and includes */

    private void addObjectSummaryInfo(ClassLoader loader, Object info, Map<String,List<Map<String,String>>> indexObjects) {
        Class osi;
        Class fsi;
        try {
            osi = loader.loadClass("com.sun.idm.ide.cbe.builder.ObjectSummaryInfo");
            fsi = loader.loadClass("com.sun.idm.ide.cbe.builder.FileSummaryInfo");
        }
        catch (ClassNotFoundException cnfe) {
            throw new BuildException(cnfe.toString());
        }
         if (osi.isInstance(info)) {
            String type = null;
            String id = null;
            String name = null;
            try {
                // getMethod with a null parameter array finds the public no-argument method, and
                // invoke treats the null argument array as no arguments.
                Method getType = osi.getMethod("getType",null);
                getType.setAccessible(true);
                Method getID = osi.getMethod("getID",null);
                getID.setAccessible(true);
                Method getName = osi.getMethod("getName",null);
                getName.setAccessible(true);

                // The casts assume all three getters return String; any other return type raises
                // ClassCastException here.
                type = (String) getType.invoke(info, null);
                id = (String) getID.invoke(info, null);
                name = (String) getName.invoke(info, null);
            } catch (NoSuchMethodException nsme) {
                throw new BuildException(nsme.toString());
            } catch (InvocationTargetException ite) {
                throw new BuildException(ite.toString());
            } catch (IllegalAccessException iae) {
                throw new BuildException(iae.toString());
            }

            Map<String,String> object = new HashMap<String,String>();
            object.put("id",id);
            object.put("name",name);
            // The first object of a type starts that type's list; later ones are deduplicated on
            // (id, name) in the same way as repository rows.
            if (indexObjects.get(type) == null) {
                // add type-name
                List<Map<String,String>> objectsOfType = new ArrayList<Map<String,String>>();
                objectsOfType.add(object);
                indexObjects.put(type,objectsOfType);
            }
            else {
                // type-name exists in map already
                List<Map<String,String>> objectsOfType = indexObjects.get(type);
                boolean newOne = true;
                for (Map<String,String> elem : objectsOfType) {
                    if (((elem.get("id") == null && id == null) || (elem.get("id") != null && elem.get("id").equals(id)))
                        && ((elem.get("name") == null && name == null) || (elem.get("name") != null && elem.get("name").equals(name)))) {
                        newOne = false;
                    }
                }
                if (newOne) {
                    objectsOfType.add(object);
                }
            }
         }
         else if (fsi.isInstance(info)) {
            Object oAndI;
            try {
                Method getOandI = fsi.getMethod("getObjectsAndIncludes",null);
                getOandI.setAccessible(true);
                oAndI = getOandI.invoke(info, null);
                // A null or non-List result leaves nothing to add for this file.
                if (oAndI instanceof List) {
                    List items = (List) oAndI;
                    for (Object item : items) {
                        addObjectSummaryInfo(loader, item,indexObjects);
                    }
                }
            } catch (NoSuchMethodException nsme) {
                throw new BuildException(nsme.toString());
            } catch (InvocationTargetException ite) {
                throw new BuildException(ite.toString());
            } catch (IllegalAccessException iae) {
                throw new BuildException(iae.toString());
            }
        }
        else {
            throw new BuildException("unknown subclass of FileSummaryItem");
        }
    }

    /**
     * helper method to add a jar file to the classpath.
     * @param  classLoader the one being used.
     * @param  jar the jar file to add
     */
    private static void addJarsToClassPath(ClassLoader classLoader,
            File jar) {

        // addURL is protected on URLClassLoader, hence the reflective call with access forced; it
        // appends the jar's file URL to the end of the loader's search path.
        if (classLoader instanceof URLClassLoader) {
            try {
                Method  addUrlMethod =
                    URLClassLoader.class.getDeclaredMethod(
                            "addURL", URL.class);
              addUrlMethod.setAccessible(true);
              if (null != addUrlMethod) {
                addUrlMethod.invoke(classLoader, jar.toURI().toURL());
              }
            } catch (Exception  e) {
             // Failures are only printed, so a jar that could not be added shows up later, when
             // the builder classes fail to load by name.
             e.printStackTrace();
            }
        }
    }
}
