/*
 * Holds the framework's global state in static fields and builds that state at start-up. init
 * reads mbs.* and OSGi system properties and publishes framework properties into bcprops and
 * sysprops. It then creates, in a fixed order, the bundles, events, services and handlers
 * managers, security, storage, the certificate manager, the packages manager and the optional
 * restart, update and backup modules; on a fatal failure it calls exit and throws. getBoolean,
 * getBooleanRev, getInt and getLong turn property values into typed settings. setFwEE parses the
 * execution environment list into offsets that checkEE reads against the shared fwEE.
 * activateLazyBundles starts postponed lazy bundles, and exit tears the framework down.
 */
package com.zalnoren.mbs.impl.framework;

import com.zalnoren.mbs.framework.certmanager.internal.CertificateManager;
import com.zalnoren.mbs.framework.comms.CommsModule;
import com.zalnoren.mbs.framework.fm.FaultManager;
import com.zalnoren.mbs.framework.measurement.FrameworkMeasurement;
import com.zalnoren.mbs.framework.restartmanager.RestartManager;
import com.zalnoren.mbs.framework.security.CPAAccess;
import com.zalnoren.mbs.framework.security.PAAccess;
import com.zalnoren.mbs.framework.security.Security;
import com.zalnoren.mbs.framework.storage.Storage;
import com.zalnoren.mbs.framework.tracer.TraceService;
import com.zalnoren.mbs.framework.uem.UncaughtExceptionManager;
import com.zalnoren.mbs.framework.updatemanager.UpdateManager;
import com.zalnoren.mbs.impl.framework.module.backupadmin.BackupAdminImpl;
import com.zalnoren.mbs.impl.framework.module.resman.DefaultResourceManager;
import com.zalnoren.mbs.impl.framework.module.resman.ResManAccess;
import com.zalnoren.mbs.impl.framework.module.resman.ResourceContext;
import com.zalnoren.mbs.impl.framework.module.restartmanager.MBSARestartManagerImpl;
import com.zalnoren.mbs.impl.framework.module.restartmanager.RestartManagerImpl;
import com.zalnoren.mbs.impl.framework.module.updatemanager.UpdateManagerImpl;
import com.zalnoren.mbs.services.transaction.TransactionManager;
import com.zalnoren.util.acc.ACCAdmin;
import com.zalnoren.util.jar.Manifest;
import com.zalnoren.util.propertiesfile.NLS;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.Version;

/**
 * Class containing all constant and global variables for the framework.
 * <br>Properties titled "mbs.*" are used to configure the framework and are read from the system properties.
 */
public final class Framework
{
    public static String []mainArgs;

    public static final String DEPLOYMENT = "osgi-dp:";
    public static BundlesManager bundles;
    public static EventsManager events;
    public static PackagesManager packages;
    /**
     * <b>"mbs.fm.class"</b><br>System Property <dd> Specifies implementation of the fault manager interface.
     * If not set no fault manager will be instantiated.
     */
    public static FaultManager fm;
    public static TransactionManager tm, itm;
    /**
     * Set by init from mbs.comms: the value "comms3" selects the built-in module and any other
     * value is loaded as a class name; a load failure is only logged and leaves the field null.
     */
    public static CommsModule comms = null;
    /**
     * Used to determine is mBSA 3.0 enabled.
     */
    public static boolean mBSA3enabled = false;
    public static FrameworkAccessImpl fwAccess;
    public static FrameworkMeasurement fwMeasurement;

    /**
     * Storage to handle system and bundle persistence (if available).
     */
    public static Storage storage;

    /**
     * Clean data files if bundle start order is changed
     */
    public static boolean cleanStorageOnFirstInitOnly = false;

    /**
     * True when the standard storage implementation will be used.
     */
    public static boolean nativeFlag;

    /**
     * <b>"mbs.mmfs"</b><br>System Property <dd>
     * Indicates that storage has already been installed within the framework.
     */
    public static boolean mmfs = false;
    /**
     * init sets this through getBooleanRev, so it is true unless mbs.storage.update.keepDatafiles
     * is "false" in any letter case.
     */
    public static boolean keepDF;
    /**
     * Created by init from securityImpl only when useSecurity is true; security_init becomes true
     * only after security.init() returns without throwing.
     */
    public static Security security;
    public static boolean security_init = false;
    /**
     * Both access objects are built by newAccess right after security, inside the same try, so a
     * failure in either is fatal to init.
     */
    public static CPAAccess cpaAccess;
    public static PAAccess paAccess;
    /**
     * Chosen by init: the value of mbs.security.class for mbs.security=custom, or the built-in
     * BasicSecurityImpl for mbs.security=jdk12.
     */
    protected static String securityImpl = null;

    /**
     * If the value of this property is TRUE Jeode (Java Execution Environment on Demand)
     * security model is used.
     */
    public static boolean jeode = false;

    // security
    /**
     * <b>"mbs.security"</b><br>System Property <dd>Whether to use security</dd>
     */
    public static boolean useSecurity = false;

    /**
     * <b>"mbs.security.setCodeSource"</b><br>System Property <dd> Whether to set code source.</dd>
     */
    public static boolean securitySetCodeSource = false;
    /**
     * True when mbs.sm is exactly "false" (case-sensitive); it then forces
     * shouldSetSecurityManager to false whatever mbs.resman.enabled says.
     */
    static boolean disableSecurityManager = false;
    /**
     * True only when the security manager is not disabled and either mbs.resman.enabled or
     * mbs.sm=true is given; mbs.security is read only in that case, so useSecurity stays false
     * otherwise.
     */
    static boolean shouldSetSecurityManager = false;
    /**
     * Created by init only when checkCertificates is true; the class comes from
     * mbs.certificates.impl, with DefaultCertificateManagerImpl as the default.
     */
    public static CertificateManager certManager = null;
    /** Access context admin that AccessContextCondition asks for the current id; null if none. */
    public static ACCAdmin accAdmin;
    /**
     * <b>"mbs.certificates"</b><br>System Property <dd> Whether to check
     * jar files certificates at installation time</dd>
     */
    public static boolean checkCertificates = false;

    /**
     * <b>"mbs.certificates.strict"</b><br>System Property <dd> Whether to check
     * certificate and deny loading unknown one</dd>
     */
    public static boolean checkCertificatesStrict = false;

    /**
     * <b>"mbs.certificates.delayedCheckJarEntriesDigests"</b><br>System Property <dd>
     * Whether to check jar files entries digests at installation time</dd>
     */
    public static boolean delayedCheckJarEntriesDigests = false;

    /**
     * <b>"mbs.certificates.boot.enableDigests"</b><br>System Property <dd>
     * Whether to enable jar files entries digests check for non reusable classloaders</dd>
     */
    public static boolean enableDigests = false;
    /**
     * Set in init's resource manager block, which runs only when mbs.resman.enabled is true.
     */
    public static DefaultResourceManager resManager;
    public static ResManAccess resManAccess;
    /**
     * init reads mbs.resman.enabled into a local of the same name; this field becomes true only
     * inside the resource manager block.
     */
    public static boolean resmanEnabled = false;
    public static PSecurityManager sm = null;
    /**
     * Built by init unless mbs.restartmanager is "false": the MBSA variant when mBSA3enabled,
     * otherwise RestartManagerImpl; it stays null when construction throws an Exception.
     */
    public static RestartManager restartManager = null;
    public static boolean restart = false;
    /**
     * Built only when mbs.updatemanager is "true"; it stays null when construction throws an
     * Exception.
     */
    public static UpdateManager updateManager = null;
    /**
     * True only when mbs.um.validation equals "true" exactly; unlike getBoolean this comparison is
     * case-sensitive.
     */
    public static boolean selfValidation = false;
    public static final String VALIDATOR_LOCATION = "fw.validator";
    /**
     * Built only when mbs.backupadmin is "true"; null if construction throws an Exception.
     */
    public static BackupAdminImpl backupAdmin;
    public static ServicesManager services;
    /** Runs the hook calls, through the hook executor when one could be built. */
    static HookAsyncUtil hookAsyncUtil;
    /**
     * <b>"mbs.hooks.useWatchdog"</b><br>System Property <dd>Whether hook calls run under a timeout
     * watchdog; off when the hook executor cannot be built.
     */
    public static boolean useHookWD = true;
    /** Receives FrameworkLog traces; null if no trace service is set. */
    public static TraceService tracer;
    /**
     * Whether the storage found boot bundles changed on this start, so that data kept outside it
     * may have to be restored.
     */
    public static boolean storageChanged = false;
    /**
     * Created by init; exit clears it unless the framework restarts itself for an update.
     */
    static HandlersManager handlers;
    /**
     * Obtained from BasicBundleImpl.getInstance in init before storage exists; its sysRec is
     * filled from storage and its init runs last, after every module.
     */
    public static BasicBundleImpl systemBundle;

    /**
     * Factory interface representing core no-exported functionality of the framework
     */
    public static FrameworkInstance instance = null;
    /**
     * Whether the framework is launched through a factory; activates handlers delegation
     */
    public static boolean launchedThrouhtFactory = false;
    /** <b>"mbs.multipleFrameworks"</b><br>System Property <dd>
     * True when multiple frameworks are to be launched without enabling delegating handlers manager
     */
    public static boolean multipleFrameworks = false;
    /**
     * Flag used to mark whether custom protection domains are used.
     */
    public static boolean customPD = false;

    /**
     * <b>"mbs.storage.clear"</b><br>System Property <dd>
     * Whether to clear storage
     */
    public static boolean cleanStorageOnRestart = false;
    /**
     * <b>"mbs.security.sysbundles"</b><br>System Property<dd>
     * Whether system bundles should have all permissions
     */
    public static boolean all_perms_for_sys;

    /**
     * <b>"mbs.security.markThreads"</b><br>System Property<dd>
     * Whether to mark framework threads with security. Defaults if
     * security in use is enabled and we are launched not within a framework factory.
     */
    public static boolean useMark = true;

    /**
     * Whether doPrivileged will be actually used. Enabled when threads are not marked.
     */
    public static boolean useDoPrivileged = false;
    public static Vector libraryExtensions = null;
    public static ClassLoader extloader = null;
    public static ClassLoader bootloader = null;
    public static ClassLoader apploader = null;

    public static int parent;
    public static UncaughtExceptionManager uem;

    // startLevel
    public static StartLevelImpl startLevelService;
    /**
     * Also the default upper level for activateLazyBundles when mbs.bundles.lazy.activate.maxLevel
     * is not set.
     */
    public static int currentLevel = 0;
    public static boolean defaultLevel;
    // framework properties
    static String osname, osversion, osprocessor, language;
    /**
     * osname, osversion and osprocessor are filled by init through readProp, which yields
     * "unknown" when no source has a value; osname and osprocessor are lowercased.
     */
    static short []osver;
    static Version osVerR4;
    static Vector osAliases, processorAliases;
    /**
     * Raw values of the os.aliases and processor.aliases properties as readProp returns them,
     * "unknown" when unset.
     */
    static String osaliases, cpualiases;
    /**
     * Framework properties published by init; as a Hashtable it throws NullPointerException on a
     * null value, so every value put into it must be non-null.
     */
    public static Hashtable bcprops = new Hashtable(8);
    /**
     * The live System properties object, so every put made through sysprops changes the JVM's
     * system properties.
     */
    public static Properties sysprops = System.getProperties();
    public static Properties configProps = null;

    /**
     * Execution environments that hold others: an osgi.ee capability matching a key also meets a
     * requirement for any environment in its list (J2SE 1.4 holds OSGi/Minimum and CDC/Foundation,
     * JavaSE 1.8 its compact profiles). ExportedCapabilityInfo.match reads it unless
     * mbs.framework.disableEESubsets is set.
     */
    static final Map<EEPair, List<EEPair>> eeSubsets = new HashMap<EEPair, List<EEPair>>(4);
    static {
        // The version objects are shared between the entries; EEPair keys must have equality that
        // matches by name and version for lookups in this map to succeed.
        Version v10 = new Version(1, 0, 0), v11 = new Version(1, 1, 0), v18 = new Version(1, 8, 0);
        // A J2SE 1.4 capability also meets requirements for OSGi/Minimum 1.0, 1.1 and 1.2 and for
        // the CDC 1.0 and 1.1 Foundation profiles.
        eeSubsets.put(new EEPair("J2SE", new Version(1, 4, 0)), Arrays.asList(
            new EEPair("OSGi/Minimum", v10), new EEPair("OSGi/Minimum", v11), new EEPair("OSGi/Minimum", new Version(1, 2, 0)),
            new EEPair("CDC-1.0/Foundation", v10), new EEPair("CDC-1.1/Foundation", v11)));
        // A JavaSE 1.8 capability also meets the three compact profiles at the same version.
        eeSubsets.put(new EEPair("JavaSE", v18), Arrays.asList(
            new EEPair("JavaSE/compact1", v18), new EEPair("JavaSE/compact2", v18), new EEPair("JavaSE/compact3", v18)));
    }

    /**
     * <b>"org.osgi.supports.bootclasspath.extension"</b><br>System Property <dd>
     * flag specifying if the fw supports bootclasspath extensions.
     * The default value of this property is false.
     */
    static boolean isBootCPExtSupported;

    /**
     * <b>"mbs.storage.keepgarbage"</b><br>System Property <dd>
     * unless set to "true", garbage is erased from the storage
     */
    public static boolean clearStorageGarbage;
    static long listenerCount = 0, bundleCount = 0, serviceCount = 0;

    /**
     * Stay -1 unless init parses a long from mbs.listener.count, mbs.bundle.count and
     * mbs.service.count; a parse failure is ignored and keeps -1.
     */
    static long listenerCountL = -1, bundleCountL = -1, serviceCountL = -1;
    /**
     * Read from mbs.urlbase in init; null when unset.
     */
    static String urlBase;
    public static final EmptyEnum EMPTY_ENUM = new EmptyEnum();
    /**
     * <b>"mbs.sysPropsToUnite"</b><br>System Property <dd>The MBS properties indexed by this key are those
     * that must be united in the value of the <code>mbs.syspackages</code> property
     * before it is used to get the package admin instance.
     */
    public static final String MBS_PROPS_TO_UNITE = "mbs.sysPropsToUnite";
    public static final String MBS_SYSTEM_PACKAGES = "mbs.syspackages";
    /**
     * <b>"mbs.bundles.cacheHeaders"</b> <tt>List</tt>
     *  <br>List(,\s*)?
     * <br>Specifies the headers cached by the framework. The headers are separated by ','.
     * <BR> Example:
     * <PRE>mbs.bundles.cacheHeaders=Bundle-Activator,
     * Bundle-ActivationPolicy,
     * Bundle-ClassPath,
     * Bundle-Description,
     * Bundle-Name,
     * Bundle-NativeCode,
     * Bundle-Required-ExecutionEnvironment,
     * Bundle-SymbolicName,
     * Bundle-Vendor,
     * Bundle-Version,
     * Export-Package,
     * Fragment-Host,
     * Import-Package,
     * Require-Bundle</PRE>
     */
    public static final String MBS_BUNDLES_CACHE_HEADERS = "mbs.bundles.cacheHeaders";
    /**
     * Cache for getInteger: the value i is held at index i-1, so only 1 to 10 are cached; slots
     * are filled on first use.
     */
    private static Integer[] ints = new Integer[10];

    /**
     * Gets the <code>Integer</code> corresponding to the given <code>int</code>. If i is between 1 and 10 then cached
     * <code>Integer</code>s will be returned, otherwise new ones will be created.
     * @param i
     * @return Integer
     */
    public static final Integer getInteger(int i)
    {
        // For example getInteger(3) creates ints[2] once and later returns that same object, while
        // getInteger(0) or getInteger(11) create a new Integer each call; the cache is not
        // synchronized, so two threads may each create an equal object for one slot.
        if (1<=i && i<=10) {
            if (ints[i - 1] == null) {
                ints[i - 1] = new Integer(i);
            }
            return ints[i - 1];
        }
        return new Integer(i);
    }

    /**
     * Returns a <code>Boolean</code> corresponding to the value of the specified
     * system property.
     * @param key
     * @return boolean
     */
    public static final boolean getBoolean(String key)
    {
        // Only String values count, so a non-String value put directly into the properties gives
        // false; the match ignores case, so "TRUE" gives true and "yes" gives false.
        Object val = sysprops.get(key);
        return (val instanceof String) && "true".equalsIgnoreCase((String)val);
    }
    /**
     * Like getBoolean, but a missing key gives def.
     */
    public static boolean getBoolean(String key, boolean def)
    {
        // def is used only when the key is absent; a present key with any value other than "true"
        // gives false, not def.
        return sysprops.get(key) == null ? def : getBoolean(key);
    }
    /**
     * Opposite default to getBoolean: the result is false only for a String equal to "false"
     * ignoring case. A missing key, a non-String value or any other text such as "no" gives true.
     */
    public static boolean getBooleanRev(String key)
    {
        Object val = sysprops.get(key);
        return !(val instanceof String) || !"false".equalsIgnoreCase((String)val);
    }

    /**
     * Returns an <code>int</code> corresponding to the value of the specified
     * system property.
     * @param key
     * @param def
     * @return int
     */
    public static int getInt(String key, int def)
    {
        // Parses in radix 10, so "12" gives 12 while "0x10" or " 12" fail. Any Throwable,
        // including a ClassCastException for a non-String value, is logged as a warning at level 2
        // or higher and def is returned.
        try {
            Object val = sysprops.get(key);
            return val==null ? def : Integer.parseInt((String)val, 10);
        } catch (Throwable nfe) {
            if (FWLog.LVL >= 2) {
                FWLog.instance.warning(0L,
                    NLS.fmt("Error getting value for property {0}!", key), nfe);
            }
        }
        return def;
    }

    /**
     * Returns a <code>long</code> corresponding to the value of the specified
     * system property.
     * @param key
     * @param def
     * @return long
     */
    public static long getLong(String key, long def)
    {
        // Parses the String as a decimal long; a missing key returns def at once, while a
        // malformed or non-String value is logged as a warning at level 2 or higher and also gives
        // def.
        try {
            Object val = sysprops.get(key);
            return val==null ? def : (new Long((String)val)).longValue();
        } catch (Throwable nfe) {
            if (FWLog.LVL >= 2) {
                FWLog.instance.warning(0L,
                    NLS.fmt("Error getting value for property {0}!", key), nfe);
            }
        }
        return def;
    }

    private static String fwEE; // the value of the framework execution environment property (org.osgi.framework.executionenvironment)
    private static int []fwEEoffs; // the offsets of the values of the framework execution environment property (org.osgi.framework.executionenvironment)
    /**
     * Lock that makes the read, parse and write of fwEE and fwEEoffs in setFwEE one step.
     */
    private static Object SYNCH = new Object();

    /**
     * Result layout: pairs of begin and end offsets into fwEE, one pair per comma-separated entry,
     * ending at a -1 in a begin slot or at the array end. For "J2SE-1.4,OSGi/Minimum-1.1" the
     * result is {0, 8, 9, 25, -1, ...}. The array is reused across calls and rewritten in place.
     */
    static int[] setFwEE(String newValue) {
        synchronized (SYNCH) {
            // Reference comparison: the same String object returns the cached offsets without
            // parsing, while an equal but distinct string is parsed again.
            if (fwEE == newValue) {
                return fwEEoffs;
            }
            fwEE = newValue;

            if (fwEE == null) {
                fwEEoffs = null;
            } else {
                if (fwEEoffs == null) {
                    // Begin offsets always sit at even indexes and the array length stays even
                    // (10, then 16, 22 and so on), so the end slot written after a begin offset is
                    // always inside the array.
                    fwEEoffs = new int []{-1, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                }
                int len = fwEE.length();
                int pos = 0;
                l1:
                for (int i = 0; i < len; i++) {
                    // Whitespace between entries is skipped here; the first non-whitespace
                    // character of an entry records its begin offset.
                    if (fwEE.charAt(i) > ' ') {
                        if (pos == fwEEoffs.length) { // grow int[] fwEEoffs
                            int tmp[] = new int[fwEEoffs.length + 6];
                            System.arraycopy(fwEEoffs, 0, tmp, 0, fwEEoffs.length);
                            fwEEoffs = tmp;
                        }
                        fwEEoffs[pos++] = i; // begining offset
                        fwEEoffs[pos] = -1;

                        for (; i < len; i++) { // ends at the last non-whitespace char before ','
                            if (fwEE.charAt(i) <= ' ') {
                                fwEEoffs[pos] = i;
                            } else if (fwEE.charAt(i) == ',') {
                                // At a comma the end offset is kept if one was recorded; otherwise
                                // the comma position is used, so "a,b" gives the end 1 for "a".
                                // The continue resumes the outer loop past the comma.
                                if (fwEEoffs[pos] == -1) {
                                    fwEEoffs[pos] = i;
                                }
                                pos++;
                                continue l1;
                            } else {
                                fwEEoffs[pos] = -1; // reset the ending offset
                            }
                        }
                        // An entry that reaches the end of the string without a comma ends at len.
                        fwEEoffs[pos++] = len; // the offset before the end of fwEE
                    }
                }
                // When the array is not full, a -1 in the next begin slot marks the end; when no
                // entry was found at all, for example an all-blank value, the result is null. A
                // full array has no marker and readers stop at its length.
                if (pos < fwEEoffs.length) {
                    if (pos == 0) {
                        fwEEoffs = null;
                    } else {
                        fwEEoffs[pos] = -1;
                    }
                }
            }
            return fwEEoffs;
        }
    }

    /**
     * Returns false as soon as one entry of list equals one of the fwEE entries given by offs, and
     * true when list had at least one entry and none matched; a list that is empty, blank or only
     * commas gives false. offs must be non-null and must describe the current fwEE.
     */
    static boolean checkEE(String list, int[] offs) {
        int len = list.length();
        int b = 0, e = 0;
        boolean checked = false;

        for (int i = 0; i < len; i++) {
            // Commas and whitespace between entries are skipped; the first other character starts
            // an entry at b.
            if ((list.charAt(i) > ' ') && (list.charAt(i) != ',')) { // e > b
                b = i;
                e = i;
                checked = true;

                // The inner loop leaves i on the comma that ends the entry, so the outer i++ steps
                // past it.
                for (; i < len; i++) {
                    if ((list.charAt(i) <= ' ')) {
                        e = i;
                    } else if (list.charAt(i) == ',') {
                        if (e == b) {
                            e = i;
                        }
                        break;
                    } else {
                        e = b; // reset until an attempt to find the end
                    }
                }

                // e still equal to b means no end was found before the end of the string, so the
                // entry runs to len.
                if (e == b) {
                    e = len;
                }

                // check if may be found at least one element of list in offs
                for (int j = 0; j < offs.length; j += 2) { // check list vals against offs
                    if (offs[j] < 0) {
                        break;
                    }
                    // Entries are compared by length first and then by regionMatches. For example,
                    // with offs {0, 8, 9, 25, -1} over "J2SE-1.4,OSGi/Minimum-1.1", the list
                    // "CDC-1.0/Foundation, J2SE-1.4" has its second entry at 20 to 28; its length
                    // 8 equals 8 - 0 and the region matches, so the result is false.
                    if ((e - b == offs[j + 1] - offs[j]) && fwEE.regionMatches(offs[j], list, b, e - b)) {
                        return false;
                    }
                }
            }
        }
        return checked;
    }

    /**
     * Parses mbs.bundles.cacheHeaders, a comma-separated list of header names, into cacheHeaders.
     * Any exception is logged at level 1 or higher and leaves cacheHeaders unchanged.
     */
    static void initCacheHeaders()
    {
        try {
            String scacheHeaders = sysprops.getProperty(MBS_BUNDLES_CACHE_HEADERS);
            if (scacheHeaders != null) {
                int begin = 0, end = 0, end1 = 0;
                Vector headers = new Vector(3);
                int len = scacheHeaders.length();
                for (;;) {
                    // removeSpaces gives the next start position; -1 is treated as the end of the
                    // input.
                    begin = end = BundleImpl.removeSpaces(scacheHeaders, begin);
                    if (end == -1) { // eof
                        break;
                    }
                    // end1 marks the start of trailing whitespace before ','
                    for (end1 = 0; scacheHeaders.charAt(end)!=',' && ++end<len;) {
                        end1 = end1 == 0? scacheHeaders.charAt(end)<=' '? end : 0 :
                                          scacheHeaders.charAt(end)>' '? 0 : end;
                    }
                    if (end1 == 0) { // eof
                        end1 = end;
                    }
                    // Names of fewer than two characters are dropped.
                    if (end1 - begin > 1) {
                        headers.addElement(scacheHeaders.substring(begin, end1).intern());
                    }
                    // The next search starts just after the comma, or after len once the last
                    // entry is read.
                    begin = end + 1;
                }

                // More than 32 names are rejected as a whole, with a warning, and cacheHeaders
                // stays as it was.
                if (headers.size() > 32) {
                    if (FWLog.LVL >= 2) {
                        FWLog.instance.warning(0L,
                            NLS.fmt(
                                "Too many vals for mbs.bundles.cacheHeaders: {0}",
                                Integer.toString(headers.size())), null);
                    }
                    return;
                }

                // An empty result also leaves cacheHeaders null.
                if (headers.size() > 0) {
                    cacheHeaders = new String[headers.size()];
                    headers.copyInto(cacheHeaders);
                }
            }
        } catch (Exception exc) {
            if (FWLog.LVL >= 1) {
                FWLog.instance.error(0L,
                    "Exception occurred while initializing cache headers!", exc);
            }
        }
    }

    /**
     * Stays null unless initCacheHeaders found between 1 and 32 names in mbs.bundles.cacheHeaders.
     */
    static String[] cacheHeaders = null;

    /**
     * Timestamp taken after the storage class is loaded; set only when measurement, framework or
     * storage logging is on.
     */
    public static long storageTime;
    /**
     * init starts its timing chain from start; eventsManagerStarted is set only when measurement,
     * framework or events logging is on.
     */
    static long start, eventsManagerStarted = 0;
    public static long securityStarted = 0;
    /**
     * Set in init from mbs.osgitc.hacks through getBoolean.
     */
    public static boolean osgi_tc_hacks = false;

    /**
     * Resolved on the first storage constructor lookup and then reused.
     */
    static Class bundleContextClass;
    /**
     * Builds the framework in an order the steps depend on: bundles exists before storage fills
     * bundles.state, systemBundle before storage supplies its sysRec, security is created early
     * but initialised only after storage and packages, and systemBundle.init runs after every
     * module. Failures of the security class, storage, the certificate manager or security init
     * are fatal: exit runs, then a BundleException is thrown. Restart, update and backup failures
     * are fatal only for an Error.
     */
    static void init() throws Exception {
        // for profiling and testing
        long before = start;
        // Each measured step sets before to the previous after and takes a new after, so each
        // logged duration covers only the step just done.
        long after = 0;
        // Parse failures for these three counts are ignored and keep the -1 default.
        String value = sysprops.getProperty("mbs.listener.count");
        if (value != null) {
            try {
                listenerCountL = Long.parseLong(value);
            } catch (Exception nfe) {
            }
        }
        value = sysprops.getProperty("mbs.bundle.count");
        if (value != null) {
            try {
                bundleCountL = Long.parseLong(value);
            } catch (Exception nfe) {
            }
        }
        value = sysprops.getProperty("mbs.service.count");
        if (value != null) {
            try {
                serviceCountL = Long.parseLong(value);
            } catch (Exception nfe) {
            }
        }
        selfValidation = "true".equals(sysprops.getProperty("mbs.um.validation"));
        urlBase = sysprops.getProperty("mbs.urlbase");
        // bcprops is a Hashtable, so a null serial number or expiration time would throw
        // NullPointerException here.
        bcprops.put("mbs.serialNumber",
            FrameworkLauncher.serialNumber); // the serial number of the framework
        bcprops.put("mbs.expirationTime",
            FrameworkLauncher.expirationTime);
        // Version and vendor go into both bcprops and the system properties so either lookup finds
        // them.
        bcprops.put(Constants.FRAMEWORK_VERSION, "1.5");
        bcprops.put(Constants.FRAMEWORK_VENDOR, "ZalnoRen");
        sysprops.put(Constants.FRAMEWORK_VERSION, "1.5");
        sysprops.put(Constants.FRAMEWORK_VENDOR, "ZalnoRen");

        String productVer = "7.2";
        bcprops.put("mbs.product.version", productVer);
        bcprops.put("mbs.framework.product.version", productVer);

        String buildVer = "224";
        bcprops.put("mbs.framework.build.version", buildVer);

        // A factory launch keeps a configured language and gives an empty system packages value
        // when none is set; a direct launch always overwrites the language with the default
        // locale's language.
        if (launchedThrouhtFactory) {
            if (sysprops.get(Constants.FRAMEWORK_SYSTEMPACKAGES) == null) {
                sysprops.put(Constants.FRAMEWORK_SYSTEMPACKAGES, "");
            }
            if ((language = sysprops.getProperty(Constants.FRAMEWORK_LANGUAGE)) == null) {
                sysprops.put(Constants.FRAMEWORK_LANGUAGE,
                    language = Locale.getDefault().getLanguage().toLowerCase());
            }
        } else {
            sysprops.put(Constants.FRAMEWORK_LANGUAGE, language = Locale.getDefault().getLanguage().toLowerCase());
        }
        bcprops.put(Constants.FRAMEWORK_LANGUAGE, language);

        // readProp falls back to System.getProperties() only for a factory launch; otherwise it
        // looks only in sysprops.
        Properties sysProps = launchedThrouhtFactory?System.getProperties():null;
        osname = readProp(Constants.FRAMEWORK_OS_NAME, "os.name", sysprops, sysProps);
        osversion = readProp(Constants.FRAMEWORK_OS_VERSION, "os.version", sysprops, sysProps);
        osprocessor = readProp(Constants.FRAMEWORK_PROCESSOR, "os.arch", sysprops, sysProps);
        osaliases = readProp("os.aliases", null, sysprops, sysProps);
        cpualiases = readProp("processor.aliases", null, sysprops, sysProps);
        // names are lowercased
        osname = osname.toLowerCase();
        // readProp returns "unknown" rather than null, so these lowercase calls do not fail on
        // missing properties.
        osprocessor = osprocessor.toLowerCase();

        bcprops.put(Constants.FRAMEWORK_OS_NAME, osname);
        sysprops.put(Constants.FRAMEWORK_OS_NAME, osname);
        bcprops.put(Constants.FRAMEWORK_OS_VERSION, osversion);
        sysprops.put(Constants.FRAMEWORK_OS_VERSION, osversion);
        bcprops.put(Constants.FRAMEWORK_PROCESSOR, osprocessor);
        sysprops.put(Constants.FRAMEWORK_PROCESSOR, osprocessor);
        sysprops.put(Constants.SUPPORTS_FRAMEWORK_FRAGMENT, "true");
        bcprops.put(Constants.SUPPORTS_FRAMEWORK_FRAGMENT, "true");
        sysprops.put(Constants.SUPPORTS_FRAMEWORK_EXTENSION, "true");
        bcprops.put(Constants.SUPPORTS_FRAMEWORK_EXTENSION, "true");
        // The flag records the property, and bcprops gets the entry only when it is true.
        if (isBootCPExtSupported = getBoolean(Constants.SUPPORTS_BOOTCLASSPATH_EXTENSION)) {
            bcprops.put(Constants.SUPPORTS_BOOTCLASSPATH_EXTENSION, "true");
        }
        sysprops.put(Constants.SUPPORTS_FRAMEWORK_REQUIREBUNDLE, "true");
        bcprops.put(Constants.SUPPORTS_FRAMEWORK_REQUIREBUNDLE, "true");

        // Inverse flag: garbage is cleared unless mbs.storage.keepgarbage is "true".
        clearStorageGarbage = !getBoolean("mbs.storage.keepgarbage");
        all_perms_for_sys = getBoolean("mbs.security.sysbundles");
        osgi_tc_hacks = getBoolean("mbs.osgitc.hacks");

        // mark threads
        String useMarkProp = sysprops.getProperty("mbs.security.markThreads");
        // False whenever the property is "false"; otherwise true for a direct launch, or for a
        // factory launch only when the property is "true" or mbs.security.sysbundles is set. For
        // example, a factory launch with neither property set gives false.
        useMark = !"false".equalsIgnoreCase(useMarkProp)
              && (!launchedThrouhtFactory
                  || "true".equalsIgnoreCase(useMarkProp)
                  || all_perms_for_sys);

        if (FWLog.measurements || FWLog.framework) {
            after = System.currentTimeMillis();
            FWLog.instance.measure(
                NLS.fmt("[Framework] [BEGIN - Framework] Reading some vital system properties took: {0}", String.valueOf(after- before)), false);
        }

        bundles = new BundlesManager();
        if (FWLog.measurements || FWLog.framework) {
            before = after;
            after = System.currentTimeMillis();
            FWLog.instance.measure(
                NLS.fmt("[Framework] Creating and initializing Bundles Manager took: {0}", String.valueOf(after- before)), false);
        }

        // Local that shadows the field; the field is set only in the resource manager block
        // further down.
        boolean resmanEnabled = getBoolean("mbs.resman.enabled");
        String smProp = sysprops.getProperty("mbs.sm");
        if (smProp != null && smProp.equals("false")) {
            disableSecurityManager = true;
        }
        shouldSetSecurityManager = !disableSecurityManager && (resmanEnabled || "true".equals(smProp));
        if (shouldSetSecurityManager) {
            String useSecurityS;
            // Security is used only when mbs.security is set to something other than "none";
            // "custom" and "jdk12" are accepted and any other value is fatal.
            useSecurity = (useSecurityS = sysprops.getProperty("mbs.security"))!=null && !useSecurityS.equals("none");
            if (useSecurity) {
                // doPrivileged is used only when threads are not marked; marking instead installs
                // a shared ThreadList of capacity 10.
                useDoPrivileged = !useMark;
                securitySetCodeSource = getBoolean("mbs.security.setCodeSource");
                if (useMark) {
                    PSecurityManager.threads = PrivThManagerImpl.threads = new ThreadList(10);
                }

                if ("custom".equals(useSecurityS)) {
                    securityImpl = sysprops.getProperty("mbs.security.class");
                    if (securityImpl == null) {
                        if (FWLog.LVL >= 1) {
                            FWLog.instance.error(0L, "Can't load Security Implementation class!", null);
                        }
                        // exit may return, for a factory launch or when mbs.exit.novmshutdown is
                        // set, so the throw that follows is what stops init then.
                        exit(0, "Can't load Security Implementation class!", null, true);
                        throw new BundleException("Can't load Security Implementation class!");
                    }
                } else if ("jdk12".equals(useSecurityS)) {
                    securityImpl = "com.zalnoren.mbs.impl.framework.module.security.BasicSecurityImpl";
                } else {
                    String errMsg = NLS.fmt("Unsupported mbs.security value: {0}", useSecurityS);
                    if (FWLog.LVL >= 1) {
                        FWLog.instance.error(0L, errMsg, null);
                    }
                    exit(0, errMsg, null, true);
                    throw new BundleException(errMsg);
                }
                jeode = getBoolean("jeode.security");
                //the bundle loader type is not set programmatically, so the type is set to default with security
                //(default will become the classes within the bundles)
                //if the loader is explicitly set it is done before the framework is started
                if (BundleLoader.type==0) {
                    // A loader type of 0 means none was set before start, so the secured default
                    // type 3 is chosen.
                    BundleLoader.type = 3;
                }
                Manifest.setUseSecurity();
            }
        }

        if (useSecurity) {
            if (FWLog.measurements || FWLog.framework || FWLog.securityFull || FWLog.securityIntermediate) {
                if (after == 0) {
                    after = System.currentTimeMillis();
                }
                securityStarted = after;
            }
            try {
                // Class.newInstance needs a public no-argument constructor.
                Class securityClass = Class.forName(securityImpl);
                security = (Security)securityClass.newInstance();
                paAccess = (PAAccess)newAccess("org.osgi.service.permissionadmin.PAAccessImpl");
                cpaAccess = (CPAAccess)newAccess("org.osgi.service.condpermadmin.CPAAccessImpl");
            } catch (Throwable t) {
                // Constructor.newInstance in newAccess wraps constructor failures in
                // InvocationTargetException, so the cause is unwrapped before logging and
                // rethrowing.
                Throwable tt = t instanceof InvocationTargetException?
                    ((InvocationTargetException)t).getTargetException() : t;
                if (FWLog.LVL >= 1) {
                    FWLog.instance.error(0L, "Can't Instantiate Security: ", tt);
                }
                if (fm!=null) {
                    fm.fault(0, NLS.fmt("Can't Instantiate Security: {0}", t.toString()));
                }
                exit(0, "Can't Instantiate Security: ", tt, true);
                throw new BundleException("Can't Instantiate Security: ", tt);
            }

            if (FWLog.measurements || FWLog.framework || FWLog.securityFull || FWLog.securityIntermediate) {
                before = after;
                after = securityStarted;
                FWLog.instance.measure(
                NLS.fmt("[Framework] Creating Security implementation took: {0}", String.valueOf(after- before)), false);
            }
        }

        String fmClassName;
        // The fault manager is optional: a class that cannot be loaded or instantiated is only
        // logged and fm keeps its previous value.
        if ((fmClassName = sysprops.getProperty("mbs.fm.class")) != null) {
            try {
                Class fmClass = Class.forName(fmClassName);
                fm = (FaultManager)fmClass.newInstance();
            } catch (Throwable t) {
                if (FWLog.LVL >= 1) {
                    FWLog.instance.error(0L, NLS.fmt("Unable to instantiate fault manager class {0}", fmClassName), t);
                }
            }
        }
        if (FWLog.measurements || FWLog.framework) {
            before = after;
            after = System.currentTimeMillis();
            FWLog.instance.measure(
                NLS.fmt("[Framework] Creating and initializing Resource Manager took: {0}", String.valueOf(after- before)), false);
        }

        if (FWLog.measurements || FWLog.framework || FWLog.events) {
            if (after == 0) {
                after = System.currentTimeMillis();
            }
            eventsManagerStarted = after;
        }
        // The events manager exists before services and handlers are created.
        events = new EventsManager();
        if (FWLog.measurements || FWLog.framework || FWLog.events) {
            before = after;
            after = eventsManagerStarted;
            FWLog.instance.measure(
                NLS.fmt("[Framework] Creating and initializing EventsManager took: {0}", String.valueOf(after- before)), false);
        }

        services = new ServicesManager();
        // A hook executor that cannot be built switches the watchdog property off.
        hookAsyncUtil = new HookAsyncUtil();
        useHookWD = getBooleanRev("mbs.hooks.useWatchdog");
        if (FWLog.measurements || FWLog.framework) {
            before = after;
            after = System.currentTimeMillis();
            FWLog.instance.measure(
                NLS.fmt("[Framework] Creating and initializing ServicesManager took: {0}", String.valueOf(after- before)), false);
        }

        // A factory launch registers this handlers manager with the delegating manager for the
        // instance; exit uninstalls it again.
        handlers = new HandlersManager();
        if (launchedThrouhtFactory) {
            DelegatingHandlersManager.init();
            DelegatingHandlersManager.installHandlersManager(instance, handlers);
        }
        if (FWLog.measurements || FWLog.framework) {
            before = after;
            after = System.currentTimeMillis();
            FWLog.instance.measure(
                NLS.fmt("[Framework] Creating and initializing HandlersManager took: {0}", String.valueOf(after-before)), false);
        }

        systemBundle = BasicBundleImpl.getInstance();

        ExecutionEnvironment.loadVMProfile(false);

        /** comms initialization */
        mBSA3enabled = false;
        // mBSA3enabled starts false and becomes true only for "comms3"; the later AND keeps it
        // true only when startComms also returns true.
        String commsProp;
        if ((commsProp = sysprops.getProperty("mbs.comms")) != null) {
            try {
                if (commsProp.equals("comms3")) {
                    comms = (CommsModule)Class.forName("com.zalnoren.mbs.impl.framework.module.comms.Comms3Impl").newInstance();
                    mBSA3enabled = true;
                } else {
                    comms = (CommsModule)Class.forName(commsProp).newInstance();
                }
            } catch (Throwable t) {
                if (FWLog.LVL >= 2) {
                    FWLog.instance.warning(0L, NLS.fmt("Unable to initialize comms module {0}", commsProp), t);
                }
            }
        }
        if (comms!=null) {
            // startComms runs for any comms module that is present, not only for comms3.
            mBSA3enabled &= comms.startComms();
        }
        // storage
        if (FWLog.measurements || FWLog.framework) {
            before = after;
            after = System.currentTimeMillis();
            FWLog.instance.measure(
                NLS.fmt("[Framework] Creating System Bundle took: {0}", String.valueOf(after - before)), false);
        }
        if (FWLog.storage && (after == 0)) {
            after = System.currentTimeMillis();
        }

        try {
            // The storage class comes from mbs.storage.impl and must have a public constructor
            // taking a BundleContext.
            keepDF = getBooleanRev("mbs.storage.update.keepDatafiles");
            String storageImpl = sysprops.getProperty("mbs.storage.impl",
                "com.zalnoren.mbs.impl.framework.module.storage.file.StorageImpl");
            // classForName turns a missing BundleContext class into NoClassDefFoundError, which
            // the Throwable catch below also handles.
            Constructor storageCtor =
                Class.forName(storageImpl).getConstructor(
                    bundleContextClass==null?
                        (bundleContextClass=classForName("org.osgi.framework.BundleContext")):
                        bundleContextClass
                    );

            if (FWLog.measurements || FWLog.framework || FWLog.storage) {
                before = after;
                after = System.currentTimeMillis();
                FWLog.instance.measure(
                    NLS.fmt("[Framework] Loading Storage implementation class took: {0}",String.valueOf(after-before)), false);
                storageTime = after;
            }

            // Storage is constructed with BundleContextImpl.nullCtx; any failure ends init through
            // exit.
            storage = (Storage)storageCtor.newInstance(BundleContextImpl.nullCtx);
            nativeFlag = storage.getNativeFlag();
        } catch (Throwable t) {
            Throwable tt = t instanceof InvocationTargetException?
                ((InvocationTargetException)t).getTargetException() : t;
            if (FWLog.LVL >= 1) {
                FWLog.instance.error(0L, "Error initializing Storage module: ", tt);
            }
            if (fm!=null) {
                fm.fault(2, NLS.fmt("Error initializing Storage module: {0}", t.toString()));
            }
            exit(0, "Error initializing Storage module: ", tt, true);
            throw new BundleException("Error initializing Storage module: ", tt);
        }
        // Must follow storage creation, since the bundles manager state comes from storage.
        bundles.state = storage.getProperties(1);
        // The storage marks boot bundles that changed since the last start for uninstall or reload.
        storageChanged = bundles.reloadBootIni || BundlesManager.bundlesToUninstall != null;

        if(FWLog.measurements || FWLog.framework || FWLog.storage) {
            before = after;
            after = storageTime;
            FWLog.instance.measure(NLS.fmt("[Framework] [END - Storage] Creating Storage implementation took: {0}", String.valueOf(after-before)), false);
        }

        // storage also has SystemRecord.
        systemBundle.sysRec = storage.getRec(null);

        // When enabled, the current thread is renamed "System Bundle" and the
        // Framework.resManAccess value is copied into the static resman fields of
        // BundleContextImpl, BasicBundleImpl and BundleImpl, with the shared SYS_CONTEXT as their
        // sysContext.
        if (resmanEnabled) {
            Framework.resmanEnabled = true;
            Thread.currentThread().setName("System Bundle");
            resManager = ResManAccess.getAbstractResourceManager();
            // System Context
            final ResManAccess resManAccess = Framework.resManAccess;
            BundleContextImpl.resman = resManAccess;
            BasicBundleImpl.resman = resManAccess;
            BundleImpl.resman = resManAccess;
            final ResourceContext context = ResManAccess.SYS_CONTEXT;
            BundleContextImpl.sysContext = context;
            BasicBundleImpl.sysContext = context;
            BundleImpl.sysContext = context;
        }

        // Certificate checking is on unless mbs.certificates is "false"; the three finer flags are
        // read only when it is on.
        checkCertificates = getBooleanRev("mbs.certificates");
        if (checkCertificates) {
            delayedCheckJarEntriesDigests = getBoolean("mbs.certificates.delayedCheckJarEntriesDigests");
            checkCertificatesStrict = getBoolean("mbs.certificates.strict");
            enableDigests = getBoolean("mbs.certificates.boot.enableDigests");

            try {
                String certManagerClassName = sysprops.getProperty("mbs.certificates.impl",
                    "com.zalnoren.mbs.impl.framework.module.certmanager.DefaultCertificateManagerImpl");
                Class certManagerClass = Class.forName(certManagerClassName);
                certManager = (CertificateManager)certManagerClass.newInstance();
            } catch (Throwable t) {
                Throwable tt = t instanceof InvocationTargetException?
                    ((InvocationTargetException)t).getTargetException() : t;
                if (FWLog.LVL >= 1) {
                    FWLog.instance.error(0L, "Error initializing CertificateManager module: ", tt);
                }
                if (fm!=null) {
                    fm.fault(0, NLS.fmt("Error initializing CertificateManager module: {0}", t.toString()));
                }
                exit(0, "Error initializing CertificateManager module: ", tt, true);
                throw new BundleException("Error initializing CertificateManager module: ", tt);
            }
        }

        // The packages manager is created after storage and the certificate manager.
        packages = new PackagesManager();
        if (FWLog.measurements || FWLog.framework) {
            before = after;
            after = System.currentTimeMillis();
            FWLog.instance.measure(
                NLS.fmt("[Framework] Creating and initializing PackagesManager took: {0}", String.valueOf(after- before)), false);
        }


        if (useSecurity) {
            if (FWLog.measurements || FWLog.framework || FWLog.securityFull || FWLog.securityIntermediate) {
                if (after == 0) {
                    after = System.currentTimeMillis();
                }
                securityStarted = after;
            }
            try {
                // security.init runs only after storage and packages exist; with custom protection
                // domains the system domain is set up right after.
                security.init();
                security_init = true;
                if (customPD) {
                    security.initProtectionDomain(null, false);
                }
            } catch (Throwable t) {
                Throwable tt = t instanceof InvocationTargetException?
                    ((InvocationTargetException)t).getTargetException() : t;
                if (FWLog.LVL >= 1) {
                    FWLog.instance.error(0L, "Can't Instantiate Security: ", tt);
                }
                if (fm!=null) {
                    fm.fault(0, NLS.fmt("Can't Instantiate Security: {0}", t.toString()));
                }
                exit(0, "Can't Initialize Security! ", tt, true);
                throw new BundleException("Can't Initialize Security! ", tt);
            }

            if (FWLog.measurements || FWLog.framework || FWLog.securityFull || FWLog.securityIntermediate) {
                before = after;
                after = securityStarted;
                FWLog.instance.measure(
                    NLS.fmt("[Framework] Creating Security implementation took: {0}",String.valueOf(after- before)), false);
            }
        }

        // A restart manager is built unless mbs.restartmanager is "false". An Exception leaves it
        // null with a log entry, while an Error ends init through exit.
        if (getBooleanRev("mbs.restartmanager")) {
            try {
                if (mBSA3enabled) {
                    restartManager = new MBSARestartManagerImpl();
                } else {
                    restartManager = new RestartManagerImpl();
                }
            } catch (Throwable t) {
                restartManager = null;
                if (FWLog.LVL >= 1) {
                    FWLog.instance.error(0L, "Error initializing RestartManager module:", t);
                }
                if (t instanceof Error) {
                    if (fm!=null) {
                        fm.fault(0, "Error initializing RestartManager module:" + t.toString());
                    }
                    exit(0, "Error initializing RestartManager module:", t, true);
                    throw new BundleException("Error initializing RestartManager module:", t);
                }
            }
        }

        // Off by default: only mbs.updatemanager=true builds it, with the same Exception and Error
        // split as the restart manager.
        if (getBoolean("mbs.updatemanager")) {
            try {
                updateManager = new UpdateManagerImpl();
            } catch (Throwable t) {
                updateManager = null;
                if (FWLog.LVL >= 1) {
                    FWLog.instance.error(0L, "Error initializing UpdateManager module: ", t);
                }
                if (t instanceof Error) {
                    if (fm!=null) {
                        fm.fault(0, "Error initializing UpdateManager module: " + t.toString());
                    }
                    exit(0, "Error initializing UpdateManager module: ", t, true);
                    throw new BundleException("Error initializing UpdateManager module: ", t);
                }
            }
        }

        // Also off by default; on an Error it exits without reporting to the fault manager.
        if (getBoolean("mbs.backupadmin")) {
            try {
                backupAdmin = new BackupAdminImpl();
            } catch (Throwable t) {
                backupAdmin = null;
                if (FWLog.LVL >= 1) {
                    FWLog.instance.error(0L, "Failed to initialize backup admin", t);
                }
                if (t instanceof Error) {
                    exit(0, "Failed to initialize backup admin", t, true);
                    throw new BundleException("Failed to initialize backup admin", t);
                }
            }
        }
        // Runs after every module, and cache headers are read only after it.
        systemBundle.init();

        // load caching headers
        initCacheHeaders();

        if (FWLog.measurements || FWLog.framework) {
            before = after;
            after = System.currentTimeMillis();
            FWLog.instance.measure(
                NLS.fmt("[Framework] Initializing System Bundle took: {0}",String.valueOf(after - before)), false);
            // Hands the last timestamp to the launcher so its own measurements continue from here.
            FrameworkLauncher.before = after;
        }
    }

    /**
     * Creates an info access class; each is package-private in its info's package.
     */
    private static Object newAccess(String className) throws Exception {
        // getDeclaredConstructor with setAccessible lets the non-public no-argument constructor be
        // called; a constructor failure arrives wrapped in InvocationTargetException.
        Constructor ctor = Class.forName(className).getDeclaredConstructor();
        ctor.setAccessible(true);
        return ctor.newInstance();
    }

    /**
     * Activates the Lazy state bundles that are having activation policy Lazy.
     * @see #init()
     */
    static void activateLazyBundles() {
        // init the vars
        final int timeout = getInt("mbs.bundles.lazy.activate.timeout", -1);

        // Without a positive mbs.bundles.lazy.activate.timeout nothing is activated; the default
        // of -1 disables this step.
        if (timeout>0) {
            float maxCpu = -1f;
            // The CPU limit is read only when a resource manager access is present; a value that
            // does not parse logs a warning and keeps -1, meaning no limit.
            if (resManAccess!=null) {
                final String maxCpuKey = "mbs.bundles.lazy.activate.maxCpu";

                try {
                    Object val = sysprops.get(maxCpuKey);
                    maxCpu = val==null? -1f:Float.parseFloat((String)val);
                } catch (Throwable nfe) {
                    if (FWLog.LVL >= 2) {
                        FWLog.instance.warning(0L,
                            NLS.fmt("Error getting value for property {0}!", maxCpuKey), nfe);
                    }
                }
            }
            if (maxCpu!=-1f) {
                // With a CPU limit, the total is measured once before the first sleep.
                resManAccess.calculateTotalCPU();
            }
            ///// start waiting for the setup timeout
            do {
                try {
                    // Sleeps at least once for timeout ms and sleeps again while the measured CPU
                    // total exceeds maxCpu. For example, timeout 5000 and maxCpu 50 with readings
                    // 70 then 40 give two sleeps; interrupts are ignored and the loop has no upper
                    // bound.
                    Thread.sleep(timeout);
                } catch (Throwable t) {
                }
            } while (maxCpu!=-1f && !(resManAccess.calculateTotalCPU()<=maxCpu));
            // collect the bundles to activate
            Vector toStart = new Vector(10);
            BundleImpl b = null;
            // Only levels 1 through maxLevel are scanned, by default up to currentLevel.
            int maxLevel = getInt("mbs.bundles.lazy.activate.maxLevel", currentLevel);

            ///// collect the Lazy bundles starting with the lesser level
            int start =0;
            // lock the bundles storage
            synchronized (bundles) {
                // The bundles lock is held while scanning; each level scans the whole values
                // array, which may hold null slots.
                for (int i=1; i<=maxLevel; i++) {
                    for (int j = 0; j<bundles.bundles.values.length; j++) {
                        b = (BundleImpl)bundles.bundles.values[j];

                        if (b!=null && b.level==i && b.rstate==Bundle.ACTIVE
                            && b.lazyState==3) {
                            // Only active bundles with lazy state 3 qualify; insertBundle gets the
                            // range from start to the current size, so bundles of lower levels
                            // stay before this level's.
                            BundlesManager.insertBundle(toStart, start, toStart.size(), b);
                        }
                    }
                    start = toStart.size();
                }
            }

            if (FWLog.LVL >= 3) {
                FWLog.instance.info(0L, NLS.fmt("Postponed activation for lazy bundles: {0}", toStart));
            }

            ///// start them if any
            if (toStart.size()>0) {
                // With the watchdog the bundles are handed to a StartupWatchdog; otherwise they
                // are started one by one here.
                if (BundlesManager.useWatchdog) {
                    new StartupWatchdog(toStart, 6);
                } else {
                    for (int i=0; i<toStart.size(); i++) {
                        b = (BundleImpl)toStart.elementAt(i);

                        try {
                            b.start(true, false, true, 0);
                        } catch (Exception be) {
                            if (FWLog.LVL >= 4 && (FWLog.bundles || FWLog.debugExceptions)) {
                                FWLog.instance.debug(0L, NLS.fmt("Error starting bundle {0}", b), be);
                            }
                            // A failed start posts an ERROR framework event for that bundle and
                            // moves on to the next one.
                            events.frameworkEvent(new FrameworkEvent(FrameworkEvent.ERROR, b, be));
                            if (BundlesManager.faultsInLoad) {
                                fm.fault(2, NLS.fmt("Error starting {0}", b));
                            }
                        }
                    }
                }
            }
        }
    }

    // setup the properties specifying a bloc, representing the OS (eg [osname,osversion,processor]
    static String readProp(String key, String altKey, Properties config, Properties sysProps) {
        // Lookup order: key in config, altKey in config, then key and altKey in sysProps when
        // given, else "unknown". For example, with no framework OS name set and os.name equal to
        // "Linux", the config altKey gives "Linux".
        String val = config.getProperty(key);

        if (val == null) {
            if (altKey != null) {
                val = config.getProperty(altKey);
            }
            if (val==null && sysProps!=null) {
                val = sysProps.getProperty(key);

                if (val == null && altKey != null) {
                    val = sysProps.getProperty(altKey);
                }
            }
        }
        return val == null? "unknown" : val;
    }

    /**
     * Tears down modules, logging and the shutdown hook, then either ends the VM or, for a factory
     * launch or mbs.exit.novmshutdown, clears the framework and reports the stop to the instance.
     * Exit code 24 marks an update and becomes 23. onlyInited chooses between init and start when
     * an update restarts the instance.
     */
    public static final void exit(int exitCode, String err, Throwable t, boolean onlyInited) {
        try {
            // Each step skips null parts, since exit can run before init created them; an error in
            // this block is logged and the teardown goes on.
            if (resManAccess!=null) {
                resManAccess.close();
            }
            if (hookAsyncUtil != null) {
                hookAsyncUtil.dispose();
            }
            if (packages != null) {
                // Package information is stored with the error text and cause, both of which may
                // be null.
                packages.storePackageInfo(-1, true, err, t);
            }

            if (FrameworkLauncher.fout != null) {
                FrameworkLauncher.fout.flush0();
            }
        } catch (Throwable e1) {
            if (FWLog.LVL >= 2) {
                FWLog.instance.warning(0L, "Error while shutting down the framework", e1);
            }
        }

        try {
            // close the input socket
            FWLog.dispose();
            // Logging is disposed before the sockets close; a failure here is logged as a warning
            // only.
            FrameworkLauncher.closeSockets();
        } catch (Throwable e2) {
            if (FWLog.LVL >= 2) {
                FWLog.instance.warning(0L, "Error while shutting down the framework", e2);
            }
        }

        // When exit runs inside the shutdown hook, the launcher waiting on LOCK is woken and
        // notified is set; otherwise the hook is removed so it does not run at VM exit, and the
        // IllegalStateException raised when shutdown is already under way is ignored.
        if (FrameworkLauncher.shutdownHookActive) {
            synchronized (FrameworkLauncher.LOCK) {
                FrameworkLauncher.LOCK.notifyAll();
                FrameworkLauncher.notified = true;
            }
        } else if (FrameworkLauncher.shutdownHookThread != null) {
            try {
                Runtime.getRuntime().removeShutdownHook(FrameworkLauncher.shutdownHookThread);
            } catch (IllegalStateException ise) {
            }
        }

        System.out.flush();

        // For example exit(24) sets update and continues with code 23; a direct exit(23) keeps 23
        // with update false.
        boolean update = exitCode==24;

        if (update) {
            exitCode--;
        }

        // The VM ends only for a direct launch without mbs.exit.novmshutdown; halt is used while
        // the shutdown hook runs, because System.exit called during shutdown blocks.
        if (!Boolean.getBoolean("mbs.exit.novmshutdown")
            && !launchedThrouhtFactory) {
            if (FrameworkLauncher.shutdownHookActive) {
                Runtime.getRuntime().halt(exitCode);
            } else {
                System.exit(exitCode);
            }
        } else {
            // bundles is still null when the launch was refused before init
            if (bundles != null) {
                // bundles is still null when the launch was refused before init ran.
                bundles.clearBundles();
            }
            // A non-null err marks an error stop: the system bundle goes to INSTALLED, otherwise
            // to RESOLVED.
            boolean onError = err!=null;
            if (systemBundle != null) {
                systemBundle.setState(onError? Bundle.INSTALLED : Bundle.RESOLVED);
            }

            if (instance != null) {
                synchronized (instance.lock) {
                    // Event choice: ERROR when err is set, STOPPED_UPDATE for an original code of
                    // 24, STOPPED_BOOTCLASSPATH_MODIFIED for 23, otherwise STOPPED.
                    instance.eventType = onError? FrameworkEvent.ERROR :
                                           exitCode==23? (update? FrameworkEvent.STOPPED_UPDATE : FrameworkEvent.STOPPED_BOOTCLASSPATH_MODIFIED):
                                           FrameworkEvent.STOPPED;
                    // When err is set but no cause is given, a BundleException carrying err is
                    // stored instead.
                    instance.throwable = t == null && onError ? new BundleException(err) : t;
                    // Threads waiting on the instance lock are woken only when there are any.
                    if (instance.waiting > 0) {
                        instance.lock.notifyAll();
                    }
                }

                // A successful update restart returns early, so handlers are not cleared and the
                // delegating manager stays installed; if the restart throws, it is logged and
                // cleanup continues.
                if(!onError && update) {
                    try {
                        if(onlyInited) {
                            instance.init();
                        } else {
                            instance.start();
                        }
                        return;
                    } catch(Throwable be) {
                        if (FWLog.LVL >= 2) {
                            FWLog.instance.warning(0L, "Error while trying to update Framework", be);
                        }
                    }
                }
            }
            if (handlers != null) {
                handlers.clear();
            }
            if (instance != null) {
                // ... do NOT clear lock and throwable
                DelegatingHandlersManager.uninstallHandlersManager(instance);
                // An instance that installed its own security manager has it removed and the flag
                // reset.
                if (instance.secured) {
                    System.setSecurityManager(null);
                    instance.ownSecurityManagerSet = false;
                }
            }
        }
    } // end exit

    /**
     * Turns ClassNotFoundException into NoClassDefFoundError, so the call can sit inside an
     * expression such as the storage constructor lookup without a checked exception.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
