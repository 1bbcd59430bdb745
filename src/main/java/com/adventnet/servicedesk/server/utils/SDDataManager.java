/*
 * Gives the server root directory from property server.home, or else the working directory, always
 * ending in the platform separator; for example, /opt/app becomes /opt/app/.
 */
package com.adventnet.servicedesk.server.utils;

import java.io.File;

public class SDDataManager {
    private static final SDDataManager INSTANCE = new SDDataManager();

    public static SDDataManager getInstance() {
        return INSTANCE;
    }

    public String getRootDir() {
        String home = System.getProperty("server.home", System.getProperty("user.dir"));
        return home.endsWith(File.separator) ? home : home + File.separator;
    }
}
