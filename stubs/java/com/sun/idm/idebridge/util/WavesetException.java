/*
 * STAND-IN for the IDM server bridge (not the real product): an error reported by the server.
 */
package com.sun.idm.idebridge.util;

public class WavesetException extends Exception {
    public WavesetException(String message, Throwable cause) {
        super(message, cause);
    }
}
