package com.ge.dspmicro.machineadapter.databus.api;

/**
 * Constants used by the Databus Machine Adapter
 */
public class DatabusAdapterConstants {

  /**
   * Private constructor: the class only holds constants and is never instantiated.
   */
  private DatabusAdapterConstants() {}

  /** Service PID value used for the Factory in the .cfg file */
  public static final String SERVICE_PID = "com.ge.dspmicro.machineadapter.databus";

  /** Adapter type reported in the adapter info */
  public static final String ADAPTER_TYPE = "com.ge.dspmicro.machineadapter.databus";
}
