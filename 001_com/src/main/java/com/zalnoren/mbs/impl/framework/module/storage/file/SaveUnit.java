/*
 * Holds, in one object, the seven values passed to its constructor (a storage root and relative
 * name, a listener, a file, a data-file flag, a version record and a sub-jar index).
 */
package com.zalnoren.mbs.impl.framework.module.storage.file;

import com.zalnoren.mbs.framework.flash.FileListener;

import java.io.File;

final class SaveUnit {
    String storageRoot;
    String relativeName;
    FileListener listener;
    File tmp;
    boolean dataFile;
    BundleVersionRec bvr;
    int subJarIndex;

    /**
     * Stores each argument unchecked, so null is kept as given; the fields are neither final nor
     * private, so code in this package can change them later.
     */
    SaveUnit(String storageRoot, String relativeName, FileListener listener, File tmp, boolean dataFile, BundleVersionRec bvr, int subJarIndex){
        this.storageRoot = storageRoot;
        this.listener = listener;
        this.relativeName = relativeName;
        this.tmp = tmp;
        this.dataFile = dataFile;
        this.bvr = bvr;
        this.subJarIndex = subJarIndex;
    }
}
