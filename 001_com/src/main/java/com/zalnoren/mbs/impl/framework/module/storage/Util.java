package com.zalnoren.mbs.impl.framework.module.storage;

import com.zalnoren.mbs.impl.framework.Buffer;
import com.zalnoren.mbs.impl.framework.FWLog;
import com.zalnoren.util.hash.Key;
import com.zalnoren.util.propertiesfile.NLS;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;
import java.util.zip.CRC32;

/** This class contains a set of functions that are used by other storage classes. */
public final class Util {
    
    /**
     * Converts both '/' and '\\' to the platform separator; the separator itself is left as is, so
     * "a/b\\c" becomes "a\\b\\c" on Windows and "a/b/c" on Unix.
     */
    public static final String fixFileSeparators(String dir) {  
        if (!fileSeparatorIsSlash) {
            dir = dir.replace('/', File.separatorChar);
        }
        if (!fileSeparatorIsBackSlash) {
            dir = dir.replace('\\', File.separatorChar);
        }
        return dir;
    }
    
    public static boolean fileSeparatorIsSlash = File.separatorChar == '/';
    public static boolean fileSeparatorIsBackSlash = File.separatorChar == '\\';
    
    /** Open stream for read, if there is such file. The openURL returns information
     * depending not only on name but on protocol too (file:, http:, ftp:, etc.) Note:
     * if the URL cannot be opened, the method will look up for file, whose name
     * starts with the 'path'. It always returns the newest file. */
    public static final InputStream openURL(String location) throws IOException {
        try {
            URL url = new URL(location);
            if (FWLog.bundles && (FWLog.LVL >= 4)) {
                FWLog.instance.debug(0L, NLS.fmt("After valid URL create: {0}", location), null);
            }
            return url.openStream();
        } catch (IOException exc) {
            // Falls back to a file search only for malformed URLs or locations that are not plain
            // http, ftp or file URLs; for those three the original IOException is rethrown.
            if (exc instanceof MalformedURLException || (!location.startsWith("http://") &&
                    !location.startsWith("ftp://") && !location.startsWith("file:///"))) {
                File file = findFile(location, false);
                if (file != null) {
                    try {
                        return new FileInputStream(file);
                    } catch (Exception exc1) {
                        // A failure to open the found file rethrows the original URL error, not
                        // the file error.
                        throw exc;
                    }
                }
            }
            throw exc;
        }
    }
    
    /** Return the newest file or directory or null, which name starts with the
     * file or directory name given as argument. It is possible to use abbreviated
     * names of install locations. */
    public static File findFile(String incompleteName, boolean allowDir) {
        // An exact file, or any existing entry when allowDir is set, wins before any prefix
        // search.
        File latestFile = new File(incompleteName);
        // Check if file or directory is entered properly:
        if ((allowDir && latestFile.exists()) || latestFile.isFile()) {     
            return latestFile;
        }
        // extract the searched for pattern:
        incompleteName = latestFile.getName();
        File parentDir = latestFile.getParentFile();
        if (parentDir == null) {
            // A bare name with no parent is searched in the current working directory.
            parentDir = new File(".");
        }
        latestFile = null;
        if (parentDir.isDirectory()) {
            // List all files and directories from parent directory:
            File[] directoryListing = parentDir.listFiles();
            File file = null;
            String name = null;
            long latestTime = 0;
            long time = 0;
            // search for the newest matching entry:
            for (int i = 0; i < directoryListing.length; i++) {
                file = directoryListing[i];
                if ((allowDir && file.exists()) || file.isFile()) {
                    name = file.getName();
                    // Only an entry strictly newer than the best so far replaces it, so of equal
                    // timestamps the first listed wins; an entry with lastModified 0 never
                    // matches.
                    if (name.startsWith(incompleteName) && 
                            (time = file.lastModified()) > latestTime) {
                        latestFile = file;
                        latestTime = time;
                    }
                }
            }
        }
        if (FWLog.storage && (FWLog.LVL >= 4) && latestFile != null) {
            FWLog.instance.debug(0L, NLS.fmt("[Storage] Install with incomplete name: {0}", 
                    latestFile.getAbsolutePath()), null);
        }
        return latestFile;
    }
    
    /** Returns bytes for location store. The location is encoded in UTF-8;
     * if a second location is given, it follows after a tab character.
     * The result is terminated with the character '0'.
     * @param location is bundle installation location  
     * @param location2 optional second location, may be null */
    public static byte[] getLocationBytes(String location, String location2) { 
        // First pass only counts bytes so the array can be sized exactly: ASCII 1..0x7F takes 1
        // byte, up to 0x7FF (and NUL) takes 2, the rest take 3.
        int strlen = location.length();
        int utflen = 0;
        for (int c, i = 0; i < strlen; i++) {
            c = location.charAt(i);
            if ((c >= 0x0001) && (c <= 0x007F)) {
                utflen++;
              } else if (c > 0x07FF) {
                utflen += 3;
              } else {
                utflen += 2;
              }
        }
        int strlen2 = 0;
        if (location2 != null) {
            // One byte for the tab separator between the two locations.
            utflen++;
            strlen2 = location2.length();
            for (int c, i = 0; i < strlen2; i++) {
                c = location2.charAt(i);
                if ((c >= 0x0001) && (c <= 0x007F)) {
                    utflen++;
                  } else if (c > 0x07FF) {
                    utflen += 3;
                  } else {
                    utflen += 2;
                  }
            }
        }
        // One extra byte for the '0' end marker; "ab" with no second location gives {'a','b','0'}.
        byte[] locationb = new byte[utflen+1];    
        int pos = writeUTFLocation(locationb, location, strlen, 0);
        if (location2 != null) {
            locationb[pos++] = (byte)('\t'); // \t
            pos = writeUTFLocation(locationb, location2, strlen2, pos);
        }
        // The end marker is the ASCII digit '0', not a zero byte.
        locationb[pos] = (byte)('0'); // end marker
        return locationb;
    }
        
    // writes long location in UTF-8; 
    // zeros are replaced by 0xc080 (for prefix of 0x00 as in Java)
    static int writeUTFLocation(byte[] locationb, String location,  
                                int strlen, int pos) {
        for(int c, i = 0; i < strlen; i++) {
            c = location.charAt(i);
            if ((c >= 0x0001) && (c <= 0x007F)) {
                locationb[pos++] = (byte)(c);
            } else if (c > 0x07FF) {
                locationb[pos++] = (byte)(0xE0 | ((c >> 12) & 0x0F));
                locationb[pos++] = (byte)(0x80 | ((c >>  6) & 0x3F));
                locationb[pos++] = (byte)(0x80 | ((c >>  0) & 0x3F));
            } else {
                locationb[pos++] = (byte)(0xC0 | ((c >>  6) & 0x1F));
                locationb[pos++] = (byte)(0x80 | ((c >>  0) & 0x3F));
            }
        }
        return pos;
    }
    
    static final byte[] BID = {(byte)98, (byte)105, (byte)100}; //"bid".getBytes()
    
    /**
     * Builds "bid" followed by the decimal id, e.g. 42 gives "bid42"; a negative id is not handled
     * by the digit loop.
     */
    public static Key getKey(long bid) {
        int length = 1;
        // Counts digits by dividing; 0 still yields one digit.
        for (long org = bid / 10; org > 0; org /= 10) {
            length++;
        }
        int len = BID.length;
        byte bidbytes[] = new byte[length + len]; 
        //'b', 'i', 'd' are prefix that will keep unique this key 
        System.arraycopy(BID, 0, bidbytes, 0, BID.length);
        for (long org = bid, i = length - 1; i > -1; i--) {
            // Digits are filled from the last position backwards.
            bidbytes[len + (int)i] = (byte)('0' + (org % 10));
            org /= 10;
        }
        return new Key(new String(bidbytes), bidbytes);
    }
    
    // Implementation is based on java.util.zip.CRC32;
    public static final long getCRC(InputStream input) throws IOException { 
        CRC32 crc32 = new CRC32();
        Buffer buf = Buffer.getBuffer();
        byte[] copyBuffer = buf.buff;
        try {
            // A read of 0 also ends the loop, not only -1.
            for (int count; (count = input.read(copyBuffer)) > 0;) {
                crc32.update(copyBuffer, 0, count);
            }
            return crc32.getValue();
        } finally {
            // The shared buffer is returned even when reading fails.
            buf.freeBuffer();
        }
    }
    
    /** Find # of decimal digits needed to store value */
    public static final int countDigits(long num) {
        int count = 0;
        while ((num /= 10) != 0) { 
            count++;
        }
        return count + 1;
    }
    
    /**
     * Writes digits right to left ending at index and returns the position just before the first
     * digit, so callers reserve countDigits(value) bytes first; 120 at index 5 fills 3..5 and
     * returns 2.
     */
    public static final int writeLong(long value, byte[] dest, int index) {
        if (value != 0) {
            for (; value != 0; value /= 10) {
                dest[index--] = (byte)(value % 10 + '0');
            }
        } else {
            dest[index--] = (byte)('0');
        }
        return index;
    }
    
    public static boolean saveFile(InputStream source, OutputStream dest) 
            throws IOException {
        return saveFile(source, dest, true, null);
    }
    
    public static final boolean saveFile(InputStream source, OutputStream dest, 
            boolean close) throws IOException {
        return saveFile(source, dest, close, null);
    }
    
    public static final boolean saveFile(InputStream source, OutputStream dest, 
            boolean close, CRC32 crc32) throws IOException {
        Buffer bf = Buffer.getBuffer();
        try {
            byte[] buf = bf.buff;
            int n = source.read(buf);
            // Reads until -1; an EOFException from the stream is taken as a normal end.
            while (n >= 0) {
                if (crc32 != null) {
                    crc32.update(buf, 0, n);
                }
                dest.write(buf, 0, n);
                n = source.read(buf);
            }
        } catch (EOFException e) {
        } finally {
            bf.freeBuffer();
            // Flushes even after a failed copy; with close set, dest is closed even if closing
            // source throws.
            dest.flush();
            if (close) {
                try {
                    source.close();
                } finally {
                    dest.close();
                }
            }
        }
        // Always true; failures surface only as IOException.
        return true;
    }
    
    /**
     * Returns the canonical file storage root (default "storage") and, if set, the RAM root; null
     * when neither resolves.
     */
    public static String[] getStorageRoots0() {
        String dir = null;
        Vector roots = null;
        try {
            // file system storage root:
            dir = new File(Util.fixFileSeparators(
                    System.getProperty("mbs.storage.root", "storage"))).
                    getCanonicalPath();
            if (roots == null) {
                roots = new Vector(1, 1);
            }
            roots.addElement(dir);
        } catch (IOException ioe) { }
        // optional RAM storage root:
        try {
            dir = System.getProperty("mbs.storage.ramroot");
            if (dir != null) {
                dir = new File(Util.fixFileSeparators(dir)).getCanonicalPath();
                if (roots == null) {
                    roots = new Vector(1);
                }
                roots.addElement(dir);
            }
        } catch (IOException ioe) { }
        if (roots != null) {
            String[] result = new String[roots.size()];
            roots.copyInto(result);
            return result;
        }
        return null;
    }
}
