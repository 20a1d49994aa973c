/*
 * Where the IDM web application of a project answers: the URL it was deployed at.
 */
package com.sun.idm.ide.xide.common.session;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Connection data of an IDM server, built from a client URL.
 */
public final class ConnectionData {
    private final URL _url;

    private ConnectionData(URL url) {
        _url = url;
    }

    public static ConnectionData forURL(String url) throws MalformedURLException {
        return new ConnectionData(new URL(url));
    }

    /**
     * The URL of the web module: protocol, host, port and the first path segment (the context).
     * Example: http://localhost:8080/idm/login.jsp gives http://localhost:8080/idm.
     */
    public String toBaseURL() {
        String path = _url.getPath();
        int slash = path.indexOf('/', 1);
        String context = slash < 0 ? path : path.substring(0, slash);
        return new StringBuilder(_url.getProtocol()).append("://").append(_url.getAuthority()).append(context).toString();
    }

    @Override
    public String toString() {
        return _url.toString();
    }
}
