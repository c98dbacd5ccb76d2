package com.zalnoren.mbs.impl.framework.module.storage.file;

import com.zalnoren.mbs.framework.flash.FileListener;
import com.zalnoren.mbs.impl.framework.ArchiveParser;
import com.zalnoren.mbs.impl.framework.FWLog;
import com.zalnoren.mbs.impl.framework.FwImplAccess;
import com.zalnoren.util.hash.HashIntObjS;

import java.io.File;

public final class BundleVersionRec implements FileListener {
    
    BundleVersionRec(String archivesPart, ArchiveParser ap, short ver, 
            String archivesPartRam, BundleRec rec) {
        this.ap = ap;
        this.archivesPart = archivesPart;
        this.ver = ver;
        this.archivesPartRam = archivesPartRam;
        this.rec = rec;
    }
    
    void addSubJar(int index, Object subjar) {
        if (subjars == null) {
            subjars = new HashIntObjS(3);
        }
        subjars.put(index, subjar);
    }
    
    Object getSubJar(int index) {
        return (subjars != null)? subjars.get(index): null;
    }
    
    short ver;
    ArchiveParser ap;
    PZipFile jar = null;
    String archivesPart = null;
    File dataDir = null;
    String nativePart = null;
    // nested (sub) jars by index
    HashIntObjS subjars = null;
    String archivesPartRam = null;
    File dataDirRam = null;
    int subJarIndex;
    BundleRec rec = null;

    /**
     * Swaps in the flushed file as the new archive for the whole jar (subJarIndex -1) or one
     * nested jar, then updates the bundle class path from the old path to the new archive path.
     */
    public void flushed(final File file) {
        try {
            PZipFile zip;
            if (subJarIndex == -1) {
                zip = jar;
                // The swap happens under the BundleRec lock, and waiters on rec are woken only for
                // the main jar.
                synchronized (rec) {
                    jar = new PZipFile(file, false);
                    try {
                        rec.notify();
                    } catch (Exception ex) { /* ignore */ }
                }
            } else {
                zip = (PZipFile)subjars.get(subJarIndex);
                synchronized (rec) {
                    subjars.put(subJarIndex, new PZipFile(file, false));
                }
            }
            // The old path is taken from the replaced zip; the new one comes from the archive that
            // replaced it.
            FwImplAccess.updateBCP(rec.b, zip.getAbsolutePath(), 
                    (subJarIndex == -1 ? jar : (PZipFile)subjars.get(subJarIndex)).getAbsolutePath());
            boolean ok = false;
            // The old zip is deleted here only if nothing is using it; otherwise deleteEnabled
            // leaves it to its last user.
            synchronized (zip) {
                zip.deleteEnabled = true;
                if (zip.usage == 0) {
                    ok = true;
                }
            }
            if (ok) {
                StorageImpl.deleteZip(zip);
            }
        } catch (Exception e) {
            // Any failure is only logged, so the old archive may stay in place.
            if (FWLog.LVL >= 2) {
                FWLog.instance.warning(0L, "Problems with flush", e);
            }
        }
    }
}
