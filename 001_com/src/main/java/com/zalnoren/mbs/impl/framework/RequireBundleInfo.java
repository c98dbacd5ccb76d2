/*
 * Models one Require-Bundle or fragment-host requirement as an OSGi BundleRequirement and wires it
 * to a providing bundle during resolution. The wire method picks candidates: an already wired
 * host, the system bundle, or a scan of the installed bundles. It orders the candidates by
 * descending version, puts already resolved bundles ahead of unresolved ones, lets resolver hooks
 * drop capabilities and hands each candidate in turn to wire0. wire0 records the wire, then either
 * continues resolving the requiring bundle or resolves the candidate first, and rolls the wire
 * back on failure. The other methods expose directives, attributes and DTOs to the wiring API.
 */
package com.zalnoren.mbs.impl.framework;

import com.zalnoren.mbs.impl.framework.protectedtypes.NonExpandableCollectionExt;
import com.zalnoren.util.hash.HashLongObjNS;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.Version;
import org.osgi.framework.hooks.resolver.ResolverHook;
import org.osgi.framework.wiring.BundleCapability;
import org.osgi.framework.wiring.BundleRequirement;
import org.osgi.framework.wiring.BundleRevision;
import org.osgi.resource.dto.RequirementDTO;
import org.osgi.resource.dto.RequirementRefDTO;

public final class RequireBundleInfo extends ResolveObj implements BundleRequirement {
  // if fragment - the host or requiring bundle
  // if bundle - the requiring bundle
  BundleLoader              requiringBundle;
  // valid if this is a fragment host declaration
  // the bundle which contains the Require-Bundle declaration
  BundleLoader              fragmentRequiringBundle;
  /**
   * Host requirement whose wire, once set, is reused by wire instead of searching; its version
   * range also narrows the bundle scan.
   */
  RequireBundleInfo         hostReq      = null;
  /**
   * When true, wire reuses the host wire without testing this requirement's version range against
   * it.
   */
  boolean                   hostReqWireChecked = false;
  boolean                   optional;
  boolean                   exported;
  Vector<String>                includes;
  Vector<String>                excludes;
  String                    bundle_symbolic_name;
  String                    requireClause;
  VersionRange              bundle_version;
  Hashtable<String, Object>           attributes;
  Map<String, String>             directives;
  // the bundle wired to this require
  BundleLoader              wired;
  // position of this require in the Require-Bundle manifest
  int                       manifestPos  = 0;
  
   /**
    * Lazily assigned DTO id, where -1 means unassigned, so getRefDTO and getDTO share one id once
    * either has run.
    */
   private int requirementId = -1;
  
  public String toString() {
    return "REQ: " + bundle_symbolic_name + " optional: " + optional; 
  }
  
  RequireBundleInfo(BundleLoader loader) {
    this.requiringBundle = loader;
  }
  
  /**
   * includes, excludes and attributes refer to the same objects as the source; requiringBundle,
   * directives, wire state and manifestPos keep their defaults.
   */
  RequireBundleInfo(RequireBundleInfo required) {
    this.optional = required.optional;
    this.exported = required.exported;
    this.includes = required.includes;
    this.excludes = required.excludes;
    this.bundle_symbolic_name = required.bundle_symbolic_name;
    this.bundle_version = required.bundle_version;
    this.attributes = required.attributes;
  }
  
  /**
   * Returns true when security is off; otherwise raises PackagesManager.permCheck under SYNCH for
   * the check and, in finally, lowers it and wakes waiters if waiting is positive, so the flag
   * clears even when the check throws.
   */
  boolean checkReqPerm(BundleImpl bundle, String bundle_symbolic_name, String action) {
    boolean res = true;
    if (Framework.useSecurity) {
      synchronized(PackagesManager.SYNCH) {
        PackagesManager.permCheck = true;
      }
      try {
        res = Framework.security.checkBundlePermission(bundle, bundle_symbolic_name, action);
      } finally {
        synchronized(PackagesManager.SYNCH) {
          PackagesManager.permCheck = false;
          if (PackagesManager.waiting > 0) {
            PackagesManager.SYNCH.notifyAll();
          }
        }
      }
    }
    return res;
  }

  /**
   * Returns a status whose problem is null on success; the prev arguments are passed unchanged to
   * wire0 and resolveHost.
   */
  ResolveStatus wire(int ind, Vector<BundleLoader> checked, BundleLoader prev, int prevResType, int prevInd, ResolveObj prevResolve, List<ResolverHook> hooks) {
    // A denied require permission fails at once and raises badReq, the highest failed requirement
    // index of the requiring bundle, to ind when ind is larger.
    if (!checkReqPerm(requiringBundle.bundle, bundle_symbolic_name, "require")) {
      if (ind > requiringBundle.badReq) {
        requiringBundle.badReq = ind;
      }
      return new ResolveStatus("required bundle: " + bundle_symbolic_name);
    }
    //try to satisfy this require
    Vector<Bundle> resolved = null;
    Vector<Bundle> unresolved  = null;
    BundleImpl resolvedB = null;
    BundleImpl unresolvedB = null;

    //check the possible hostReq wire
    if ((hostReq != null) && (hostReq.wired != null)) {
      BundleImpl bundle = hostReq.wired.bundle;
      // A missing bundle version counts as Version.emptyVersion (0.0.0) here and in the version
      // tests below.
      if (hostReqWireChecked || (bundle_version == null) || bundle_version.isIncluded(bundle.bundleVersion == null ? Version.emptyVersion : bundle.bundleVersion)) {
        return wire0(hostReq.wired, true, ind, checked, prev, prevResType, prevInd, prevResolve, hooks);
      }
      else {
        // A wired host outside this requirement's range fails without searching other bundles.
        return new ResolveStatus("required bundle: " + bundle_symbolic_name);
      }
    }
    
    //check the system bundle
    if ((bundle_symbolic_name == "system.bundle" || bundle_symbolic_name == "com.zalnoren.mbs.system_bundle") && 
        ((bundle_version == null) || bundle_version.isIncluded(BasicBundleImpl.FRAMEWORK_VER))) {
      // Both system-bundle names wire to the shared system loader, passed as already resolved.
      return wire0(BundleLoader.SYS_BUNDLE_LOADER, true, ind, checked, prev, prevResType, prevInd, prevResolve, hooks);          
    }
    
    //search all bundles
    synchronized(Framework.bundles) {
      HashLongObjNS bundles = Framework.bundles.bundles;
      bundleLoop:
      for (int count = 0, i = 0; count < bundles.count; i++) {
        // Slots are scanned in index order while count tallies the non-null ones, so the scan
        // stops once bundles.count entries are seen instead of running to the table's end.
        BundleImpl bundle;
        if ((bundle = (BundleImpl)(bundles.values[i])) != null) {//is not free
          count++;
          // A candidate must be real, installed, not a fragment, not the requiring bundle, and
          // carry the required symbolic name.
          if ((!bundle.isFakeBundle) && (bundle.state != Bundle.UNINSTALLED) && (bundle.loader.fragmentHost == null) &&
              (bundle != requiringBundle.bundle) && (bundle_symbolic_name == bundle.symbolicName)) {
            // Its name/version capability must pass matches, and its version must lie in this
            // range and in the host requirement's range when there is one.
            if (matches(bundle.loader.nvCap) && 
                (bundle_version == null || bundle_version.isIncluded(bundle.bundleVersion == null ? Version.emptyVersion : bundle.bundleVersion)) &&
                (hostReq == null || hostReq.bundle_version == null || hostReq.bundle_version.isIncluded(bundle.bundleVersion == null ? Version.emptyVersion : bundle.bundleVersion))) {
              if (checkReqPerm(bundle, bundle_symbolic_name, "provide")) {
                // Each group holds its first candidate alone in resolvedB or unresolvedB and
                // builds a vector only when a second arrives, in descending version: 1.0 then 3.0
                // gives [3.0, 1.0].
                if (bundle.loader.resolved == 2) {
                  if (resolved == null) {
                    if (resolvedB == null) {
                      resolvedB = bundle;
                    }
                    else {
                      resolved = new Vector<Bundle> (4);
                      if (bundle.bundleVersion.compareTo(resolvedB.bundleVersion == null ? Version.emptyVersion : resolvedB.bundleVersion) > 0) {
                        resolved.addElement(bundle);
                        resolved.addElement(resolvedB);
                      }
                      else {
                        resolved.addElement(resolvedB);
                        resolved.addElement(bundle);
                      }
                    }
                  }
                  else {
                    // A later candidate goes before the first entry with a lower version: 1.5 into
                    // [2.0, 1.0] loses to 2.0, beats 1.0 and gives [2.0, 1.5, 1.0]; a version
                    // lower than all is appended.
                    if (bundle.bundleVersion != null) {                      
                      for (int j = 0; j < resolved.size(); j++) {
                        BundleImpl tmp = ((BundleImpl)(resolved).elementAt(j));
                        if (bundle.bundleVersion.compareTo(tmp.bundleVersion == null ? Version.emptyVersion : tmp.bundleVersion) > 0) {
                          resolved.insertElementAt(bundle, j);
                          continue bundleLoop;
                        }
                      }
                      resolved.addElement(bundle);
                    }
                  }
                }
                else {
                  // An unresolved candidate qualifies when its loader is marked 1, as wire0 marks
                  // a bundle being resolved, or when canBeResolved reports no problem.
                  if (bundle.loader.resolved == 1 || Framework.packages.canBeResolved(bundle.loader, hooks).problem == null) {
                    if (unresolved == null) {
                      if (unresolvedB == null) {
                        unresolvedB = bundle;
                      }
                      else {
                        unresolved = new Vector<Bundle> (4);
                        if (bundle.bundleVersion.compareTo(unresolvedB.bundleVersion == null ? Version.emptyVersion : unresolvedB.bundleVersion) > 0) {
                          unresolved.addElement(bundle);
                          unresolved.addElement(unresolvedB);
                        }
                        else {
                          unresolved.addElement(unresolvedB);
                          unresolved.addElement(bundle);
                        }
                      }
                    }
                    else {
                      if (bundle.bundleVersion != null) {                      
                        for (int j = 0; j < unresolved.size(); j++) {
                          BundleImpl tmp = ((BundleImpl)(unresolved).elementAt(j));
                          if (bundle.bundleVersion.compareTo(tmp.bundleVersion == null ? Version.emptyVersion : tmp.bundleVersion) > 0) {
                            unresolved.insertElementAt(bundle, j);
                            continue bundleLoop;
                          }
                        }
                        unresolved.addElement(bundle);
                      }
                    }
                  }
                }
                // A singleton candidate that passed the checks ends the scan.
                if (bundle.single) break;
              }
            }
          }
        }
      }
    }
        
    ResolveStatus rstat = new ResolveStatus();
    BundleCapability exp;
    //wrap up the results
    NonExpandableCollectionExt<BundleCapability> caps = new NonExpandableCollectionExt<BundleCapability>();
    for (int i = 0; (resolved != null) && (i < resolved.size()); i++) {
      BundleImpl current = (BundleImpl)(resolved.get(i));
      exp = current.adapt(BundleRevision.class, false).getDeclaredCapabilities(BundleRevision.BUNDLE_NAMESPACE).get(0); 
      if (matches(exp)) {
        caps.addInner(exp);
      }
    }
    for (int i = 0; (unresolved != null) && (i < unresolved.size()); i++) {
      BundleImpl current = (BundleImpl)(unresolved.get(i));
      exp = current.adapt(BundleRevision.class, false).getDeclaredCapabilities(BundleRevision.BUNDLE_NAMESPACE).get(0);
      if (matches(exp)) {
        caps.addInner(exp);
      }
    }
    if (resolvedB != null) {
      exp = resolvedB.adapt(BundleRevision.class, false).getDeclaredCapabilities(BundleRevision.BUNDLE_NAMESPACE).get(0);
      if (matches(exp)) {
        caps.addInner(exp);
      }
    }
    if (unresolvedB != null) {
      exp = unresolvedB.adapt(BundleRevision.class, false).getDeclaredCapabilities(BundleRevision.BUNDLE_NAMESPACE).get(0);
      if (matches(exp)) {
        caps.addInner(exp);
      }
    }
    // An exception from the hooks, or an empty result for a mandatory requirement, fails with a
    // HookError status carrying the throwable.
    if (!(hooks == null || hooks.isEmpty())) {
      Throwable t = PackagesManager.callFilterMatches(hooks, this, caps);
      if (t != null || (caps.isEmpty() && !optional)) {
        return new ResolveStatus("HookError", t);
      }
    }
    // Bundles whose capability survived the hooks; vector candidates are tried only if listed
    // here.
    ArrayList<Bundle> capBs = new ArrayList<Bundle> (caps.size());
    for(Object cap: caps) {
      capBs.add(((BundleCapability)cap).getRevision().getBundle());
    }
    boolean found = false;
    // found notes whether any candidate existed before filtering; resolved bundles go first with
    // resolved true, so wire0 does not resolve them again, and the first success is returned.
    if (found = (resolved != null)) {
      for (int i = 0; i < resolved.size(); i++) {
        if (capBs.contains(resolved.get(i))) {
          rstat = wire0(((BundleImpl)(resolved.elementAt(i))).loader, true, ind, checked, prev, prevResType, prevInd, prevResolve, hooks);
          if (rstat.problem == null) return rstat;
        }
      }
    }
    else if (found = (resolvedB != null)) {
      rstat = wire0(resolvedB.loader, true, ind, checked, prev, prevResType, prevInd, prevResolve, hooks);
      if (rstat.problem == null) return rstat;
    }
    // Unresolved candidates follow with resolved false, so wire0 resolves each before continuing.
    if (unresolved != null) {
      found = true;
      for (int i = 0; i < unresolved.size(); i++) {
        if (capBs.contains(unresolved.get(i))) {
          rstat = wire0(((BundleImpl)(unresolved.elementAt(i))).loader, false, ind, checked, prev, prevResType, prevInd, prevResolve, hooks);
          if (rstat.problem == null) return rstat;
        }
      }
    }
    else if (unresolvedB != null) {
      found = true;
      rstat = wire0(unresolvedB.loader, false, ind, checked, prev, prevResType, prevInd, prevResolve, hooks);
      if (rstat.problem == null) return rstat;
    }
    //continue with the next stage
    if (optional) {
      return Framework.packages.resolveHost(requiringBundle, 3, ind + 1, 0, checked, prev, prevResType, prevInd, prevResolve, hooks);
    }
    
    if (!found) {
      //remember the first failed bundle, but not for fragments
      if (((PackagesManager.faildInd == -1) || (PackagesManager.faildInd > requiringBundle.checkedInd)) && (fragmentRequiringBundle == null)) {
        PackagesManager.faildInd = requiringBundle.checkedInd;
      }
      if (ind > requiringBundle.badReq) {
        requiringBundle.badReq = ind;
      }
    }
    return new ResolveStatus("required bundle: " + bundle_symbolic_name);
  }
  
  ResolveStatus wire0(BundleLoader wire, boolean resolved, int ind, Vector<BundleLoader> checked, BundleLoader prev, int prevResType, int prevInd, ResolveObj prevResolve, List<ResolverHook> hooks) {
    // unwireRequired cuts the exports and imports back to these counts on failure.
    int expInd = (requiringBundle.exportPackages != null) ? requiringBundle.exportPackages.size() : 0;
    int impInd = (requiringBundle.importPackages != null) ? requiringBundle.importPackages.size() : 0;
    Framework.packages.wireRequired(this, wire);
    ResolveStatus rstat;
    // From here the code uses the wired field. A candidate already resolved or already in checked
    // needs no resolution of its own, so the requiring bundle continues at ind + 1.
    if (resolved || checked.contains(wired)) {
      rstat = Framework.packages.resolveHost(requiringBundle, 3, ind + 1, 0, checked, prev, prevResType, prevInd, prevResolve, hooks);
    }
    else {
      // Otherwise init stores the caller's chain, the candidate is marked 1 and pushed on checked
      // at checkedInd, and resolveHost starts it at index 0 with the requiring bundle, 3 and ind
      // as its prev, prevResType and prevInd.
      init(prev, prevResType, prevInd, prevResolve);
      this.wired.checkedInd = checked.size();
      this.wired.resolved = 1;
      checked.addElement(this.wired);
      PackagesManager packages = Framework.packages;
      rstat = packages.resolveHost(this.wired, 3, 0, 0, checked, requiringBundle, 3, ind, this, hooks);
      // clear pairs with init and runs whether or not resolution succeeded.
      clear();
      // On failure the candidate is removed from checked at its recorded index and marked 0, so
      // later attempts treat it as unresolved again.
      if (rstat.problem != null) {
        checked.removeElementAt(this.wired.checkedInd);
        this.wired.resolved = 0;
        if (ind > requiringBundle.badReq) {
          requiringBundle.badReq = ind;
        }
      }
    }
    if (rstat.problem != null) {
      Framework.packages.unwireRequired(this, expInd, impInd);
    }
    return rstat;
  }
  
  /**
   * The map is made on first use, and a repeated key replaces its earlier value.
   */
  public void addDirective(String key, String value) {
    if (directives == null) {
      directives = new Hashtable<String, String>(3);
    }
    directives.put(key, value);
  }
    
  
  //// implements BundleRequirement   
  @Override
  public BundleRevision getRevision() {
    return requiringBundle;
  }
  
  @Override
  public boolean matches(BundleCapability capability) {
    // Capabilities other than ExportedCapabilityInfo, and requirements with no attributes, always
    // match.
    if (!(capability instanceof ExportedCapabilityInfo)) return true; //the framework or a user capability
    ExportedCapabilityInfo info = (ExportedCapabilityInfo)capability;
    if (attributes == null) return true;
    if (!attributes.isEmpty() && (info.attributes == null)) return false;
    Object targ;
    // Each requirement attribute except bundle-version and bundle-symbolic-name must equal the
    // capability's value for that key.
    for (String key : attributes.keySet()) {
      if ("bundle-version".equals(key) || key.equals("bundle-symbolic-name")) continue;
      targ = info.attributes.get(key);
      if (!attributes.get(key).equals(targ)) return false;
    }
    
    //match the mandatory
    String key;
    // Each mandatory capability attribute, with the same two keys skipped, must be present and
    // equal in this requirement: mandatory [vendor] against a requirement without vendor fails.
    for (int i = 0; (info.mandatory != null) && (i < info.mandatory.size()); i++) {
      key = info.mandatory.get(i);
      if ("bundle-version".equals(key) || key.equals("bundle-symbolic-name")) continue;
      targ = info.attributes.get(key);
      if (!targ.equals(attributes.get(key))) return false;
    }
    return true;
  }
  
  @Override
  public String getNamespace() {
    return BundleRevision.BUNDLE_NAMESPACE;
  }
  
  @Override
  public Map<String, String> getDirectives() {
    // The returned view is read-only but shows later addDirective calls.
    if (directives == null) directives = new Hashtable<String, String>(1);
    return Collections.unmodifiableMap(directives);
  }
  
  @Override
  public Map<String, Object> getAttributes() {
    // Returns the shared RequirementInfo.EMPTY_MAP instead of this requirement's attributes.
    return RequirementInfo.EMPTY_MAP;
  }
  
  /**
   * Each attribute value is stored in its toString form; with no attributes the map is empty.
   */
  public Map<String, Object> getAttributesCopy() {
    Map<String, Object> copied = new Hashtable<String, Object>(4);
    if (attributes != null) {
      for(String key: attributes.keySet()) {
        copied.put(key, attributes.get(key).toString());
      }
    }
    return copied;
  }
  
  @Override
  public BundleRevision getResource() {
    return requiringBundle;
  }
  
///// implements BundleRequirement end
  
  void createFilter() {
    // Both maps are created if absent, and the filter directive is built from the attributes and
    // the required symbolic name.
    if (attributes == null) attributes = new Hashtable<String, Object>(1);
    if (directives == null) directives = new Hashtable<String, String>(1);
    directives.put("filter", Util.createFilter(attributes, true, BundleRevision.BUNDLE_NAMESPACE, bundle_symbolic_name, null));
  }  
  
 
  /**
   * The resource id is that of the requiring bundle's loader.
   */
  RequirementRefDTO getRefDTO() {
    if (requirementId == -1) {
        requirementId = DTOUtil.getNextId();
    }
    RequirementRefDTO reqRefDTO = new RequirementRefDTO();
    reqRefDTO.requirement = requirementId;
    reqRefDTO.resource = ((BundleLoader)this.getRevision()).getResourceId();
    return reqRefDTO;
}

RequirementDTO getDTO() {
    if (requirementId == -1) {
        requirementId = DTOUtil.getNextId();
    }
    RequirementDTO reqDTO = new RequirementDTO();
    reqDTO.id = requirementId;
    reqDTO.resource = ((BundleLoader)this.getRevision()).getResourceId();
    reqDTO.namespace = BundleRevision.BUNDLE_NAMESPACE;
    // Attributes come from getAttributes, so the DTO holds the converted EMPTY_MAP, not this
    // requirement's own attributes.
    reqDTO.attributes = (Map) DTOUtil.convertToDTOType(getAttributes());
    reqDTO.directives = (Map) DTOUtil.convertToDTOType(getDirectives());
    return reqDTO;
}

}
