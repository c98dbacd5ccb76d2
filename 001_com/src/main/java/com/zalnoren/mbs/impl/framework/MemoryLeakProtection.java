/*
 * Makes a set of JVM calls with the system class loader as the thread's context loader, so runtime
 * singletons and caches they create see that loader. Each step catches any Throwable and ignores
 * it, so a missing class or failing call only skips that step. Some steps run only when the parsed
 * specification version is below 1.9, and classes named in a system property are loaded last.
 */
package com.zalnoren.mbs.impl.framework;

import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.security.Security;
import java.sql.DriverManager;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.ls.DOMImplementationLS;

class MemoryLeakProtection {

    static void run() {

        // Stays -1.0 when neither property is set or when the value is not a number, which selects
        // the below-1.9 steps; "1.8" gives 1.8, while "11" gives 11.0 and skips them.
        double vmVersion = -1.0;
        String vmVersionS = System.getProperty("java.vm.specification.version");

        try {
            if (vmVersionS != null) { 
                vmVersion = Double.valueOf(vmVersionS).doubleValue();
            } else if ((vmVersionS = System.getProperty("java.specification.version")) != null) {
                vmVersion = Double.valueOf(vmVersionS).doubleValue();
            }
        } catch (NumberFormatException ex) {}

        // Saved so that the finally block restores the caller's context loader even if a step
        // throws.
        ClassLoader sCL = Thread.currentThread().getContextClassLoader();

        try {
            Thread.currentThread().setContextClassLoader(ClassLoader.getSystemClassLoader());

            fixDriverManager();

            if (vmVersion < 1.9) {
                fixGC();
                fixSecurity();
                fixXMLParsing();
                fixLDAPPool();
            }
            fixURLCache();

            initializeClasses();

        } finally {
            Thread.currentThread().setContextClassLoader(sCL);
        }
    }

    /**
     * Touching DriverManager makes it load its drivers now, while the system loader is current.
     */
    private static void fixDriverManager() {
        try {
            DriverManager.getDrivers();
        } catch (Throwable t) {
            // do nothing
        }
    }

    /**
     * Calls sun.misc.GC.requestLatency with Long.MAX_VALUE - 1 by reflection; if the JVM lacks
     * that class or method, the step is skipped.
     */
    private static void fixGC() {
        try {
            Class arbitraryGCClass = Class.forName("sun.misc.GC");
            Method method = arbitraryGCClass.getDeclaredMethod("requestLatency", new Class[] {long.class});
            method.invoke(null, new Object[] {new Long(Long.MAX_VALUE - 1)});
        } catch (Throwable e) {
            // do nothing
        }
    }

    private static void fixSecurity() {
        try {
            Security.getProviders();
        } catch (Throwable t) {
            // do nothing
        }
    }

    /**
     * The jar URL connection is opened only to call setDefaultUseCaches(false), which sets the
     * default for URLConnections created later; it is not used otherwise.
     */
    private static void fixURLCache() {
        try {
            URL url = new URL("jar:file://test.jar!/");
            URLConnection uConn = url.openConnection();
            uConn.setDefaultUseCaches(false);
        } catch (Throwable t) {
            // do nothing
        }
    }

    /**
     * Builds, serializes and normalizes a throwaway DOM document so the parser and LS serializer
     * classes are loaded and initialized here.
     */
    private static void fixXMLParsing() {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder = factory.newDocumentBuilder();
            Document document = documentBuilder.newDocument();
            document.createElement("test");
            DOMImplementationLS implementation = (DOMImplementationLS) document
                    .getImplementation();
            implementation.createLSSerializer().writeToString(document);
            document.normalize();
        } catch (Throwable t) {
            // do nothing
        }
    }

    /**
     * Loading the class runs its static initialization under the system loader.
     */
    private static void fixLDAPPool() {
        try {
            Class.forName("com.sun.jndi.ldap.LdapPoolManager");
        } catch (Throwable t) {
            // do nothing
        }
    }

    /**
     * Splits mbs.startup.initClasses on commas and whitespace and runs Class.forName on each name,
     * which also initializes the class; a missing or empty property does nothing, and a bad name
     * is skipped.
     */
    private static void initializeClasses() {
        String classesToInit = System.getProperty("mbs.startup.initClasses");
        if (classesToInit != null && classesToInit.length() != 0) {
            StringTokenizer st = new StringTokenizer(classesToInit, ", \r\n\t", false);
            while (st.hasMoreTokens()) {
                String next = st.nextToken();
                try {
                    Class.forName(next);
                } catch (Throwable t) {
                    // do nothing
                }
            }
        }
    }
}
