package com.zalnoren.mbs.impl.framework;

import java.lang.reflect.Constructor;
import java.security.AccessControlException;
import java.security.AccessController;
import java.security.AllPermission;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Map;

import org.osgi.framework.launch.FrameworkFactory;

/**
 * Factory for creating FrameworkInstance objects through the newFramework() method
 * 
 */
public final class FrameworkFactoryImpl implements org.osgi.framework.launch.FrameworkFactory,
                                                   PrivilegedExceptionAction {

    private static final AllPermission allPermission = new AllPermission();

    private static SecurityManager sm = null;

    private static final String FW_INSTANCE_IMPL = "com.zalnoren.mbs.impl.framework.FrameworkInstance";

    private static final String CUSTOM_FW_LOADER = "mbs.customFrameworkLoader";

    private static final String SERVER_JAR_PROP = "mbs.server.jar";

    private static final String SERVER_JAR_DEFAULT = "..\\..\\..\\lib\\framework\\serverjvm13.jar";
    
    /**
     * Configuration handed over to run() for the privileged call.
     */
    private Map configuration;
    
    private int waiting = 0;
    
    private boolean locked = false;
    
    private Object lock = new Object();

    /**
     * Creates the framework through a privileged action when a security manager is set.
     */
    public org.osgi.framework.launch.Framework newFramework(Map configuration) {
        // sm is static and shared by all factory instances.
        if ((sm = System.getSecurityManager()) != null) {
            try {
                // Only callers holding AllPermission may create a framework; the access error is
                // rethrown as a plain SecurityException.
                sm.checkPermission(allPermission);
            } catch (AccessControlException ace) {
                throw new SecurityException(ace.getMessage());
            }

            try {
                return (org.osgi.framework.launch.Framework) doPrivileged(configuration);
            } catch (PrivilegedActionException pae) {
                pae.getException().printStackTrace();
            }
            // run() throws no checked exception, so a failed creation reaches the caller as the
            // unchecked exception of newFramework0; only a checked one would be printed here.
            return null;
        } else {
            return newFramework0(configuration);
        }
    }
    
    private org.osgi.framework.launch.Framework newFramework0(Map configuration) {

        String bundleParent = null;
        String bootDelegation = null;
        String serverjar = null;
        
        if (configuration != null)  {
            bundleParent = (String) configuration.get(org.osgi.framework.Constants.FRAMEWORK_BUNDLE_PARENT);
            bootDelegation = (String) configuration.get(org.osgi.framework.Constants.FRAMEWORK_BOOTDELEGATION);
            /* 
             * the server jar is taken from the configuration, then from
             * the system property, then the default
             */
            serverjar = (String) configuration.get(SERVER_JAR_PROP);
        }
        if (serverjar == null) {
            serverjar = System.getProperty(SERVER_JAR_PROP, SERVER_JAR_DEFAULT);
        }
        
        /*
         * Convert the spec parent to the internal parent id; -1 if not set or unknown.
         */        
        int parent = -1;
        if (bundleParent != null) {
            if ("boot".equals(bundleParent)) {
                // Unknown parent names keep -1, the same as an unset parent.
                parent = 1;
            } else if ("app".equals(bundleParent)) {
                parent = 2;
            } else if ("ext".equals(bundleParent)) {
                parent = 3;
            } else if ("framework".equals(bundleParent)) {
                parent = 0;
            }
        }
        
        try {
            ClassLoader creator;
            // A class loaded by the bootstrap loader has a null loader, so the system loader is
            // used.
            if ((creator = getClass().getClassLoader()) == null) {
                creator = ClassLoader.getSystemClassLoader();
            }
            /* 
             * mbs.customFrameworkLoader is a system property so it will be available 
             * for the next framework instances as well.
             */
            setLoaderProperties();
            
            // FrameworkInstance is loaded through the returned loader and built reflectively, so
            // it can come from a different loader than this factory.
            ClassLoader fwloader = Start.processFrameworkLaunch(null, 0, creator,
                                                                parent, bootDelegation, serverjar);
            /*
             * Now create the instance of the framework.
             */
            Class fwinstance = fwloader.loadClass(FW_INSTANCE_IMPL);
            
            Constructor constructor = fwinstance.getConstructor(new Class[]{ Map.class, Integer.TYPE });
            
            return (org.osgi.framework.launch.Framework) constructor.newInstance(new Object[] { configuration, new Integer(parent) });
        } catch (Throwable t) {
            throw new IllegalStateException("Framework could not be created", t);
        }
    }
    
    /**
     * Sets the custom Framework Loader property so that the FrameworkInstance call
     * will be able to determine whether the framework has a custom loader
     */
    private static void setLoaderProperties() {
        // Set once; the flag stays in the system properties, so every later instance in the same
        // JVM sees it.
        if (!Boolean.getBoolean(CUSTOM_FW_LOADER)) {
            System.setProperty(CUSTOM_FW_LOADER, "true");
        }
    }
    
    private Object doPrivileged(Map configuration) throws PrivilegedActionException {
        // The lock guards the configuration field between handoff and run(), so concurrent
        // newFramework calls cannot swap each other's maps.
        lock();
        this.configuration = configuration;
        return AccessController.doPrivileged(this);
    }

    public Object run() {
        Map config = this.configuration;
        // Unlocked right after the map is copied, so framework creation itself runs without the
        // lock held.
        unlock();
        return newFramework0(config);
    }
    
    void lock() {
        synchronized (lock) {
            // The wait sits in a loop because a woken thread must find locked cleared before it
            // proceeds; interrupts are swallowed and the wait resumes.
            while (locked) {
                try {
                    waiting++;
                    lock.wait();
                }
                catch (Throwable t){
                    // ignored
                }
                waiting--;
            }
            locked = true;
        }
    }
    
    void unlock() {
        synchronized (lock) {
            locked = false;
            // Notification is skipped when no thread is waiting.
            if (waiting > 0) {
                lock.notifyAll();
            }
        }
    }
}
