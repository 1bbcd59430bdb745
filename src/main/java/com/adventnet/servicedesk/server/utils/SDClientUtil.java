/*
 * Gives the request scheme from property server.scheme, else http.
 */
package com.adventnet.servicedesk.server.utils;

public class SDClientUtil {
    public String getRequestScheme() {
        return System.getProperty("server.scheme", "http");//No I18N
    }
}
