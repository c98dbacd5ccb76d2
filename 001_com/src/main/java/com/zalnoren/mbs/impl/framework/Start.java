/*
 * Launches the framework either by calling FrameworkLauncher directly or, when the
 * mbs.customFrameworkLoader system property is true, by reflectively building a FrameworkLoader
 * class loader and calling FrameworkLauncher.launch on the copy loaded through it. main runs every
 * phase in one processFrameworkLaunch call and then activates lazy bundles on whichever launcher
 * class was used. Callers can also split the phases: a CREATE_FW_LOADER call returns the new
 * loader, and later INIT_FW or START_FW calls pass that loader back in as fwloader. Static flags
 * read from system properties turn on timing logs. loadProperties gathers the prs files into
 * prsProps and pulls out their boot delegation entries.
 */
package com.zalnoren.mbs.impl.framework;

import com.zalnoren.mbs.framework.measurement.FrameworkMeasurement;
import com.zalnoren.util.propertiesfile.NLS;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Properties;
import java.util.Vector;

/**
 * Main class to launch an application from
 *
 */

public class Start {

  //used to redirect the messages from the framework to the service
   public static boolean useLogDispatcher = Boolean.getBoolean("mbs.log.usedispatcher");

   /**
    * Created only by a CREATE_FW_LOADER or ALL_PHASES call while a measurement flag is on; later
    * INIT_FW and START_FW calls log through the instance left here.
    */
   public static FrameworkMeasurement fwMeasurement = null;
   /**
    * Any of the first three flags turns on timing and logging in processFrameworkLaunch.
    */
   public static boolean measurements = Boolean.getBoolean("mbs.measurements.full"),
                  simple_measurements = Boolean.getBoolean("mbs.measurements.simple"),
                  intermediate_measurements = Boolean.getBoolean("mbs.measurements.intermediate"),
                  measurements_bundles = Boolean.getBoolean("mbs.measurements.bundles");

  /**
   * Values for the launchType argument of processFrameworkLaunch; ALL_PHASES does all three steps
   * in one call.
   */
  public static final int CREATE_FW_LOADER = 0; // create framework loader
  public static final int INIT_FW = 1; // init framework from the framework loader
  public static final int START_FW = 2; // start framework from the framework loader
  public static final int ALL_PHASES = 3; // create and init and start framework

  /**
   * Read again from the system property on every processFrameworkLaunch call.
   */
  public static boolean customFrameworkLoader = false;
  /**
   * If a caller sets this before launching, the lookup by name is skipped and this class is
   * instantiated as the loader.
   */
  public static Class customFrameworkLoaderClass = null;
  /**
   * Set only by an ALL_PHASES call; a CREATE_FW_LOADER call hands the loader to its caller
   * instead.
   */
  public static ClassLoader customLoader = null;

  /**
   * Set only on the custom loader path; main uses it to choose between a reflective and a direct
   * lazy bundle activation.
   */
  public static Class startupClass;

  public static boolean multipleFrameworks = Boolean.getBoolean("mbs.launch.multipleFrameworks");

  public static boolean customPD = Boolean.getBoolean("mbs.security.system.customPD");

  /*
   * Class loaders used to launch the framework.
   */
  public static ClassLoader bootloader, extloader, apploader;

  static {
    bootloader = null;
    extloader = null;
    apploader = null;

    // If the system loader is null, the ext and app fields share one BootClassLoader, while
    // bootloader always gets its own new instance; a NoSuchMethodError leaves any field not yet
    // assigned at null.
    try {
      apploader = ClassLoader.getSystemClassLoader();

      if (apploader != null) {
        extloader = apploader.getParent();
      } else {

        //something is wrong. No systemclassloader
        extloader = apploader = new BootClassLoader();
      }
      bootloader = new BootClassLoader();
    } catch (NoSuchMethodError err) {
      // no system class loader API available; loaders stay as they are
    }
  }

  /**
   * One Properties per prs name, filled by loadProperties; it stays null unless that method ran
   * and is passed to launch as it is.
   */
  static Vector prsProps = null;

  /**
   * main function - FW starts from here
   */
  public static void main(String[] args) {

    // Passed on as extra_jar, the last argument of the custom loader's constructor.
    String server_jar = System.getProperty("mbs.server.jar");

    //Process the properties and create the framework and perform all phases
    processFrameworkLaunch(args, ALL_PHASES, null, -1, null, server_jar);

    //Activate lazy bundles if any
    if (startupClass != null) {
      try {
        // Called through reflection because startupClass may come from the custom loader, and a
        // direct call would reach the copy loaded by this class's own loader.
        Method albMethod = startupClass.getDeclaredMethod("activateLazyBundles",  (Class[]) null);
        albMethod.invoke(null, (Object[]) null);
      } catch (Throwable exc) {
        exc.printStackTrace();
      }
    } else {
      FrameworkLauncher.activateLazyBundles();
    }
  }

  /**
   * Returns the created loader only for CREATE_FW_LOADER on the custom path; every other outcome
   * returns null, including any Throwable, which is printed and not rethrown.
   */
  public static ClassLoader processFrameworkLaunch(String[] args,
                                                   int launchType,
                                                   ClassLoader fwloader,
                                                   int fwmode,
                                                   String bootDelegation,
                                                   String extra_jar) {
    try {
      long before = 0,
           after = 0,
           start = 0;

      String msg = null, className = null;

      if (launchType == CREATE_FW_LOADER || launchType == ALL_PHASES) {

        boolean needMeasure = measurements || simple_measurements || intermediate_measurements;

        // All timestamps stay zero when no measurement flag is set, because they are then never
        // read.
        start = before = after = needMeasure ? System.currentTimeMillis() : 0;

        if (measurements || simple_measurements || intermediate_measurements) {

          //initialize measurement class depending on execution mode
          className = System.getProperty("mbs.measurements.class");

          if (className == null) {
            className = "com.zalnoren.mbs.impl.framework.module.measurement.DefaultFrameworkMeasurementImpl";
          }

          Class frameworkMeasurementClass = Class.forName(className);

          fwMeasurement = (FrameworkMeasurement) frameworkMeasurementClass.newInstance();
          fwMeasurement.trigger(1, "Framework");
          fwMeasurement.trigger(3, "Framework");

          after = System.currentTimeMillis();

          // For example, before=1000 and after=1040 logs 40 milliseconds.
          msg = NLS.fmt("FW DEBUG: [Framework] (#) FrameworkMeasurement class loaded for {0}", String.valueOf(after - before));

          fwMeasurement.log(msg, true);
        }
      }

      // Shadows the static field, so INIT_FW and START_FW calls leave it null and use fwloader.
      ClassLoader customLoader = null;
      customFrameworkLoader = Boolean.getBoolean("mbs.customFrameworkLoader");
      if (customFrameworkLoader) {

        if (launchType == CREATE_FW_LOADER || launchType == ALL_PHASES) {

          className = "com.zalnoren.mbs.impl.framework.FrameworkLoader";
          if (customFrameworkLoaderClass == null) {
            customFrameworkLoaderClass = Class.forName(className);
          }

          // The parameter types (ClassLoader, int, String, boolean, String) must match, in order,
          // the arguments passed to newInstance below.
          Constructor constructor = customFrameworkLoaderClass.getDeclaredConstructor(
              new Class[] { classLoaderClass == null ? (classLoaderClass = classForName("java.lang.ClassLoader")) : classLoaderClass,
                  Integer.TYPE,
                  stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass,
                  Boolean.TYPE,
                  stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass });

          // Boot delegation and prsProps are computed from the prs files only when the caller
          // supplied no boot delegation string.
          if (bootDelegation == null) {
            bootDelegation = loadProperties();
          }

          customLoader = (ClassLoader) constructor.newInstance(new Object[] {
              fwloader,
              new Integer(fwmode),
              bootDelegation,
              new Boolean(customPD),
              extra_jar }
          );

          if (launchType == ALL_PHASES) {
            Start.customLoader = customLoader;
          }

          if (measurements || simple_measurements || intermediate_measurements) {
            fwMeasurement.trigger(3, "Framework");

            before = after;
            after = System.currentTimeMillis();

            msg = NLS.fmt("FW DEBUG: [Framework] (#) FrameworkLoader class loaded and created instance of it for {0}", String.valueOf(after - before));

            fwMeasurement.log(msg, true);
          }

          if (launchType == CREATE_FW_LOADER) {
            return customLoader;
          }
        }

        //Load the startup class with the special class-loader and
        //reflectively invoke its static launch method.
        className = "com.zalnoren.mbs.impl.framework.FrameworkLauncher";
        // ALL_PHASES loads through the freshly built loader; the split phases need fwloader to be
        // the loader an earlier CREATE_FW_LOADER call returned, otherwise loading fails and the
        // error is only printed.
        startupClass = (launchType == ALL_PHASES)
                       ? customLoader.loadClass(className)
                       : fwloader.loadClass(className);

        if (measurements || simple_measurements || intermediate_measurements) {
          fwMeasurement.trigger(3, "Framework");

          // Setting before to the previous after makes each logged figure the time since the
          // previous checkpoint, not since the start.
          before = after;
          after = System.currentTimeMillis();

          msg = NLS.fmt("FW DEBUG: [Framework] (#) FrameworkLauncher class loaded for {0}", String.valueOf(after - before));

          fwMeasurement.log(msg, true);
        }

        // Looks up launch(String[], int, int, Vector), matching the argument array passed to
        // invoke.
        Method mainMethod = startupClass.getDeclaredMethod("launch",
            new Class[] { stringArrayClass == null ? (stringArrayClass = classForName("[Ljava.lang.String;")) : stringArrayClass, Integer.TYPE, Integer.TYPE, vectorClass == null ? (vectorClass = classForName("java.util.Vector")) : vectorClass }
            );
        mainMethod.invoke(null, new Object[] { args, new Integer(launchType), new Integer(fwmode), prsProps });

      } else {
        // On the direct path the custom protection domain flag is switched off, whatever its
        // system property said.
        customPD = false;
        FrameworkLauncher.launch(args, launchType, fwmode, prsProps);
      }

      if (measurements || simple_measurements || intermediate_measurements) {

        fwMeasurement.trigger(3, "Framework");

        before = after;
        after = System.currentTimeMillis();

        // The default branch covers ALL_PHASES, and also CREATE_FW_LOADER on the direct path, and
        // adds the total time since start was taken.
        switch (launchType) {
          case INIT_FW :
            msg = NLS.fmt("FW DEBUG: [Framework] (#) FrameworkLauncher.launch(INIT_FW) executed for {0}", String.valueOf(after - before));
            fwMeasurement.log(msg, true);
            break;
          case START_FW :
            msg = NLS.fmt("FW DEBUG: [Framework] (#) FrameworkLauncher.launch(START_FW) executed for {0}", String.valueOf(after - before));
            fwMeasurement.log(msg, true);
            break;
          default :
            msg = NLS.fmt("FW DEBUG: [Framework] (#) FrameworkLauncher.launch() executed for {0}", String.valueOf(after - before));
            fwMeasurement.log(msg, true);

            msg = NLS.fmt("FW DEBUG: [Framework] (##) Start.main() executed for {0}", String.valueOf(after - start));
            fwMeasurement.log(msg, true);
            break;
        }
      }

    } catch (Throwable t) {
      t.printStackTrace();
    }
    return null;
  }

  private static final String loadProperties() {
    boolean propertiesLoaded = false;
    Properties props = null;

    // Replaced on every call, so only the files named by the latest call are kept.
    prsProps = new Vector(3);

    // Names are separated by ';'; with the default, the first pass takes "default.prs" (the ';'
    // sits at index 11), start moves to 12, the next search finds none, so end becomes the length,
    // "../common.prs" is read and the loop stops.
    String prsName = System.getProperty("mbs.prs.name", "default.prs;../common.prs");
    String newBootDelegation;
    int start = 0, end = 0;

    int length = prsName.length();
    StringBuffer oldBootDelegation = new StringBuffer(40);
    String name;
    while (end < length) {
      end = prsName.indexOf(';', start);
      if (end < 0) {
        end = length;
      }
      name = prsName.substring(start, end).trim();
      // Empty segments such as the one between ";;" are skipped, but a file that fails to load
      // still adds an empty Properties.
      if (name.length() > 0) {
        props = new Properties();
        propertiesLoaded |= loadProperties(name, props);
        // The key is removed so it does not reach prsProps; values from several files are joined
        // with a trailing comma, for example "a,b" and "c" give "a,b,c,".
        if ((newBootDelegation = (String) props.remove("org.osgi.framework.bootdelegation")) != null) {
          oldBootDelegation.append(newBootDelegation).append(',');
        }
        prsProps.addElement(props);
      }
      start = end + 1;
    }

    // Returns an empty string when no file carries a boot delegation entry.
    return oldBootDelegation.toString();
  }

  /**
   * Try to find a properties file with the name <code>name</code>.
   * @return true if a properties file was found and loaded, false otherwise.
   */
  private static final boolean loadProperties(String name, Properties props) {
    InputStream input = null;
    try {
      // A file path is tried first, then a resource of the same name from the system class loader.
      input = new FileInputStream(name);
    } catch (Throwable th) {
      System.out.println(NLS.fmt("Cannot load properties file with name {0}", name));
      th.printStackTrace();
    }
    //try to load as a system resource
    if (input == null) {
      try {
        input = ClassLoader.getSystemResourceAsStream(name);
      } catch (Throwable exc) {
        System.out.println(NLS.fmt("Cannot load properties file with name {0}", name));
        exc.printStackTrace();
      }
      //if properties not found - exit
      if (input == null) {
        System.out.println(NLS.fmt("Unable to locate properties file: {0}", name));
        return false;
      }
    }
    try {
      props.load(input);
    } catch (Throwable t) {
      System.out.println(NLS.fmt("Cannot load properties file: {0}", name));
      t.printStackTrace();
      return false;
    } finally {
      try {
        // The stream is closed after a failed load as well as after a successful one.
        input.close();
      } catch (IOException ignore) {}
    }

    return true;
  }

  //resolves the lazily cached class literals below
  static Class classForName(String className) {
    // Turns ClassNotFoundException into an unchecked NoClassDefFoundError, so the conditional
    // expressions that fill the cached fields need no try block.
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  /**
   * Filled on first use by the conditional expressions in processFrameworkLaunch and reused on
   * later calls.
   */
  static Class classLoaderClass,
               stringClass,
               stringArrayClass,
               vectorClass;
}
