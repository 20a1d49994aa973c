/*
 * STAND-IN for the IDM server bridge (not the real product): the rows of a listing, in order.
 */
package com.sun.idm.idebridge.object;

import java.util.Iterator;
import java.util.List;

public class QueryResult {
    private final Iterator<QueryResultRow> _rows;

    QueryResult(List<QueryResultRow> rows) {
        _rows = rows.iterator();
    }

    public boolean hasNext() {
        return _rows.hasNext();
    }

    public QueryResultRow next() {
        return _rows.next();
    }
}
