/*
 * Summary of one project file: the objects it holds and the files it includes.
 */
package com.sun.idm.ide.cbe.builder;

import java.util.ArrayList;
import java.util.List;

/**
 * Summary of a file.
 */
public class FileSummaryInfo extends FileSummaryItem {
    private final String _path;
    private final List<FileSummaryItem> _objectsAndIncludes = new ArrayList<FileSummaryItem>();

    public FileSummaryInfo(String path) {
        _path = path;
    }

    public String getPath() {
        return _path;
    }

    public List<FileSummaryItem> getObjectsAndIncludes() {
        return _objectsAndIncludes;
    }
}
