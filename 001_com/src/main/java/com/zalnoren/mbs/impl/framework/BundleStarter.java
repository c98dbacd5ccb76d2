/*
 * Worker thread that applies one framework operation, picked by type, to each bundle of toStart
 * from index on, in order. After each bundle it interrupts the watchdog thread given as
 * mainThread, unless waitover is set, in which case it only clears waitover. A failure is written
 * to status and published as a FrameworkEvent.ERROR, and the loop goes on with the next bundle.
 * When the list is done, every waiter on lock is notified; setting dispose ends the run after the
 * current bundle with no notification. index is volatile, so other threads can see how far the run
 * has got.
 */
package com.zalnoren.mbs.impl.framework;

import com.zalnoren.util.common.ThreadUtils;
import com.zalnoren.util.propertiesfile.NLS;

import java.util.Vector;

import org.osgi.framework.FrameworkEvent;

class BundleStarter extends ThreadUtils.ThreadTSS{
  
  private int type;
   
  /**
   * Stays true until the first bundle with native libraries is met in a type 3 or 4 run, so the
   * two System.gc calls happen at most once.
   */
  private boolean gc = true; 
  
  private Vector toStart;

  private Vector toStartAfter;
  
  private Vector toStartAfterLazy;
    
  private Object lock;
 
  /**
   * Checked after every bundle.
   */
  volatile boolean dispose = false;
  
  /**
   * Set by another thread: the next failure stores the bundle itself in status, and the watchdog
   * is not interrupted for that bundle.
   */
  volatile boolean waitover = false;
       
  /**
   * One slot per toStart index; setElementAt throws if the vector is shorter than toStart.
   */
  Vector status;
  
  volatile int index;
  
  Thread startupWatchdogThread;

     
  public BundleStarter(int type, Vector toStart, Vector toStartAfter, 
                        Vector toStartAfterLazy, Vector status, Object lock, int index, Thread mainThread){
    super(null, null, "FW Start/Stop");     
    this.type = type;
    this.toStart = toStart;
    this.toStartAfter = toStartAfter;
    this.toStartAfterLazy = toStartAfterLazy;
    this.status = status;
    this.lock = lock;
    this.index = index;
    startupWatchdogThread = mainThread;
  }
  
  public void run(){    
    for(;index < toStart.size(); index++){
        BundleImpl bi = (BundleImpl)toStart.get(index);
        try{            
          switch(type){
            case 1 : 
              bi.start(true, false, true, 2); break;
            case 2 :
              bi.stop(false, false, false); break;
            case 3 :
            case 4 : 
                // Garbage collection runs only before the first bundle that has native libraries.
                if(gc && bi.archive != null && bi.archive.nativeLibs != null){
                  gc = false;
                  System.gc();
                  System.gc();
                }
                bi.start(false, false, true, type - 3);  break; //3->0, 4->1
            case 5 :
              PackagesManager.stopBundle(bi, toStartAfter, toStartAfterLazy); break;
            case 6:
              bi.start(true, false, true, 0);break;
            case 7:
              bi.start(2); break;
            case 8:
              bi.start(); break;
            case 9:
              bi.stop(); break;
            case 10:
              bi.update(); break;
            case 11: 
              bi.uninstall(); break;
          }  
        }catch(Throwable be){
          if(status != null){
            if(waitover){
              status.setElementAt(bi, index);
            }else if(status.elementAt(index) == null){
              status.setElementAt(be, index);

            }
          }
         
          if(FWLog.LVL >= 4 && (FWLog.bundles || FWLog.debugExceptions))
            FWLog.instance.debug(0L,
                                 NLS.fmt("Error performing watchdog operation {0}, on bundle {1}", OPERATIONS[type], bi), be);          
          
          Framework.events.frameworkEvent(new FrameworkEvent(FrameworkEvent.ERROR, bi, be));
        } finally {
          // Returning here also skips the notifyAll below.
          if(dispose) //abrupt stopping
            return;
          if(!waitover)
            startupWatchdogThread.interrupt();
          else
            waitover = false;
        }
      }
    // Wakes whoever waits on the shared lock for the whole list to finish.
    synchronized(lock){
       lock.notifyAll();   
    }
  }
  
  private static final String[] OPERATIONS =
  {
    "FW Startup/Shutdown",
    "Start level change(start)",
    "Start level change(stop)",
    "Refresh packages",
    "Refresh packages lazy",
    "Refresh packages(stop)",
    "Lazy start",
    "Start",
    "Start by activation policy",
    "Stop",
    "Update",
    "Uninstall",
  };

  
}
