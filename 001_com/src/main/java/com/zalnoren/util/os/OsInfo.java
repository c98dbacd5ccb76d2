package com.zalnoren.util.os;

import java.io.IOException;

/**
 * Information about the OS and its processes. {@link #getSystemInfo()} returns the native
 * implementation for the running platform when it can be loaded, else one that reads what the Java
 * runtime reports.
 */
public abstract class OsInfo {

  /**
   * Set by the first call that finds an implementation; while it is still null, each call tries
   * again.
   */
  private static OsInfo systemInfo;

  public OsInfo() {
  }

  /**
   * @return the OS information of this platform, or <code>null</code> if none is available.
   */
  public static synchronized OsInfo getSystemInfo() {
    if (systemInfo == null) {
      String os = System.getProperty("os.name", "");
      // Chosen by the os.name prefix; any other platform goes straight to the Java runtime
      // implementation.
      String impl = os.startsWith("Windows") ? "com.zalnoren.util.os.win.OsInfo_Impl"
          : os.startsWith("Mac OS X") ? "com.zalnoren.util.os.macosx.OsInfoImpl" : null;
      if (impl != null) {
        try {
          // Loaded by name, so the platform class is needed only on its own platform; Throwable
          // also covers errors such as a failed native link.
          systemInfo = (OsInfo) Class.forName(impl).getDeclaredConstructor().newInstance();
        } catch (Throwable e) {
          // class or native library missing: fall back to the Java runtime figures
        }
      }
      if (systemInfo == null) {
        systemInfo = JavaOsInfo.create();
      }
    }
    return systemInfo;
  }

  public abstract int getPID();

  /**
   * @throws IOException if there is no such process or its figures cannot be read
   */
  public abstract ProcessInfo getProcessInfo(int pid) throws IOException;

  /**
   * @throws IOException if there is no such task of the process or its figures cannot be read
   */
  public abstract ProcessInfo getTaskInfo(int pid, int tid) throws IOException;
}
