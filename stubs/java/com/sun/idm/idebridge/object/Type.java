/*
 * STAND-IN for the IDM server bridge (not the real product): a type of repository object.
 */
package com.sun.idm.idebridge.object;

public class Type {
    private final String _name;

    public Type(String name) {
        _name = name;
    }

    @Override
    public String toString() {
        return _name;
    }
}
