/*
 * STAND-IN for the IDM server bridge (not the real product). The server's repository is a folder
 * holding one file per type, TYPE.txt, with one "id|name" line per object. The server also keeps
 * whether it is being profiled and whether the XPress debugger is attached, and prints each change.
 */
package com.sun.idm.idebridge.object;

import com.sun.idm.idebridge.util.WavesetException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LighthouseContext {
    private final File _repository;
    private boolean _profiling;
    private boolean _debuggerAttached;

    public LighthouseContext(File repository) {
        _repository = repository;
    }

    /** The types that have a file in the repository. */
    public Type[] getTypes() {
        List<Type> types = new ArrayList<Type>();
        File[] files = _repository.listFiles();
        for (File f : files == null ? new File[0] : files) {
            if (f.getName().endsWith(".txt")) {
                types.add(new Type(f.getName().substring(0, f.getName().length() - 4)));
            }
        }
        return types.toArray(new Type[types.size()]);
    }

    /** Lists the objects of a type; the options are not used. */
    public QueryResult listObjects(Type type, Map options) throws WavesetException {
        List<QueryResultRow> rows = new ArrayList<QueryResultRow>();
        try {
            for (String line : Files.readAllLines(new File(_repository, type + ".txt").toPath(), StandardCharsets.UTF_8)) {
                String[] f = line.split("\\|", 2);
                if (f.length == 2) {
                    rows.add(new QueryResultRow(f[0], f[1]));
                }
            }
        } catch (IOException e) {
            throw new WavesetException("Cannot list " + type, e);
        }
        return new QueryResult(rows);
    }

    public synchronized void setProfiling(boolean on) {
        _profiling = on;
        System.out.println("IDM server " + _repository.getParentFile().getName() + ": profiling " + (on ? "on" : "off"));
    }

    public synchronized boolean isProfiling() {
        return _profiling;
    }

    public synchronized void setDebuggerAttached(boolean attached) {
        _debuggerAttached = attached;
        System.out.println("IDM server " + _repository.getParentFile().getName() + ": XPress debugger " + (attached ? "attached" : "detached"));
    }

    public synchronized boolean isDebuggerAttached() {
        return _debuggerAttached;
    }
}
