package com.zalnoren.mbs.impl.framework.module.measurement;

import com.zalnoren.mbs.framework.measurement.FrameworkMeasurement;
import com.zalnoren.util.propertiesfile.NLS;

/**
 * A
 * {@link com.zalnoren.mbs.framework.measurement.FrameworkMeasurement} backed by a native library.
 *
 */
public final class NativeFrameworkMeasurementImpl implements FrameworkMeasurement {
  // System properties
  /**
   * Enables <b>HEAP</b> memory report.
   *
   */
  private boolean heapMemoryReportEnabled = Boolean.getBoolean("mbs.measurements.heapMemory");

  /**
   * Enables <b>PROCESS</b> memory report.
   *
   */
  private boolean processMemoryReportEnabled = Boolean.getBoolean("mbs.measurements.processMemory");

  /**
   * Enables <b>FLASH</b> memory report.
   *
   */
  private boolean flashMemoryReportEnabled = Boolean.getBoolean("mbs.measurements.flashMemory");

  /**
   * Enables active threads report.
   *
   */
  private boolean threadReportEnabled = Boolean.getBoolean("mbs.measurements.threads");

  /**
   * Enables <b>HEAP</b> &amp; <b>PROCESS</b> &amp; <b>FLASH</b> memory report set through "mbs.measurements.memory" system property,
   * which currently enables all above mentioned properties.
   * <p>
   * So the following property can be used instead of their extensions:<br>
   * "mbs.measurements.heapMemory", <br>
   * "mbs.measurements.processMemory" <br>
   * "mbs.measurements.flashMemory" <br>
   *
   */
  private boolean memoryReportEnabled = Boolean.getBoolean("mbs.measurements.memory");

  /**
   * Enables hierarchical <b>FLASH</b> memory report.
   *
   */
  private boolean hierarchicalFlashMemoryReport = Boolean.getBoolean("mbs.measurements.flashMemory.hierarchicalView");

  /**
   * Enables to show triger logs on the standard output.
   *
   */
  private boolean trigerLogDisplay = Boolean.getBoolean("mbs.measurements.triger.log.display");

  /**
   * Debug flag for the measurement impl.
   */
  private static boolean  DEBUG         = Boolean.getBoolean("mbs.measurements.impl.debug");
  
  /**
   * Specifies whether to throw exceptions from log and trigger methods.
   */
  private static boolean STRICT_ERRORS  = Boolean.getBoolean("mbs.measurements.impl.stricterrors");
  
  /**
   * Always log on System.out.
   */
  private static final boolean LOG_ON_CONSOLE = Boolean.getBoolean("mbs.measurements.impl.logOnConsole");
  
  /**
   * The object handling the periodic triggering.
   */
  private PeriodicMeasurementsThread measurementsThread;
  
  /**
   * Size of the buffer used to pass arguments to the native layer.
   */
  private static final int NATIVE_BUFFER_MAX = 1024;
  
  /**
   * The buffer uses log and trigger methods to pass arguments to the native layer.
   */
  private char[] nativeBuffer = new char[NATIVE_BUFFER_MAX];
  
  /**
   * The handle received from the initialization of the native layer.
   */
  private static int[] global = new int[1];

  /**
   * Used to hold the status of initialization of the native library.
   * The initialization is made on construction and deinitialization
   * on framework shutdown.
   */
  private static boolean successfullyInitialized = false;

  /**
   * The name of the native library used to output measurements.
   */
  private static String measurementLibName = null;

  /**
   * A constructor.
   */
  public NativeFrameworkMeasurementImpl() {
    // The native library is loaded and initialized before the periodic thread starts, so the
    // thread's first trigger can already reach the native layer. init() is static, so every
    // construction loads and initializes the library again.
    init();
    this.measurementsThread = new PeriodicMeasurementsThread(this);
    this.measurementsThread.setDaemon(true);
    this.measurementsThread.start();
  }

  /**
   * Performs initialization.
   */
  private static void init() {
    // The library name can be set with the "mbs.measurement.libName" system property. It defaults
    // to "measurement".
    measurementLibName = System.getProperty("mbs.measurement.libName", "measurement");
    
    // All access to the handle, the init flag and the shared native buffer is serialized on
    // global.
    synchronized (global) {
      try {
        DEBUG("Load lib start...");
        System.loadLibrary(measurementLibName);
        // Once the library has loaded, the name is reused as the prefix of DEBUG and ERROR
        // messages. If loading fails, the prefix stays the bare library name.
        measurementLibName = "[" + measurementLibName +"]: ";
        DEBUG("Load lib end, init...");
        // The native call stores its handle in global[0]. A negative return means failure, and
        // successfullyInitialized then stays false.
        int errCode = NativeFrameworkMeasurementImpl.init(global);
        if (errCode >= 0) {
          DEBUG(NLS.fmt("Init lib end global: 0x{0}", Integer.toHexString(global[0])));
          successfullyInitialized = true;
        } else {
          ERROR(NLS.fmt("Failed to init lib errCode: 0x{0}", Integer.toHexString(errCode)));
        }
      } catch (Throwable t) {
        // any error leaves the library uninitialized, so nothing will be logged
        ERROR("", t);
      }
    }
  }

  /**
   * Performs deinitialization.
   */
  private static void deinit() {
    synchronized (global) {
      try {
        DEBUG(NLS.fmt("Deinit lib global: 0x{0}", Integer.toHexString(global[0])));
        int errCode = NativeFrameworkMeasurementImpl.deInit(global[0]);
        if (errCode >= 0) {
          DEBUG(NLS.fmt("Deinit lib end global: 0x{0}", Integer.toHexString(global[0])));
        } else {
          ERROR(NLS.fmt("Failed to deinit lib errCode: 0x{0}", Integer.toHexString(errCode)));
        }
      } catch (Throwable t) {
        // any error here leads to no further logging operations
        ERROR("", t);
      } finally {
        // The flag is cleared even when deInit fails or throws, so every later log or trigger call
        // returns without touching the handle.
        successfullyInitialized = false;
      }
    }
  }

  /**
   * Logs measurement.
   *
   * @param measurement the measurement that is logged
   * @param display     True for display the trigger logs on the standard output
   */
  public void log(String measurement, boolean display) {
    // A null measurement is reported, and it is thrown only when the stricterrors property is set.
    if (measurement == null) {
      IllegalArgumentException iae = new IllegalArgumentException(NLS.fmt("Empty measurement: {0}", measurement));
      ERROR("", iae);
      if (STRICT_ERRORS) {
        throw iae;
      }
      return;
    }
    DEBUG(NLS.fmt("[log]{0}", measurement));
    logToNative(measurement, display);
  }

  /**
   * Passes measurement to the native layer.
   *
   * @param measurement the measurement that is logged
   * @param display     True for display the trigger logs on the standard output
   */
  private void logToNative(String measurement, boolean display) {
    // Console output does not depend on the native layer, so it still happens when initialization
    // failed.
    if (LOG_ON_CONSOLE) {
    	doLog(measurement);
    }
    synchronized (global) {
      if (!successfullyInitialized) {
        return;
      }  
      // Messages longer than the buffer are cut. A 1500-character measurement passes only its
      // first 1024 characters, and the length argument tells native code how much of the buffer is
      // valid.
      int len = (nativeBuffer.length < measurement.length()) ? nativeBuffer.length : measurement.length();
      measurement.getChars(0, len, nativeBuffer, 0);
      try {
        log(global[0], nativeBuffer, len, display);
      } catch (Throwable t) {
        // errors from the native layer are only printed
        t.printStackTrace();
      }
    }
  }
  
  /**
   * Outputs a message to a certain stream.
   *
   * @param message The message to be printed.
   */
  private void doLog(String message) {
	  System.out.println(message);
  }

  /**
   * Triggers measurement.
   *
   * @param type   The type of trigger.
   * @param module BundleID of the bundle that triggers the measurement.
   *
   * @throws IllegalArgumentException if the type or module is invalid
   */
  public void trigger(int type, String module) throws IllegalArgumentException {
    try {
      // The type is checked first. An unknown type is reported and dropped unless STRICT_ERRORS is
      // set.
      type(type);
    } catch (IllegalArgumentException iae) {
      ERROR("", iae);
      if (STRICT_ERRORS) {
        throw iae;
      }

      return;
    }

    // A null or empty module is rejected the same way, and nothing reaches the native layer.
    if ((module == null) || (module.length() == 0)) {
      IllegalArgumentException iae = new IllegalArgumentException(NLS.fmt("Empty module: {0}", module));
      ERROR("", iae);
      if (STRICT_ERRORS) {
        throw iae;
      }
      return;
    }

    DEBUG(NLS.fmt("[{0}] TRIGGERED EVENT {1}", module, getString(type)));

    switch(type) {
      case 1: { // END_VM_STARTUP_TIME
        triggerNative(NATIVE_VM_STARTUP_ID, module);
        break;
      }
      case 2: { // BEGIN_SHUTDOWN_TIME
        triggerNative(NATIVE_VM_SHUTDOWN_ID, module);
        // The shutdown event is sent first. The periodic thread is then closed before deinit, so
        // it cannot trigger on a released handle.
        measurementsThread.close();
        deinit();
        break;
      }
      case 3: { // MEMORY
        // "mbs.measurements.memory" turns on the heap, process and flash reports whatever their
        // own properties say.
        if (heapMemoryReportEnabled || memoryReportEnabled) {
	        // get an approximate value for the heap memory usage
	        long tmp;
	        
	        // In order to really measure the heap memory usage, we must
	        // first request gc. We can do it two times.
	        System.gc();
	        System.gc();
	
	        Runtime rt = Runtime.getRuntime();
	        // Used heap is total minus free. For example, 64 MB total with 40 MB free reports
	        // 41943040 - 16777216... that is, 25165824 bytes (24 MB).
	        tmp = rt.totalMemory() - rt.freeMemory();
	        log(NLS.fmt("[{0}] Heap Memory Usage: {1}", module, Long.toString(tmp)), trigerLogDisplay);
        }
        
        if (threadReportEnabled) {
	        //triggering the current threads count
	        log(NLS.fmt("[{0}] Active Threads count: {1}", module, Integer.toString(getThreadCount())), trigerLogDisplay);
        }
        if(processMemoryReportEnabled || memoryReportEnabled) {
          triggerNative(NATIVE_PROCESS_MEMORY_ID, module);
        }
        if(flashMemoryReportEnabled || memoryReportEnabled) {
          triggerNative(hierarchicalFlashMemoryReport ? NATIVE_FLASH_MEMORY_HIERARCHICAL_ID : NATIVE_FLASH_MEMORY_FLAT_ID, module);
        }
        break;
      }
    }
  }
  
  /**
   * To measure the thread in the VM
   */
  int thCount;
  
  /**
   * Get the current thread count in VM.
   */
  private int getThreadCount() {
	  // The loop climbs to the root thread group, so the count covers every thread in the VM and
	  // not just the caller's group.
	  ThreadGroup tempgroup = Thread.currentThread().getThreadGroup();
	  ThreadGroup threadgroup = tempgroup;
	  while ((tempgroup = tempgroup.getParent()) != null) {
    	   threadgroup = tempgroup;
	  }
	  // thCount is an instance field reset here and accumulated by the recursion, so concurrent
	  // counts would share it.
	  thCount=0;
	  getThreadsCountInAThreadGroup(threadgroup);
	  return thCount;
  }

  /**
   * Checks the thread in a given thread group.
   * @param thGr the thread group whose threads and subgroups are counted
   */
  private void getThreadsCountInAThreadGroup(ThreadGroup thGr) {
	int groupCount;
	// count only the threads directly in this group; subgroups are visited below
	thCount += thGr.enumerate(new Thread[thGr.activeCount()], false);
	groupCount = thGr.activeGroupCount();
	ThreadGroup[] groups=new ThreadGroup[groupCount];
	// The loop uses the number of subgroups that enumerate really returned, which can be smaller
	// than activeGroupCount.
	groupCount = thGr.enumerate(groups, false);
	for (int i=0;i<groupCount;i++){
		getThreadsCountInAThreadGroup(groups[i]);
	}
  }

  /**
   * Passes trigger to the native layer.
   *
   * @param type   The type of trigger.
   * @param module BundleID of the bundle that triggers the measurement.
   */
  private void triggerNative(int type, String module) {
    synchronized (global) {
      if (!successfullyInitialized) {
        return;
      }
      int len = (nativeBuffer.length < module.length()) ? nativeBuffer.length : module.length();
      module.getChars(0, len, nativeBuffer, 0);
      try {
        trigger(global[0], type, nativeBuffer, len);
      } catch (Throwable t) {
        // errors from the native layer are only printed
        t.printStackTrace();
      }
    }
  }

  /**
   * Gets the string representation of the trigger type.
   *
   * @param type trigger type
   *
   * @return string representation.
   */
  private String getString(int type) {
    switch (type) {
      case 1:
        return "END_VM_STARTUP_TIME";

      case 2:
        return "BEGIN_SHUTDOWN_TIME";

      case 3:
        return "MEMORY";

      default:
        return null;
    }
  }

  /**
   * Check the type of the trigger. Only the VM startup, VM shutdown and
   * memory types are supported.
   *
   * @param type the type of a trigger
   *
   * @throws IllegalArgumentException thrown if an unsupported type is set
   */
  private void type(int type) throws IllegalArgumentException {
    // Only types 1, 2 and 3 are accepted. These match the cases of the switch in trigger and of
    // getString.
    if ((type == 2) || (type == 1) || (type == 3)) {
      ;
    } else {
      throw new IllegalArgumentException(NLS.fmt("Unknown type specified in trigger method: {0}", Integer.toString(type)));
    }
  }

  /**
   * Prints in DEBUG mode.
   *
   * @param msg the message to log.
   */
  private static void DEBUG(String msg) {
    // Output appears only when the "mbs.measurements.impl.debug" property is set.
    DEBUG(msg, null);
  }

  /**
   * Prints in DEBUG mode.
   *
   * @param msg the message to log.
   * @param t   an exception or an error that needs to be printed.
   */
  private static void DEBUG(String msg, Throwable t) {
    if (DEBUG) {
      System.out.println(NLS.fmt("[DEBUG]{0}{1}", measurementLibName, msg));
      if (t != null) {
        t.printStackTrace();
      }
    }
  }

  /**
   * Prints in STD out.
   *
   * @param msg the message to log.
   */
  private static void ERROR(String msg) {
    ERROR(msg, null);
  }

  /**
   * Prints in STD out.
   *
   * @param msg the message to log.
   * @param t   the object to print.
   */
  private static void ERROR(String msg, Throwable t) {
    // Errors are always printed, whatever the debug setting.
    System.out.println(NLS.fmt("[ERROR]{0}{1}", measurementLibName, msg));

    if (t != null) {
      t.printStackTrace();
    }
  }
  
  //// native methods

  /**
   * Initializes the native layer.
   *
   * @param handle the array where the handle for further operations is stored.
   *
   * @return a negative value on error.
   */
  private static native int init(int[] handle);

  /**
   * Deinitializes the native layer.
   *
   * @param handle the handle received from the initialization
   *
   * @return a negative value on error.
   */
  private static native int deInit(int handle);

  /**
   * Passes a trigger to the native layer.
   *
   * @param handle the handle received from the initialization
   * @param type   the type of operation
   * @param buffer the buffer holding the arguments
   * @param length the length of the arguments in the buffer
   */
  private static native int trigger(int handle, int type, char[] buffer, int length);

  /**
   * Passes the log message to the native layer.
   *
   * @param handle     the handle received from the initialization
   * @param buffer     the buffer holding the arguments
   * @param length     the length of the arguments in the buffer
   * @param trigerLog  States whether triger events are to be displayed on the standard output.
   */
  private static native int log(int handle, char[] buffer, int length, boolean trigerLog);
  
  /**
   * Native id of the process memory report.
   */
  private static final int NATIVE_PROCESS_MEMORY_ID = 1;
  /**
   * Native id of the flat flash memory report.
   */
  public static final int NATIVE_FLASH_MEMORY_FLAT_ID = 2;
  /**
   * Native id of the hierarchical flash memory report.
   */
  public static final int NATIVE_FLASH_MEMORY_HIERARCHICAL_ID = 3;
  /**
   * Native id of the VM startup event.
   */
  private static final int NATIVE_VM_STARTUP_ID = 4;
  /**
   * Native id of the VM shutdown event.
   */
  private static final int NATIVE_VM_SHUTDOWN_ID = 5;
}
