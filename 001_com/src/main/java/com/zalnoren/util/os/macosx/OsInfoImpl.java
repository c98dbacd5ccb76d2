package com.zalnoren.util.os.macosx;

import com.zalnoren.util.os.OsInfo;
import com.zalnoren.util.os.ProcessInfo;

import java.io.IOException;

/**
 * A mac os x specific adapter to the organizer. Provides mac os x
 * specific information.
 */
public class OsInfoImpl extends OsInfo {
  OsInfoJni nativeImpl = new OsInfoJni();

  /**
   * -1 marks a value this platform does not report; the native helper only supplies memory figures
   * and the PID.
   */
  public float getCPUUsage() {
    return -1F;
  }
  
  public long getTotalMemory() {
    return nativeImpl.getTotalMemory();  
  }
  
  public long getFreeMemory() {
    return nativeImpl.getFreeMemory();
  }
  
  /**
   * Virtual memory figures are not reported here, so both methods return -1.
   */
  public long getTotalVirtualMemory() {
    return -1;
  }
  
  public long getFreeVirtualMemory() {
    return -1;
  }
  
  /**
   * The OS uptime is not available on this platform.
   * 
   * @return always -1.
   */
  public long getUptime() {
    return -1;
  }
  
  public int getPID() {
    return nativeImpl.getPID();
  }
  
  /**
   * Listing processes is not supported on this platform.
   * 
   * @return an empty array.
   */
  public int[] listProcesses() {
    return new int[0];
  }
  
  /**
   * Listing tasks is not supported on this platform.
   * 
   * @return an empty array.
   */
  public int[] listTasks(int pid) {
    return new int[0];
  }
  
  /**
   * @see com.zalnoren.util.os.OsInfo#getProcessInfo(int)
   */
  public ProcessInfo getProcessInfo(int pid) throws IOException {
    // Callers must be ready for an IOException on this platform, whatever the PID.
    throw new IOException("not supported");
  }

  /**
   * @see com.zalnoren.util.os.OsInfo#getTaskInfo(int, int)
   */
  public ProcessInfo getTaskInfo(int pid, int tid) throws IOException {
    throw new IOException("not supported");
  }

}
