/*
 * Serves as a base ResourceManager whose context, thread and cleanup hooks do nothing or return
 * null/false, leaving those to subclasses. Its concrete work is reading a bundle's "resources"
 * requirements XML into a Name to Requirement dictionary, keeping only sections whose VM tag fits
 * the static vm setting. It also builds cached system defaults, reads allocations from framework
 * storage, and posts throttled cleanup events. Public lookups run between
 * PrivThManagerImpl.markCurrent0 and unmark0. initTimeOut must run before sendCleanAll, or the
 * throttle gap is 0.
 */
package com.zalnoren.mbs.impl.framework.module.resman;

import com.zalnoren.mbs.framework.resman.ResourceManager;
import com.zalnoren.mbs.impl.framework.BundleImpl;
import com.zalnoren.mbs.impl.framework.Debug;
import com.zalnoren.mbs.impl.framework.EventEntry;
import com.zalnoren.mbs.impl.framework.Framework;
import com.zalnoren.mbs.impl.framework.PrivThManagerImpl;
import com.zalnoren.util.breq.BundleRequirementsUtils;
import com.zalnoren.util.io.ExternalizableDictionary;
import com.zalnoren.util.time.Time;

import java.io.IOException;
import java.io.InputStream;

import org.osgi.framework.Bundle;

public class AbstractResourceManager implements ResourceManager {
    /**
     * Values for vm. checkVMTag accepts a named VM section only when vm is J9 or JBED and the name
     * matches, so with ANY_JVM only the bare VM tag is read.
     */
    public static final int ANY_JVM = 0;
    public static final int J9 = 2;
    public static final int JBED = 4;

    /**
     * Context name that switchToEmptyContext falls back to when switching to the requested name
     * returns null.
     */
    public static String EMPTY_CONTEXT = "EmptyContext";
    /**
     * Process-wide VM selector read by checkVMTag. It stays ANY_JVM unless some code assigns it.
     */
    public static int vm = ANY_JVM;

    private static final String BUNDLE_REQUIREMENTS = "BundleRequirements";
    private static final String RESOURCES = "Resources";
    private static final String RESOURCE = "Resource";
    private static final String NAME = "Name";
    private static final String REQUIREMENT = "Requirement";

    /**
     * Cache filled on the first getSystemDefaults call.
     */
    protected ExternalizableDictionary systemDefaults = null;

    /**
     * Minimum tick gap between cleanup events in sendCleanAll. It is 0 until initTimeOut sets it.
     */
    protected long resmantime;

    public ExternalizableDictionary getResourceRequirements(String bundleLocation) throws
            IllegalArgumentException {
        // The thread is unmarked in finally only when marking returned a thread, so a null mark
        // needs no unmark.
        Thread current = PrivThManagerImpl.markCurrent0();
        try {
            Bundle b = Framework.bundles.getBundle(bundleLocation);
            // An unknown location throws, while a known bundle with no requirements yields null.
            if(b == null) {
              throw new IllegalArgumentException("Wrong bundle id or location: "+bundleLocation);
            }
            return getResourceRequirements(b);
        } finally {
            if(current != null) {
                PrivThManagerImpl.unmark0(current);
            }
        }
    }

    public ExternalizableDictionary getResourceRequirements(Bundle bundle) throws
            IllegalArgumentException {
        ExternalizableDictionary exDict = null;
        try {
            // A null stream means the bundle declares no resource requirements, which is returned
            // as null rather than an empty dictionary.
            InputStream is = BundleRequirementsUtils.getBundleRequirements(bundle,
                "resources");

            if(is == null) {
                return null;
            }

            String tag = BundleRequirementsUtils.readNextOpenTag(is);
            // This and the later format errors are caught by the IllegalArgumentException handler
            // below, so callers get null rather than the exception.
            if(!BUNDLE_REQUIREMENTS.equals(tag)) {
                throw new IllegalArgumentException(
                        "BundleRequirements tag expected! Received: " + tag);
            }

            try {
                // Skips every tag up to Resources. If the stream ends first, tag.equals throws on
                // null and the catch returns null.
                while(true) {
                    tag = BundleRequirementsUtils.readNextOpenTag(is);
                    if(tag.equals(RESOURCES)) {
                        break;
                    }
                }
            } catch(Exception exc) {
                if(Debug.resman || Debug.errorlevel) {
                    Debug.printDebug("Error parsing resource requirements XML of " + bundle);
                    Debug.printDebugTrace(exc);
                }
                return null;
            }

            // Reads tags until the stream ends, and only tags accepted by checkVMTag open a
            // section. Resource entries outside a matching section, such as inside VM name="jbed"
            // when vm is J9, are passed over by this loop.
            while(true) {
                tag = BundleRequirementsUtils.readNextOpenTag(is);
                if(tag == null) break;

                // The tag that ends one section's Resource run is tested again here, so
                // back-to-back matching VM sections are read without going back to the outer loop.
                while(tag != null && checkVMTag(tag)) {
                    while(true) {
                        tag = BundleRequirementsUtils.readNextOpenTag(is);
                        if(tag == null || !tag.equals(RESOURCE)) {
                            break;
                        }

                        // Each Resource must be followed directly by Name and then Requirement.
                        // Any other order throws, and the whole result becomes null.
                        tag = BundleRequirementsUtils.readNextOpenTag(is);
                        if(!NAME.equals(tag)) {
                            throw new IllegalArgumentException(
                                    "Name tag expected! Received: " + tag);
                        }
                        String name = BundleRequirementsUtils.readTagContents(is);

                        tag = BundleRequirementsUtils.readNextOpenTag(is);
                        if(!REQUIREMENT.equals(tag)) {
                            throw new IllegalArgumentException(
                                    "Requirement tag expected! Received: " + tag);
                        }
                        tag = BundleRequirementsUtils.readTagContents(is);

                        // Created only on the first entry, so a file with no entries in a matching
                        // section yields null.
                        if(exDict == null) {
                            exDict = new ExternalizableDictionary(10);
                        }
                        // Entries are put in document order, keyed by the Name text, with the
                        // Requirement text as the value.
                        exDict.put(name, tag);
                    }
                }
            }
            is.close();
        } catch(IOException ioe) {
            // Any read or format error discards the entries gathered so far.
            exDict = null;
            if(Debug.resman || Debug.errorlevel) {
                Debug.printDebug("Error parsing resource requirements XML of " + bundle);
                Debug.printDebugTrace(ioe);
            }
        } catch(IllegalArgumentException iae) {
            exDict = null;
            if(Debug.resman || Debug.errorlevel) {
                Debug.printDebug("Error parsing resource requirements XML of " + bundle);
                Debug.printDebugTrace(iae);
            }
        }
        if(Debug.resman) {
            Debug.printDebug("Bundle Requirements of " + bundle + " are " + exDict);
        }
        return exDict;
    } //getResourceRequirements

    public ExternalizableDictionary getSystemDefaults() {
        Thread current = PrivThManagerImpl.markCurrent0();
        try {
            // Built once, so later changes to the system properties are not seen. Values are
            // strings: 200 * 1024 = 204800 for DataStorageSpace and 10 for threads and sockets,
            // unless the mbs.resman.Def* properties override them.
            if(systemDefaults == null) {
                systemDefaults = new ExternalizableDictionary(5);
                systemDefaults.put("DataStorageSpace",
                    System.getProperty("mbs.resman.DefDataStorageSpace",
                        String.valueOf(200 * 1024)));
                systemDefaults.put("BundleThreads",
                    System.getProperty("mbs.resman.DefBundleThreads", String.valueOf(10)));
                systemDefaults.put("BundleSockets",
                    System.getProperty("mbs.resman.DefBundleSockets", String.valueOf(10)));
            }
            return systemDefaults;
        } finally {
            if(current != null) {
                PrivThManagerImpl.unmark0(current);
            }
        }
    }

    public ExternalizableDictionary getResourceAllocations(String bundleLocation) {
        Thread current = PrivThManagerImpl.markCurrent0();
        try {
            // Each call returns a new dictionary that storage fills in place.
            ExternalizableDictionary res = new ExternalizableDictionary(5);
            Framework.storage.getBundleAllocations(bundleLocation, null, null, res);
            return res;
        } finally {
            if(current != null) {
                PrivThManagerImpl.unmark0(current);
            }
        }
    }

    /**
     * The base class tracks no contexts, so it reports no current context.
     */
    public String getCurrentContextName() {
        return null;
    }
    /**
     * Switches the resource context to a new one with same properties as the
       given bundle.
     * @param bundle The bundle.
     * @throws Exception If the context cannot be switched with the same properties as the
                       given bundle.
     */
    public void switchToNewContext(BundleImpl bundle) throws Exception {
    }
    /**
     * Removes the resource context, associated with the specified bundle.
     */
    public void removeContext(Bundle b) throws Exception {
    }
    /**
     * Makes attempt to switch the appropriate resource context for the given object.
     * @param o any object.
     */
    public String switchToObjectContext(Object o, boolean allowSysSwitch) {
        // The base class has no contexts, so each switch reports null.
        return null;
    }
    /** Switches to a resource context with the specified name.
     * @param contextName the name of the context for the switching
     */
    public String switchToContext(String contextName, boolean allowSysSwitch) {
        return null;
    }

    /**
     * Switches to a resource context associated with a particular bundle.
     * @param bundle the bundle for the switching.
     */
    public String switchToBundleContext(Bundle bundle, boolean allowSysSwitch) {
        return null;
    }

    /**
     * The base class performs no thread creation checks and no cleanup.
     */
    public void checkThreadCreation(ThreadGroup tg) {
    }

    public void cleanAll() {
    }

    public void switchToEmptyContext(String contextName) {
        // Here switchToContext always returns null, so the EMPTY_CONTEXT fallback is always tried.
        // A non-null result from an override skips the fallback.
        String result = switchToContext(contextName, true);
        if(result == null) {
          result = switchToContext(EMPTY_CONTEXT, true);
        }
    }

    /**
     * Tick of the last posted cleanup event. It starts at construction, so the first event waits
     * more than resmantime after construction.
     */
    protected long lastcall = Time.getTick();

    protected void sendCleanAll() {
        long time = Time.getTick();
        // The comparison is strict: with resmantime 120000 and lastcall 1000, a call at tick
        // 121000 posts nothing and one at 121001 posts. Calls inside the window are dropped, not
        // queued.
        if((time - lastcall) > resmantime) {
            lastcall = time;
            // The entry is taken from a pool and given type 7 before it is queued on the framework
            // events.
            EventEntry ee = (EventEntry)EventEntry.pool.getObject();
            ee.type = 7;
            Framework.events.addEvent(ee);
        }
    }

    protected void initTimeOut() {
        // Read from the framework properties, not from System properties as the defaults above
        // are.
        String stimeout = Framework.sysprops.getProperty("mbs.resman.cleantimeout");
        if(stimeout != null) {
            try {
                resmantime = Long.parseLong(stimeout);
            } catch(NumberFormatException nfe) {
                // Unparsable and missing values both fall back to 2 * 60 * 1000 = 120000 ticks. A
                // parsed value is used as is, including zero or a negative value.
                resmantime = 2 * 60 * 1000;
            }
        } else {
            resmantime = 2 * 60 * 1000;
        }
    }

    public final String switchToObjectContext(Object o) {
        // These overloads pass allowSysSwitch false. Being final, they leave subclasses to change
        // behaviour only through the two-argument forms.
        return switchToObjectContext(o, false);
    }

    public final String switchToContext(String contextName) {
        return switchToContext(contextName, false);
    }

    public final String switchToBundleContext(Bundle bundle) {
        return switchToBundleContext(bundle, false);
    }

    public ThreadGroup getGroup(ThreadGroup tg) {
        return null;
    }

    /**
     * Defaults: no thread group mapping and no thread killing.
     */
    public boolean canKillThreads() {
        return false;
    }

    public Class[] remoteInterfaces() {
        // getClass() gives the runtime class, so a subclass reports itself.
        return new Class[] {getClass()};
    }

    private boolean checkVMTag(String tag) {
        // Returns true for the bare VM tag, or for a tag holding VM, then name, '=' and a quoted
        // value that fits vm. For example, VM name="J9" passes when vm is J9 and fails when vm is
        // ANY_JVM or JBED.
        int pos = tag.indexOf("VM");
        if(pos < 0) {
            return false;
        }
        // With VM found, a length of two can only be "VM" itself, a section for every VM.
        if(tag.length() == 2) {
            return true;
        }
        // Each search starts one past the previous hit, so the pieces must appear in this order.
        pos++;
        pos = tag.indexOf("name", pos);
        if(pos < 0) {
            return false;
        }
        pos++;
        pos = tag.indexOf('=', pos);
        if(pos < 0) {
            return false;
        }
        pos++;
        pos = tag.indexOf('\"', pos);
        if(pos < 0) {
            return false;
        }
        pos++;
        int pos1 = pos;
        pos = tag.indexOf('\"', pos);
        if(pos < 0) {
            return false;
        }
        // Text between the first two double quotes after '=', compared ignoring case.
        String vmType = tag.substring(pos1, pos);
        if((vmType.equalsIgnoreCase("j9") && vm == J9)
           || (vmType.equalsIgnoreCase("jbed") && vm == JBED)) {
            return true;
        }
        return false;
    }

} //AbstractResourceManager
