package com.zalnoren.mbs.impl.framework;

import com.zalnoren.util.propertiesfile.NLS;

/**
 * Contains information about a failure to resolve an import
 * with some specific exported package.
 */
class ResolveFailInfo {
	
  /** No exported capability found. */
  static final int CAPABILITY_MISSING = 0;
  /** Provided capability does not match. */
  static final int CAPABILITY_NOT_MATCHING_REQUIREMENT = 1;
  /** Insufficient export permissions. */
  static final int NO_EXPORT_PERMISSION = 2;
  /** Insufficient import permissions. */
  static final int NO_IMPORT_PERMISSION = 3;
  /** An error occurred in one of the hooks. */
  static final int RESOLVER_HOOK_ERROR = 4;
  /** Capability filtered by a resolver hook. */
  static final int CAPABILITY_FILTERED_BY_RESOLVER_HOOK = 5;
  /** Capability is not effective at resolve time - effect:=active directive. */
  static final int CAPABILITY_EFFECTIVE_ACTIVE = 6;
  /** Probable uses constraint violation. */
  static final int USES_CONSTRAINT_VIOLATION = 7;
  /** Fragment host import mismatch. */
  static final int FRAGMENT_HOST_IMPORT_MISMATCH = 8;
  /** The capability's provider is filtered by a resolver hook. */
  static final int PROVIDER_NOT_RESOLVABLE_RESOLVER_HOOK = 9;
  /** One of the capability's provider dependencies is not resolvable. */
  static final int PROVIDER_CHAIN_NOT_RESOLVABLE = 10;
  /** Host bundle not found. */
  static final int HOST_NOT_FOUND = 11;
  /** Host bundle not resolvable. */
  static final int HOST_NOT_RESOLVABLE = 12;
  /** Host is filtered by hook #filterMatches. */
  static final int HOST_FILTERED_BY_HOOK = 13;
  
  /** The import that has failed to resolve. */
  private RequirementInfo imp;
  
  /** The exported capability that has failed to resolve the import. */
  private ExportedCapabilityInfo exp;
  
  /** The reason why the import has failed to be resolved 
   *  by the specified exported capability. */
  private int reason;
  
  /** The underlying error caused by the problem. */
  private Throwable error;
  
  /** The human-readable message for the error. */
  private String hrMessage;

  /**
   * Creates info for an import.
   * 
   * @param imp the import with resolve problem
   * @param reason the problem type
   */
  ResolveFailInfo(RequirementInfo imp, int reason) {
    this.imp = imp;
    this.reason = reason;
  }
  
  /**
   * Creates new info for an import and
   * the corresponding capability that has failed to resolve it.
   * @param imp the import with resolve problem
   * @param exp the corresponding exported capability
   * @param reason the problem type
   */
  ResolveFailInfo(RequirementInfo imp, ExportedCapabilityInfo exp, int reason) {
    this.imp = imp;
    this.exp = exp;
    this.reason = reason;
  }
  
  /**
   * Creates new info for an import and
   * the error that caused the failure.
   * @param imp the import with resolve problem
   * @param reason the problem type
   * @param error the underlying error
   */
  ResolveFailInfo(RequirementInfo imp, int reason, Throwable error) {
    this.imp = imp;
    this.reason = reason;
    this.error = error;
  }
    
  private void initMessage() {
    StringBuffer sb = new StringBuffer(); 
    sb.append(getRequirementHR(imp));
    sb.append(" cannot be resolved. ");
    // A capability description is built only when a capability was given. Otherwise the capability
    // placeholder in the message is filled with null.
    String hrExp = exp != null?  getCapabilityHR(exp): null;
    switch (reason) {
      case CAPABILITY_MISSING: {sb.append("No exported capability found."); break; }
      case CAPABILITY_NOT_MATCHING_REQUIREMENT:
        sb.append(NLS.fmt("Provided capability {0} does not match. ",  hrExp));
        break;
      case NO_EXPORT_PERMISSION:
        sb.append(NLS.fmt("Insufficient export permissions for {0}.", hrExp));
        break;
      case NO_IMPORT_PERMISSION:
        // The raw import is formatted through its toString, not through the readable form used
        // elsewhere.
        sb.append(NLS.fmt("Insufficient import permissions for {0}.", imp));
        break;          
      case RESOLVER_HOOK_ERROR:
        // error must be non-null for this reason code.
        sb.append(NLS.fmt("Resolver hook error - {0}.",
                                  error.getClass() + ": " + error.getMessage()));
        break;
      case CAPABILITY_FILTERED_BY_RESOLVER_HOOK:
      // An effect:=active capability is reported with the same text as a hook-filtered one.
      case CAPABILITY_EFFECTIVE_ACTIVE:
        sb.append(NLS.fmt("Resolver hook filtered capability {0}.", hrExp));
        break;
      case USES_CONSTRAINT_VIOLATION:
        sb.append(NLS.fmt("Probable uses constraint violation for capability {0}.", hrExp));
        break;
      case FRAGMENT_HOST_IMPORT_MISMATCH:
        sb.append(NLS.fmt("Fragment host import mismatch for capability {0}.", hrExp));
        break;
      case PROVIDER_NOT_RESOLVABLE_RESOLVER_HOOK:
        sb.append(NLS.fmt("Capability {0} provider filtered by resolver hook.", hrExp));
        break;
      case PROVIDER_CHAIN_NOT_RESOLVABLE:
        sb.append(NLS.fmt("Dependent resource(s) not resolvable({0}).", hrExp));
        break;
      case HOST_NOT_FOUND:
        sb.append("Host bundle not found.");
        break;
      case HOST_NOT_RESOLVABLE:
        sb.append("Host bundle not resolvable.");
        break;
      case HOST_FILTERED_BY_HOOK:
        sb.append("Host bundle filtered by resolver hook(#filterMatches)");
        break;
    }
    hrMessage = sb.toString();
  }
  
  private String getRequirementHR(RequirementInfo imp) {
    boolean isPackage = "osgi.wiring.package".equals(imp.namespace);
    StringBuffer sb = new StringBuffer();
    if(isPackage) {
      sb.append(imp.name);
      sb.append("[pkg]");
    } else {
      sb.append(imp.namespace);
      String filter = null;
      if(imp.directives != null && (filter = imp.directives.get("filter")) != null) {
        sb.append(", ");
        sb.append(filter);
        sb.append(',');
      } else if(imp.attributes != null) {
        sb.append(", ");
        sb.append(imp.attributes);
        sb.append(',');
      }
    }
    sb.append(" imported by ");
    // The fragment that declared the import is named in preference to its host.
    sb.append(getRevisionHR(imp.fragmentImporter != null? 
             imp.fragmentImporter: imp.importer));
    return sb.toString();
  }
  
  private String getCapabilityHR(ExportedCapabilityInfo exp) {
    boolean isPackage = "osgi.wiring.package".equals(exp.namespace);
    StringBuffer sb = new StringBuffer();
    if(isPackage) {
      sb.append(exp.name);
      sb.append("[pkg]");
    } else {
      sb.append(exp.namespace);
      if(exp.attributes != null) {
        sb.append(", ");
        sb.append(exp.attributes);
        sb.append(',');
      }
    }
    sb.append(" provided by ");
    sb.append(getRevisionHR(exp.fragmentExporter != null? 
             exp.fragmentExporter: exp.exporter));
    return sb.toString();    
  }
  
  private String getRevisionHR(BundleLoader rev) {
    // A null loader or one without a bundle is reported as the system bundle.
    return rev != null && rev.bundle != null? rev.getSymbolicName(): "system bundle";
  }
  
  /**
   * Returns the human-readable message describing the failure.
   */
  synchronized String getHRMessage() {  
    // The message is built lazily once. The method is synchronized so concurrent first calls build
    // it only once.
    if(hrMessage == null) {
      initMessage();
    }
    return hrMessage;
  }

  
  /**
   * Returns the import that has failed to be resolved via
   * {@link #getCapability()} from the specified capability.
   */
  RequirementInfo getRequirement() {
    return imp;
  }
  
  /**
   * Returns the exported capability that has failed to
   * resolve the {@link #getRequirement() import}.
   */
  ExportedCapabilityInfo getCapability() {
    return exp;
  }
  
  /**
   * Returns the reason the import has failed to be resolved
   *  with the capability. Can be either of:<p>
   *  <ul>
   *  <li>{@link #CAPABILITY_MISSING}
   *  <li>{@link #CAPABILITY_NOT_MATCHING_REQUIREMENT}
   *  <li>{@link #NO_EXPORT_PERMISSION}
   *  <li>{@link #NO_IMPORT_PERMISSION}
   *  <li>{@link #RESOLVER_HOOK_ERROR}
   *  <li>{@link #CAPABILITY_FILTERED_BY_RESOLVER_HOOK}
   *  <li>{@link #CAPABILITY_EFFECTIVE_ACTIVE}
   *  <li>{@link #USES_CONSTRAINT_VIOLATION}
   *  <li>{@link #FRAGMENT_HOST_IMPORT_MISMATCH}
   *  <li>{@link #PROVIDER_NOT_RESOLVABLE_RESOLVER_HOOK}
   *  <li>{@link #PROVIDER_CHAIN_NOT_RESOLVABLE}
   *  <li>{@link #HOST_NOT_FOUND}
   *  <li>{@link #HOST_NOT_RESOLVABLE}
   *  <li>{@link #HOST_FILTERED_BY_HOOK}
   *  </ul>
   */
  int getReason() {
    return reason;
  }  
}
