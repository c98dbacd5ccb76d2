package com.zalnoren.mbs.impl.framework;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.Version;
import org.osgi.service.packageadmin.ExportedPackage;

/**
 * One export of a package by one loader. Exports with the same name form a chain through next, and
 * entries in state 2 are pending.
 */
public final class ExportedPackageInfo extends ResolveObj implements ExportedPackage {
    /** Package export name */
    String name;
    /** Package export bundle/loader */
    public BundleLoader exporter;

    /** Fragment provider bundle */
    BundleLoader fragmentExporter;

    /** Package is re-exported when exporter is requiring bundle_s */
    boolean reexported = false;

    /** Re-export provider package */
    ExportedPackageInfo reexportProvider;

    /** Package export version */
    Version version;
    /** Package export version, as read from manifest */
    String sversion;
    /** BundleLoaders which imports this package */
    Vector importers;
    /** packages imported by the exporter and used by this exported package */
    Vector used;
    /** Package names from class visibility policy */
    Vector includes;
    /** Package names from class visibility policy */
    Vector excludes;
    /** class visibility policy enforcers, BundlesLoader-s which import this package */
    Vector users;
    /** package attributes from manifest */
    Hashtable attributes;
    /** package mandatory attributes from manifest */
    Vector mandatory;
    /** Package state, 2 means pending. Applicable for the linked export-s */
    int state = 0;
    /** next ExportedPackage unit with same version */
    ExportedPackageInfo next;
    /** the capability view of this export, made by BundleLoader.capabilityOf */
    ExportedCapabilityInfo capability;
    /** true when BundleLoader is single for given ExportPackageInfo */
    boolean single = true;
    /** verification mark */
    int umark = 0;
    /** saved result for the current umark value */
    boolean umark_result = false;
    /** verification mark */
    int cmark = 0;
    /**
     * Null exported package is a special export object which indicates
     * that the exporter is NOT exporting one or more packages with same name
     */
    final static ExportedPackageInfo NULL_EXP = new ExportedPackageInfo();

    /**
     * Constructor for the NULL exported package
     */
    ExportedPackageInfo() {
    }

    ExportedPackageInfo(BundleLoader loader) {
        exporter = loader;
    }

    /**
     * Constructor for ResolvePackages exports
     */
    ExportedPackageInfo(String name, String sversion, Version version) {
        this.name = name;
        this.sversion = sversion;
        this.version = version;
    }

    /**
     * Builds a re-export through a requiring bundle. reexportProvider always points at the first
     * real exporter, never at another re-export.
     */
    ExportedPackageInfo(ExportedPackageInfo required, BundleLoader requirer) {
        this.name = required.name;
        this.exporter = requirer;
        this.version = required.version;
        this.sversion = required.sversion;
        this.used = required.used;
        this.includes = required.includes;
        this.excludes = required.excludes;
        this.reexported = true;
        this.reexportProvider = required.reexported ? required.reexportProvider : required;
    }

    /**
     * Copy constructor
     * @param exported the linked exported package info
     */
    ExportedPackageInfo(ExportedPackageInfo exported) {
        this.name = exported.name;
        this.version = exported.version;
        this.sversion = exported.sversion;

        this.includes = exported.includes;
        this.excludes = exported.excludes;
        this.attributes = exported.attributes;
        this.mandatory = exported.mandatory;

        this.reexported = exported.reexported;
        if (exported.state == 2)
            this.state = 2;
        // A fragment exporter, when set, takes the place of the host as exporter of the copy.
        this.exporter = exported.fragmentExporter == null ? exported.exporter : exported.fragmentExporter;
    }

    /**
     * Gets the name of the exported package.
     *
     * @return the package name
     */
    public String getName() {
        return name;
    }

    /**
     * Gets the exporting bundle.
     *
     * @return the bundle of the exporter, or the system bundle if there is
     *         no exporter
     */
    public Bundle getExportingBundle() {
        return exporter != null ? exporter.bundle : Framework.systemBundle;
    }

    /**
     * Gets the bundles which import this exported package.
     *
     * @return an array of the importing Bundle objects, or null if the
     *         exporter is removed or the privileged call fails.
     */
    public Bundle[] getImportingBundles() {
        // Marks the current thread before the privileged call, and the finally block always
        // unmarks it, including on return or an exception.
        final Thread t = PrivThManagerImpl.markCurrent0();
        try {
            if (!Framework.useDoPrivileged)
                return getImportingBundles0();
            try {
                return (Bundle[]) Framework.security.doPrivileged(
                        240,
                        this,
                        null, null, null);
            } catch (Exception ex) {
                // A failure of the privileged call is reported as null, the same as a removed
                // exporter.
                return null;
            }
        } finally {
            if (t != null)
                PrivThManagerImpl.unmark0(t);
        }
    }

    protected Bundle[] getImportingBundles0() {
        if (exporter != null && exporter.removed)
            return null;
        Bundle[] importingBundles = null;
        int size;
        Vector impBundles = new Vector(1);
        if (importers != null && (size = importers.size()) > 0) {
            BundleLoader currentBundleLoader;
            Bundle currentBundle;
            for (int i = 0; i < size; i++) {
                currentBundleLoader = (BundleLoader) importers
                        .elementAt(i);
                currentBundle = currentBundleLoader.bundle;
                // The exporter is never listed among its own importers.
                if (exporter == null || currentBundle != exporter.bundle)
                    impBundles.add(currentBundle);
            }
        }
        // Returns an empty array, never null, when there are no importers.
        impBundles.copyInto(importingBundles = new Bundle[impBundles.size()]);
        return importingBundles;
    }

    /**
     * @deprecated replaced by {@link #getVersion()}.
     */
    public String getSpecificationVersion() {
        return version == null ? null : version.toString();
    }

    public Version getVersion() {
        return version == null ? Version.emptyVersion : version;
    }

    /**
     * Returns true if the exporting bundle for this ExportPackage has been
     * uninstalled or updated.
     *
     * @return true if the exporting bundle has been uninstalled or updated.
     */
    public boolean isRemovalPending() {
        return exporter != null && (exporter.zombie || exporter.removed);
    }

    /**
     * Match the import against this exported package.
     * @param imp the import lookup package
     * @return true if the imp is valid for this exported package
     */
    boolean match(UnresolvedImportInfo imp) {
        if (imp.version != null) {
            // An export with no version matches as the empty version 0.0.0.
            if (!imp.version.isIncluded(version == null ? Version.emptyVersion : version))
                return false;
        }
        if (imp.bundle_symbolic_name != null) {
            // Symbolic names are compared by identity, so both sides must be interned. With no
            // exporter, the name of the system bundle is used.
            if (imp.bundle_symbolic_name != (exporter != null ? exporter.bundle.symbolicName : "com.zalnoren.mbs.system_bundle")) {
                return false;
            }
        }
        if (imp.bundle_version != null) {
            if (exporter == null || !imp.bundle_version.isIncluded(exporter.bundle.bundleVersion))
                return false;
        }
        // Every import attribute must be equal in the export, and every mandatory export attribute
        // must appear in the import.
        if (imp.attributes != attributes) {
            if (attributes == null)
                return false;
            if (imp.attributes != null) {
                Enumeration enumTmp = imp.attributes.keys();
                while (enumTmp.hasMoreElements()) {
                    Object key = enumTmp.nextElement();
                    Object value = attributes.get(key);
                    if (value == null || !value.equals(imp.attributes.get(key)))
                        return false;
                }
                // every mandatory attribute must be given; a mandatory version is satisfied by an import version
                if (mandatory != null) {
                    // With no import attributes, the only way to match a mandatory list is a
                    // single mandatory "version" with an import version range.
                    for (int i = mandatory.size(); i > 0; ) {
                        String mandatoryAttr = (String) mandatory.elementAt(--i);
                        if (imp.attributes.get(mandatoryAttr) != null
                                || mandatoryAttr == "version" && imp.version != null)
                            continue;
                        return false;
                    }
                }
            } else {
                if (mandatory != null)
                    return mandatory.size() == 1 && mandatory.elementAt(0) == "version" && imp.version != null;
            }
        }
        return true;
    }

    // write

    private static final byte[] bname = {'P', 'a', 'c', 'k', 'a', 'g', 'e',
            ' ', 'n', 'a', 'm', 'e', ':', ' '};
    private static final byte[] bnull = {'N', 'U', 'L', 'L'};
    private static final byte[] bver = {'\r', '\n', ' ', ' ', ' ', ' ', 'V',
            'e', 'r', 's', 'i', 'o', 'n', ':', ' '};
    private static final byte[] bexp = {' ', ' ', ' ', ' ', 'E', 'x', 'p', 'o',
            'r', 't', 'e', 'r', ':', ' '};
    private static final byte[] bfexp = {' ', ' ', ' ', ' ', 'E', 'x', 'p', 'o',
            'r', 't', 'e', 'r', ':', ' ', 'F', 'r', 'a', 'm', 'e', 'w', 'o', 'r', 'k'};
    private static final byte[] bimp = {' ', ' ', ' ', ' ', 'I', 'm', 'p', 'o',
            'r', 't', 'e', 'r', 's', ':', ' '};
    private static final byte[] bused = {'\r', '\n', ' ', ' ', ' ', ' ', 'U',
            's', 'e', 'd', ' ', 'B', 'y', ':', ' '};

    /**
     * Pass through the the packages list and write them
     */
    protected void write(OutputStream os) throws IOException {
        ExportedPackageInfo current = this;
        os.write(bname);
        writeString(name, os);
        do {
            os.write(bver);
            if (current.version == null)
                os.write(bnull);
            else
                writeString(current.version.toString(), os);
            if (current.exporter == null)
                os.write(bfexp);
            else {
                os.write(bexp);
                writeLoader(current.exporter, os);
            }
            os.write(bimp);
            writeLoaders(current.importers, os);
            os.write(bused);
            writeLoaders(current.users, os);
            // skip pending entries
            do
                current = current.next;
            while (current != null && current.state == 2);
        } while (current != null);
        os.write(bused, 0, 2);
    }

    /** write bundle list */
    private final static void writeLoaders(Vector v, OutputStream os) throws IOException {
        os.write('[');
        if (v != null && v.size() > 0) {
            int len = v.size();
            writeLoader((BundleLoader) v.elementAt(0), os);
            for (int i = 1; i < len; i++) {
                os.write(',');
                os.write(' ');
                writeLoader((BundleLoader) v.elementAt(i), os);
            }
        }
        os.write(']');
    }

    /** write bundle */
    private final static void writeLoader(BundleLoader loader, OutputStream os) throws IOException {
        os.write(loader.chars);
        if (loader.removed)
            os.write(BundleLoader.bremoved);
        else if (loader.zombie)
            os.write(BundleLoader.bzombie);
    }

    /** write string using UTF coding, spaces written as '%' */
    protected static void writeString(String s, OutputStream os) throws IOException {
        int len = s.length();
        for (int i = 0; i < len; i++) {
            int c = s.charAt(i);
            if (c > 0 && c <= 0x7F)
                os.write(c == ' ' ? '%' : c);
            else if (c > 2047) {
                os.write(0xE0 | (c >> 12) & 0x0F);
                os.write(0x80 | (c >> 6) & 0x3F);
                os.write(0x80 | (c >> 0) & 0x3F);
            } else {
                os.write(0xC0 | (c >> 6) & 0x1F);
                os.write(0x80 | (c >> 0) & 0x3F);
            }
        }
    }

    public String toString() {
        return this == NULL_EXP ? "NULL" : new StringBuffer("export ").append(name).append(" : ")
                .append(exporter).append(" : ").append(state).toString();
    }

    /**
     * Versions are compared by value and the string versions by equality. The lists are compared
     * as multisets with their order ignored.
     */
    public boolean equalsInDefinition(ExportedPackageInfo expItem) {
        if (this == expItem)
            return true;
        if (expItem == null || !name.equals(expItem.name))
            return false;

        if (version == null) {
            if (expItem.version != null)
                return false;
        } else if (expItem.version == null || version.compareTo(expItem.version) != 0)
            return false;

        if (sversion == null) {
            if (expItem.sversion != null)
                return false;
        } else if (!sversion.equals(expItem.sversion))
            return false;

        if (matchValues(used, expItem.used)
                && matchValues(includes, expItem.includes)
                && matchValues(excludes, expItem.excludes)
                && matchValues(mandatory, expItem.mandatory)) {

            if (attributes != null) {
                if (!attributes.equals(expItem.attributes))
                    return false;
            } else if (expItem.attributes != null)
                return false;
            return true;
        }
        return false;
    }

    /**
     * Each element of b is used at most once, so [x,x] does not match [x,y].
     */
    public static final boolean matchValues(Vector a, Vector b) {
        if (a == b)
            return true;
        int size;
        if (a == null || b == null || (size = a.size()) != b.size())
            return false;
        Object[] clone = new Object[size];
        b.copyInto(clone);
        outer:
        for (int i = 0; i < size; i++) {
            Object o = a.elementAt(i);
            for (int j = 0; j < size; j++)
                if (clone[j] != null && o.equals(clone[j])) {
                    clone[j] = null;
                    continue outer;
                }
            return false;
        }
        return true;
    }
}
