/*
 * Starts the framework in stages. loadSystemProperties redirects console output and merges
 * configuration into Framework.sysprops. launchSystemBundle checks the certificate, applies the
 * startup delay and initializes the core with its security manager. finishLaunch loads stored
 * bundles, calls start() to run boot processing and fire the STARTED events, and registers a
 * shutdown hook. launch picks which stages run from the launch type and runs the later ones on the
 * calling thread or on a new thread. Static fields carry state between stages, such as the output
 * streams, the certificate result, the storage flag and the measurement timestamps that later
 * stages subtract from.
 */
package com.zalnoren.mbs.impl.framework;

import com.zalnoren.mbs.framework.classloader.ClassProvider;
import com.zalnoren.mbs.impl.framework.module.boot.BootImpl;
import com.zalnoren.security.domain.ExpirationReader;
import com.zalnoren.util.common.ThreadUtils;
import com.zalnoren.util.hash.Key;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.time.Time;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleException;
import org.osgi.framework.FrameworkEvent;

/**
 * Has only static members, so every launch in the same class loader shares the state held in the
 * fields below.
 */
public final class FrameworkLauncher {
  /**
   * Set by checkCertificate from the certificate reader once the check succeeds; both stay null if
   * the check fails or has not run.
   */
  public static String serialNumber = null;
  public static String expirationTime = null;

  /**
   * Result of checkCertificate; when it is false, finishLaunch returns right after
   * launchSystemBundle and no bundles are loaded.
   */
  private static boolean check = true;
  /**
   * True only when no file or property object supplied any property and the Config class was used
   * instead; it only selects the wording of a measurement message.
   */
  static boolean configClassLoaded = false;
  /**
   * Milliseconds from start to the end of core initialization, recorded only when measuring;
   * finishLaunch subtracts it to derive the framework offset.
   */
  static long fwCoreAll = 0;
  /**
   * Timestamp taken on entry to loadSystemProperties; the overall and core totals are measured
   * from it.
   */
  private static long start = 0;
  /**
   * Measurement checkpoint shared by launchSystemBundle, start and finishLaunch; a measured step
   * logs the current time minus this value and then moves the checkpoint forward.
   */
  static long before = 0;
  /**
   * Holds the last value of mbs.thread.uem read by launch.
   */
  static boolean enableSetUEM = false;
  /**
   * Created by the first launch that runs on a separate thread and reused by later launches.
   */
  private static ThreadGroupExcDispatcher threadGroup = null;

  /**
   * Set when output goes to a file; the launch methods flush it on failure and in their finally
   * blocks so buffered console text reaches the file.
   */
  static FileOut fout = null;
  /**
   * Remote output stream plus the address that initOutputSocket connects to; initServerOutput sets
   * all three in remote mode.
   */
  static RemotePrintStream rs = null;
  static String host;
  static int port;
  static boolean serverMode;
  /**
   * Console streams saved on entry to loadSystemProperties, so a changed output mode can restore
   * them before redirecting again; they are cleared once redirection is final.
   */
  private static PrintStream systemOut = null;
  private static PrintStream systemErr = null;
  /**
   * Kept in a field so closeSockets can close the listening socket of server mode.
   */
  private static ServerSocket serverSocket;
  /**
   * True while the boot process in start() runs, matching the creating marker stored in bundle
   * state.
   */
  static boolean creating = false;
  /**
   * Result of loadBundles in finishLaunch; start() uses it to decide whether boot.ini is reloaded
   * and whether boot processing runs.
   */
  private static boolean existsStorage = false;
  static Object LOCK = new Object();
  static boolean notified = false;
  
  /**
   * Registered by finishLaunch; null when registration failed or was turned off.
   */
  static Thread shutdownHookThread = null;
  static boolean shutdownHookActive = false;

  /**
   * Loads the System properties.
   * 
   * @param args
   *          the command line arguments. Can be <code>null</code>.
   * @param parent
   *          indicates the type of the parent.
   * @param prsProps
   *          array that contains properties loaded from properties and/or other files.
   * @return the time of the last measurement.
   * @throws Exception
   *           if an unspecified error occurs.
   */
  
  public static long loadSystemProperties(String[] args, int parent, Vector prsProps) throws Exception {
    // Copies the launch options that Start gathered into the static fields of Framework and FWLog
    // before anything else reads them.
    Framework.mainArgs = args;
    Framework.parent = parent;

    if (Start.measurements || Start.simple_measurements || Start.intermediate_measurements) Start.fwMeasurement.trigger(3, "Framework");
    FWLog.measurements = Start.measurements;
    FWLog.simple_measurements = Start.simple_measurements;
    FWLog.intermediate_measurements = Start.intermediate_measurements;
    FWLog.measurements_bundles = Start.measurements_bundles;
    Framework.fwMeasurement = Start.fwMeasurement;
    Framework.multipleFrameworks = Start.multipleFrameworks;
    // A custom protection domain is used only when both its own flag and the custom framework
    // loader flag are set.
    Framework.customPD = Start.customPD && Start.customFrameworkLoader;
    Framework.apploader = Start.apploader;
    Framework.extloader = Start.extloader;
    Framework.bootloader = Start.bootloader;

    long before = 0, after = 0;
    long currentTimeMillis = System.currentTimeMillis();
    // One timestamp seeds the local checkpoints and the static start, so the first measured
    // interval begins here.
    after = before = start = currentTimeMillis;

    try {
      // The original console streams are saved before any redirection replaces them.
      systemOut = System.out;
      systemErr = System.err;
      String outputProp = (String) Framework.sysprops.getProperty("mbs.output");
      // Output is first set up from the mbs.output value already present in the system properties.
      // The returned mode is normalized to file, remote, remote.server or default.
      String outputMode = initServerOutput(outputProp);

      if (FWLog.measurements || FWLog.intermediate_measurements) FWLog.instance.measure("[Framework] [BEGIN - FW && bundles]", false);

      if (FWLog.measurements) {
        FWLog.instance.measure(NLS.fmt("[Framework] Parsing tracer map took: {0}", String.valueOf(FWLog.loadTime)), false);
        after = System.currentTimeMillis();
        // Subtracts the tracer map load time so that only output setup is counted.
        FWLog.instance.measure(NLS.fmt("[Framework] Initializing server output took: {0}", String.valueOf(after - before - FWLog.loadTime)),
            false);
      }
      boolean outputPropFlag = false;
      // Only when mbs.output was not already set may a properties file supply it; otherwise
      // loadProperties does not look for it and returns null.
      outputPropFlag = outputProp == null;

      String newOutput = loadProperties(outputPropFlag, prsProps);

      // A value from the files replaces the mode chosen above only when it differs, ignoring case.
      // Depending on the mode read back from the properties, the file or socket output is closed
      // and the streams saved on entry are restored, then output is set up again from the new
      // value.
      if (newOutput != null && !outputMode.equalsIgnoreCase(newOutput)) {
        outputMode = Framework.sysprops.getProperty("mbs.output", "default");
        if ("file".equals(outputMode)) {
          if (fout != null) fout.close();
          System.setOut(systemOut);
          System.setErr(systemErr);
        }
        else if ("remote".equals(outputMode)) {
          closeSockets();
          System.setOut(systemOut);
          System.setErr(systemErr);
          rs = null;
        }
        initServerOutput(newOutput);
        // The saved streams are dropped once the final redirection is in place.
        systemOut = null;
        systemErr = null;
      }

      if (FWLog.measurements || FWLog.framework) {
        before = after;
        after = System.currentTimeMillis();
        FWLog.instance.measure(NLS.fmt("[Framework] {0}{1}", configClassLoaded ? "Loading system properties from Config class took: "
            : "Loading system properties from prs file took: ", String.valueOf(after - before)), false);
      }

      // Returned so that launchSystemBundle continues the same chain of measurements.
      return after;
    }
    catch (Exception e) {
      // Flushes buffered file output before rethrowing so that messages logged so far are not
      // lost.
      if (fout != null) {
        fout.flush0();
      }
      throw e;
    }
  }
  
  public static void launchSystemBundle(long after) throws Exception {
    try {
      // An optional Time implementation named by mbs.native.time.class is looked up through this
      // class's loader first, then through the system loader. Any failure is logged and the
      // default Time stays in use.
      if (Framework.getBoolean("mbs.native.time")) {
        try {
          String className = Framework.sysprops.getProperty("mbs.native.time.class", "com.zalnoren.util.impl.time.FWTime");
          Class fwTimeClass = null;
          try {
            fwTimeClass = Class.forName(className);
          } catch (ClassNotFoundException ignore) {}
          if (fwTimeClass == null) {
            // not visible to this class loader, try the system class loader
            DefaultClassProvider.empty = new DefaultClassProvider();
            fwTimeClass = DefaultClassProvider.loadSystemClass(className);
          }
          if (fwTimeClass != null) Time.setTime((Time) fwTimeClass.newInstance());
        } catch (Throwable th) {
          if (FWLog.LVL >= 2) FWLog.instance.warning(0,
              "Time native lib could not be loaded. System.currentTimeMillis() will be used instead.", th);
        }
        DefaultClassProvider.empty = null;
      }
      if (FWLog.measurements || FWLog.classProvider) {
        synchronized (ClassProvider.SYNCH) {
          // A fresh list of loaders is collected only when measuring or tracing class providers;
          // finishLaunch prints it at the end.
          DefaultClassProvider.loaders = new Vector(15);
        }
      }

      try {
        System.out.println(ExpirationReader.getDisplayName());
        System.out.println("Copyright (c) 2000-2012 Sample Vendor. All Rights Reserved.");
        // check certificate
        check = checkCertificate();
        if (FWLog.measurements || FWLog.framework) {
          long before = after;
          after = System.currentTimeMillis();
          FWLog.instance.measure(NLS.fmt("[Framework] Checking certificate took: {0}", String.valueOf(after - before)), false);
        }
        // The certificate gates the rest of this method: on false only a flush follows, and
        // finishLaunch stops as well.
        if (check) {
          // startup delay
          String sdelay = (String)Framework.sysprops.getProperty("mbs.startup.delay");
          if (sdelay != null) {
            try {
              // The delay is in milliseconds and parsed as a short, so only values from 1 to 32767
              // cause a sleep. Zero, negative, larger or non-numeric values are logged as bad. An
              // interrupt ends the delay silently.
              short delay = Short.parseShort(sdelay);
              if (delay > 0) Thread.sleep(delay);
              else if (FWLog.LVL >= 2) FWLog.instance.warning(0, new StringBuffer().append("Bad delay value: ").append(sdelay).toString(), null);
            } catch (NumberFormatException nfe) {
              if (FWLog.LVL >= 2) FWLog.instance.warning(0, new StringBuffer().append("Bad delay value: ").append(sdelay).toString(), nfe);
            } catch (InterruptedException ie) {}
          }
          if (FWLog.measurements || FWLog.framework) {
            long before = after;
            after = System.currentTimeMillis();
            FWLog.instance.measure(NLS.fmt("[Framework] System startup delay took: {0}", String.valueOf(after - before)), false);
          }

          long securityManagerCreated0 = 0;
          long securityManagerCreated1 = 0;
          // init the security manager
          try {
            // The security manager is created before the core is initialized, but it is installed
            // only after Framework.init and only when the framework asks for it. A creation
            // failure is logged and startup continues.
            Framework.sm = new PSecurityManager();
          }
          catch (Exception ee) {
            if (FWLog.LVL >= 2) FWLog.instance.warning(0, "Failed to create Framework Security Manager", ee);
          }
          if (FWLog.measurements || FWLog.framework) {
            long before = after;
            after = System.currentTimeMillis();
            securityManagerCreated0 = after - before;
          }

          // init the Framework core
          long before = after;

          // Records in Framework when core initialization began.
          Framework.start = after;

          Framework.init();

          boolean done = false;
          if (Framework.shouldSetSecurityManager) {
            try {
              System.setSecurityManager(Framework.sm);

              if (Framework.launchedThrouhtFactory) {
                Framework.instance.ownSecurityManagerSet = true;
              }

              if (!Framework.launchedThrouhtFactory) {
                PrivThManagerImpl.markCurrent0();
              }

              if (FWLog.measurements || FWLog.framework) {
                after = System.currentTimeMillis();
                securityManagerCreated1 = after - FrameworkLauncher.before;
                done = true;
              }
            }
            catch (Exception ee) {
              if (FWLog.LVL >= 2) FWLog.instance.warning(0, "Failed to set Framework Security Manager", ee);
            }
          }
          // The reported security manager time is the sum of its creation part and its
          // installation part. The done flag makes sure after is sampled only once, so both
          // reports share one end time even when several measurement flags are set.
          if (FWLog.measurements || FWLog.framework) {
            FWLog.instance.measure(NLS.fmt("[Framework] Creating PSecurityManager took: {0}",
                String.valueOf((securityManagerCreated0 + securityManagerCreated1))), false);
            if (!done) {
              after = System.currentTimeMillis();
              done = true;
            }
            FWLog.instance.measure(NLS.fmt("[Framework] [END - Framework] Initializing Framework core took: {0}",
                String.valueOf((after - before + securityManagerCreated0))), false);
          }

          if (FWLog.measurements || FWLog.intermediate_measurements || FWLog.framework) {
            if (!done) {
              after = System.currentTimeMillis();
              done = true;
            }
            // The core total runs from the start timestamp of loadSystemProperties, so it includes
            // property loading, the certificate check and the delay. For example, start 1000 and
            // after 1850 store 850 in fwCoreAll, and 1850 becomes the shared checkpoint.
            FWLog.instance.measure(NLS.fmt("[Framework] (*) TOTAL FRAMEWORK CORE took: {0}", String.valueOf(fwCoreAll = after - start)), true);
            FrameworkLauncher.before = after;
          }
          if (FWLog.simple_measurements) FrameworkLauncher.before = System.currentTimeMillis();

        }
        else {
          if (fout != null) {
            fout.flush0();
          }
        }

      }
      catch (Exception e) {
        // Errors are logged rather than thrown. If checkCertificate itself throws, check keeps its
        // earlier value, which is true on a first launch.
        if (FWLog.LVL >= 2) FWLog.instance.warning(0, "Error launching system bundle, some modules might not be initialized", e);
      }
    }
    finally {
      if (fout != null) {
        fout.flush0();
      }
    }
  }


  /**
   * Launches the framework.
   * 
   * @param args
   *          the command line arguments. Can be <code>null</code>.
   * @param frameworkLauncType
   *          what is to be done with the System bundle.
   * @param parent
   *          indicates the type of the parent.
   * @param prsProps
   *          array that contains properties loaded from properties and/or other files.
   * @throws Exception
   *           if an unspecified error occurs.
   */
  public static void launch(final String[] args, int frameworkLauncType, final int parent, Vector prsProps) throws Exception {
    long after = 0;
    // Types 1 and 3 load the system properties first. Any other type skips this step and the
    // system bundle launch, so after stays 0. FWLog is initialized again if an earlier run
    // disposed of it.
    if ((frameworkLauncType == 1) || (frameworkLauncType == 3)) {
      if (FWLog.disposed) {
        FWLog.instance.init();
      }
      after = loadSystemProperties(args, parent, prsProps);
    }
    // With mbs.thread.uem set, the remaining stages are handed to a Starter on a new thread in the
    // reused exception-dispatching group, and launch returns without waiting; otherwise they run
    // on the calling thread.
    if (enableSetUEM = Framework.getBoolean("mbs.thread.uem")) {
      if (threadGroup == null) {
        threadGroup = new ThreadGroupExcDispatcher(Thread.currentThread().getThreadGroup(), "Framework Launcher Group");
      }
      Thread thread = ThreadUtils.createThread(threadGroup, new Starter(after, frameworkLauncType), "Framework Launcher");
      thread.start();
    }
    else {
      finishLaunch(after, frameworkLauncType);
    }
  }

  static void finishLaunch(long after, int frameworkLauncType) throws Exception {
    // Type 1 stops after loading the stored bundles, leaving the system bundle in STARTING and
    // start() for a later call. Type 3 goes on to start(). Other types call start() directly.
    if ((frameworkLauncType == 1) || (frameworkLauncType == 3)) {
      launchSystemBundle(after);
      if (!check) {
        return;
      }
    }

    // exit stays true on every early return or failure, so the finally block flushes file output;
    // it turns false only after startup has completed.
    boolean exit = true;
    try {
      if ((frameworkLauncType == 1) || (frameworkLauncType == 3)) {
        if (FWLog.measurements || FWLog.framework) {
          FWLog.instance.measure("[Framework] [BEGIN - BundlesManager] Loading BundlesManager", false);
        }

        // loadBundles reports whether stored bundles existed, and start() reads that result.
        existsStorage = Framework.bundles.loadBundles();

        Framework.systemBundle.setState(Bundle.STARTING);

        if (frameworkLauncType == 1) {
          return;
        }
      }

      // Loads the boot bundles, starts them and also fires corresponding events.
      start();

      String addShutdownHookStr = System.getProperty("mbs.addShutdownHook");
      // The hook is added unless the system property mbs.addShutdownHook holds something other
      // than true, ignoring case. A failure is logged and the field is cleared so that nothing
      // refers to an unregistered hook.
      if (addShutdownHookStr == null || Boolean.valueOf(addShutdownHookStr).booleanValue()) {
        try {
          shutdownHookThread = new Thread(new ShutdownHookThread(), "Framework Shutdown Hook");
          Runtime.getRuntime().addShutdownHook(shutdownHookThread);
        } catch (Throwable t) {
          if (FWLog.LVL >= 1) {
            FWLog.instance.error(0, "Cannot add shutdown hook!", t);
          }
          shutdownHookThread = null;
        }
      }

      // Simple reporting logs only the overall time from start to the last checkpoint, while full
      // measurement also breaks that time down.
      if (!FWLog.measurements && !FWLog.intermediate_measurements) {
        if (FWLog.simple_measurements || FWLog.framework) {
          FWLog.instance.measure(NLS.fmt("[Framework] (**) [END - FW && bundles] Time for startup of framework " +
              "and bundles{0} ms", String.valueOf(before - start)), true);

          // Asks for collection twice before reading totalMemory minus freeMemory as the used
          // memory figure.
          System.gc();
          System.gc();
          Runtime rt = Runtime.getRuntime();
          FWLog.instance.measure(NLS.fmt("[Framework] [END - FW && bundles] Used memory after startup of framework and bundles: "
              + "{0}" + " bytes", String.valueOf(rt.totalMemory() - rt.freeMemory())), true);
        }
      }
      else {
        FWLog.instance.measure(NLS.fmt("[Framework] (*)(!!) TOTAL BUNDLE LOAD AND START TIME took: {0}",
            String.valueOf(BundlesManager.bundleTotalStartTime)), true);
        FWLog.instance.measure(NLS.fmt("[Bundles] (*)($$) INIT FRAMEWORK (BUNDLE RELATED PART) took: {0}",
            String.valueOf(BundlesManager.bundleRelatedOffset)), true);

        // The framework offset is the overall time minus the core time, the bundle-related setup
        // and the bundle start time. For example, 5000 - 850 - 400 - 3200 gives 550 ms. A negative
        // remainder is not logged.
        final long tmp = before - start - fwCoreAll - BundlesManager.bundleRelatedOffset - BundlesManager.bundleTotalStartTime;
        if (tmp >= 0) {
          FWLog.instance.measure(NLS.fmt("[Framework] (*) INIT FRAMEWORK (FRAMEWORK OFFSET) took: {0}", String.valueOf(tmp)), true);
        }
        FWLog.instance.measure(NLS.fmt("[Framework] (**) [END - FW && bundles] Time for startup of framework " + "and " +
            "bundles{0} ms", String.valueOf(before - start)), true);
        System.gc();
        System.gc();
        Runtime rt = Runtime.getRuntime();
        FWLog.instance.measure(NLS.fmt("[Framework] [END - FW && bundles] Used memory after startup of framework and bundles: "
            + "{0} bytes", String.valueOf(rt.totalMemory() - rt.freeMemory())), true);
        if (FWLog.classProvider) {
          DefaultClassProvider.printLoaders(true);
        }
      }

      exit = false;
      // With the system property mbs.thread.main.keep set, the thread waits forever on a private
      // object that nothing notifies. Only a throwable such as an interrupt ends the wait, and it
      // is ignored.
      if (Boolean.getBoolean("mbs.thread.main.keep")) {
        // Keep the main thread alive.
        Object obj = new Object();
        try {
          synchronized (obj) {
            obj.wait();
          }
        } catch (Throwable ign) {}
      }
    }
    catch (Exception e) {
      // Failures are logged and not rethrown, so the caller returns normally.
      if (FWLog.LVL >= 1) FWLog.instance.error(0, "Failure launching the framework", e);
    }
    finally {
      if (exit && fout != null) {
        fout.flush0();
      }
    }
  }

  /**
   * Returns the last index whose entry equals element, or -1. Entries must be non-null, which
   * holds for the arrays that loadProperties builds because it fills every slot.
   */
  private static int contains(String[] array, String element) {
    for (int t = array.length - 1; t >= 0; t--) {
      if (array[t].equals(element)) {
        return t;
      }
    }
    return -1;
  }

  public static void activateLazyBundles() {
    Framework.activateLazyBundles();
  }

  /**
   * Loads <code>Framework</code> properties from the <code>prs</code>
   * files or from the given properties objects.
   * 
   * @return <code>String</code> object that represents the value of
   *         <code>mbs.output</code> property, <code>null</code> if the property is not set.
   */
  private final static String loadProperties(boolean getOutput, Vector prsProps) {
    // loaded properties from file
    boolean propertiesLoaded = false;

    // Values from property files are merged into the two standard OSGi package properties only
    // when the framework was not launched through the factory.
    boolean merge = !Framework.launchedThrouhtFactory;

    String newOuput = null;

    // A debug setting that is already present is applied before any file is read, so the reading
    // is traced with it. Otherwise the first source that sets mbs.debug applies it.
    String debugMode = (String) Framework.sysprops.get("mbs.debug");
    if (debugMode != null) {
      FWLog.initDebug(debugMode);
    }
    String[] propsToUnite = null;

    // Get the properties, which values we should unite.

    String propsToUniteS = (String) Framework.sysprops.get("mbs.sysPropsToUnite");

    // Reserves slots for the built-in merged properties: two always, the system packages when
    // merging, and boot delegation only when merging and reading files. For example,
    // mbs.sysPropsToUnite=a,b with merging on and files in use gives six entries: a, b, then the
    // four built-ins.
    int mergeSize = merge ? (prsProps == null ? 4 : 3) : 2;
    if (propsToUniteS != null) {
      StringTokenizer tokens = new StringTokenizer(propsToUniteS, ",");
      propsToUnite = new String[tokens.countTokens() + mergeSize];
      int index = 0;
      while (tokens.hasMoreElements()) {
        // Tokens are kept exactly as written, while keys from files are trimmed, so a token with
        // spaces around it never matches a key.
        propsToUnite[index++] = (String) tokens.nextElement();
      }

      propsToUnite[index++] = "mbs.syspackages";
      propsToUnite[index++] = "mbs.bundles.cacheHeaders";
      if (merge) {
        propsToUnite[index++] = "org.osgi.framework.system.packages";
        if (prsProps == null) propsToUnite[index] = "org.osgi.framework.bootdelegation";
      }
    }
    else {
      propsToUnite = new String[mergeSize];
      propsToUnite[0] = "mbs.syspackages";
      propsToUnite[1] = "mbs.bundles.cacheHeaders";
      if (merge) {
        propsToUnite[2] = "org.osgi.framework.system.packages";
        if (prsProps == null) propsToUnite[3] = "org.osgi.framework.bootdelegation";
      }
    }

    String[] unitedProps = new String[propsToUnite.length];

    // Get the initial values of the unified properties.
    for (int t = 0; t < unitedProps.length; t++) {
      // Merged values start from what the system properties already hold, or from an empty string.
      unitedProps[t] = Framework.sysprops.getProperty(propsToUnite[t], "");
    }
    Properties props = null; // props in file
    String prsName = null;
    String name = null;
    int start = 0;
    int end = 0;
    int length = 0;

    // Without property objects, a semicolon-separated list of files is read:
    // default.prs;../common.prs unless mbs.prs.name gives another list.
    if (prsProps == null) {
      // Load the properties from the default properties descriptors
      prsName = Framework.sysprops.getProperty("mbs.prs.name", "default.prs;../common.prs");
      length = prsName.length();
    }
    // start and end walk the list. For the default list, end becomes 11 for default.prs and start
    // moves to 12. Then end becomes the length, 25, for ../common.prs, and the next pass breaks
    // because end >= length. Empty segments, as in a;;b, are skipped. With property objects, start
    // is instead the index into the vector.
    while (true) {
      if (prsProps == null) { // load all files from prs
        if (end >= length) break; // no more properties files
        end = prsName.indexOf(';', start);
        if (end < 0) {
          end = length;
        }
        name = prsName.substring(start, end).trim();
        if (name.length() == 0) {
          start = end + 1;
          continue; // read next if any
        }
        // One Properties object is reused for every file and cleared after each one.
        if (props == null) {
          props = new Properties();
        }
        // propertiesLoaded becomes true once any file loads; a missing file simply adds nothing.
        propertiesLoaded |= loadProperties(name, props);
      }
      else { // load from array
        if (start == prsProps.size()) break; // no more property objects
        props = (Properties) prsProps.elementAt(start);
        // A property object counts as loaded only when it is non-empty.
        propertiesLoaded |= (props.size() > 0);
      }

      if (debugMode == null) {
        debugMode = (String) props.get("mbs.debug");
        if (debugMode != null) {
          FWLog.initDebug(debugMode);
        }
      }

      Enumeration e = props.keys();
      while (e.hasMoreElements()) {
        String rawKey = (String) e.nextElement();
        String key = rawKey.trim().intern();
        // A key that is not merged is set only when it is not already present, so values set
        // earlier and the first file win over later files. When not merging, the two OSGi package
        // keys are never set from a file; a differing value only logs a warning.
        String oldVal = Framework.sysprops.getProperty(key);
        String newVal = props.getProperty(rawKey).trim();
        int index = -1;
        // Merged keys get the new value appended after a comma: held a plus file value b gives
        // a,b. Every source contributes, in list order.
        if ((index = contains(propsToUnite, key)) != -1) {
          // If we have it in the file we should merge it.
          if (!(unitedProps[index] == null || unitedProps[index].equals(""))) {
            unitedProps[index] = unitedProps[index] + ",";
          }
          unitedProps[index] = unitedProps[index] + newVal;
        }
        else if (oldVal == null && (merge || !key.equals("org.osgi.framework.system.packages") && !key.equals("org.osgi.framework.bootdelegation"))) {
          // not set yet, so it may be set
          Framework.sysprops.put(key, newVal);
        }
        else {
          // Only print a warning when the values are different.
          if (FWLog.LVL >= 2 && !(newVal).equals(oldVal)) {
            // The warning names the source file only when the values came from files.
            if (prsProps == null) {
              FWLog
                  .instance
                  .warning(
                      0,
                      NLS
                          .fmt(
                              "System property '{0}' is already set. Will not override the old value '{1}' with the new one - '{2}', defined in {3}",
                              key, oldVal, newVal, name), null);
            }
            else { // the properties do not come from a file
              String msg = NLS.fmt("System property '{0}' is already set. Will not override the old value '{1}' " +
                  "with the new one - '{2}'", key, oldVal, newVal);
              FWLog.instance.warning(0, msg, null);
            }
          }
        }
      }

      // The first source that defines mbs.output supplies the returned value, and later sources
      // are not checked for it.
      if (getOutput) {
        getOutput = ((newOuput = (String) props.get("mbs.output")) == null);
      }

      // Reuse the props object.
      if (prsProps == null) {
        props.clear();
        start = end + 1;
      }
      else start++;
    }
    // Merged values are written back only when they are non-empty.
    for (int t = 0; t < unitedProps.length; t++) {
      if (!unitedProps[t].equals("")) Framework.sysprops.put(propsToUnite[t], unitedProps[t]);
    }

    // When no source gave any property, a class named Config is loaded reflectively and its static
    // load(Properties) fills the system properties directly. Its return value becomes the output
    // mode if one is still wanted. Failures are only logged.
    if (propertiesLoaded == false) {
      if (FWLog.LVL >= 3) FWLog.instance.info(0, "Using configuration class to load system properties");
      try {
        Class confClass = Class.forName("Config");
        Method mth = confClass.getMethod("load", Properties.class);
        Object result = mth.invoke(null, Framework.sysprops);
        if (getOutput) newOuput = (String) result;
        if (debugMode == null) {
          debugMode = (String) Framework.sysprops.get("mbs.debug");
          if (debugMode != null) {
            FWLog.initDebug(debugMode);
          }
        }
        configClassLoaded = true;
      }
      catch (Throwable e) {
        if (FWLog.LVL >= 1) FWLog.instance.error(0, "Error loading 'Config' class", e);
      }
    }

    // A factory launch that asked for clean storage turns that request into mbs.storage.delete
    // once and then resets it.
    if (Framework.launchedThrouhtFactory && Framework.cleanStorageOnRestart) {
      Framework.sysprops.put("mbs.storage.delete", "true");
      Framework.cleanStorageOnRestart = false;
    }

    return newOuput;
  }

  /**
   * Loads a properties file. Searches the file in the current directory and then in
   * the system classpath.
   * 
   * @param name
   *          the name of the file.
   * @param props
   *          where to write the properties from the file.
   * @return <code>true</code> if the properties were loaded, <code>false</code> otherwise.
   */
  private static final boolean loadProperties(String name, Properties props) {
    InputStream input = null;

    // The name is first tried as a file path relative to the working directory. A failure is
    // logged at error level even when the classpath lookup below then finds the file.
    try {
      input = new FileInputStream(name);
    }
    catch (Throwable th) {
      if (FWLog.LVL >= 1) FWLog.instance.error(0, NLS.fmt("Cannot load properties file with name {0}", name), th);
    }

    if (input == null) {
      try {
        // Falls back to a resource of the system class loader.
        input = ClassLoader.getSystemResourceAsStream(name);
      }
      catch (Throwable th) {
        if (FWLog.LVL >= 1) {
          FWLog.instance.error(0, NLS.fmt("Cannot load properties file with name {0}", name), th);
        }
      }
    }

    // Be sure that we have a file to read.
    if (input == null) {
      if (FWLog.LVL >= 2) FWLog.instance.warning(0, NLS.fmt("Unable to locate properties file: {0}", name), null);
      return false;
    }

    // Once opened, the stream is always closed, including when load fails and false is returned;
    // errors on close are ignored.
    try {
      try {
        props.load(input);
      }
      catch (Throwable t) {
        if (FWLog.LVL >= 1) {
          FWLog.instance.error(0, NLS.fmt("Cannot load properties file: {0}", name), t);
        }
        return false;
      }
    }
    finally {
      try {
        input.close();
      } catch (IOException e) {}
    }
    return true;
  }

  private static boolean checkCertificate() throws Exception {
    String domainBase = (String) Framework.sysprops.getProperty("mbs.domain.base");
    InputStream input = null;
    // Certificate sources in order: the directory in mbs.domain.base, otherwise the URL in
    // mbs.domain.url, otherwise the parent directory. Only if that yields nothing is a root
    // resource of this class's loader tried.
    if (domainBase != null) {
      input = loadCertificateFromBase(domainBase);
    }
    else {
      String domainURL = (String) Framework.sysprops.getProperty("mbs.domain.url");
      if (domainURL != null) {
        input = loadCertificateFromURL(domainURL);
      }
      else {
        input = loadCertificateFromBase("..");
      }
    }

    // try to load from container's classpath as a last resort

    if (input == null) {
      try {
        input = FrameworkLauncher.class.getResourceAsStream("/domain.crp");
      }
      catch (Throwable exc) {
        if (FWLog.LVL >= 1) FWLog.instance.error(0, "Error loading license file 'domain.crp'", exc);
      }
    }

    // Framework.exit is requested and false is returned, so launchSystemBundle skips the rest of
    // startup.
    if (input == null) {
      if (FWLog.LVL >= 1) FWLog.instance.error(0, "Cannot Start Framework! Certificate file is missing!", null);
      Framework.exit(0, "Cannot Start Framework! Certificate file is missing!", null, true);
      return false;
    }

    ExpirationReader certReader = new ExpirationReader(input);

    int res = 0;

    // checkExpiration returns -1 for a rejected certificate, another negative value for days until
    // it becomes valid, 0 for unlimited, and a positive value for the days left.
    res = certReader.checkExpiration(false);

    if (res == -1) {
      if (FWLog.LVL >= 1) FWLog.instance.error(0, "Cannot Start Framework! Certificate is invalid or has expired!", null);
      Framework.exit(0, "Cannot Start Framework! Certificate is invalid or has expired!", null, true);
      return false;
    }

    // Days until valid are -1 - res, so res -4 gives 3 days.
    if (res < 0) {
      String msg = NLS.fmt("Cannot Start Framework! Certificate will be valid after {0} days!", Integer.toString(-1 - res));
      if (FWLog.LVL >= 1) FWLog.instance.error(0, msg, null);
      Framework.exit(0, msg, null, true);
      return false;
    }

    serialNumber = ExpirationReader.getSerial();

    // For example, res 30 yields Limited Version. 30 days left.
    expirationTime = res == 0 ? "Unlimited Version." : NLS.fmt("Limited Version. {0} days left.", Integer.toString(res));

    System.out.println(expirationTime);

    System.out.println(NLS.fmt("Serial Number: {0}", serialNumber));

    System.out.println("");
    return true;
  }

  private final static InputStream loadCertificateFromURL(String domainURL) {
    try {
      // Any failure to open the URL, including a malformed one, is logged and yields null, so the
      // caller goes on to the classpath.
      return new URL(domainURL).openStream();
    }
    catch (Throwable th) {
      if (FWLog.LVL >= 1) FWLog.instance.error(0, NLS.fmt("Error loading certificate {0}", domainURL), th);
    }
    return null;
  }

  private static InputStream loadCertificateFromBase(String domainBase) {
    char[] chars = new char[] { '/', 'd', 'o', 'm', 'a', 'i', 'n', '.', 'c', 'r', 'p' };

    // The capacity is the base length plus the 11 characters of the name array. The array's
    // leading slash is skipped and File.separator is used instead, so base .. on Unix becomes ../
    // followed by the same file name that the classpath fallback uses.
    StringBuffer buff = new StringBuffer(domainBase.length() + 11);
    buff.append(domainBase);
    buff.append(File.separator);
    buff.append(chars, 1, chars.length - 1);
    String domainURL = buff.toString();

    // A file that cannot be opened is logged and yields null.
    try {
      return new FileInputStream(domainURL);
    }
    catch (Throwable th) {
     if (FWLog.LVL >= 1) {
        FWLog.instance.error(0, NLS.fmt("Error loading certificate {0}", domainURL), th);
      }
    }
    return null;
  }

  protected static boolean initOutputSocket(boolean reconnect) {
    // serverMode compares mbs.output with server case-sensitively, whereas initServerOutput
    // ignores case.
    serverMode = "server".equals(Framework.sysprops.getProperty("mbs.output"));
    if (serverMode) {
      try {
        System.out.println("initOutputSockets");
        return true;
      }
      catch (Throwable t) {
        if (FWLog.LVL >= 1) {
          FWLog.instance.error(0, "Error connecting to output:", t);
        }
        if (reconnect) {
          // The reconnect will call again this method.
          new Reconnect().start();
        }
      }
      return false;

    }
    else {
      // Client side: opens a new socket to host and port and hands it to rs, which must already
      // exist; initServerOutput creates rs before the first call. On failure with reconnect set, a
      // Reconnect thread is started and false is returned.
      try {
        if (FWLog.LVL >= 3) FWLog.instance.info(0, "Reconnecting output...");
        Socket socket = new Socket(host, port);
        OutputStream out = socket.getOutputStream();
        if (FWLog.LVL >= 3) FWLog.instance.info(0, NLS.fmt("Socket is: {0}, Output stream is: {1}", socket, out));
        rs.initStreams(socket, out);
        return true;
      }
      catch (Throwable t) {
        if (FWLog.LVL >= 1) FWLog.instance.error(0, "Error connecting to output:", t);
        if (reconnect) {
          // The reconnect will call again this method.
          new Reconnect().start();
        }
      }
      return false;
    }
  }

  protected static void closeSockets() {
    if (serverSocket != null) {
      // notify the listener that the server socket is being closed
      OutputMethodServer.listening = false;
      try {
        serverSocket.close();
      }
      catch (IOException e) {
        if (FWLog.LVL >= 1) FWLog.instance.error(0, "Error while closing server socket!", e);
      }
    }
    Reconnect.close();
    // rs is read once into a local, so the null check and the close act on the same object even if
    // the field changes meanwhile.
    RemotePrintStream rslocal = rs;
    if (rslocal != null) rslocal.close0();
  }

  private final static String initServerOutput(String outputMode) {
    // Null, empty or default in any case keeps standard output. The returned mode is normalized:
    // file, remote, remote.server for server, or default when setup fails or the type is unknown.
    if ((outputMode != null) && (outputMode.length() != 0) && !outputMode.equalsIgnoreCase("default")) {

      // the framework output is configured
      if (outputMode.equalsIgnoreCase("file")) {
        // output should be written in the file
        try {
          // The file buffer is 24576 bytes unless mbs.output.buffsize parses as an int; a bad
          // value keeps the default.
          int size = 24576;
          try {
            String str = Framework.sysprops.getProperty("mbs.output.buffsize");
            if (str != null) size = Integer.parseInt(str);
          }
          catch (Exception e) {}

          fout = new FileOut(size);
          PrintStream output = new PrintStream(fout);
          // System.out and System.err both go to the same file stream.
          System.setOut(output);
          System.setErr(output);
          outputMode = "file";
        }
        catch (Exception ex) {
          if (FWLog.LVL >= 1) FWLog.instance.error(0, "Cannot set console.txt file for output!", ex);
          if (FWLog.LVL >= 3) FWLog.instance.info(0, "Keeping the standard output ...");
          outputMode = "default";
        }
      }
      else if (outputMode.equalsIgnoreCase("remote")) {
        try {
          host = Framework.sysprops.getProperty("mbs.output.remote.host", "127.0.0.1");
          String value = Framework.sysprops.getProperty("mbs.output.remote.port");
          port = 2000;
          if (value != null) {
            try {
              port = Integer.parseInt(value);
            }
            catch (Exception e) {}
          }
          Reconnect.running = true;
          // rs is created before connecting because initOutputSocket hands the new socket to it.
          rs = new RemotePrintStream();
          // The client will try to connect to the server.
          initOutputSocket(true);

          // A failed connect does not throw here: initOutputSocket starts the retries and the mode
          // stays remote.
          outputMode = "remote";
        }
        catch (Exception exc) {
          if (FWLog.LVL >= 1) FWLog.instance.error(0, "Cannot connect to the remote console!", exc);
          if (FWLog.LVL >= 3) FWLog.instance.info(0, "Keeping the standard output ...");
          outputMode = "default";
          closeSockets();
        }
      }
      else if (outputMode.equalsIgnoreCase("server")) {

        try {
          // The static host field is set to the wildcard address, while a local variable of the
          // same name holds mbs.output.server.host.
          host = "0.0.0.0";// New server socket will be created. This means that
                      // a socket for any IP address will be created.

          String value = Framework.sysprops.getProperty("mbs.output.server.port");

          String host = Framework.sysprops.getProperty("mbs.output.server.host");
          // inetAddr stays null when no host is given or the host cannot be resolved, and
          // ServerSocket then accepts on all local addresses.
          InetAddress inetAddr = null;
          if (host != null) {
            try {
              inetAddr = InetAddress.getByName(host);
            }
            catch (UnknownHostException e) {
              if (FWLog.LVL >= 3) FWLog.instance.info(0, NLS.fmt("Unknown Host : {0}", host));
            }
          }

          // The port defaults to 2000 as in remote mode, and the server socket below queues up to
          // 5 pending connections.
          port = 2000;
          if (value != null) {
            try {
              port = Integer.parseInt(value);
            }
            catch (Exception e) {}
          }
          Object synchObj = new Object();
          // The serverSocket should be acccessible in closeSockets.
          serverSocket = new ServerSocket(port, 5, inetAddr);

          OutputMethodServer listener = new OutputMethodServer(serverSocket, synchObj);
          // This thread will be waiting for new clients.
          listener.start();

          outputMode = "remote.server";

        }
        catch (Exception exc) {
          // Any failure falls back to default output and closes whatever sockets were opened.
          if (FWLog.LVL >= 1) FWLog.instance.error(0, "Cannot connect to the remote console!", exc);
          if (FWLog.LVL >= 3) FWLog.instance.info(0, "Keeping the standard output ...");
          outputMode = "default";
          closeSockets();
        }

      }
      else { // unsupported output type
        if (FWLog.LVL >= 2) FWLog.instance.warning(0, "Unsupported output type!", null);
        if (FWLog.LVL >= 3) FWLog.instance.info(0, "Keeping the standard output ...");
        outputMode = "default";
      }
    }
    else { // use default output - standard output
      System.out.println("Keeping the standard output ...");
      System.out.println("");
      outputMode = "default";
    }
    return outputMode;
  }

  public final static void start() throws Exception {
    try {
      // When stored bundles exist and boot.ini must be reloaded, the boot process runs with bundle
      // ids counting from 1 and auto-increment on. The previous next id is then restored, so
      // regular installs continue from the stored counter.
      if (existsStorage && Framework.bundles.reloadBootIni) {
        long currentNextBid = Framework.bundles.nextBid;
        // start the boot loader for starting bundles
        Framework.bundles.nextBid = 1;
        BootImpl.autoIncrementBid = true;
        BootImpl.start();
        BootImpl.autoIncrementBid = false;
        Framework.bundles.nextBid = currentNextBid;
      }

      Framework.bundles.startBundles(existsStorage);

      // Package loaders are dropped once the bundles have been started.
      PackagesManager.loaders = null;

      if (FWLog.measurements || FWLog.framework) {
        long after = System.currentTimeMillis();
        FWLog.instance.measure(NLS.fmt("[Framework] [END - BundlesManager] Loading BundlesManager took: {0}", String.valueOf(after-before)), false);
        before = after;
      }

      // Start the Boot Loader
      Key creating_key = new Key("creating", "creating".getBytes());
      boolean veryFirstBootup = false;
      try {
        // The creating marker stays in bundle state for the whole boot process, so finding it at
        // startup means an earlier boot process never reached its removal, and boot runs again.
        // Boot also runs when there is no storage or when mbs.boot.always is set, and never when
        // mbs.boot.disableProcessing is set.
        if (Framework.getBoolean("mbs.boot.disableProcessing") == false) {
          if ((!existsStorage) || (Framework.bundles.state.get(creating_key) != null) || Framework.getBoolean("mbs.boot.always")) {
            // Process the boot.ini at first bootup
            creating = true;
            veryFirstBootup = true;
            Framework.bundles.state.put(creating_key, "1");

            BootImpl.start();

            if (FWLog.measurements || FWLog.intermediate_measurements || FWLog.bundles) {
              before = System.currentTimeMillis();

            }
            Framework.bundles.state.remove(creating_key);
            creating = false;

          }
        }
      }
      catch (Throwable ex) {
        // A boot failure requests exit and is rethrown as a BundleException. The outer handler
        // then logs it, exits and wraps it again.
        if (FWLog.LVL >= 1) FWLog.instance.error(0, "Error starting the boot process", ex);
        Framework.exit(0, "Error starting the boot process", ex, true);
        throw new BundleException("Error while trying to start Framework", ex);
      }

      // Fire events for System bundle
      Framework.systemBundle.setState(Bundle.ACTIVE);
      // The system bundle is already ACTIVE when the STARTED bundle and framework events below are
      // fired.
      Framework.events.addEventStorageSynch();

      if (PackagesManager.autosave) {
        PackagesManager.resolveInfoSynch();
      }

      Framework.events.bundleChanged(new BundleEvent(BundleEvent.STARTED, Framework.systemBundle), null);
      Framework.events.frameworkEvent(new FrameworkEvent(FrameworkEvent.STARTED, Framework.systemBundle, null));

      if (Framework.comms != null) {
        Framework.comms.sendFrameworkStarted();
      }
      if (Framework.backupAdmin != null) {
        Framework.backupAdmin.autoRestore();
      }
      // create a file to signal that the startup has finished
      if (Framework.sysprops.getProperty("mbs.start.notify.file") != null) {
        // The notify file is created only when it is missing and its parent directory exists, and
        // it is deleted when the JVM exits.
        File f = new File(Framework.sysprops.getProperty("mbs.start.notify.file"));
        if (!f.exists()) {
          File parentDir = f.getAbsoluteFile().getParentFile();
          if (parentDir != null && parentDir.isDirectory()) {
            f.createNewFile();
            f.deleteOnExit();
          }
        }
      }
      if (Framework.selfValidation) {
        Bundle validator = null;
        try {
          // The validator path is the bundles base with fw.validator appended directly, so the
          // base must end with a separator. The validator is uninstalled in finally whether or not
          // it started, and a failure to install or start it exits and throws.
          validator = BundleContextImpl.nullCtx.installBundle(Framework.sysprops.getProperty("mbs.bundles.base", "../../../bundles/")
              .concat("fw.validator"));
          validator.start();
        }
        catch (Throwable t) {
          if (FWLog.LVL >= 1) {
            FWLog.instance.error(0, "Cannot start validation!", t);
          }
          if (Framework.fm != null) {
            Framework.fm.fault(0, "Cannot start validation!" + t.getMessage());
          }
          Framework.exit(0, "Cannot start validation!", t, true);

          throw new BundleException("Cannot start validation!", t);
        }
        finally {
          if (validator != null) {
            try {
              validator.uninstall();
            }
            catch (Throwable t) {
              if (FWLog.LVL >= 1) {
                FWLog.instance.error(0, "Error occurred while trying to uninstall bundle!", t);
              }
            }
          }
        }
      }

      if (Framework.resManAccess != null) {
        Framework.resManAccess.startResourceMonitoring();
      }

      System.out.println(ExpirationReader.getStarted());
      System.out.print("fw>$");

      if (FWLog.simple_measurements || FWLog.intermediate_measurements || FWLog.measurements || FWLog.framework) {
        // get time for firing events
        long after = System.currentTimeMillis();
        FWLog.instance.measure(NLS.fmt("[Framework] Fire events (BundleEvent, FrameworkEvent) for System Bundle took: {0}", String
            .valueOf(after - before)), false);
        before = after;
      }

      // Clear the storage garbage unless this is the very first bootup
      if (!veryFirstBootup) {
        // Storage cleanup is skipped whenever boot processing ran during this call.
        if (BundlesManager.clearZombiesFlag && Framework.clearStorageGarbage) {
          Framework.bundles.clearZombies();
        }
      }
    }
    catch (Throwable e) {
      // Any throwable, including the BundleExceptions thrown above, is logged, exits the framework
      // and is rethrown as a BundleException.
      if (FWLog.LVL >= 1) FWLog.instance.error(0, "Error starting framework", e);
      Framework.exit(0, "Error starting framework", e, true);
      throw new BundleException("Error while trying to start Framework", e);
    }
  }
}
