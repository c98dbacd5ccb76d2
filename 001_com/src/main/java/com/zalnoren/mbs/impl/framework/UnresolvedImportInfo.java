package com.zalnoren.mbs.impl.framework;

import java.util.Hashtable;

/**
 *  Info about unresolved imports
 */
public final class UnresolvedImportInfo {
  /** the import package name */
  String name;
  /** the loader of the bundle importer */
  BundleLoader importer;
  /** the loader of the host bundle of the bundle importer, if this bundle is a 
   * fragment bundle; null otherwise */
  BundleLoader fragmentImporter;
  /** the corresponding import from the host bundle of the
   * bundle importer of this import, if this import belongs to a fragment;
   * null otherwise */
  UnresolvedImportInfo hostImport;
  /** if true, the import wiring of the corresponding hostImport or any of its
   * chained hostImports is checked and the flag is set to true for all of them */
  boolean hostImportWireChecked = false;
  /** the version range if any */
  VersionRange version;
  /** <code>false</code> if not optional */
  boolean optional;
  /** true if dyn imp */
  boolean dyn;
  /** <code>true</code> if wildcard */
  boolean wildcard;
  /** true if required */
  boolean required;
  /** the symbolic name of the bundle to import from */
  String bundle_symbolic_name;
  /** the version range of the bundle to import from */
  VersionRange bundle_version;
  /** attributes of import */
  Hashtable attributes;
  /** the corresponding wire to an export */
  ExportedPackageInfo wired;
  /** the wired export if the package is required */
  ExportedPackageInfo ownRequiredExp;
  /** state of wire */
  int wirePState = 0;
  /** set to true if resolved */
  boolean resolved = true;
  /** error counter */
  int errCounter = 0;
  /** next in chain of imports */
  UnresolvedImportInfo next;
  /** the requirement view of this import, made by BundleLoader.requirementOf */
  RequirementInfo requirement;

  UnresolvedImportInfo(BundleLoader importer) {
    this.importer = importer;
  }

  /**
   * A dynamic import already wired to the given export, named after it.
   */
  UnresolvedImportInfo(BundleLoader loader, ExportedPackageInfo e) {
    this.importer = loader;
    wired = e;
    dyn = true;
    name = e.name;
  }

  /**
   * A dynamic import under a new name that inherits the parent's importer, version and bundle
   * constraints, and starts unresolved.
   */
  UnresolvedImportInfo(UnresolvedImportInfo parent, String name) {
    this.name = name;
    importer = parent.importer;
    fragmentImporter = parent.fragmentImporter;
    version = parent.version;
    dyn = true;
    resolved = false;
    bundle_symbolic_name = parent.bundle_symbolic_name;
    bundle_version = parent.bundle_version;
    attributes = parent.attributes;
  }

  /** wire ctor*/
  UnresolvedImportInfo(ExportedPackageInfo wire){
    name = wire.name;
    importer = wire.exporter;
    // The range runs from the export's version upward with no upper limit; with no export version,
    // version stays null.
    if(wire.version != null) version = new VersionRange(wire.version, true, VersionRange.MAX_VALUE, true);
  }

  /** copy ctor of import */
  UnresolvedImportInfo(UnresolvedImportInfo imp) {
    name = imp.name;
    version = imp.version;
    dyn = imp.dyn;
    bundle_symbolic_name = imp.bundle_symbolic_name;
    bundle_version = imp.bundle_version;
    attributes = imp.attributes;
    optional = imp.optional;
    wildcard = imp.wildcard;
  }

  public String toString() {
    // A wire with a null exporter is shown as the system bundle.
    return "import " + name + (wired == null ? " not_resolved" : " wired to " +
                               (wired.exporter == null ? "sysbundle" : wired.exporter.bundle.toString()));
  }
}
