package com.zalnoren.mbs.impl.framework;
import com.zalnoren.mbs.impl.framework.module.resman.ResManAccess;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.time.Time;
import java.io.IOException;
import java.security.AccessController;
import java.security.Permission;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.Version;

/**
 * This is Bundle interface implementation for a single bundle.
 */
public final class BundleImpl implements Bundle {
    /** store bundle location */
    String location;

    BundleLoader loader;

    protected BundleContextImpl bundleCtx;

    ArchiveParser archive;

    /** nativepath entries list */
    Vector nativepath;

    /**
     * bundle state bitmask
     */
    int state;

    /**
     * requested state
     */
    protected int rstate;

    /**
     * lazy service filters
     */
    Vector lazyFilters;

    /**
     * lazy bundles filters
     */
    Vector lazyMfFilters;

    /**
     * root value if there are lazy filters
     */
    LDAPSearch lazyMfRoot;

    /**
     * root value if there are lazy filters
     */
    LDAPSearch lazyServiceRoot;

    protected String lazyString = null;

    protected String lazyFilter = null;

    protected String lazyMfFilter = null;

    Object synch = new Object();

    protected String[][] certs;

    protected Object[] signers;

    /**
     * true if Bundle-ManifestVersion is 2
     */
    boolean isR4;

    /**
     * The value of Bundle-SymbolicName
     */
    String symbolicName;

    /**
     * true if single version of the bundle exists
     */
    boolean single = true;

    /**
     * The value of the singleton directive of Bundle-SymbolicName
     */
    boolean isSingleton;

    /**
     * The value of the bundle version
     */
    Version bundleVersion;

    /**
     * The bundle-version range of the Fragment-Host header.
     */
    VersionRange fragmentHostVersion;

    /**
     * true if the bundle archive could not be initialized
     */
    boolean isFakeBundle = false;

    static ResManAccess resman;

    static Object sysContext;

    /**
     * Both directive bits set; parseFragmentHost tests it against its directive bitmask.
     */
    static final int mask = 3; // all directive bits set

    private static Permission all;

    /**
     * Removes each lazy service filter from the service registry, then clears the list and its
     * root. Once the list is null, a second call does nothing.
     */
    private void removeServiceFilters() {
        if (lazyFilters != null) {
            for (int i = 0; i < lazyFilters.size(); i++) {
                LDAPSearch f = (LDAPSearch) lazyFilters.elementAt(i);
                Framework.services.removeFilter(f);
            }
            lazyServiceRoot = null;
            lazyFilters = null;
        }
    }

    /**
     * Removes the manifest filters from the bundle registry in one call, then clears the list and
     * its root. A repeat call does nothing.
     */
    private void removeMfFilters() {
        if (lazyMfFilters != null) {
            Framework.bundles.removeFilters(lazyMfFilters);
            lazyMfFilters = null;
            lazyMfRoot = null;
        }
    }

    /**
     * Clears the archive and lazy-activation data of a bundle whose archive failed. archive must
     * not be null here.
     */
    private void doFakeBundle() {
        certs = null;
        signers = null;
        nativepath = null;
        archive.nativeLibs = null;
        archive.path = null;
        lazyString = null;
        lazyFilter = null;
        lazyMfFilter = null;
        bundleCtx = null;
    }

    void activateFakeBundles(String fileName, boolean fromFile, boolean inMainStorage, String storageRoot, byte[] locationBytes, 
                             Vector toStart, int[] startpos, int state, long crc) throws Throwable {
        try {
            archive.initArchive(this.location, fileName, fromFile, inMainStorage, storageRoot, false, this, null, 
                    locationBytes, -1, crc);
        } catch (Throwable t) {
            // Marks the bundle as fake before rethrowing, so the caller can see the archive failed
            // to initialize.
            isFakeBundle = true;
            throw t;
        }
        // initArchive receives this bundle and may set isFakeBundle without throwing; a fake
        // bundle is neither initialized nor loaded.
        if (isFakeBundle) {
            return;
        }
        //initing success
        long arr_length = locationBytes.length;
        long tmpstartlevel = -1;
        // Scans backwards for the last ';' in the location bytes and passes the bytes after it to
        // BundlesManager.longFromArray as the start level. Indexes 0 and 1 are never tested. With
        // no ';' the start level stays -1.
        for (int i = ((int) arr_length) - 1; i > 1; i--) {
            if (locationBytes[i] == (byte) (';')) {
                tmpstartlevel = BundlesManager.longFromArray(locationBytes, i + 1, (int) arr_length);
                break;
            }
        }

        // A tick is taken only when measurements or bundle logging is on; otherwise 0 is passed on
        // as the start time.
        long after = (!FWLog.measurements && !FWLog.bundles ? 0 : Time.getTick());

        //init the JAR bundle
        after = init_bundle(false, true, false, tmpstartlevel, after, true, null);
        
        BundlesManager.loadBundles_2(this, toStart, startpos, state, after);
    }

    private void parseSymbolicName(Dictionary manifest, boolean toCheckIdentifier, byte[] types) throws BundleException {
        String value = null;
        //check Bundle-ManifestVersion
        if ((value = (String) manifest.get("Bundle-ManifestVersion")) == null) {
            isR4 = false;
        } else {
            // Only the value "2" is accepted; the character check uses the untrimmed string, so
            // trailing blanks pass and leading blanks fail. A missing header means a pre-R4
            // manifest.
            if (value.trim().length() == 1 && value.charAt(0) == '2') {
                isR4 = true;
            } else {
                throw new BundleException(NLS.fmt("The {0} has value {1}", "Bundle-ManifestVersion", value), BundleException.MANIFEST_ERROR);
            }
        }
        int i = 0;
        if ((value = (String) manifest.get("Bundle-SymbolicName")) != null) {
            int len = value.length(),
            i0 = (i = removeSpaces(value, 0)), e;
            if (i == -1) {
                throw new BundleException(NLS.fmt("Wrong Symbolic Name Format: {0} for {1}", value, this), BundleException.MANIFEST_ERROR);
            }

            if ((e = readToken(value, i, true, '.', false)) == -1) {
                if (value.charAt(len - 1) == '.') {
                    throw new BundleException(NLS.fmt("Wrong Symbolic Name Format: {0} for {1}", value, this), BundleException.MANIFEST_ERROR);
                }

                // Names are interned so they can later be compared by identity, both here and in
                // checkString.
                symbolicName = value.substring(i, len).intern();
            } else {
                // An empty first token, or a token ending in '.', is not a valid symbolic name.
                if (i0 == e || value.charAt(e) == '.') {
                    throw new BundleException(NLS.fmt("Wrong Symbolic Name Format: {0} for {1}", value, this), BundleException.MANIFEST_ERROR);
                }

                symbolicName = value.substring(i0, e).intern();
                i = e;
                // Bit 0 marks that singleton was seen and bit 1 that fragment-attachment was seen;
                // repeating either directive throws.
                int l = 0; //bitmask of the parsed directives
                boolean _quotes = false;

                while ((i = removeSpaces(value, i)) != -1) {
                    if (value.charAt(i) != ';' || (i = removeSpaces(value, i + 1)) == -1) {
                        throw new BundleException(NLS.fmt("Wrong Symbolic Name Format: {0} for {1}", value, this), BundleException.MANIFEST_ERROR);
                    }
                    i0 = i;
                    if ((e = readToken(value, i, false, ' ', false)) == -1 || (i = removeSpaces(value, e)) == -1) {
                        throw new BundleException(NLS.fmt("Wrong Symbolic Name Format: {0} for {1}", value, this), BundleException.MANIFEST_ERROR);
                    } else if (value.charAt(i) == ':') {
                        // Skips ":=" in one step. The character before the new index must be '=',
                        // and at least one character must follow.
                        if ((i += 2) >= len || value.charAt(i - 1) != '=') {
                            throw new BundleException(NLS.fmt("Wrong Symbolic Name Format: {0} for {1}", value, this), BundleException.MANIFEST_ERROR);
                        }
                        switch (value.charAt(i0)) {
                        case 's': {
                            // The length check together with the case-insensitive regionMatches
                            // makes the directive name exactly "singleton"; a prefix such as
                            // "single" is rejected.
                            if ((l & 1) == 1 || e - i0 != 9 || !value.regionMatches(true, i0, "singleton", 0, 9)) {
                                throw new BundleException(NLS.fmt("Wrong Symbolic Name Format: {0} for {1}", value, this), BundleException.MANIFEST_ERROR);
                            }

                            if ((i = removeSpaces(value, i)) == -1) {
                                throw new BundleException(NLS.fmt("Wrong Symbolic Name Format: {0} for {1}", value, this), BundleException.MANIFEST_ERROR);
                            }

                            if (_quotes = value.charAt(i) == '"') {
                                ++i;
                            }

                            // Only the value is matched here. Any trailing text is caught on the
                            // next loop pass, which accepts only spaces or ';' after a value.
                            if (value.regionMatches(true, i, "true", 0, 4)) {
                                isSingleton = true;
                                i += 4;
                            } else if (value.regionMatches(true, i, "false", 0, 5)) {
                                i += 5;
                            } else {
                                throw new BundleException(NLS.fmt("Wrong Symbolic Name Format: {0} for {1}", value, this), BundleException.MANIFEST_ERROR);
                            }

                            if (_quotes && (i >= len || value.charAt(i++) != '"')) {
                                throw new BundleException(NLS.fmt("Wrong Symbolic Name Format: {0} for {1}", value, this), BundleException.MANIFEST_ERROR);
                            }

                            l |= 1; //set bit 0
                            break;
                        }
                        case 'f': {
                            if ((l & 2) == 2 || e - i0 != 19 || !value.regionMatches(true, i0, "fragment-attachment", 0, 19)) {
                                throw new BundleException(NLS.fmt("Wrong Symbolic Name Format: {0} for {1}", value, this), BundleException.MANIFEST_ERROR);
                            }

                            if ((i = removeSpaces(value, i)) == -1) {
                                throw new BundleException(NLS.fmt("Wrong Symbolic Name Format: {0} for {1}", value, this), BundleException.MANIFEST_ERROR);
                            }

                            if (_quotes = value.charAt(i) == '"') {
                                ++i;
                            }

                            if (value.regionMatches(true, i, "always", 0, 6)) {
                                // fragment-attachment is reported to the caller in types[0]:
                                // always=3, never=2, resolve-time=1. If the directive is absent,
                                // types is left untouched.
                                types[0] = 3;
                                i += 6;
                            } else if (value.regionMatches(true, i, "never", 0, 5)) {
                                types[0] = 2;
                                i += 5;
                            } else if (value.regionMatches(true, i, "resolve-time", 0, 12)) {
                                types[0] = 1;
                                i += 12;
                            } else {
                                throw new BundleException(NLS.fmt("Wrong Symbolic Name Format: {0} for {1}", value, this), BundleException.MANIFEST_ERROR);
                            }

                            if (_quotes && (i >= len || value.charAt(i++) != '"')) {
                                throw new BundleException(NLS.fmt("Wrong Symbolic Name Format: {0} for {1}", value, this), BundleException.MANIFEST_ERROR);
                            }

                            l |= 2; //set bit 1
                            break;
                        }
                        default: {
                            throw new BundleException(NLS.fmt("Wrong Symbolic Name Format: {0} for {1}", value, this), BundleException.MANIFEST_ERROR);
                        }
                        }
                    } else if (value.charAt(i) != '=' || ++i >= len) {
                        throw new BundleException(NLS.fmt("Wrong Symbolic Name Format: {0} for {1}", value, this), BundleException.MANIFEST_ERROR);
                    } else if ((i = removeSpaces(value, i)) == -1) {
                        throw new BundleException(NLS.fmt("Wrong Symbolic Name Format: {0} for {1}", value, this), BundleException.MANIFEST_ERROR);
                    } else if (value.charAt(i) == '"') {
                        // skip this directive. Do it as simple as possible
                        while (true) {
                            if (++i >= len)
                                throw new BundleException(NLS.fmt("Wrong Symbolic Name Format: {0} for {1}", value, this), BundleException.MANIFEST_ERROR);
                            else if (value.charAt(i) == '"')
                                break;
                        }
                        ++i;
                    } else {
                        // An empty unquoted value is an error; -1 means the value runs to the end
                        // of the header.
                        if ((e = readToken(value, i, false, ' ', false)) == i) {
                            throw new BundleException(NLS.fmt("Wrong Symbolic Name Format: {0} for {1}", value, this), BundleException.MANIFEST_ERROR);
                        } else if (e == -1) {
                            break; //no more tokens remain
                        } else {
                            i = e; //parse the next token from the list            
                        }
                    }
                }
            }
        }

        // R4 manifests must name the bundle. Older bundles keep a null name, no version and no
        // singleton flag, and skip the duplicate check.
        if (symbolicName == null) {
            if (isR4) {
                throw new BundleException("Version 2 bundle manifest must specify the bundle symbolic name", BundleException.MANIFEST_ERROR);
            } else {
                isSingleton = false;
                bundleVersion = null;
                return; //else keep symbolicName equal to "null"
            }
        }

        bundleVersion = Util.newVersion((String) manifest.get("Bundle-Version"));
        // When toCheckIdentifier is false, no duplicate or reserved-name check is made.
        if (!toCheckIdentifier) {
            return;
        } else if (symbolicName != "system.bundle" && symbolicName != "com.zalnoren.mbs.system_bundle") {
            //check if same symbolic name is installed
            synchronized (Framework.bundles) {
                // Symbolic names are compared with == here, which only works because
                // parseSymbolicName interns every name it stores; a name set without intern()
                // would never match and duplicates would go undetected.
                i = Framework.bundles.bundles.keys.length;
                while (i-- > 0) {
                    BundleImpl b = (BundleImpl) Framework.bundles.bundles.values[i];
                    if (b != null && b != this && b.symbolicName == symbolicName) {
                        //found another version of the same bundle
                        boolean _sng = b.single;
                        // Once another bundle with the same name is found, both bundles are marked
                        // as not single.
                        single = (b.single = false);

                        // A bundle without a version counts as Version.emptyVersion, so two
                        // bundles that both have the same name and no version clash as duplicates.
                        if (bundleVersion.compareTo(b.bundleVersion == null ? Version.emptyVersion : b.bundleVersion) == 0) {
                            throw new BundleException(NLS.fmt("There is existing bundle with the same symbolic name and bundle version: {0} : {1}", b.symbolicName,
                                    b.bundleVersion), BundleException.DUPLICATE_BUNDLE_ERROR);
                        } else if (_sng) {
                            // the found bundle was the only one with this
                            // symbolic name, so no other bundles remain
                            break;
                        }
                    }
                }
            }
        } else {
            throw new BundleException("Illegal symbolic name", BundleException.MANIFEST_ERROR);
        }
    }

    /**
     * Checks syntax and versions range in Fragment-Host header.
     * 
     * @param manifest the updated manifest
     * @param types fragment extension result
     * @return symbolic name of the fragment host or null
     * @throws BundleException if the specification is not valid or error is
     *         occurred
     */
    private String parseFragmentHost(Dictionary manifest, byte[] types) throws BundleException {
        String value = null;
        // This local shadows the field: it holds the host's name, and the bundle's own symbolic
        // name is not changed.
        String symbolicName = null;

        //check Fragment-Host
        if ((value = (String) manifest.get("Fragment-Host")) != null) {
            int len = value.length(),
            i0 = 0, i = (i0 = removeSpaces(value, 0)), e;
            // types[0] is reset only when the header exists; without a Fragment-Host header the
            // caller's value stays as it was.
            types[0] = 0;
            if (i == -1) {
                throw new BundleException(NLS.fmt("Wrong Fragment-Host Format: {0} for {1}", value, this), BundleException.MANIFEST_ERROR);
            }

            if ((e = readToken(value, i, true, '.', false)) == -1) {
                if (value.charAt(len - 1) == '.') {
                    throw new BundleException(NLS.fmt("Wrong Fragment-Host Format: {0} for {1}", value, this), BundleException.MANIFEST_ERROR);
                }
                symbolicName = value.substring(i, len).intern();
            } else {
                if (i0 == e || value.charAt(e) == '.') {
                    throw new BundleException(NLS.fmt("Wrong Fragment-Host Format: {0} for {1}", value, this), BundleException.MANIFEST_ERROR);
                }

                symbolicName = value.substring(i0, e).intern();
                i = e; //the end of the first parsed token
                int l = 0; //bitmask of the parsed directives
                boolean _quotes = false;

                while ((i = removeSpaces(value, i)) != -1) {
                    if (value.charAt(i) != ';' || (i = removeSpaces(value, i + 1)) == -1) {
                        throw new BundleException(NLS.fmt("Wrong Fragment-Host Format: {0} for {1}", value, this), BundleException.MANIFEST_ERROR);
                    }
                    i0 = i;
                    if ((e = readToken(value, i, false, ' ', false)) == -1 || (i = removeSpaces(value, e)) == -1) {
                        throw new BundleException(NLS.fmt("Wrong Fragment-Host Format: {0} for {1}", value, this), BundleException.MANIFEST_ERROR);
                    } else if (value.charAt(i) == ':') {
                        //process next directive
                        if ((l & mask) == mask || (i += 2) >= len || value.charAt(i - 1) != '=' || (l & 1) == 1 || (e - i0) != 9
                                || !value.regionMatches(true, i0, "extension", 0, 9)) {
                            throw new BundleException(NLS.fmt("Wrong Fragment-Host Format: {0} for {1}", value, this), BundleException.MANIFEST_ERROR);
                        }

                        if ((i = removeSpaces(value, i)) == -1) {
                            throw new BundleException(NLS.fmt("Wrong Fragment-Host Format: {0} for {1}", value, this), BundleException.MANIFEST_ERROR);
                        }

                        if (_quotes = value.charAt(i) == '"') {
                            ++i;
                        }

                        if (value.regionMatches(true, i, "framework", 0, 9)) {
                            types[0] = 4;
                            i += 9;
                        } else if (value.regionMatches(true, i, "bootclasspath", 0, 13)) {
                            types[0] = 12;
                            i += 13;
                        } else {
                            throw new BundleException(NLS.fmt("Wrong Fragment-Host Format: {0} for {1}", value, this), BundleException.MANIFEST_ERROR);
                        }

                        if (_quotes && (i >= len || value.charAt(i++) != '"')) {
                            throw new BundleException(NLS.fmt("Wrong Fragment-Host Format: {0} for {1}", value, this), BundleException.MANIFEST_ERROR);
                        }

                        l |= 1; //set bit 0

                        continue;
                    } else if (value.charAt(i) != '=' || ++i >= len) {
                        throw new BundleException(NLS.fmt("Wrong Fragment-Host Format: {0} for {1}", value, this), BundleException.MANIFEST_ERROR);
                    }

                    // bundle-version is parsed into a VersionRange whose init returns the index
                    // after the range. A second bundle-version throws.
                    if ((e - i0) == 14 && value.regionMatches(true, i0, "bundle-version", 0, 14)) {
                        //process version range
                        if ((l & 2) == 2 || (i = removeSpaces(value, i)) == -1) {
                            throw new BundleException(NLS.fmt("Wrong Fragment-Host Format: {0} for {1}", value, this), BundleException.MANIFEST_ERROR);
                        }
                        l |= 2; //set bit 1

                        fragmentHostVersion = new VersionRange();
                        i = fragmentHostVersion.init(value, i, true);
                        continue;
                    } else if ((i = removeSpaces(value, i)) == -1) {
                        throw new BundleException(NLS.fmt("Wrong Fragment-Host Format: {0} for {1}", value, this), BundleException.MANIFEST_ERROR);
                    } else if (value.charAt(i) == '"') {
                        // skip this directive. Do it as simple as possible
                        while (true) {
                            if (++i >= len)
                                throw new BundleException(NLS.fmt("Wrong Fragment-Host Format: {0} for {1}", value, this), BundleException.MANIFEST_ERROR);
                            else if (value.charAt(i) == '"')
                                break;
                        }
                        ++i;
                    } else {
                        if ((e = readToken(value, i, false, ' ', false)) == i) {
                            throw new BundleException(NLS.fmt("Wrong Fragment-Host Format: {0} for {1}", value, this), BundleException.MANIFEST_ERROR);
                        } else if (e == -1) {
                            break; //no more directives remain
                        } else {
                            i = e; //parse the next directive from the list
                        }
                    }
                }
            }
        }

        return symbolicName;
    }

    public String getSymbolicName() {
        return symbolicName;
    }

    /**
     * Returns true when s is not in all, or when all is null. Comparison is by identity, so both
     * sides must be interned strings.
     */
    boolean checkString(String s, String[] all) {
        if (all != null) {
            for (int i = 0; i < all.length; i++) {
                if (all[i] == s) {
                    return false;
                }
            }
        }
        return true;
    } // checkString(String s, String[] all)

    /**
     * Loads class from this bundle
     * 
     * @param name the name of the class.
     * @return the loaded class.
     */
    public Class loadClass(String name) throws ClassNotFoundException {
        // A null name yields null instead of an exception, unlike getResources and getEntryPaths.
        if (name == null) {
            return null;
        }

        Object ctx = null;
        if (Framework.resmanEnabled) {
            // Runs under the system context. The previous context is restored in the outer
            // finally, but only when it differs from the system context.
            ctx = resman.switchToContext(sysContext);
        }

        try {
            // The thread mark is always cleared in the inner finally, even when loading throws.
            Thread th = PrivThManagerImpl.markCurrent0();
            try {
                if (!Framework.useDoPrivileged) {
                    return loadClass0(name, null);
                } else {
                    Class res;

                    try {
                        res = (Class) Framework.security.doPrivileged(108, name, this, AccessController.getContext(), null);
                    } catch (Exception e) {
                        // Exceptions from the privileged path are remapped. IllegalStateException
                        // and ClassNotFoundException pass through unchanged, and anything else
                        // becomes a ClassNotFoundException carrying the cause's message.
                        if (e instanceof IllegalStateException) {
                            throw (IllegalStateException) e;
                        } else if (e instanceof ClassNotFoundException) {
                            throw (ClassNotFoundException) e;
                        } else {
                            throw new ClassNotFoundException(name + " : " + e.getMessage());
                        }
                    }

                    return res;
                }
            } finally {
                if (th != null) {
                    PrivThManagerImpl.unmark0(th);
                }
            }
        } finally {
            if (ctx != null && ctx != sysContext) {
                resman.switchToContext(ctx);
            }
        }
    }

    /**
     * Loads class from this bundle
     * 
     * @param name the name of the class.
     * @param context the context passed to the permission check
     * @return the loaded class.
     */
    protected Class loadClass0(String name, Object context) throws ClassNotFoundException {
        if (Framework.useSecurity) {
            try {
                Framework.security.checkAdminPermission(this, "class", context);
            } catch (SecurityException e) {
                // A denied permission is reported as a missing class, not as a SecurityException.
                throw new ClassNotFoundException(NLS.fmt("No permissions to load class {0}, from bundle {1}", name, this));
            }
        }

        ClassLoader classLoader = null;

        getState(false);
        // The state field is tested right after getState(false) is called.
        if ((state & BundleImpl.UNINSTALLED) != 0) {
            throw new IllegalStateException(NLS.fmt("The bundle {0} is already uninstalled.", location));
        }

        synchronized (synch) {
            // wait for pending state changes
            waitForStateChange(true, false);

            if (loader.fragmentHost != null) {
                throw new ClassNotFoundException(NLS.fmt("Error loading class {0} from bundle {1}: the bundle is a fragment!", name, this));
            }

            // rstate 2 means the bundle could not be resolved. A framework ERROR event is fired
            // before the class lookup fails.
            if (rstate == 2) {
                BundleException be = new BundleException("Bundle cannot be resolved.", BundleException.RESOLVE_ERROR);
                Framework.events.frameworkEvent(new FrameworkEvent(FrameworkEvent.ERROR, this, be));
                throw new ClassNotFoundException(NLS.fmt("Error loading class {0} from bundle {1} : {2}", name, this, be.getMessage()));
            }

            if (Framework.resmanEnabled) {
                resman.switchToBundleContext(this);
            }

            // Only the loader lookup runs under synch; the actual loadClass call happens outside
            // the lock.
            classLoader = loader.getClassLoader();
        } //end synchronized (synch)

        if (classLoader == null) {
            throw new ClassNotFoundException(NLS.fmt("Error loading class {0} from bundle {1}: no bundle class loader", name,
                    this));
        }

        Class res = classLoader.loadClass(name);

        return res;
    }

    /**
     * Search for the requested resources.
     * 
     * @param name the name of the resource.
     * @return the found resources or null.
     */
    public Enumeration getResources(String name) throws IOException {
        // Unlike loadClass, a null name throws here.
        if (name == null) {
            throw new NullPointerException("Resource path cannot be null!");
        }

        Object ctx = null;
        if (Framework.resmanEnabled) {
            ctx = resman.switchToContext(sysContext);
        }

        try {
            Thread th = PrivThManagerImpl.markCurrent0();
            try {
                if (!Framework.useDoPrivileged) {
                    return getResources0(name, null);
                } else {
                    Enumeration res;

                    try {
                        res = (Enumeration) Framework.security.doPrivileged(103, name, this, AccessController.getContext(), null);
                    } catch (Exception e) {
                        if (e instanceof IllegalStateException) {
                            throw (IllegalStateException) e;
                        } else if (e instanceof IOException) {
                            throw (IOException) e;
                        } else {
                            // Failures other than IllegalStateException and IOException are logged
                            // at level 2 or above, and null is returned.
                            if (FWLog.LVL >= 2) {
                                FWLog.instance.warning(0L, "Error while loading resources!", e);
                            }

                            return null;
                        }
                    }

                    return res;
                }
            } finally {
                if (th != null) {
                    PrivThManagerImpl.unmark0(th);
                }
            }
        } finally {
            if (ctx != null && ctx != sysContext) {
                resman.switchToContext(ctx);
            }
        }
    }

    /**
     * Search for the requested resources.
     * 
     * @param name the name of the resource.
     * @param context the context passed to the permission check.
     * @return the found resources or null.
     */
    protected Enumeration getResources0(String name, Object context) throws IOException {
        Enumeration res = null;
        long t = (FWLog.bundles ? Time.getTick() : 0);

        // A failed permission check returns null instead of throwing.
        if (Framework.useSecurity) {
            try {
                Framework.security.checkAdminPermission(this, "resource", context);
            } catch (Throwable e) {
                res = null;

                if (FWLog.LVL >= 2) {
                    FWLog.instance.warning(0L, "Error while checking for AdminPermission!", e);
                }

                return null;
            }
        }

        try {
            // A fake bundle always yields null.
            if (!isFakeBundle) {
                int getStateValue = getState(false);
                if ((getStateValue & BundleImpl.UNINSTALLED) != 0) {
                    throw new IllegalStateException(NLS.fmt("The bundle {0} is already uninstalled.", location));
                }

                try {
                    if (loader.fragmentHost != null) {
                        res = null;
                    } else if (getStateValue == 2) {
                        res = (Enumeration) loader.getOwnResource(name, true, true);
                    } else {
                        res = (Enumeration) DefaultClassProvider.getResources(this.loader, name, true, null);
                    }
                } catch (IOException exc) {
                    res = null;
                    throw exc;
                } catch (Exception exc) {
                    res = null;
                    if (FWLog.LVL >= 2) {
                        FWLog.instance.warning(0L, "Error while getting resource!", exc);
                    }
                }
            }
        } finally {
            // The timing is logged only when bundle logging is on. t is 0 otherwise, so the
            // difference is never used in that case.
            if (FWLog.LVL >= 4 && FWLog.bundles) {
                t = Time.getTick() - t;
                FWLog.instance.debug(0L, NLS.fmt("[Bundles] Getting resource from archive {0} from {1}  for {2}", name,
                        getLocation0(), Long.toString(t)), null);
            }
        }

        return res;
    }

    /**
     * Returns the paths of the entries under the given path.
     * 
     * @param path The path name of the entries to find.
     * @return Enumeration of the found entry paths or null
     */
    public Enumeration getEntryPaths(String path) {
        if (path == null) {
            throw new NullPointerException("Entry path cannot be null!");
        }
        Object ctx = null;
        if (Framework.resmanEnabled) {
            ctx = resman.switchToContext(sysContext);
        }
        try {
            Thread th = PrivThManagerImpl.markCurrent0();
            try {
                if (!Framework.useDoPrivileged) {
                    return getEntryPaths0(path, null);
                } else {
                    Enumeration res;
                    try {
                        // The argument order here is (this, path), the reverse of the (name, this)
                        // order used by the other privileged calls.
                        res = (Enumeration) Framework.security.doPrivileged(110, this, path, AccessController.getContext(), null);
                    } catch (Exception e) {
                        if (e instanceof IllegalStateException) {
                            throw (IllegalStateException) e;
                        } else {
                            if (FWLog.LVL >= 2) {
                                FWLog.instance.warning(0L, "Error while getting path!", e);
                            }
                            return null;
                        }
                    }
                    return res;
                }
            } finally {
                if (th != null) {
                    PrivThManagerImpl.unmark0(th);
                }
            }
        } finally {
            if (ctx != null && ctx != sysContext) {
                resman.switchToContext(ctx);
            }
        }
    }

}
