/*
 * Strips characters from strings before they are used in commands or paths, and logs commands at
 * INFO.
 */
package com.calvodex.servicedesk.security;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SecurityUtil {
    private static final SecurityUtil INSTANCE = new SecurityUtil();
    private static final Logger LOGGER = Logger.getLogger(SecurityUtil.class.getName());

    public static SecurityUtil getInstance() {
        return INSTANCE;
    }

    public String removeOSCommandInjectionChars(String value) {
        // Drops the listed characters wherever they appear; for example, y=2;rm `id` becomes y=2rm
        // id.
        return value.replaceAll("[&;|`$<>\\r\\n]", "");
    }

    public String removeDirectoryTraversalChars(String value) {
        // Removes every .. first, then both slash kinds; for example, ../a/b becomes /a/b and then
        // ab.
        return value.replace("..", "").replaceAll("[/\\\\]", "");
    }

    public static void logRemoteCommand(String module, String command) {
        LOGGER.log(Level.INFO, "Module {0} runs command: {1}", new Object[] {module, command}); //No I18N
    }
}
