package com.zalnoren.util.os.win;

import com.zalnoren.util.os.OsInfo;
import com.zalnoren.util.os.ProcessInfo;
import com.zalnoren.util.propertiesfile.NLS;

import java.io.IOException;

/**
 * A windows specific adapter to the organizer. Provides windows specific
 * information.
 */
public class OsInfo_Impl extends OsInfo {
  OsInfoImpl nativeImpl = new OsInfoImpl();

  /**
   * CPU usage comes from a static native query on the whole OS, not from this instance.
   */
  public float getCPUUsage() {
    return OsInfoImpl.getOSCPUUsage();
  }
  
  public long getTotalMemory() {
    return nativeImpl.getTotalMemory();  
  }
  
  public long getFreeMemory() {
    return nativeImpl.getFreeMemory();
  }
  
  public long getTotalVirtualMemory() {
    return nativeImpl.getTotalVirtualMemory();
  }
  
  public long getFreeVirtualMemory() {
    return nativeImpl.getFreeVirtualMemory();
  }
  
  /**
   * Returns the OS uptime.
   * 
   * @return the OS uptime in millis.
   */
  public long getUptime() {
    return nativeImpl.getUptime();
  }
  
  public int getPID() {
    return nativeImpl.getPID();
  }
  
  /**
   * Returns the list of the active process IDs (PIDs) in the OS.
   * It contains at least one ID - the ID of the current process. That's 
   * because when this method is called from Java there must be at least one 
   * process - the JVM's one, otherwise its threads would not be running.
   * 
   * @return the list of the active process IDs (PIDs) in the OS, if at least
   * one is assured to exist (the current one); or <code>null</code>
   * if support for thread info is not available.
   */
  public int[] listProcesses() {
    return nativeImpl.listProcesses();
  }
  
  /**
   * Returns the list of the task IDs (TIDs) of a given process, or of
   * the OS itself (if <code>pid</code> is 0).
   * 
   * @return the list of the task IDs (TIDs) of a given process, or of
   * the OS itself (if <code>pid</code> is 0); or <code>null</code>
   * if support for thread info is not available.
   */
  public int[] listTasks(int pid) {
    return nativeImpl.listTasks(pid);
  }
  
  /**
   * @see com.zalnoren.util.os.OsInfo#getProcessInfo(int)
   */
  public ProcessInfo getProcessInfo(int pid) throws IOException {
    // Throws an IOException for a non-positive PID or a process that cannot be found before any
    // info object is built.
    assertValidProcess(pid);
    
    // A tid of 0 together with the true flag marks this as process-level info, not task-level
    // info.
    return new WinProcessInfo(pid, 0, true);
  }

  /**
   * @see com.zalnoren.util.os.OsInfo#getTaskInfo(int, int)
   */
  public ProcessInfo getTaskInfo(int pid, int tid) throws IOException {
    assertValidProcess(pid);
    
    // check if task with such id exists and it is child of this process    
    int[] tasks = listTasks(pid);
    boolean found = false;
    // A null task list means thread info is not supported; it is treated the same as "not found"
    // and ends in an IOException.
    for (int i = 0; tasks != null && !found && i < tasks.length; i++) {
      if (tid == tasks[i])
        found = true;
    }
    
    if (!found)
      throw new IOException(
          NLS.fmt("The task with ID {0} is not child of the process with PID {1}", 
              Integer.toString(tid), Integer.toString(pid)));
    
    return new WinProcessInfo(pid, tid, false);
  }
  
  private final void assertValidProcess(int pid) throws IOException {
    if (pid <= 0)
      throw new IOException(
          NLS.fmt("Invalid PID '{0}'! Must be positive value!", Integer.toString(pid)));
    
    // A priority of zero or less from the native query is taken to mean that no such process
    // exists.
    if (OsInfoImpl.getPriority(pid, true) <= 0)
      throw new IOException(
          NLS.fmt("No process with PID {0}", Integer.toString(pid)));
  }

}
