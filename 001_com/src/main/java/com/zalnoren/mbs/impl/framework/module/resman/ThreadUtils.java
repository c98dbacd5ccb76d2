package com.zalnoren.mbs.impl.framework.module.resman;

import com.zalnoren.mbs.impl.framework.FWLog;
import com.zalnoren.util.os.OsInfo;
import com.zalnoren.util.os.ProcessInfo;
import com.zalnoren.util.propertiesfile.NLS;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

public class ThreadUtils {
  /** field in the java.lang.ThreadGroup class */
  private static final Field threadsField;

  private static final Field groupsField;

  /**
   * One shared buffer is used for every enumeration, guarded by its own monitor. It stays null
   * when the ThreadGroup fields cannot be reached.
   */
  private static final ArrayList enumList;
  static {
    Field t = null;
    Field g = null;
    try {
      // These read ThreadGroup's private "threads" and "groups" arrays. Any failure, including a
      // VM without those fields, falls back to the public activeCount/enumerate.
      t = ThreadGroup.class.getDeclaredField("threads");
      t.setAccessible(true);
      g = ThreadGroup.class.getDeclaredField("groups");
      g.setAccessible(true);
    } catch (Throwable e) {
      t = g = null;
    }
    threadsField = t;
    groupsField = g;
    enumList = (t == null || g == null) ? null : new ArrayList(100);
  }

  private static OsInfo osInfo;
  private static int pid;
  private static ProcessInfo self;
  private static WeakHashMap pInfoMap;
  private static boolean threadIsProcess;
  
  private ThreadUtils() {
  }
  
  //****************************************************
  //               Thread group methods
  //****************************************************

  public static final ThreadGroup getBundleGroup(ThreadGroup tg, final ThreadGroup mamaTG) {
    ThreadGroup last = null;
    while (true) {
      // A null tg means the walk reached the top without meeting mamaTG.
      if (tg == null) {
        if (FWLog.resman && FWLog.LVL >= 4)
          FWLog.instance.debug(0L, "[Resman] Thread group is null, using system context", null);
        return null;
      }

      // This returns the ancestor just below mamaTG, or null when tg is mamaTG itself.
      if (tg == mamaTG)
        return last;

      last = tg;
      tg = tg.getParent();
    }
  }
  
  private static boolean hasThreadStop = true;

  /**
   * This returns true when the thread is dead at the end. Escalation goes interrupt, wait
   * joinTime, stop, then wait again.
   */
  public static final boolean stop(Thread th, boolean stop, int joinTime) {
    boolean result = th.isAlive();

    if (!result)
      return true;

    // interrupt the thread anyway
    try {
      th.interrupt();
    }
    catch (Throwable t) {
    }

    // thread can be stopped, call stop
    if (stop && th.isAlive()) {
      try {
        th.join(joinTime);
        // now try to stop the thread
        if (hasThreadStop && th.isAlive()) {
          try {
            th.stop();
          }
          catch (NoSuchMethodError e){
            // A VM without Thread.stop is remembered, so it is not tried again.
            hasThreadStop = false;
          }
        }
        // wait to die
        if (th.isAlive())
          th.join(joinTime);
      }
      catch (Throwable t) {
      }
    }
    result = !th.isAlive();

    return result;
  }

  //***********************************************************
  //                  Methods for thread enumeration
  //***********************************************************
  /**
   * Counts the number of active threads in the given thread group and
   * in all sub thread groups.
   *
   * @param tg   thread group
   *
   * @return the number of threads
   */
  public static final int countThreads(ThreadGroup tg) {
    if (enumList != null) {
      synchronized (enumList) {
        try {
          enumerate0(tg, enumList);
          return enumList.size();
        } catch (Throwable e) {
          e.printStackTrace();
        } finally {
          enumList.clear();
        }
      }
    }
    // This is only a JVM estimate, and it is used when reflective enumeration is unavailable or
    // failed.
    return tg.activeCount(); // if something fails
  }

  /**
   * Enumerates all the threads in the given thread group and in all
   * sub thread groups.
   *
   * @param tg   thread group
   *
   * @return the array containing the threads
   */
  public static final Thread[] enumerateThreads(ThreadGroup tg) {
    Thread[] ret = null;
    if (enumList != null) {
      synchronized (enumList) {
        try {
          enumerate0(tg, enumList);
          ret = new Thread[enumList.size()];
          enumList.toArray(ret);
        } catch (Throwable e) {
          e.printStackTrace();
        } finally {
          enumList.clear();
        }
      }
    }
    if (ret == null) {
      // The array may be longer than the threads actually copied, leaving trailing nulls.
      ret = new Thread[tg.activeCount()];
      tg.enumerate(ret);
    }
    return ret;
  }

  // fills the enumList array list with the threads in the given thread group and in all its subgroups
  private static final void enumerate0(ThreadGroup tg, List list) throws IllegalArgumentException, IllegalAccessException {
    if (threadsField == null)
      return;
    
    Thread[] threads;
    ThreadGroup[] groups;
    
    // must lock the given thread group
    synchronized (tg) {
      threads = (Thread[]) threadsField.get(tg);
      for (int i=0; threads != null && i<threads.length; i++)
        if (threads[i] != null)
          list.add(threads[i]);
      
      groups = (ThreadGroup[]) groupsField.get(tg);
    }
    for (int i=0; groups != null && i<groups.length; i++)
      if (groups[i] != null)
        enumerate0(groups[i], list);
  }
  
  //**********************************************************
  //*******        CPU usage info 
  //**********************************************************
  

  public static final boolean initCpuMonitoring(DefaultResourceManager resMan) {
    if (osInfo != null) {
      return true;
    }
    OsInfo info = OsInfo.getSystemInfo();
    // Monitoring needs OS info and a positive native id for the calling thread. Otherwise false is
    // returned, and it is retried on the next call.
    if (info == null || resMan.getThreadId(Thread.currentThread())<= 0) {
      if (FWLog.LVL >= 2) {
        FWLog.instance.warning(0L, NLS.fmt("[Resman] Can't initialize CPU monitoring! OS Info = {0}", info), null);
      }
      return false;
    }
    // success!!!
    osInfo = info;
    pid = info.getPID();
    try {
      self = info.getProcessInfo(pid);
      // The first getCPUUsage reading is taken and thrown away, so later calls measure from here.
      self.getCPUUsage();
    } catch (Throwable e) {
      // ignore the first result
      // I am interested in next calls
    }
    pInfoMap = new WeakHashMap(100);
    return true;
  }
  
  public static final float getCpuUsage() {
    // -1 means monitoring is not initialised.
    return (self != null) ? self.getCPUUsage() : -1;
  }

  public static final float getCpuUsage(Thread thread, DefaultResourceManager resMan) {
    if (null != thread) {
      ProcessInfo pInfo = (ProcessInfo) pInfoMap.get(thread);
      if (pInfo == null) {
        int tid = resMan.getThreadId(thread);
        if (tid <= 0)
          return -1;
        try {
          // threadIsProcess is static, so once one thread id reads only as a process, every later
          // lookup is treated as a process.
          pInfo = threadIsProcess
            ? osInfo.getProcessInfo(tid)
            : osInfo.getTaskInfo(pid, tid);
        }
        catch (Throwable e) {
          if (threadIsProcess) {
            if (FWLog.LVL >= 2) {
              FWLog.instance.warning(0L, NLS.fmt("[Resman] Can't read process info for thread {0} with TID {1}", thread, new Integer(tid)), e);
            }
            return -1;
          }
          if (FWLog.LVL >= 2) {
            FWLog.instance.warning(0L, NLS.fmt("[Resman] Can't read process info for TID {0}, trying to read it as a PID", new Integer(tid)), null);
          }
          try {
            pInfo = osInfo.getProcessInfo(tid);
            threadIsProcess = true;
          } catch (Throwable e2) {
            if (FWLog.LVL >= 2) {
              FWLog.instance.warning(0L, NLS.fmt("[Resman] Can't read process info for thread {0} with TID {1}", thread, new Integer(tid)), e2);
            }
            return -1;
          }
        }
        // The weak map lets the entry go when the thread is collected.
        pInfoMap.put(thread, pInfo);
      }
      return pInfo.getCPUUsage();
    }
    // A null thread reports 0, not -1.
    return 0;
  }
}
