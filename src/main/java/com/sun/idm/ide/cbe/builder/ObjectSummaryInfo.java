/*
 * Summary of one IDM object of a project file: its type, id (null when the file gives none) and name.
 */
package com.sun.idm.ide.cbe.builder;

/**
 * Summary of an object.
 */
public class ObjectSummaryInfo extends FileSummaryItem {
    private final String _type;
    private final String _id;
    private final String _name;

    public ObjectSummaryInfo(String type, String id, String name) {
        _type = type;
        _id = id;
        _name = name;
    }

    public String getType() {
        return _type;
    }

    public String getID() {
        return _id;
    }

    public String getName() {
        return _name;
    }
}
