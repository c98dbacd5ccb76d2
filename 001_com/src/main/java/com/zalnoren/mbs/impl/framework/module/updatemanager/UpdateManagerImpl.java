package com.zalnoren.mbs.impl.framework.module.updatemanager;

import com.zalnoren.mbs.framework.security.AbstractPEA;
import com.zalnoren.mbs.framework.updatemanager.UpdateManager;
import com.zalnoren.mbs.impl.framework.FWLog;
import com.zalnoren.mbs.impl.framework.Framework;
import com.zalnoren.mbs.impl.framework.FwImplAccess;
import com.zalnoren.mbs.impl.framework.PrivThManagerImpl;
import com.zalnoren.mbs.impl.framework.TimeListener;
import com.zalnoren.util.propertiesfile.NLS;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.SynchronousBundleListener;

/**
 * Implementation of zalnoren OSGi Update Manager.
 *
 */
public class UpdateManagerImpl implements UpdateManager, TimeListener,
                                          SynchronousBundleListener {
  /** identifier of the update manager module */
  private static final String ID_MODULE_UM = "com.zalnoren.mbsa.updatemanager";

  /** action code for update */
  private static final int ACTION_UPDATE_OSGI = 300, ACTION_UPDATE_JVM = 301,
                           ACTION_UPDATE_OS = 302;

  /** the default image locatin value - a flag that means that the MBSA
      image should be loaded from a default location */
  private static final String DEFAULT_IMAGE_LOCATION = "default";

  // The log file where the output from MBSA-Validator is written
  private static final String VALIDATOR_LOG = "validator.log";

  // The log file where the output from updatex and updatefw is written
  private static final String FW_UPDATE_LOG = "fw-update.log";

  // The file that contains the status of the last failed/successful update
  // of OSGI Frmaework.
  private static final String FW_UPDATE_STATUS =  "fw-update-status.prs";
  
  // System property determining the location of the mbs installation root
  private static final String MBS_ROOT = "mbs.root";

  //we reserve the names 'osgi', 'mbsa', 'osgi_backup', 'jvms' and 'update_storage' for update images
  private static final String[] RESERVED_IMAGE_NAMES = {"osgi", "mbsa", "osgi_backup", "jvms", "update_storage"};

  // The file that contains the status of the last failed/successful update
  // of MBS Application.
  private static final String MBSA_UPDATE_STATUS =  "mbsa-update-status.prs";

  //by default, the location of <mbs_base>/bin is asumed
  private static final String DEFAULT_MBS_ROOT = "../../..";
  
  private static final String JVMS_DIR = "jvms";
  
  /** timeout for validation of an update. it is operated by OSGI framework */
  private long rtctimeoutstop;

  /** supported actions for this implementation of update manager */
  private int supportedActions;

  //flag used to distinct whether os image update is enabled
  private boolean supportsOSUpdate = false;

  //the directory that is shared among MBS and the transporter, containing images for update
  private String storage = null;

  //the file containing the last update status of OSGi Framework
  private File fwStatus = null;

  //the file containing the last update status of MBSA
  private File mbsaStatus = null;

  //the output of MBSA-Validator
  private File validatorLog = null;

  //the output from updatex and updatefw
  private File fwLog = null;

  //contains the last update status of the update manager
  private Properties lastUpdateStatus = null;

  //own bundle context
  private BundleContext bc = null;

  //privileged execution action
  private static AbstractPEA pea = Framework.useSecurity ? new UpdateManagerPEA() : null;


  //constructor
  public UpdateManagerImpl() {

    bc = FwImplAccess.getNullCtx();

    storage = Framework.sysprops.getProperty("mbs.um.storage");

    // Construction fails when the storage property is missing, so every status and log file below
    // always has a parent directory.
    if (storage == null) {
      throw new IllegalArgumentException("System property mbs.um.storage is not set! UpdateManager will not be able to perform image updates!");
    }

    // The property is in seconds and its default is 60, giving 60000 ms. This is how long the
    // bundle listener stays registered after an update request.
    rtctimeoutstop = Framework.getLong("rtc.timeout.runtime.stop", 60) * 1000;

    // OSGi and JVM image updates
    supportedActions = 3;

    supportsOSUpdate = Framework.getBoolean("mbs.um.osUpdate");

    if (supportsOSUpdate) {
      // OS image update
      supportedActions |= 4;
    }

    fwStatus = new File(storage, FW_UPDATE_STATUS);
    mbsaStatus = new File(storage, MBSA_UPDATE_STATUS);
    validatorLog = new File(storage, VALIDATOR_LOG);
    fwLog = new File(storage, FW_UPDATE_LOG);

    //clean handshake information on startup, when its not self-validation
    if (!Framework.selfValidation) {
      // In self-validation the status files from the last update are kept. Otherwise they are read
      // into lastUpdateStatus and then deleted, so the status is reported only once.
      loadStatus();
    }
  }
  
  public void updateImage(Map parameters, int imageType) throws Exception {
    if (Framework.useSecurity &&
          (PrivThManagerImpl.isMarked0() == false)) {
      Framework.security.checkAdminPermission(Framework.systemBundle,
                                              "execute");
    }

    Thread current = PrivThManagerImpl.markCurrent0();

    try {
      if (Framework.useDoPrivileged) {
        pea.doPrivileged(2, this, parameters, new Integer(imageType));
      } else {
        updateImage0(parameters, imageType);
      }
    } finally {
      if (current != null) {
        PrivThManagerImpl.unmark0(current);
      }
    }
  }

  //returns the name of the image type
  String imageTypeName(int imageType) {
    switch (imageType) {
    case 1:
      return "OSGI_IMAGE_UPDATE";
    case 2:
      return "JVM_IMAGE_UPDATE";
    case 4:
      return "OS_IMAGE_UPDATE";
    default:
      return "UNKNOWN";
    }
  }

  void updateImage0(final Map parameters, final int imageType) throws Exception {
    //mark start of update opereration
    startUpdate();

    try {
      if (storage == null) {
        throw new IllegalStateException("System property mbs.um.storage is not set! UpdateManager will not be able to perform image updates!");
      }

      //check the parameters
      if ((imageType & supportedActions) == 0) {
        throw new IllegalArgumentException(NLS.fmt("Unsupported image type: {0}!", imageTypeName(imageType)));
      }

      Properties properties = new Properties();
      
      properties.setProperty("image.type", String.valueOf(imageType));

      if (parameters == null) {
        //use the default values - application image...
        properties.setProperty("image.location", DEFAULT_IMAGE_LOCATION);
      } else {
        Set keys = parameters.keySet();
        for (Iterator iter = keys.iterator(); iter.hasNext(); ) {
          Object key = iter.next();
          
          // Entries whose key or value is not a String are dropped without any message.
          if (!(key instanceof String)) {
            //ignore the paramater
            continue;
          }
          Object value = parameters.get(key);
          if (!(value instanceof String)) {
            //ignore the parameter
            continue;
          }
          properties.setProperty((String)key, (String)value);
        }
      }
      String updateLocation = properties.getProperty("image.location");
      switch (parameters == null ? 0 : imageType) {
      case 1:
        // For OSGi and JVM images the location is made absolute and checked, unless the default
        // image location flag is used. OS image locations
        // are passed on unchanged. A missing "image.location" in a non-null map makes new
        // File(null) throw here.
        updateLocation = getValidLocationOsgi(updateLocation);
        break;
      case 2:
        updateLocation = getValidLocationJvm(updateLocation);
        break;
        default:
          break;
      }
      properties.setProperty("image.location", updateLocation);

      //store the update request in the persistent storage
      FileOutputStream fout = null;
      try {
        fout = new FileOutputStream(fwStatus);
        // The request is stored before it is sent, so it can still be read after a restart. A
        // failed write is only logged, and the update still goes ahead.
        properties.store(fout, null);
      } catch (IOException ioe) {
        if (FWLog.LVL >= 1) {
          FWLog.instance.error(0, NLS.fmt("Error while storing current update status file: {0}!", fwStatus), ioe);
        }
      } finally {
        if (fout != null) {
          try {
            fout.close();
          } catch (IOException ioe) {
            if (FWLog.LVL >= 1) {
              FWLog.instance.error(0, NLS.fmt("Error while storing current update status file: {0}!", fwStatus), ioe);
            }
          }
        }
      }

      //pass the request to the update manager module for processing
      String data = properties.getProperty("image.location");

      //we need these resources for the update process
      bc.addBundleListener(this);
      // Delay 0 uses getTimeout(), so the listener is removed after rtctimeoutstop unless the
      // system bundle stops first.
      Framework.events.addTimeEvent(this, 0);

      switch (imageType) {
      case 1:
        Framework.comms.sendMsg(ID_MODULE_UM, ACTION_UPDATE_OSGI, data);
        break;
      case 2:
        Framework.comms.sendMsg(ID_MODULE_UM, ACTION_UPDATE_JVM, data);
        break;
      case 4:
        Framework.comms.sendMsg(ID_MODULE_UM, ACTION_UPDATE_OS, data);
        break;
      }
    } finally {
      finishUpdate();
    }
  }

  public int getSupportedActions() {
    return supportedActions;
  }

  public String getCurrentImageVersion(int imageType) {
    switch (imageType) {
    case 1:
      return Framework.sysprops.getProperty("org.osgi.framework.version");
    case 2:
      return Framework.sysprops.getProperty("java.runtime.version");
    case 4:
      return Framework.sysprops.getProperty("org.osgi.framework.os.version");
    default:
      throw new IllegalArgumentException(NLS.fmt("Unknown image type: {0}!", String.valueOf(imageType)));
    }
  }

  public Map getLastUpdateStatus() {
    // Stays null when no status file existed at startup or in self-validation. Both status files
    // are merged into one Properties, and keys in the second override the first.
    return lastUpdateStatus;
  }


  private boolean updating = false;
  
  private synchronized void startUpdate() {
    if (updating == true) {
      throw new IllegalStateException("Update in progress!");
    }
    updating = true;
  }

  private synchronized void finishUpdate() {
    // startUpdate and finishUpdate are synchronized together, but only the flag is guarded; the
    // update itself runs outside the lock.
    if (updating == true) {
      updating = false;
    }
  }

  /**
   * Loads the last update status
   */
  private void loadStatus() {
    //load status information if possible
    loadProperties(fwStatus);
    loadProperties(mbsaStatus);
    
    cleanSharedStorage(); 
  }

  /**
   * Loads the Properties file located at the given <code>File</code>
   * and ensures that its contents get assigned to rhe last update status
   * 
   * @param  file - the <code>File</code> object - the location of the last update status file
   */
  private void loadProperties(File file) {
    if (FWLog.LVL >= 4) {
      FWLog.instance.debug(0, NLS.fmt("Loading last update status file: {0}", file.getAbsolutePath()), null);
    }
    FileInputStream fin = null;
    // A missing file is skipped. A read error is only logged, so lastUpdateStatus may be empty or
    // partly loaded.
    if(file.exists()) {
      try {
        //load the contents of the file
        fin = new FileInputStream(file);
        if (lastUpdateStatus == null) {
          lastUpdateStatus = new Properties();
        }
        
        lastUpdateStatus.load(fin);
      } catch (Throwable t) {
        if (FWLog.LVL >= 1) {
          FWLog.instance.error(0, NLS.fmt("Error while loading last update status file: {0}!", file), t);
        }
      } finally {
        if (fin != null) {
          try {
            fin.close();
          } catch (IOException ioe) {
            if (FWLog.LVL >= 1) {
              FWLog.instance.error(0, NLS.fmt("Error while loading last update status file: {0}!", file), ioe);
            }
          }
        }
      }
    }
  }

  /**
   * Deletes the contents of the shared storage.
   */
  private void cleanSharedStorage() {
    //clean the last status from local storage, to avoid future older status overload
    boolean deleted = true;
    
    if (fwStatus.exists()) {
      deleted = fwStatus.delete();
      
      if (!deleted) {
        if (FWLog.LVL >= 1) {
          FWLog.instance.error(0, NLS.fmt("Error while deleting last update status file: {0}!", fwStatus), null);
        }
      }
    }
    if (mbsaStatus.exists()) {
      deleted = mbsaStatus.delete();
      
      if (!deleted) {
        if (FWLog.LVL >= 1) {
          FWLog.instance.error(0, NLS.fmt("Error while deleting last update status file: {0}!", mbsaStatus), null);
        }
      }
    }
    if (validatorLog.exists()) {
      deleted = validatorLog.delete();
      
      if (!deleted) {
        if (FWLog.LVL >= 1) {
          FWLog.instance.error(0, NLS.fmt("Error while deleting last update log file: {0}!", validatorLog), null);
        }
      }
    }
    if (fwLog.exists()) {
      deleted = fwLog.delete();
      
      if (!deleted) {
        if (FWLog.LVL >= 1) {
          FWLog.instance.error(0, NLS.fmt("Error while deleting last update log file: {0}!", fwLog), null);
        }
      }
    }
  }

  private boolean stopping = false;

  //returns the timeouut for onishot time event
  public long getTimeout() {
    return rtctimeoutstop;
  }

  //removes the bundle listener after timeout.
  public synchronized void time(int event) {
    // stopping is set only in bundleChanged, so the listener is not removed a second time after
    // the system bundle has begun to stop.
    if (!stopping) {
      //if system bundle is not stopping... it is a timeout
      bc.removeBundleListener(this);
    }
  }

  //removes the bundle listener when the system bundle is stopping
  public synchronized void bundleChanged(BundleEvent event) {
    if ((event.getBundle() == Framework.systemBundle)
        && (event.getType() == BundleEvent.STOPPING)) {
      //system bundle is stopping
      stopping = true;
      bc.removeBundleListener(this);
    }
  }
  
  private String getValidLocationOsgi(String location) {

    File updateLocation = new File(location);
    File installBase = getMbsInstallBase();
    
    return checkAndFixUpdateLocation(updateLocation, installBase).getAbsolutePath();
  }
  
  private String getValidLocationJvm(String location) {
    
    File updateLocation = new File(location);
    File installBase = getMbsInstallBase();
    File jvmsBase = new File(installBase, JVMS_DIR);
    
    return checkAndFixUpdateLocation(updateLocation, jvmsBase).getAbsolutePath();
  }
  
  private File getMbsInstallBase() {
    
    File mbsBase = new File(Framework.sysprops.getProperty(MBS_ROOT, DEFAULT_MBS_ROOT));
    File installBase = null;
    try {
      // The install base is the parent of the mbs root. With the default "../../..", this is the
      // directory four levels above the working directory, after canonical resolution.
      installBase = mbsBase.getCanonicalFile().getParentFile();
    } catch (Exception e) {
      //even though we fail to get the canonical file, we can fall back to the absolute file
      installBase = mbsBase.getAbsoluteFile().getParentFile();
    }
    
    if (!installBase.isDirectory()) {
      throw new IllegalArgumentException(NLS.fmt("Property mbs.base is incorrect: {0}. Set a correct property for mbs.base in order to use update manager.", installBase));
    }

    return installBase;
  }
  
  private File checkAndFixUpdateLocation(File updateLocation, File installBase) {
    if (updateLocation.isAbsolute()) {
      //if absolute, then its parent dir and the mbs base should be the same
      if (!updateLocation.getParentFile().equals(installBase)) {
        throw new IllegalArgumentException(NLS.fmt("Invalid update location: {0}!", updateLocation));
      }
    } else {
      //if relative location is passed, then we assume that it should be in the mbs base
      updateLocation = new File(installBase, updateLocation.getName());
    }
    
    if (!updateLocation.isDirectory()) {
      throw new IllegalArgumentException(NLS.fmt("Invalid update location: {0}!", updateLocation));
    }

    String name = updateLocation.getName();
    // Reserved directory names are rejected even when they exist under the base, so the installed
    // images themselves are never chosen as the update source.
    for (int i = 0; i < RESERVED_IMAGE_NAMES.length; i++) {
      if (RESERVED_IMAGE_NAMES[i].equals(name)) {
        throw new IllegalArgumentException(NLS.fmt("Invalid update location: {0}!", updateLocation));
      }
    }

    return updateLocation;
  }
}
