/*
 * Holds the storage state of one installed bundle: file names, checksum, location bytes,
 * directories and a list of version records. The records are searched newest first, and
 * clearVersionRecs closes each record's archive before emptying the list.
 */
package com.zalnoren.mbs.impl.framework.module.storage.file;

import com.zalnoren.mbs.impl.framework.BundleImpl;
import com.zalnoren.util.time.Time;

import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

public final class BundleRec {
    
    BundleRec(BundleImpl bundle) {
        this.b = bundle;
        Time.getTick();
    }
    
    /**
     * Scans from the end, so if two records share a version number, the later-added one is
     * returned; null when none matches.
     */
    BundleVersionRec getBundleVersionRec(short ver) {    
        for (int i = elements.size() - 1; i >= 0; i--) {
            BundleVersionRec rec = (BundleVersionRec)elements.elementAt(i);
            if (rec.ver == ver) {
                return rec;      
            }
        }
        return null;
    }
    
    /** Get the last added version record. */
    BundleVersionRec getLastBundleVersionRec() {
        // Vector.lastElement throws NoSuchElementException when the list is empty.
        return (BundleVersionRec)elements.lastElement();
    }
    
    public void clearVersionRecs() {
        for (int i = elements.size() - 1; i >= 0; i--) {
            BundleVersionRec rec = (BundleVersionRec)elements.elementAt(i);
            rec.jar.close();
        }
        elements.removeAllElements();
    }
            
    /**
     * Version records in the order they were added; capacity starts at 2 and grows by 3.
     */
    Vector elements = new Vector(2, 3);
    String absFileName; // internal storage handling
    BundleImpl b;
    String fileName; // internal storage handling
    /**
     * -1 is the value before any checksum is set.
     */
    long crc = -1L; // internal storage handling
    byte[] locationb; // file name handling
    int stateIndex;
    File jar = null;
    String storageRoot;
    boolean fromFile; // from where the bundle is installed:
    public boolean inTrustedStorage = false;
    Hashtable compileDirs = null;
    boolean tryToInitCompileDirs = true;
    File dataDir;

}
