/*
 * Singleton helpers driven by system properties: one builds an object of a class that a property
 * names, and the other tells whether the edition property is MSP or SCP.
 */
package com.adventnet.servicedesk.utils;

public class ServiceDeskUtil {
    private static final ServiceDeskUtil INSTANCE = new ServiceDeskUtil();

    public static ServiceDeskUtil getInstance() {
        return INSTANCE;
    }

    /**
     * A new instance of the class named by system property "name.class", or null when none is set.
     */
    public Object getUtilClassInstance(String name, ClassLoader loader) throws Exception {
        String className = System.getProperty(name + ".class");
        // A null loader falls back to this class's own loader. The class is initialized and built
        // with its no-argument constructor; for name PDFGen, the property read is PDFGen.class.
        return className == null ? null
                : Class.forName(className, true, loader != null ? loader : getClass().getClassLoader())
                        .getDeclaredConstructor().newInstance();
    }

    public static boolean isMSPOrSCP() {
        // matches needs the whole value to match, so MSP matches while MSPX or an unset edition
        // does not.
        return System.getProperty("edition", "").matches("MSP|SCP");//No I18N
    }
}
