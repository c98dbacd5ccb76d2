package com.zalnoren.mbs.framework.updatemanager;

import java.util.Map;

/**
 * Interface specification for Update Manager service.
 */
public interface UpdateManager {
  /** An OSGi image update action.*/
  public static final int OSGI_IMAGE_UPDATE = 0x00000001;
  
  /** A Java VM image update action.*/
  public static final int JVM_IMAGE_UPDATE  = 0x00000002;

  /** An OS image update action.*/
  public static final int OS_IMAGE_UPDATE   = 0x00000004;
  
  /** The location of the new image.*/
  public static final String IMAGE_LOCATION = "image.location";
  
  /** The type of the new image.*/
  public static final String IMAGE_TYPE = "image.type";
  
  /** Returns all actions supported by this Update Manager implementation.*/
  public int getSupportedActions();

  /** Updates the current system image.*/
  public void updateImage(Map props, int action) throws Exception;
  
  /** Fetches details on last performed update.*/
  public Map getLastUpdateStatus();

  /** Returns the version of the current image of the given type.*/
  public String getCurrentImageVersion(int imageType);
}
