package com.zalnoren.mbs.impl.framework;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.Version;
import org.osgi.framework.wiring.BundleCapability;
import org.osgi.framework.wiring.BundleRevision;
import org.osgi.resource.dto.CapabilityDTO;
import org.osgi.resource.dto.CapabilityRefDTO;
import org.osgi.service.packageadmin.ExportedPackage;

/**
 * This class contains information about the capabilities that become avaliable in a
 * given bundle in the framework.
 * 
 * It implements the {@link BundleCapability} interface responsible for
 * the access of the capability meta information.
 * 
 */
public class ExportedCapabilityInfo extends ResolveObj implements ExportedPackage, BundleCapability {
  /**
   * Name of the capability - this is its name according to the specification.
   */
  String name;

  /**
   * BundleLoader object representing the bundle that is the provider of this
   * capability.
   */
  public BundleLoader exporter;

  /**
   * BundleLoader object representing the fragment bundle that is the provider
   * of this capability.
   */
  BundleLoader fragmentExporter;

  /**
   * The fragment bundle with this capability.
   */
  BundleImpl fragBund;

  /**
   * Boolean flag indicating whether the capability can be exported.
   */
  boolean canExport = true;

  /**
   * Boolean flag indicating whether the capability is reexported.
   */
  boolean reexported = false;
  /**
   * Reference to the original capability provider of reexported capabilities.
   */
  ExportedCapabilityInfo reexportProvider;

  /**
   * Version of the capability.
   */
  Version version;

  /**
   * String representation of the version of the capability. The same value as
   * the version but in a string form.
   */
  String sversion;

  /**
   * Vector containing the bundle loaders of the bundles that import this
   * capability.
   */
  Vector<BundleLoader> importers;

  /**
   * Vector containing the names used by this capability.
   */
  Vector<String> used;

  /**
   * Vector containing the names included by this capability.
   */
  Vector<String> includes;

  /**
   * Vector containing the names excluded by this capability.
   */
  Vector<String> excludes;

  /**
   * Vector of bundle loaders which use this capability.
   */
  Vector<BundleLoader> users;

  /**
   * List of bundle loaders which should not use this capability.
   */
  List<BundleLoader> shouldExclude;

  /**
   * Hashtable containing the attributes of the capability.
   */
  Hashtable<String, Object> attributes;

  /**
   * Hashtable containing the directives of the capability.
   */
  Hashtable<String, String> directives;

  /**
   * Unmodifiable map backing the getAttributes method.
   */
  private Map<String, Object> attrUnmodMap;

  /**
   * Vector containing the names of the mandatory attributes for this
   * capability.
   */
  Vector<String> mandatory;

  /** The namespace of the capability. */
  String namespace;

  /**
   * Int field indicating the state of the capability.
   */
  int state = 0;

  /**
   * Int field representing the position where the capability is first found in
   * the manifest.
   */
  int manifestPos = 0;

  /**
   * The next capability with the same name; used in the cases of multiple
   * capabilities.
   */
  ExportedCapabilityInfo next;

  /**
   * Boolean flag indicating whether the capabilitiy is single or multiple.
   */
  boolean single = true;

  /**
   * Int field marking the position of this capability in the alogrithm for
   * cycles among bundles.
   */
  int umark = 0;

  /**
   * Boolean flag indicating whether the capability is checked by the algorithm
   * for cycles among bundles. If it is true, that means that it is ok for the
   * loader initiating the check, to depend on the current capability.
   */
  boolean umark_result = false;

  /**
   * Int field marking the position of this capability in the alogrithm checking
   * for consistency among capabilities.
   */
  int cmark = 0;

  /**
   * A NULL Exported object.
   */
  static final ExportedCapabilityInfo NULL_EXP = new ExportedCapabilityInfo();

  /** The id for the DTO of this capability. */
  private int capabilityId = -1;

  /**
   * An empty constructor used for creation of a NULL Exported
   * capability object.
   */
  ExportedCapabilityInfo() {
    // NULL EXPORTED
  }

  /**
   * A constructor creating a capability provided by the given bundle.
   * 
   * @param loader
   *            framework representation of the exporting bundle
   */
  ExportedCapabilityInfo(BundleLoader loader) {
    exporter = loader;
  }

  /**
   * A constructor creating pending import
   */
  ExportedCapabilityInfo(String name, String sversion, Version version) {
    this.name = name;
    this.sversion = sversion;
    this.version = version;
  }

  /**
   * Create a capability object re-exported from requirer. This exported package
   * serves as like pending import for future resolving.
   * 
   * @param providerExport
   *            the original provider EP
   * @param requirer
   *            the requirer BL
   */
  ExportedCapabilityInfo(ExportedCapabilityInfo providerExport, BundleLoader requirer) {
    name = providerExport.name;
    namespace = providerExport.namespace;
    exporter = requirer;
    version = providerExport.version;
    sversion = providerExport.sversion;
    used = providerExport.used;
    includes = providerExport.includes;
    excludes = providerExport.excludes;
    // Attributes are copied so attributes added to the re-export do not leak into the provider;
    // used, includes, excludes and directives stay shared with the provider.
    attributes = new Hashtable<String, Object>(providerExport.attributes);
    directives = providerExport.directives;
    reexported = true;
    // A chain of re-exports always points back to the first real provider, never to an
    // intermediate re-export, so resolving a re-export of a re-export still reaches the bundle
    // that actually holds the package.
    reexportProvider = providerExport.reexported ? providerExport.reexportProvider : providerExport;
  }

  /**
   * Creates a copy of the given capability with the same exporter.
   * 
   * @param expPrev
   *            the capability to be copied
   * @return the newly created capability
   */
  static ExportedCapabilityInfo getCopy(ExportedCapabilityInfo expPrev) {
    // The copy shares the includes, excludes, attribute, directive and mandatory collections with
    // the source, so changing them through one object changes both. Version, importers, users and
    // state are not carried over.
    ExportedCapabilityInfo expNew = new ExportedCapabilityInfo(expPrev.exporter);
    expNew.manifestPos = expPrev.manifestPos;
    expNew.name = expPrev.name;
    expNew.namespace = expPrev.namespace;
    expNew.includes = expPrev.includes;
    expNew.excludes = expPrev.excludes;
    expNew.attributes = expPrev.attributes;
    expNew.directives = expPrev.directives;
    expNew.mandatory = expPrev.mandatory;
    return expNew;
  }

  /**
   * Copy constructor used in resolve process to create used bundle's
   * capabilities
   * 
   * @param exported
   *            the capability whose content should be copied in the new one
   */
  ExportedCapabilityInfo(ExportedCapabilityInfo exported) {
    name = exported.name;
    namespace = exported.namespace;
    version = exported.version;
    sversion = exported.sversion;
    includes = exported.includes;
    excludes = exported.excludes;
    attributes = exported.attributes;
    directives = exported.directives;
    mandatory = exported.mandatory;
    reexported = exported.reexported;
    // Only state 2 is carried over to the copy; any other state of the source leaves the copy at
    // 0.
    if (exported.state == 2) {
      state = 2;
    }
    // A capability supplied by a fragment is attributed to the fragment's loader when one is set,
    // otherwise to the host's exporter.
    exporter = (exported.fragmentExporter == null) ? exported.exporter : exported.fragmentExporter;
  }

  public String getName() {
    return name;
  }

  public Bundle getExportingBundle() {
    // A null exporter stands for the framework itself, so the system bundle is reported.
    return exporter != null ? exporter.bundle : Framework.systemBundle;
  }

  /**
   * This method marks the parameter bundle loader as not usable for the current
   * capability.
   * 
   * @param bLoader
   *            the bundle loader not meant to be bound with the current
   *            capability's BL
   */
  void exclude(BundleLoader bLoader) {
    if (shouldExclude == null) {
      shouldExclude = new ArrayList<BundleLoader>(1);
    }
    shouldExclude.add(bLoader);
  }

  public Bundle[] getImportingBundles() {
    // The mark is released only when this call set it, so nested calls on the same thread do not
    // clear an outer caller's mark.
    boolean unmark = PrivThManagerImpl.mark();
    try {
      if (!Framework.useDoPrivileged) {
        return getImportingBundles0();
      } else {
        try {
          // Under the privileged path any failure is reported as null, the same result as for a
          // removed exporter.
          return (Bundle[]) Framework.security.doPrivileged(240,
              this, null, null, null);
        } catch (Exception e) {
          return null;
        }
      }
    } finally {
      if (unmark) {
        PrivThManagerImpl.unmark();
      }
    }
  }

  protected Bundle[] getImportingBundles0() {
    // Once the exporter is removed the package is no longer exported, and null is returned instead
    // of an empty array.
    if ((exporter != null) && exporter.removed) {
      return null;
    }

    int size = 0;
    List<Bundle> importingBundles = new ArrayList<Bundle>(1);

    // add all importing bundles
    if (importers != null) {
      if ((size = importers.size()) > 0) {
        Bundle currentBundle = null;
        for (int i = 0; i < size; i++) {
          currentBundle = importers.get(i).bundle;

          // The exporter's own bundle is left out even when it appears among the importers.
          if ((exporter == null) || (currentBundle != exporter.bundle)) {
            importingBundles.add(currentBundle);
          }
        }
      }
    }

    Bundle[] bundles = new Bundle[importingBundles.size()];
    importingBundles.toArray(bundles);
    return bundles;
  }

  public String getSpecificationVersion() {
    return (version == null) ? null : version.toString();
  }

  public Version getVersion() {
    return (version == null) ? Version.emptyVersion : version;
  }

  public boolean isRemovalPending() {
    return (exporter != null) && (exporter.zombie || exporter.removed);
  }

  /**
   * Adds the directive to the hashtable of capability's directives.
   * 
   * @param key
   *            the directive's key.
   * @param value
   *            the directive's value.
   */
  public void addDirective(String key, String value) {
    if (directives == null) {
      directives = new Hashtable<String, String>(3);
    }
    directives.put(key, value);
  }

  /**
   * Adds the attribute to the hashtable of capability's attributes.
   * 
   * @param key
   *            the attribute's key.
   * @param value
   *            the attribute's value.
   */
  public void addAttribute(String key, Object value) {
    if (attributes == null) {
      attributes = new Hashtable<String, Object>(3);
    }
    // The table is created even when the key or value is null, so after this call attributes is
    // never null. Null keys or values are dropped, since a Hashtable rejects both.
    if ((key == null) || (value == null)) {
      return;
    }
    attributes.put(key, value);
  }

  /**
   * Check capability's attributes against those from the import
   * 
   * @param imp
   *            the import
   * @return true in case import is provided by this capability
   */
  boolean match(RequirementInfo imp) {
    return match(imp, true, true);
  }

  /**
   * Check capability's attributes against those from the import
   * 
   * @param imp
   *            the import
   * @param checkSubsetEE
   *            flag to check for subset execution environments
   * @return true in case import is provided by this capability
   */
  boolean match(RequirementInfo imp, boolean checkSubsetEE) {
    return match(imp, checkSubsetEE, true);
  }

  /**
   * Check capability's attributes against those from the import
   * 
   * @param imp
   *            the import
   * @param checkSubsetEE
   *            flag to check for subset execution environments
   * @param checkVersion
   *            flag to check for version
   * @return true in case import is provided by this capability
   */
  boolean match(RequirementInfo imp, boolean checkSubsetEE, boolean checkVersion) {
    // check for matching names
    if ("osgi.wiring.host".equals(namespace)) {
      // A host capability matches any requirement; names, versions, attributes and filter are not
      // checked.
      return true;
    } else if (namespace != null && imp.namespace != null && !namespace.equals(imp.namespace)) {
      return false;
    } else if ("osgi.wiring.package".equals(namespace) && !name.equals(imp.name)) {
      return false;
    }

    // check bundle version
    if (checkVersion && (((imp.version != null) && !imp.version.isIncluded((version == null) ? Version.emptyVersion
        : version))
        || ((imp.bundle_symbolic_name != null) && (imp.bundle_symbolic_name != ((exporter != null) ? exporter.bundle.symbolicName
            : "com.zalnoren.mbs.system_bundle")))
        || ((imp.bundle_version != null) && ((exporter == null) || !imp.bundle_version.isIncluded(exporter.bundle.bundleVersion))))) {
      return false;
    }

    // check attributes
    Map targetAttr = new Hashtable();
    // When both sides share the same attribute table, or both are null, attribute and mandatory
    // checks are skipped.
    if (imp.attributes != attributes) {
      if (attributes == null) {
        return false;
      }

      // check if all imported attributes are among exported
      for (Object attr : attributes.keySet()) {
        // targetAttr is filled here but not read again within this method.
        targetAttr.put(attr, "*");
      }

      if (imp.attributes != null) {
        for (Object key : imp.attributes.keySet()) {
          Object value = attributes.get(key);
          // Every attribute the import names must exist here with an equal value; extra exported
          // attributes do not matter.
          if (value == null || !value.equals(imp.attributes.get(key))) {
            return false;
          }
        }
        if (mandatory != null) {
          for (int i = mandatory.size(); i-- > 0;) {
            String mandatoryAttr = mandatory.get(i);
            if (attributes.get(mandatoryAttr) != null) {
              targetAttr.put(mandatoryAttr, attributes.get(mandatoryAttr));
            }
            if ((imp.attributes.get(mandatoryAttr) == null)
                && !(mandatoryAttr == "version" && (imp.version != null))) {
              return false;
            }
          }
        }
      } else if (mandatory != null) {
        // With no import attributes, mandatory attributes can be met only when "version" is the
        // sole mandatory one and the import gives a version range.
        return (mandatory.size() == 1) && (mandatory.get(0) == "version")
            && (imp.version != null);
      }
    }

    String filter = imp.getDirectives().get("filter");

    // With no filter the earlier checks decide. A package import from the framework itself (null
    // exporter) also skips the filter.
    if (filter == null || (exporter == null && "osgi.wiring.package".equals(imp.namespace))) {
      return true;
    }

    try {
      Filter f = FrameworkUtil.createFilter(filter);
      if ("osgi.ee".equals(imp.namespace)) {
        if (f.matches(attributes)) {
          return true;
        } else if (checkSubsetEE && !Framework.getBoolean("mbs.framework.disableEESubsets")) {
          for (Map.Entry<EEPair, List<EEPair>> entry : Framework.eeSubsets.entrySet()) {
            EEPair pair = entry.getKey();
            if (pair.matches(attributes)) {
              List<EEPair> value = entry.getValue();
              for (EEPair subElement : value) {
                if (subElement.matches(f)) {
                  return true;
                }
              }
            }
          }
        }
        return false;
      }
      return f.match(attributes);
    } catch (Exception exc) {
      return false;
    }
  }

  CapabilityRefDTO getRefDTO() {
    // The id is assigned lazily once, so the reference DTO and the full DTO of one capability
    // always share the same id.
    if (capabilityId == -1) {
      capabilityId = DTOUtil.getNextId();
    }
    CapabilityRefDTO capRefDTO = new CapabilityRefDTO();
    capRefDTO.capability = capabilityId;
    capRefDTO.resource = ((BundleLoader) getRevision()).getResourceId();
    return capRefDTO;
  }

  CapabilityDTO getDTO() {
    if (capabilityId == -1) {
      capabilityId = DTOUtil.getNextId();
    }
    CapabilityDTO capDTO = new CapabilityDTO();
    capDTO.id = capabilityId;
    capDTO.namespace = namespace;
    capDTO.resource = ((BundleLoader) getRevision()).getResourceId();
    capDTO.attributes = (Map) DTOUtil.convertToDTOType(getAttributes());
    capDTO.directives = (Map) DTOUtil.convertToDTOType(getDirectives());
    return capDTO;
  }

  /* ----------- toString for Framework's Call ----------------- */

  private static final byte[] bname = { 'P', 'a', 'c', 'k', 'a', 'g', 'e', ' ', 'n', 'a', 'm', 'e', ':', ' ' }; //$NON-NLS-1$
  private static final byte[] bnull = { 'N', 'U', 'L', 'L' };
  private static final byte[] bver = { '\r', '\n', ' ', ' ', ' ', ' ', 'V', 'e', 'r', 's', 'i', 'o', 'n', ':', ' ' }; //$NON-NLS-1$
  private static final byte[] bexp = { ' ', ' ', ' ', ' ', 'E', 'x', 'p', 'o', 'r', 't', 'e', 'r', ':', ' ' }; //$NON-NLS-1$
  private static final byte[] bfexp = { ' ', ' ', ' ', ' ', 'E', 'x', 'p', 'o', 'r', 't', 'e', 'r', ':', ' ', 'F', 'r', //$NON-NLS-1$
      'a', 'm', 'e', 'w', 'o', 'r', 'k' };
  private static final byte[] bimp = { ' ', ' ', ' ', ' ', 'I', 'm', 'p', 'o', 'r', 't', 'e', 'r', 's', ':', ' ' }; //$NON-NLS-1$
  private static final byte[] bused = { '\r', '\n', ' ', ' ', ' ', ' ', 'U', 's', 'e', 'd', ' ', 'B', 'y', ':', ' ' }; //$NON-NLS-1$
  private static final byte[] battr = { '\r', '\n', ' ', ' ', ' ', ' ', 'A', 't', 't', 'r', 'i', 'b', 'u', 't', 'e', 's', ':', ' ' }; //$NON-NLS-1$
  private static final byte[] bdir = { '\r', '\n', ' ', ' ', ' ', ' ', 'D', 'i', 'r', 'e', 'c', 't', 'i', 'v', 'e', 's', ':', ' ' }; //$NON-NLS-1$

  /**
   * Puts the capability's information in the passed output stream.
   * 
   * @param os
   *            the output stream to where capability's inforamtion should be
   *            passed.
   * @throws IOException
   */
  protected void write(OutputStream os) throws IOException {
    // Only package capabilities are written; any other namespace writes nothing.
    if (!"osgi.wiring.package".equals(namespace)) {
      return;
    }
    os.write(bname);
    writeString(name, os);

    os.write(battr);
    writeString((attributes != null) ? attributes.toString() : "null", os); //$NON-NLS-1$

    os.write(bdir);
    writeString((directives != null) ? directives.toString() : "null", os); //$NON-NLS-1$

    ExportedCapabilityInfo eci = this;
    // Every capability chained through next is written with the same name, attributes and
    // directives header. Each entry gets its own version, exporter, importers and users.
    do {
      os.write(bver);
      if (eci.version == null) {
        os.write(bnull);
      } else {
        writeString(eci.version.toString(), os);
      }

      if (eci.exporter == null) {
        os.write(bfexp);
      } else {
        os.write(bexp);
        writeLoader(eci.exporter, os);
      }

      os.write(bimp);
      writeLoaders(eci.importers, os);

      os.write(bused);
      writeLoaders(eci.users, os);

      eci = eci.next;
    } while (eci != null);

    // The first two bytes of bused end the dump with a line break.
    os.write(bused, 0, 2);
  }

  /**
   * Puts the vector's information in the passed output stream.
   * 
   * @param v
   *            the vector whose data should be stored into the stream.
   * @param os
   *            the output stream to where the vector's data should be passed.
   * @throws IOException
   */
  private static final void writeLoaders(Vector<BundleLoader> v, OutputStream os) throws IOException {
    os.write('[');
    if (v != null) {
      int len = v.size();
      if (len > 0) {
        writeLoader(v.get(0), os);
        for (int i = 1; i < len; i++) {
          os.write(',');
          os.write(' ');
          writeLoader(v.get(i), os);
        }
      }
    }
    os.write(']');
  }

  /**
   * Puts the bundleloader's information in the passed output stream.
   * 
   * @param loader
   *            the bundle loader whose data should be stored into the stream.
   * @param os
   *            the output stream to where the vector's data should be passed.
   * @throws IOException
   */
  private static final void writeLoader(BundleLoader loader, OutputStream os) throws IOException {
    os.write(loader.chars);
    if (loader.removed) {
      os.write(BundleLoader.bremoved);
    } else if (loader.zombie) {
      os.write(BundleLoader.bzombie);
    }
  }

  /**
   * Writes the string UTF-8 encoded into the passed output stream, with spaces
   * written as '%'.
   * 
   * @param s
   *            the string to be written.
   * @param os
   *            the output stream to where the string should be passed.
   * @throws IOException
   */
  protected static void writeString(String s, OutputStream os) throws IOException {
    int len = s.length();
    for (int i = 0; i < len; i++) {
      int c = s.charAt(i);
      // Characters 1 to 0x7F become single bytes with space turned into '%'. Char 0 goes through
      // the two-byte branch, as modified UTF-8 does. Surrogates are each encoded alone as three
      // bytes. Example: U+00E9 gives 0xC3 0xA9.
      if ((c >= 0x0001) && (c <= 0x007F)) {
        os.write((c == ' ') ? '%' : c);
      } else if (c > 0x07FF) {
        os.write(0xE0 | ((c >> 12) & 0x0F));
        os.write(0x80 | ((c >> 6) & 0x3F));
        os.write(0x80 | (c & 0x3F));
      } else {
        os.write(0xC0 | ((c >> 6) & 0x1F));
        os.write(0x80 | (c & 0x3F));
      }
    }
  }

  /**
   * Returns a string representation of the capability.
   * 
   * @return a string representation of the capability.
   */
  public String toString() {
    return (this == NULL_EXP) ? "NULL" : //$NON-NLS-1$
        "export " + name + " : " + exporter + " : " + state; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
  }

  /**
   * Compares two capabilities using their definition information, isntead of the
   * state information equals does. This is for the indices update to avoid
   * unnecessary resolving of the framework if only the state of the capability
   * has changed compare to the previous state.
   * 
   * 
   * @param other
   *            the other capability to be compared to.
   * @return true if the capabilities are with same definition and false
   *         otherwise.
   */
  public boolean equalsInDefinition(ExportedCapabilityInfo other) {
    if (this == other) {
      return true;
    }
    // Equality looks only at definition fields: name, version, version string, used, includes,
    // excludes, mandatory and attributes. Directives, exporter and state are ignored. name must
    // not be null on this object.
    if (other == null || !name.equals(other.name)) {
      return false;
    }
    if (version == null) {
      if (other.version != null) {
        return false;
      }
    } else if (other.version == null || version.compareTo(other.version) != 0) {
      return false;
    }
    if (sversion == null) {
      if (other.sversion != null) {
        return false;
      }
    } else if (!sversion.equals(other.sversion)) {
      return false;
    }
    if (!matchValues(used, other.used)) {
      return false;
    }
    if (!matchValues(includes, other.includes)) {
      return false;
    }
    if (!matchValues(excludes, other.excludes)) {
      return false;
    }
    if (!matchValues(mandatory, other.mandatory)) {
      return false;
    }
    if (attributes != null) {
      if (!attributes.equals(other.attributes)) {
        return false;
      }
    } else if (other.attributes != null) {
      return false;
    }

    return true;
  }

  /**
   * Compares two vectors for containing the same objects, compared via equals,
   * not taking into account the order of the buckets of the vector. If any of
   * the vectors contains more than one the same objects, not exactly all of the
   * equal objects will be matched to the bucket at the same position as a rule.
   * If after the first match, later the same object in the other vector is
   * matched after an object in a lower bucket already marked as matched, we are
   * screwed (not taken care of).
   * 
   * 
   * @param a
   *            the one vector to be compared.
   * @param b
   *            the other vector to be compared.
   * @return true if they match and false otherwise.
   */
  public static final boolean matchValues(Vector a, Vector b) {
    if (a == b) {
      return true;
    }
    if (a == null || b == null) {
      return false;
    }
    int size;
    if ((size = a.size()) != b.size()) {
      return false;
    }
    // Each element of b can be matched only once because it is cleared, so [x, x, y] does not
    // match [x, y, y]. Element order is ignored. Elements of a must not be null.
    Object[] clone = new Object[size];
    b.copyInto(clone);
    l1: for (int i = 0; i < size; i++) {
      Object o = a.get(i);
      for (int j = 0; j < size; j++) {
        if (clone[j] != null && o.equals(clone[j])) {
          clone[j] = null;
          continue l1;
        }
      }
      return false;
    }
    return true;
  }

  /*
   * ---------- Merged Interfaces (ExportedPackage/BundleCapability) ------------
   */

  /**
   * Retrieves the resource.
   * 
   * @return the resource.
   */
  public BundleRevision getRevision() {
    // The fragment bundle's loader wins first. Next comes a live fragment exporter, then the
    // exporter, and for a null exporter the system bundle loader.
    if (fragBund != null) {
      return (BundleRevision) fragBund.loader;
    }
    if (fragmentExporter != null && !fragmentExporter.removed && !fragmentExporter.zombie) {
      return (BundleRevision) fragmentExporter;
    }
    return exporter != null ? exporter : BundleLoader.SYS_BUNDLE_LOADER;
  }

  /**
   * Returns the namespace.
   * 
   * @return the namespace.
   */
  public String getNamespace() {
    // With no namespace set, the name is stored and returned as the namespace.
    if (namespace == null) {
      namespace = name;
    }
    return namespace;
  }

  /**
   * Returns the directives.
   * 
   * @return the directives.
   */
  public Map<String, String> getDirectives() {
    if (directives == null) {
      // The empty directive table is kept, so later addDirective calls land in the same table the
      // returned view wraps.
      directives = new Hashtable<String, String>(1);
    }
    return Collections.unmodifiableMap(directives);
  }

  /**
   * Returns the attributes.
   * 
   * @return the attributes.
   */
  public Map<String, Object> getAttributes() {
    if (attributes == null) {
      return RequirementInfo.EMPTY_MAP;
    }
    // The view is cached. It wraps the live table, so later addAttribute calls show through it.
    // When attributes was null, the shared empty map is returned and nothing is cached.
    if (attrUnmodMap == null) {
      attrUnmodMap = Collections.unmodifiableMap(attributes);
    }
    return attrUnmodMap;
  }

  public BundleRevision getResource() {
    return getRevision();
  }
}
