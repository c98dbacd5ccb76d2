package com.zalnoren.mbs.framework.storage;

import com.zalnoren.util.hash.Key;
import com.zalnoren.util.hash.XProperties;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Dictionary;
import java.util.Vector;

import org.osgi.framework.Bundle;

/**
 * Storage is the interface implemented by the framework class for bundle
 * storage access.
 */
public interface Storage {
  /**
   * These flags are single bits so several state files can be ORed together for deleteStateFiles.
   */
  public static final int FRAMEWORK_STATE = 0x00000001;
  /**
   * Each constant selects one state file for getProperties and the state file streams.
   */
  public static final int START_LEVEL = 0x00000002;
  public static final int ADMIN_PERMISSIONS = 0x00000004;
  public static final int COND_PERMS = 0x00000008;
  /**
   * RESMAN takes 0x40, so 0x20 is not used by these constants.
   */
  public static final int RESMAN = 0x00000040;
  /**
   * Keep new flags on distinct bits, or one flag would select another's file.
   */
  public static final int SAVE_CERTS = 0x00000010;

  /**
   * Returns the persistent record assigned to the bundle.
   * 
   * @param bundle the bundle for which the record is returned. 
   */
  public Object getRec(Bundle bundle);
  
  /**
   * Saves a jar file into the local storage.
   * @param location the bundle location
   * @param is 
   *            the InputStream to read the jar file from
   * @return the new version number for the jar
   * @throws IOException 
   *            when error occurs
   */
  public short addJar(String location, InputStream is, Object token,
      boolean lazy, String trustedPrivateKeyAlias, boolean removeExisting, boolean copyFile,
      String trustedCertsPrefix, boolean isTransient)
    throws IOException;

  /**
   * Like addJar but takes the jar as a byte array, with a caller-chosen bundle id.
   */
  public short loadBundle(
    Object id, String name, Key key, byte[] b, int x, String trustedPrivateKeyAlias,
    boolean lazy, boolean removeExisting, String trustedCertsPrefix, boolean useReference, long bid)
    throws IOException;

  /**
   * Deletes the jar archives of the bundle.
   * @param bundle the bundle to operate on
   * @param first the jar record id of the first bundle archive to delete
   * @param sync if true delete synchronously
   * @throws IOException when error occurs
   */
  public void delJars(Object bundle, short first, boolean sync)
    throws IOException;

  /**
   * Returns the manifest for the <code>bundle</code> from the currently used
   * jar.
   * @param bundle the bundle the operations should be performed for
   * @return the manifest attributes
   * @throws IOException when error occurs
   */
  public Dictionary getJarManifest(Object bundle)
    throws IOException;

  /**
   * Returns an InputStream for the requested entry of the archive.
   * @param arch the archive to use
   * @param name key to load resource from (case sensitive)
   * @param cpData cp data to use
   * @param rev the revision to use
   * @return an InputStream for the data
   * @throws IOException when error occurs
   */
  public InputStream getJarEntry(
    Object arch, String name, Object cpData, short rev)
    throws IOException;

  /**
   * Returns a file contained in a jar by its name as byte array.
   * @param arch the archive to load from
   * @param name the file name to be loaded from the archive
   * @param cp the class path data to use
   * @param rev the revision to use
   * @return the loaded bytes
   * @throws IOException when error occurs
   *
   */
  public byte[] getJarEntryBytes(
    Object arch, String name, Object cp, short rev)
    throws IOException;

  /**
   * Returns a URLConnection for the requested entry name.
   * @param bundle the bundle to load from
   * @param name the name to load
   * @param cpData the classpath data
   * @param rev the revision to use
   * @return the requested URLConnection
   * @throws IOException when error occurs
   */
  public URLConnection getJarEntryURLConnection(
    Object bundle, String name, Object cpData, short rev, URL u, boolean isDir)
    throws IOException;

  /**
   * Opens a direct stream to the archive 
   * @param bundle the bundle to work with
   * @throws IOException when error opening the stream
   */
  public InputStream openStream(Object arch, Object cpData, Bundle bundle)
    throws IOException;

  /**
   * Returns the time of the last modification.
   */
  public long getTime(Object arch);
  
  /** 
   * Returns a file's size.
   */
  public int getSize(Object jre);

  /**
   * Checks whether an entry exists in the archive
   */
  public boolean hasJarEntry(Object arch, String name, Object cpData,
    short rev) throws IOException;

  /**
   * Returns a list of entries in the archive.
   * @param arch the archive to get resources from
   * @param cp the CP file to use
   * @param rev the revision to use
   * @return a list of the resources found
   * @throws IOException when error occurs
   */
  public String[] getEntries(Object arch, Object cp, short rev)
    throws IOException;

  /**
   * Returns true if there's a directory in the archive
   */
  public boolean hasDir(Object arch, String name, Object cpData, short rev)
    throws IOException;

  /**
   * Returns a record for a jar file for using as a CP element.
   * @param token 
   *            the token of the archive
   * @param cp 
   *            the CP file to locate
   * @param cpData 
   *            the cp data to locate according to
   * @param rev the revision to use
   * @return a file to use as classpath element
   * @throws IOException 
   *            when error occurs
   */
  public Object getSubJar(int token, String cp, Object cpData, short rev)
    throws IOException;

  /**
   *  Returns the name of the jar archive
   */
  public String getArchiveName(Object bid);

  /**
   * Reports the archive length in bytes as an int.
   */
  public int getArchiveLength(Object bid)
    throws IOException;
  
  
  /**
   * Every getArchiveFile call should be balanced by ungetArchiveFile for the same bundle.
   */
  public File getArchiveFile(Object bundle)
    throws IOException;
  /**
   * Releases the file obtained by getArchiveFile(Object).
   */
  public void ungetArchiveFile(Object bundle) throws IOException;

  /**
   * Revision-specific form; release it with ungetArchiveFile for the same revision.
   */
  public File getArchiveFile(Object bundle, short rev)
    throws IOException;
  /**
   * Releases the file obtained by getArchiveFile(Object, short).
   */
  public void ungetArchiveFile(Object bundle, short rev) throws IOException;

  /** 
   * Waits until all data files in the currently used archive revision are flushed.
   * @param arch the archive to operate on
   */
  public void waitForFlush(Object arch)
    throws IOException;

  /**
   * Returns data file by its name. If <code>createIfNeed</code> is true and
   * there's no such data file it will be created.
   */
  public File getDataFile(String file, Object bid, short rev,
    boolean createIfNeed) throws IOException;

  /** Deletes temporary jar files.*/
  public void deleteTempJars(long jreType)
    throws IOException;

  /**
   * Returns the file name of the native library with the given path.
   * @param path the path to process
   * @param bundle the bundle to use
   * @param copy if true copy the file to the native lib calculated name
   * @return the file name to use with the System.load method
   * @throws IOException when error
   */
  public String getNativeLibrary(String path, Object bundle, boolean copy)
    throws IOException;
  
  /**
   * The revision argument limits deletion to that revision's data files.
   */
  public void delDataFiles(Object arch, short possibleOnlyThisRev)
    throws IOException;

  /**
   * Informs the storage that a data directory was added or removed.
   */
  public void dirStateChanged(String dataDir, boolean add);

  /**
   * Copies the revision data and creates a new revision.
   * 
   * @param arch - approved handle
   * @param rev - the revision to copy
   * @return new revision
   * @exception IOException when some IO error occurs
   */
  public short copy(Object arch, short rev)
    throws IOException;

  /**
   * Returns the properties of the designated state file.
   * @param stateFlag the state file to read
   * @return the requested properties
   */
  public XProperties getProperties(int stateFlag);

  /**
   * Deletes files relevant to the persistent state of the framework.
   * @param whatToDelete determines what exactly to delete, as bits that
   * can be bitwise unified.
   * @return <code>true</code> if all the requested state files are deleted
   */
  public boolean deleteStateFiles(int whatToDelete);

  /**
   * Opens the state file selected by one of the flag constants; log selects whether failures are
   * logged.
   */
  public InputStream getStateFileInputStream(int whatToOpen, boolean log)
    throws Exception;

  /**
   * Counterpart of getStateFileInputStream for writing the selected state file.
   */
  public OutputStream getStateFileOutputStream(int whatToOpen) 
    throws Exception;
  
  /**
   * Returns the persistently started state of a bundle
   */
  public int persistentlyStarted(Object arch);

  /**
   * Saves the persistent state of the bundle.
   * @param state the state to be saved.
   * @return <code>true</code> if success
   */
  public boolean setPersistentState(Object bundle, int state);

  /**
   * Stores whether the bundle is unresolvable and returns whether storing succeeded.
   */
  public boolean setUnresolvableState(Object bid, boolean unresolvable);
  
  /** This bundle comes from unsigned update.*/
  public void setUnsigned(Object bundle);
  
  /**
   * Reports the mark set by setUnsigned.
   */
  public boolean isUnsigned(Object bundle);
  
  /**
   * Returns the bundle location for the given key from the persistent storage.
   */
  public String getBundleLocation(String unique);

  /**
   * Reports the storage's native flag.
   */
  public boolean getNativeFlag();

  /**
   * Returns the root directory used for data files.
   */
  public File getDataDir();
  
  /**
   * Sets file permissions for the archive from the given permission list.
   */
  public void initFilePerms(Object arch, Vector permissions);


  /** 
   * Returns a list of all roots of the storage.
   * 
   * @return the array of storage roots
   */
  public String[] getStorageRoots();

  /** 
   * Checks whether the bundle is installed in the given storage root.
   */
  public boolean isBundleInStorageRoot(Object arch, String rootTaken);

  /**
   * Returns the last mount time of the given storage root.
   */
  public long getLastMountTime(String sroot);

  /** 
   * Checks whether the archive is in trusted storage.
   */
  public boolean isInTrustedStorage(Object id);

  /**
   * Returns names of items removed as garbage.
   */
  public String[] clearGarbage();    
  /**
   * Removes data left by zombie bundles.
   */
  public void clearZombies();
  /**
   * After close the storage should not be used any more.
   */
  public void close();
}
