package com.zalnoren.mbs.impl.framework.module.storage;

import com.zalnoren.mbs.impl.framework.BundleImpl;
import com.zalnoren.mbs.impl.framework.FWLog;
import com.zalnoren.mbs.impl.framework.FwImplAccess;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.time.Time;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class is extension of com.zalnoren.util.jar.Manifest The purpose of this class is to
 * intercept the behavior methods in order to have a more flexible behavior.
 *
 */
public final class Manifest extends com.zalnoren.util.jar.Manifest {
  
  /**
   * Constructor.
   * 
   * @param manfMfIs Input stream for this manifest
   * @param size Size of the stream
   * @param fromJar If the main attributes will be parsed from a jar or from a file
   * @param manfOs Output stream the manifest may be written to
   * @param manfFile File the manifest may be written to
   * @param b The bundle this manifest belongs to
   */
  public Manifest(InputStream manfMfIs, int size, boolean fromJar, OutputStream manfOs, File manfFile, BundleImpl b) throws IOException {
    // With a null stream the manifest stays empty and the bundle's localized flag is not set.
    super(30);
    if (manfMfIs == null){
      return;
    }
    // Only the jar path gets the output stream and file, so only a manifest read from a jar can be
    // written out by parseStream.
    if (fromJar){
      parseStream(manfMfIs, size, manfOs, manfFile);
    }else{
      parseFile(manfMfIs, size);
    }
    
    // Reports the localized flag from parsing to the bundle, so it must come after parsing.
    FwImplAccess.setLocalized(b, localized);
  }
  
  /**
   * Constructor.
   * 
   * @param is Input stream for this manifest
   * @param size Size of the stream
   * @param b The bundle this manifest belongs to
   */
  public Manifest(InputStream is, int size, BundleImpl b) throws IOException {
    super(30);
    
    if (is == null){
      return;
    }
    parseStream(is, size, null, null);
    FwImplAccess.setLocalized(b ,localized);
  }
  
  /**
   * Writes the manifest properly to a file
   * 
   * @param buff Buffer to be used for writing the header
   * @param os The output stream for writing the file
   * @param file The file being written
   */
  protected void writeFile(byte[] buff, OutputStream os, File file) {
    try {
      // The tick is read only when storage logging is on, to time the write.
      long startup = FWLog.storage ? Time.getTick() : 0;
      super.writeFile(buff, os, file);
      if(FWLog.storage) {
        startup = Time.getTick() - startup;
        FWLog.instance.measure(NLS.fmt("[Storage] Saving manifest file: {0} -> {1}", file.getAbsolutePath(), String.valueOf(startup)), false);
      }
    } catch(IOException ex) {
      // A failed write is logged and swallowed, so callers never see the IOException.
      if(FWLog.LVL >= 1)
        FWLog.instance.error(0, "Error while writing in the file", ex);
    }
  } 
  
  /**
   * Adding properties is not supported.
   *
   * @param name name The name of the property
   * @param value value Actual value of the property
   * @throws UnsupportedOperationException always
   */
  public Object put(Object name, Object value) {
    // The manifest is read-only after parsing; changes made through the map are refused.
    throw new UnsupportedOperationException("Cannot add new property in the manifest!");
  }
  
  /**
   * Removing properties is not supported.
   *
   * @param name name The name of the property
   * @throws UnsupportedOperationException always
   */
  public Object remove(Object name) {
    throw new UnsupportedOperationException("Cannot remove a property from the manifest!");
  }
}
