/*
 * Builds the framework's Java platform properties: system packages, execution environments,
 * capabilities, boot delegation and compiler settings. extractProperties first loads a .profile
 * resource found through ExecutionEnvironment, trying an explicit profile, then a compact profile
 * named in the JVM's release file, then one named after the Java version, then compact1 for
 * versions below 9. For Java 9 and later it fills any key the loaded file left unset with values
 * computed at runtime, including the packages exported by the boot module layer, read through the
 * reflective JavaModuleLayer wrappers. For older versions only the profile name is defaulted.
 */
package com.zalnoren.mbs.impl.framework;

import com.zalnoren.util.propertiesfile.NLS;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.osgi.framework.Constants;

class JavaProfile {
  /**
   * Fixed execution environment names up to JavaSE-1.8; calculateFrameworkExecutionEnvironment
   * appends JavaSE-9 through the running major version after them.
   */
  private static final String SUB_JAVA9_EES = "OSGi/Minimum-1.0," +
      "OSGi/Minimum-1.1," +
      "OSGi/Minimum-1.2," +
      "JavaSE/compact1-1.8," +
      "JavaSE/compact2-1.8," +
      "JavaSE/compact3-1.8," +
      "JRE-1.1," +
      "J2SE-1.2," +
      "J2SE-1.3," +
      "J2SE-1.4," +
      "J2SE-1.5," +
      "JavaSE-1.6," +
      "JavaSE-1.7," +
      "JavaSE-1.8";



  /**
   * Flat name and version pairs: each even index holds a contract name and the next odd index its
   * version, so the array length must stay even for calculateSystemCapabilities.
   */
  private static final String[] OSGI_CONTRACTS = new String[]{
      "JavaAnnotation", "1.0",
      "JavaJAXB", "2.2",
      "JavaJAXWS", "2.2",
      "JavaJTAJRE", "1.1",
      "JavaWebServicesMetadata", "2.0",
      "JavaBeanActivation", "1.1",
      "JavaJAXP", "1.4"
  };
  /**
   * Package prefixes, each ending in a dot, that seed both the boot delegation property and the
   * prefix list getVMPackages extends.
   */
  private static final String[] BOOTDELEGATION_BASE = new String[]{
      "javax.",
      "org.w3c.",
      "org.xml.",
      "sun.",
      "com.sun.",
      "jdk."
  };
  private static final String JAVA_SE = "JavaSE";
  private static final String PROFILE_EXT = ".profile";
  private static final String DEFAULT_OSGI_PROFILE = "JavaSE_compact1";
  private static final String CONTRACT_NAMESPACE = "osgi.contract";
  /**
   * Prefix the reflective wrappers put before class names, so Module becomes java.lang.Module.
   */
  static String LANG = "java.lang.";

  private int majorVersion;
  private String osgiProfile;

  JavaProfile(int majorVersion, String osgiProfile) {
    this.majorVersion = majorVersion;
    this.osgiProfile = osgiProfile;
  }

  Properties extractProperties() {
    Properties properties = null;
    if (osgiProfile != null) {
      properties = loadFromFile(osgiProfile);
    }

    if (properties == null) {
      String compactProfile = checkForCompactProfile(System.getProperty("java.home"));
      if (compactProfile != null) {
        properties = loadFromFile(compactProfile);
      }
    }
    if (properties == null) {
      // Version-named profile: Java 8 looks up JavaSE-1.8.profile, while Java 11 looks up
      // JavaSE-11.profile, since loadFromFile adds the extension.
      properties = loadFromFile(JAVA_SE + "-" + (majorVersion < 9 ? "1." : "") + majorVersion);
    }

    // Fall back to compact1 profile if possible.
    // Compact1 profile is only aplicable to Java major version < 9.
    if (properties == null && majorVersion < 9) {
      properties = loadFromFile(DEFAULT_OSGI_PROFILE);
    }
    // With no profile found, an empty set still receives the computed or defaulted entries below.
    if (properties == null) {
      properties = new Properties();
    }

    // putIfAbsent is used throughout, so values from the loaded profile file win over the computed
    // ones.
    if (majorVersion >= 9) {
      calculate(properties);
    } else {
      properties.putIfAbsent("osgi.java.profile.name", "JavaSE-1." + majorVersion);
    }

    return properties;
  }

  private void calculate(Properties properties) {
    List<String> bootDelegation = new ArrayList<String>();
    for (String pkg : BOOTDELEGATION_BASE) {
      bootDelegation.add(pkg);
    }

    // bootDelegation starts as a copy of the base prefixes, so getVMPackages can extend it without
    // touching the constant array.
    properties.putIfAbsent(Constants.FRAMEWORK_SYSTEMPACKAGES, getVMPackages(bootDelegation));
    properties.putIfAbsent("org.osgi.framework.system.capabilities", calculateSystemCapabilities());
    properties.putIfAbsent("org.osgi.framework.executionenvironment", calculateFrameworkExecutionEnvironment());
    properties.putIfAbsent("osgi.java.profile.name", JAVA_SE + "-" + majorVersion);

    // Yields javax.*, org.w3c.*, org.xml.*, sun.*, com.sun.*, jdk.*, org.ietf.jgss, with each base
    // prefix followed by a wildcard.
    StringBuilder sb = new StringBuilder();
    for (String pkg : BOOTDELEGATION_BASE) {
      sb.append(pkg);
      sb.append("*, ");
    }
    sb.append("org.ietf.jgss");
    properties.putIfAbsent(Constants.FRAMEWORK_BOOTDELEGATION, sb.toString());
    properties.putIfAbsent("org.eclipse.jdt.core.compiler.compliance", String.valueOf(majorVersion));
    properties.putIfAbsent("org.eclipse.jdt.core.compiler.source", String.valueOf(majorVersion));
    properties.putIfAbsent("org.eclipse.jdt.core.compiler.codegen.inlineJsrBytecode", "enabled");
    properties.putIfAbsent("org.eclipse.jdt.core.compiler.codegen.targetPlatform", String.valueOf(majorVersion));
    properties.putIfAbsent("org.eclipse.jdt.core.compiler.problem.assertIdentifier", "error");
    properties.putIfAbsent("org.eclipse.jdt.core.compiler.problem.enumIdentifier", "error");
  }

  private String getVMPackages(List<String> bootDelegation) {
    // A set, because several modules can export the same package; duplicates collapse before
    // sorting.
    Set<String> allExported = new HashSet<String>();

    try {
      JavaModuleLayer moduleLayer = new JavaModuleLayer();
      List<Exports> exported = new LinkedList<Exports>();
      for (JavaModule module : moduleLayer.getModules()) {
        exported.addAll(module.getDescriptor().getExports());
      }

      for (Exports exports : exported) {
        String pkg = exports.getPackage();
        // Exports entries whose package is null are skipped.
        if (pkg != null) {
          allExported.add(pkg);
        }
      }

      List<String> pkgList = new ArrayList<String>(allExported);
      // Sorted so the comma-separated system packages value comes out in a fixed order.
      Collections.sort(pkgList);
      StringBuilder value = new StringBuilder();
      for (String pkg : pkgList) {
        if (value.length() > 0) {
          value.append(", ");
        }
        boolean matched = false;
        for (String delegate : bootDelegation) {
          if (pkg.startsWith(delegate)) {
            matched = true;
            break;
          }
        }

        // A package that matches no known prefix adds its parent prefix: java.util adds java., so
        // java.util.concurrent and every later java package then match. A package with no dot is
        // added whole.
        if (!matched) {
          int ind = pkg.lastIndexOf('.');
          bootDelegation.add(ind != -1 ? pkg.substring(0, ind + 1) : pkg);
        }

        value.append(pkg);
      }
      return value.toString();
    } catch (Exception e) {
      if (FWLog.LVL >= 1) {
        FWLog.instance.error(0,
        "Error calculating JVM packages",
        e);
      }
      Properties fallback = loadFromFile(DEFAULT_OSGI_PROFILE);
      return fallback != null ? fallback.getProperty(Constants.FRAMEWORK_SYSTEMPACKAGES, "") : "";
    }
  }

  private String calculateFrameworkExecutionEnvironment() {
    StringBuilder result = new StringBuilder();
    result.append(SUB_JAVA9_EES);
    // For major version 11 this appends JavaSE-9, JavaSE-10 and JavaSE-11, each preceded by a
    // comma and space.
    for (int i = 9; i <= this.majorVersion; i++) {
      result.append(", ").append(JAVA_SE).append("-").append(i);
    }

    return result.toString();
  }

  private String calculateSystemCapabilities() {
    StringBuilder result = new StringBuilder();
    // Steps two entries at a time; the first pair yields
    // osgi.contract;osgi.contract=JavaAnnotation;version:Version="1.0", and later pairs are
    // comma-separated.
    for (int i = 0; i < OSGI_CONTRACTS.length; i += 2) {
      if (i > 0) {
        result.append(',');
      }

      result.append(CONTRACT_NAMESPACE);
      result.append(';');
      result.append(CONTRACT_NAMESPACE + "=" + OSGI_CONTRACTS[i]);
      result.append(";" + Constants.VERSION_ATTRIBUTE + ":Version=\"" + OSGI_CONTRACTS[i + 1] + "\"");
    }

    // This comma joins the contract list to the osgi.ee entries; each osgi.ee entry ends with a
    // comma except the final JavaSE one.
    result.append(',');
    result.append("osgi.ee; osgi.ee=\"OSGi/Minimum\"; version:List<Version>=\"1.0, 1.1, 1.2\",");
    result.append("osgi.ee; osgi.ee=\"JRE\"; version:List<Version>=\"1.0, 1.1\",");

    result.append("osgi.ee; osgi.ee=\"JavaSE/compact1\"; version:List<Version>=\"1.8\",");
    result.append("osgi.ee; osgi.ee=\"JavaSE/compact2\"; version:List<Version>=\"1.8\",");
    result.append("osgi.ee; osgi.ee=\"JavaSE/compact3\"; version:List<Version>=\"1.8\",");

    StringBuilder javaSEVersions = new StringBuilder("1.0, 1.1, 1.2, 1.3, 1.4, 1.5, 1.6, 1.7, 1.8");
    // For Java 11 the JavaSE version list is extended with 9.0, 10.0 and 11.0.
    for (int i = 9; i <= this.majorVersion; i++) {
      javaSEVersions.append(", ").append(i + ".0");
    }
    result.append("osgi.ee; osgi.ee=\"JavaSE\"; version:List<Version>=\"" + javaSEVersions + "\"");
    return result.toString();
  }

  private Properties loadFromFile(String profile) {
    // Callers may pass names with or without the .profile extension.
    if (!profile.endsWith(PROFILE_EXT)) {
      profile += PROFILE_EXT;
    }
    URL url = ExecutionEnvironment.findInSystemBundle(profile);

    Properties properties = null;
    // Returns null only when the resource is not found; a read failure still returns a Properties
    // object, possibly partly filled, which stops extractProperties from trying the later
    // fallbacks.
    if (url != null) {
      properties = new Properties();
      InputStream is = null;
      try {
        is = url.openStream();
        properties.load(new BufferedInputStream(is));
      } catch (IOException ioe) {
        if (FWLog.LVL >= 2) {
          FWLog.instance.warning(0,
          "Error loading profile " + profile,
          ioe);
        }
      } finally {
        try {
          if (is != null) {
            is.close();
          }
        } catch (IOException ignoreExc) {
          // safe to ignore
        }
      }
    }

    return properties;
  }

  private String checkForCompactProfile(String javaHome) {
    File release = new File(javaHome, "release");
    // Without a release file under java.home, no compact profile is assumed.
    if (!release.exists()) {
      return null;
    }

    FileInputStream fis = null;
    try {
      fis = new FileInputStream(release);
      Properties properties = new Properties();
      properties.load(fis);

      String profile = (String) properties.get("JAVA_PROFILE");
      if (profile == null) {
        return null;
      }

      int index = -1;
      // Checks compact1, then compact2, then compact3, and cuts the eight-character profile name
      // out of the value so any surrounding quotes or text are dropped; a JAVA_PROFILE of
      // "compact2" yields JavaSE_compact2.
      if ((index = profile.indexOf("compact1")) != -1 ||
          (index = profile.indexOf("compact2")) != -1 ||
          (index = profile.indexOf("compact3")) != -1) {
        return "JavaSE_" + profile.substring(index, index + 8);
      }
    } catch (IOException ignoreExc) {
      // Read errors are logged only at level 4 or higher and are treated as no compact profile.
      if (FWLog.LVL >= 4) {
        FWLog.instance.debug(0,
        NLS.fmt("Error loading release file on Embedded Java compact profile!", null),
        ignoreExc);
      }
    } finally {
      if (fis != null) {
        try {
          fis.close();
        } catch (IOException ignoreExc) {
          // safe to ignore
        }
      }
    }

    return null;
  }
}
