package com.zalnoren.mbs.impl.framework;

/**
 * Holds a temporary resolving change so that it can be rolled back
 * after a failed resolution
 */
public final class TmpResolvingChange {
  /** the loader whose imports have been resolved */
  BundleLoader loader;
  /** the corresponding resolved import */
  UnresolvedImportInfo imp;
  /** the size of the import packages */
  int impSize;
  /** the size of the export packages */
  int expSize;

  /** 1: restore import wiring */
  int type;

  /** Changes stored for loader */
  TmpResolvingChange(BundleLoader loader) {
    this.loader = loader;
    // Records the current list sizes so that entries added after this point can be told apart; a
    // null list counts as zero.
    impSize = (loader.importPackages == null) ? 0 :
                                                loader.importPackages.size();
    expSize = (loader.exportPackages == null) ? 0 :
                                                loader.exportPackages.size();
  }

  /** Changes stored for import wiring */
  TmpResolvingChange(UnresolvedImportInfo imp) {
    this.imp  = imp;
    // Only type 1 changes anything on rollback; a loader-based change leaves type at 0, where
    // rollback does nothing.
    type = 1;
    // Marks the import as taken with the NULL_EXP placeholder until rollback clears it to null.
    imp.wired = ExportedPackageInfo.NULL_EXP;
  }

  void rollback() {
    switch (type) {
      case 1:
        imp.wired = null;
        break;
      default:
        break;
    }
  }
}
