package com.zalnoren.mbs.impl.framework;

import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.osgi.framework.wiring.BundleCapability;
import org.osgi.framework.wiring.BundleRequirement;
import org.osgi.framework.wiring.BundleRevision;
import org.osgi.resource.Capability;
import org.osgi.resource.dto.RequirementDTO;
import org.osgi.resource.dto.RequirementRefDTO;

/**
 * An info class that stores information about a defined
 * import of a BundleLoader. 
 */
public class RequirementInfo implements BundleRequirement {

  /** Priority provider bundle for resolving this import. */
  BundleLoader prioritizedProvider;

  /** Priority capability for resolving this import. */
  ExportedCapabilityInfo prioritizedExport;

  /** The name of this import. Name has different meaning for other namespaces. */
  String name;

  /** The bundle that defines this import. */ 
  BundleLoader importer;
  
  /** The fragment that defines this import. */
  BundleLoader fragmentImporter;
  
  /** Host import of this fragment import. */
  RequirementInfo hostImport;
  
  /**
   * Whether the wire of hostImport has already been checked.
   */
  boolean hostImportWireChecked = false;
  
  /** The version range of this import if such is set. */
  VersionRange version;
  
  /** Whether the import is optional. */
  boolean optional;
  
  /** Whether the import is dynamic. */
  boolean dyn;
  
  /** Whether a dynamic import is wildcard. */
  boolean wildcard;
  
  /** Whether the requirement is required. */
  boolean required;
  
  /** Symbolic Name attribute if such is specified. */
  String bundle_symbolic_name;

  /** The namespace of this requirement. */
  String namespace;
  
  /** The bundle version attribute of this requirement, if such is specified. */
  VersionRange bundle_version;

  /** Additional attributes of this requirement. */
  Hashtable<String, Object> attributes;

  /** Additional directives of this requirement. */
  Hashtable<String, String> directives;

  /** The capability that is known as satisfying this requirement. */
  ExportedCapabilityInfo wired;
  
  /** 
   * The own exported capability of the importer of this requirement that matches this 
   * requirement, if such exists. 
   */
  ExportedCapabilityInfo ownRequiredExp;
  
  int wirePState = 0;
  
  boolean resolved = true;
  
  int manifestPos = 0;

  int dynImportCntr = 0;
 
  int errCounter = 0;

  static final Map<String, Object> EMPTY_MAP = Collections.unmodifiableMap(
      new Hashtable<String, Object>(0)
  );

  private Map<String, Object> attrUnmodMap;

  boolean reCheckResolvedExporter = false;
  
  /**
   * Next requirement in a singly linked chain.
   */
  RequirementInfo next;

  /** Indication that a wire should be created when resolved. */
  boolean shouldCreateWire = true;
  
  /** Temporary place to save the dynImport header. */
  String dynImports = null;
  
  /** Indicator for a General Capability that represents legacy bundle requirement. */
  boolean isLegacyRequirement = false;
  
  /** The id of this requirement for dto purposes. */
  private int requirementId = -1;

  /**
   * Creates an import with the given name.
   *
   * @param name the name of the import
   */
  RequirementInfo(String name) {
    this.name = name;
  }

  RequirementInfo(BundleLoader cal) {
    importer = cal;
  }

  /**
   * Creates a dynamic import of the given loader, wired to the given capability.
   *
   * @param cal the loader declaring this import
   * @param fragImport the capability this import is wired to
   */
  RequirementInfo(BundleLoader cal, ExportedCapabilityInfo fragImport) {
    importer = cal;
    wired = fragImport;
    dyn = true;
    name = fragImport.name;
  }

  /**
   * Clones given requirement and initializes name and manifestPos.
   * Should be used for wild card cloning.
   *  
   * @param implementation the dynamic import to clone
   * @param name the name of the new import
   * @param dynImportPackages the list the new import is added to
   */
  RequirementInfo(RequirementInfo implementation, String name, Vector dynImportPackages) {
    this.name = name;
    importer = implementation.importer;
    wildcard = implementation.wildcard;
    // The new import is registered in the list before the remaining fields are copied, so the list
    // holds it while it is still being filled in.
    dynImportPackages.add(this);
    namespace = implementation.namespace;
    fragmentImporter = implementation.fragmentImporter;
    version = implementation.version;
    dyn = true;
    resolved = false;
    bundle_symbolic_name = implementation.bundle_symbolic_name;
    bundle_version = implementation.bundle_version;
    attributes = implementation.attributes;
    directives = implementation.directives;
    // A clone takes a position far below any manifest position: each wildcard expansion step
    // shifts by 1048576 per dynImportCntr value, plus the source's own position. For example, with
    // dynImportCntr 2 and manifestPos 5 the result is Integer.MIN_VALUE + 2097157.
    manifestPos = Integer.MIN_VALUE + 1048576 * implementation.dynImportCntr + implementation.manifestPos;
  }

  /**
   * Creates a requirement matching the given capability, with a version
   * range starting from the capability's version.
   *
   * @param cap the capability
   */
  RequirementInfo(ExportedCapabilityInfo cap) {
    this.name = cap.name;
    namespace = cap.namespace;
    importer = cap.exporter;
    if (cap.version != null) {
      // The range is inclusive on both ends and open upward from the capability's version.
      version = new VersionRange(cap.version, true, VersionRange.MAX_VALUE, true);
    }
  }

  /** 
   * Creates clone of in_req copying only some of all variables. 
   * @param in_req requirement to be cloned 
   */
  RequirementInfo(RequirementInfo in_req) {
    name = in_req.name;
    namespace = in_req.namespace;
    version = in_req.version;
    dyn = in_req.dyn;
    manifestPos = in_req.manifestPos;
    
    bundle_symbolic_name = in_req.bundle_symbolic_name;
    bundle_version = in_req.bundle_version;
    attributes = in_req.attributes;
    directives = in_req.directives;
    optional = in_req.optional;
    wildcard = in_req.wildcard;
    isLegacyRequirement = in_req.isLegacyRequirement;
  }

  public void addDirective(String key, String value) {
    if (directives == null) {
      directives = new Hashtable(3);
    }
    directives.put(key, value);
  }
  
  /**
   * @return a String representation of this class.
   */
  public String toString() {
    if(name == null) {
      // Requirements without a name report their namespace, and that value is stored back into
      // name.
      name = namespace;
    }
    return "import " + name + (wired == null? " not_resolved": 
            " wired to " + (wired.exporter != null && wired.exporter.bundle != null? 
                    wired.exporter.bundle.toString(): "sysbundle"));
  }

  String getRepresentation() {
    if("osgi.wiring.package".equals(namespace)) {
      return "package " + name;
    }
    String result = null;
    String filter = null;
    if(directives != null) {
      filter = directives.get("filter");
    }
    if(filter != null) {
      result = namespace + ": " + filter;
    } else { 
      result = namespace + ":" + (attributes != null? attributes: "") + 
          (directives != null? directives: "");      
    }

    if("osgi.native".equals(namespace)) {
      List<Capability> caps = BundleLoader.SYS_BUNDLE_LOADER.getCapabilities("osgi.native");
      if(caps != null && !caps.isEmpty()) {
        StringBuffer sb = new StringBuffer(", native capability is ");
        Map<String, Object> nativeAttrs = caps.get(0).getAttributes();
        sb.append("processor=" + nativeAttrs.get("osgi.native.processor"));
        sb.append(";osname=" + nativeAttrs.get("osgi.native.osname"));
        sb.append(";osversion=" + nativeAttrs.get("osgi.native.osversion"));
        sb.append(";language=" + nativeAttrs.get("osgi.native.language"));
        result = result + sb.toString();          
      }
    }
    return result;
  }

  public BundleRevision getRevision() {
    // A requirement without an importer is attributed to the system bundle.
    return importer != null ? importer : BundleLoader.SYS_BUNDLE_LOADER;
  }

  public boolean matches(BundleCapability capability) {
    if(!(capability instanceof ExportedCapabilityInfo)) {
      return false;
    }
    return ((ExportedCapabilityInfo)capability).match(this);
  }

  public String getNamespace() {
    return namespace;
  }

  public Map<String, String> getDirectives() {
    // A missing directives table is created here so that callers always get a map, never null.
    if(directives == null) {
      directives =  new Hashtable<String, String>(1);
    }
    return Collections.unmodifiableMap(directives);
  }

  public Map<String, Object> getAttributes() {
    // Package and host requirements always report no attributes. The unmodifiable view of
    // attributes is built once and then reused, so later changes to attributes show through it.
    if(!"osgi.wiring.package".equals(namespace) &&
           !"osgi.wiring.host".equals(namespace) &&
           attributes != null) {
      if(attrUnmodMap == null) {
        attrUnmodMap = Collections.unmodifiableMap(attributes);
      }
      return attrUnmodMap;
    }
    return EMPTY_MAP;
  }

  public BundleRevision getResource() {
    return getRevision();
  }

  Object getAttribute(String name) {
    // This throws NullPointerException when no attributes are set.
    return attributes.get(name);
  }

  void createFilter() {
    if(directives == null) {
      directives = new Hashtable<String, String>(1);
    }
    // Any filter directive already present is replaced.
    directives.put("filter", 
        Util.createFilter(attributes, false, namespace, name, bundle_symbolic_name));
  }

  RequirementRefDTO getRefDTO() {
    // The id is assigned lazily on first DTO use and kept afterwards, so the ref DTO and the full
    // DTO report the same id.
    if(requirementId == -1) {
      requirementId = DTOUtil.getNextId();
    }
    RequirementRefDTO reqRefDTO = new RequirementRefDTO();
    reqRefDTO.requirement = requirementId;
    reqRefDTO.resource = ((BundleLoader)getRevision()).getResourceId();
    return reqRefDTO;
  }

  RequirementDTO getDTO() {
    if(requirementId == -1) {
      requirementId = DTOUtil.getNextId();
    }
    RequirementDTO reqDTO = new RequirementDTO();
    reqDTO.id = requirementId;
    reqDTO.resource = ((BundleLoader)getRevision()).getResourceId();
    reqDTO.namespace = namespace;
    reqDTO.attributes = (Map<String, Object>)DTOUtil.convertToDTOType(getAttributes());
    reqDTO.directives = (Map<String, String>)DTOUtil.convertToDTOType(getDirectives());
    return reqDTO;
  }
  
  /**
   * Requirements derived from the same dynamic requirement are treated as equal.
   */
  public boolean equals(Object other) {
    if(!(other instanceof RequirementInfo)) {
      return false;
    }
    
    RequirementInfo otherReq = (RequirementInfo)other;
    // Two requirements derived from the same dynamic requirement compare equal, and so does a
    // derived requirement compared with its source. Otherwise identity equality applies.
    if(dynDerived != null && (dynDerived == otherReq.dynDerived || dynDerived == otherReq)) {
      return true;
    } else if(dynDerived == null && this == ((RequirementInfo)other).dynDerived) {
      return true;
    }
    return super.equals(other);
  }
  
  public int hashCode() {
   // Derived requirements hash as their source so that equal objects share a hash code, as equals
   // requires.
   return dynDerived != null ? dynDerived.hashCode() : super.hashCode();
  }
  
  /**
   * Reference to the dynamic requirement this requirement was derived from.
   */
  RequirementInfo dynDerived;
}
