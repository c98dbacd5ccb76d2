package com.zalnoren.util.os;

import java.io.IOException;
import java.time.Duration;
import java.util.Optional;

/**
 * OS information as the Java runtime reports it: the process id and the CPU time of whole
 * processes. Tasks (threads) of a process are not reported.
 */
final class JavaOsInfo extends OsInfo {

  /**
   * @return null if the runtime cannot report the current process.
   */
  static OsInfo create() {
    try {
      // Called only to learn whether the runtime throws UnsupportedOperationException; the pid
      // itself is not used.
      ProcessHandle.current().pid();
      return new JavaOsInfo();
    } catch (UnsupportedOperationException e) {
      return null;
    }
  }

  public int getPID() {
    return (int) ProcessHandle.current().pid();
  }

  public ProcessInfo getProcessInfo(int pid) throws IOException {
    Optional<ProcessHandle> handle = ProcessHandle.of(pid);
    if (!handle.isPresent()) {
      throw new IOException("No process with PID " + pid);
    }
    return new JavaProcessInfo(handle.get());
  }

  public ProcessInfo getTaskInfo(int pid, int tid) throws IOException {
    throw new IOException("Task information is not supported");
  }

  static final class JavaProcessInfo implements ProcessInfo {

    private final ProcessHandle handle;
    private long lastTime;
    /**
     * -1 means no sample has been taken yet.
     */
    private long lastCpu = -1;

    JavaProcessInfo(ProcessHandle handle) {
      this.handle = handle;
    }

    /**
     * The first call only records the CPU time and reports 0.
     */
    public synchronized float getCPUUsage() {
      Optional<Duration> cpu = handle.info().totalCpuDuration();
      if (!cpu.isPresent()) {
        return -1;
      }
      long now = System.nanoTime();
      long cpuNanos = cpu.get().toNanos();
      // The first call and two calls in the same nanosecond both give 0, which also avoids
      // dividing by zero. Example: 50 ms of CPU over 100 ms gives 50; a process busy on several
      // cores can exceed 100.
      float usage = (lastCpu < 0 || now == lastTime) ? 0 : (cpuNanos - lastCpu) * 100f / (now - lastTime);
      lastTime = now;
      lastCpu = cpuNanos;
      return usage;
    }
  }
}
