/*
 * STAND-IN for the IDM server bridge (not the real product): one object of a listing.
 */
package com.sun.idm.idebridge.object;

public class QueryResultRow {
    private final String _id;
    private final String _name;

    QueryResultRow(String id, String name) {
        _id = id;
        _name = name;
    }

    public String getId() {
        return _id;
    }

    public String getName() {
        return _name;
    }
}
