package com.zalnoren.mbs.impl.framework.module.storage.file;

import com.zalnoren.mbs.impl.framework.FWLog;
import com.zalnoren.mbs.impl.framework.Framework;
import com.zalnoren.mbs.impl.framework.module.storage.Util;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.time.Time;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.ZipFile;

/**
 * In order to save resource consumption we can use this simple ZIP file
 * analogue. Functionality of getting specified ZipEntry in synchronized methods
 * is most important here.
 */
final class PZipFile {

    // appropriate limitation of opened zip files
    static void closeOpenedZips() {
        // Runs from the end because close() removes each entry from openZips.
        if (openZips != null) {
            for (int i = openZips.size() - 1; i >= 0; i--) {
                ((PZipFile) openZips.elementAt(i)).close();
            }
        }
    }

    /**
     * synchronization object. 
     */
    Object synch;

    // the file represented by this PZipFile
    File file;

    // the zip file - lazily initialized
    ZipFile zip;

    // true if for some reason this ZipFile is closed
    boolean closed;

    // true if usage of ram is enabled and this file
    // should be placed to ram
    boolean inRam;

    // used to monitor the usage of this file.
    // when there are active readers this file's zip
    // should not be unzipped/deleted
    long usage;

    // used to monitor if this file needs to be deleted
    boolean deleteEnabled;

    /** bundle location - used in log messages */
    String bundleLoc = null;
    
    /** 1 - directory, 2 - archive, 0 unknown */
    int directory = 0;
    
    // maximum count of opened zip files, 0 means no limitation
    static int limit;
    /**
     * Created only when limit > 0, and it then doubles as the shared lock for every PZipFile.
     */
    static Vector openZips; // list of opened zips

    static {
        try {
            // A missing or non-numeric value leaves limit at 0, which means no cap is applied.
            String slimit = Framework.sysprops.getProperty("mbs.storage.maxOpened");
            if(slimit != null) {
                limit = Integer.parseInt(slimit);
                if (limit > 0) {
                    openZips = new Vector(limit);
                }
            }
        } catch (NumberFormatException nfe){}
    }

    // creates a PZipFile
    PZipFile(File file) {
        // With a cap every instance locks the shared list, because opening one zip may close
        // another.
        synch = limit > 0 ? openZips : this;
        this.file = file;
        inRam = limit > 0;
    }
    
    PZipFile(File file, boolean dir) {
        this(file, false, dir);
    }

    // create a PZipFile
    PZipFile(File file, boolean inram, boolean dir) {
        synch = limit > 0 ? openZips : this;
        this.file = file;
        inRam = inram || limit > 0;
        directory = dir ? 1 : 2;
    }

    boolean isDir() {
        if (directory == 0) {
            synchronized (synch) {
                if (directory == 0) {
                    directory = file.isDirectory() ? 1 : 2;
                }
            }
        }
        return directory == 1;
    }
    
    String getName() {
        return file.getPath();
    }

    public String toString() {
        String path = file.getAbsolutePath();
        if (!Util.fileSeparatorIsSlash) {
            path = path.replace(File.separatorChar, '/');
        }
        return path;
    }

    String getAbsolutePath() {
        return StorageImpl.getCanonicalPath(file); // normalize path of the file
    }

    void close0(boolean closeUsage) {
        // If zip.close throws, finally still clears zip before the early return. closeUsage=false
        // only releases the handle so it can be reopened later, while true marks the file closed
        // for good.
        if (!closed && zip != null) {
            try {
                zip.close();
            } catch (Exception ioExc) {
                return;
            } finally {
            	if (openZips != null && closeUsage) { // appropriate limitation of the opened zip files
                    openZips.removeElement(this);
                }
                zip = null;
                closed = closeUsage;
            }
        }
    }

    /** Closes zip and frees zip resources */
    public void close() {
        synchronized (synch) {
            close0(true);
        }
    }

    public Enumeration entries() throws IOException {
        synchronized (synch) {
            openNS();
            return zip.entries();
        }
    }

    public PZipEntry getEntry(String name) throws IOException {
        synchronized (synch) {
            openNS();
            // The result is null when the entry does not exist. The lookup is done twice, and the
            // second result is the one that gets wrapped.
            return zip.getEntry(name) == null ? null : new PZipEntry(zip.getEntry(name));
        }
    }

    private void openNS() throws IOException {
        if (closed) {
            throw new IllegalStateException(NLS.fmt("{0} has already been closed", getName()));
        }
        // A directory needs no ZipFile, so callers in directory mode find zip still null.
        if (directory == 1) {
            return;
        }
        if (zip == null) {
            if (directory == 0 && file.isDirectory()) {
                directory = 1;
                return;
            }
            if (!file.exists()) {
                throw new IOException(NLS.fmt("The archive {0} doesn't exist!", file));
            }
            directory = 2;
            long startup = FWLog.storage ? Time.getTick() : 0;
           	if (limit > 0) { // appropriate limitation of the opened zip files
           		boolean check;
				// When the cap is reached, the first zip with no active readers is evicted. If
				// every open zip is in use, the open fails instead of going over the limit.
				if (check = limit == openZips.size()) { // search whether may close unused opened zip
           			for (int i = 0; i < limit; ++i) {
						PZipFile toClose = (PZipFile) openZips.elementAt(i);
						if (toClose.usage == 0) { // found unused zip file
							toClose.close0(false); // close it
				            openZips.removeElementAt(i);
				            check = false;
				            break;
						}
					}
           		}
            	if (check) {
            		throw new IOException("Can't open zip file: file descriptors limit reached! ");
            	}
            }
            zip = new ZipFile(file);
            if (limit > 0) { // appropriate limitation of the opened zip files
                openZips.addElement(this);
            }
            closed = false;
            if (FWLog.storage) {
                if (bundleLoc != null) {
                    FWLog.instance.measure(NLS.fmt(
                            "[Storage] Opening ZipFile: {0} took: {1}",
                    		bundleLoc, String.valueOf((Time.getTick() - startup))), false);
                } else {
                    FWLog.instance.measure(NLS.fmt(
                    		"[Storage] Opening ZipFile: {0} took: {1}",
                    		getName(), String.valueOf((Time.getTick() - startup))), false);
                }
            }
        }
    }

    /** Gets an InputStream for reading the contents of the specified zip entry */
    public InputStream getInputStream(PZipEntry zipEntry) throws IOException {
        synchronized (synch) {
            openNS();
            if (StorageImpl.ramDir != null && inRam) {
                // usage counts open readers. The ZipEntryInputStream wrapper must balance it,
                // because while usage > 0 eviction skips this zip.
                usage++;
            } else if (limit > 0) { // appropriate limitation of the opened zip files
            	usage++;
            }
        }
        // The stream is obtained outside the lock, so a concurrent close could clear zip in the
        // meantime.
        InputStream is = zip.getInputStream(zipEntry.zipEntry);
        if ((StorageImpl.ramDir != null && inRam) || limit > 0) {// appropriate limitation of the opened zip files
            return new ZipEntryInputStream(this, is);
        } else {
            return is;
        }
    }

}
