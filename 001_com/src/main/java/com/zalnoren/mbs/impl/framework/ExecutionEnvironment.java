/*
 * Works out which Java execution environment profile fits the running VM, loads that profile's
 * properties and folds three of them into the framework's system property table,
 * Framework.sysprops. loadVMProfile is the entry point: it asks findVMProfile for a Properties
 * set. findVMProfile builds a profile name from the VM's J2ME configuration or its specification
 * name and version, then finds the file through an explicit setting, findInSystemBundle, lower
 * minor versions or a minimum profile. processProperty then writes each of the three keys, merging
 * comma-separated lists through split and readToken without duplicates. The static bootDelegation
 * flag records whether the boot delegation property was written.
 */
package com.zalnoren.mbs.impl.framework;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Dictionary;
import java.util.Properties;
import java.util.Vector;

import org.osgi.framework.Version;

/* load VM/profile properties
 * setup system properties based of vm
 * Insure that the org.osgi.framework.executionenvironment property is set approprately
 */
public class ExecutionEnvironment {
    /**
     * J2SE and JAVASE are compared by reference in getNextBestProfile, so javaEdition must hold
     * these same field objects, never an equal copy.
     */
    private static String J2SE = "J2SE-"; //$NON-NLS-1$
    private static String JAVASE = "JavaSE-"; //$NON-NLS-1$
    private static String PROFILE_EXT = ".profile"; //$NON-NLS-1$

    private static final String OSGI_JAVA_PROFILE = "osgi.java.profile"; //$NON-NLS-1$
    private static final String OSGI_JAVA_PROFILE_NAME = "osgi.java.profile.name"; //$NON-NLS-1$

    private static final String J2ME_MICROEDITION_CONFIGURATION = "microedition.configuration"; //$NON-NLS-1$
    private static final String J2ME_MICROEDITION_PROFILES = "microedition.profiles"; //$NON-NLS-1$

    /**
     * Set by loadVMProfile; true only when processProperty wrote a value for
     * org.osgi.framework.bootdelegation into the system properties.
     */
    static boolean bootDelegation = false;
    /**
     * Filled lazily by findInSystemBundle on its first class loader fallback, so Class.forName
     * runs only once.
     */
    static Class frameworkClass;

    public static void loadVMProfile(boolean force) {
        Dictionary props = Framework.sysprops; // use the Framework's overriden System properties
        String envProp = "org.osgi.framework.executionenvironment";
        // Setting mbs.disableVMProfile to "true" skips all profile loading and leaves the system
        // properties untouched.
        if (!("true".equals(props.get("mbs.disableVMProfile")))) { //$NON-NLS-1$
            Properties _profile;
            // When the execution environment property is already present and no reload is forced,
            // findVMProfile drops that key from its result, so processProperty leaves the existing
            // value as it is.
            if (props.get(envProp) != null
                    && !force)
                // the EE has already been set and no reload is forced
                _profile = findVMProfile(true);
            else
                // new profiles
                _profile = findVMProfile(false);

            // check for required system properties
            // and implement cumulative system properties
            processProperty(
                    "org.osgi.framework.system.packages", props, _profile); //$NON-NLS-1$
            bootDelegation = processProperty(
                    "org.osgi.framework.bootdelegation", props, _profile); //$NON-NLS-1$
            processProperty(envProp, props, _profile);
        }
    }

    /**
     * Writes the profile value into the system properties and reports whether it did. With a
     * non-empty system value the two comma lists are merged, system tokens first, or nothing is
     * written if the profile lacks the key; with a null or empty system value the profile value is
     * taken as is. Example: system "a,b" and profile "b,c" give "a,b,c".
     */
    private static boolean processProperty(String key, Dictionary systemProperties,
                                            Dictionary profile) {
        String systemVal = (String) systemProperties.get(key);
        String profileVal = (String) profile.get(key);
        if (systemVal != null && 0 != systemVal.length()) {
            if (profileVal != null) {
                // create a merged property for the system and profile property
                profileVal = mergeTokens(systemVal, profileVal);
            } else {
                // no need to merge the value
                profileVal = null;
            }
        }
        if (profileVal != null) {
            systemProperties.put(key, profileVal);
        }
        return profileVal != null;
    }

    /**
     * Tokens of x come before those of y, and a token found in both is kept once; the result is
     * null when neither string yields a token, and processProperty then writes nothing.
     */
    private static final String mergeTokens(String x, String y) {
        Vector dest = null;
        dest = split(x, dest);
        dest = split(y, dest);

        StringBuffer sb = null;
        for (int i = 0; dest != null && i < dest.size(); i++) {
            if (sb == null) {
                sb = new StringBuffer(x.length() + y.length());
            }
            sb.append(dest.elementAt(i));
            if (i < dest.size() - 1) {
                sb.append(',');
            }
        }
        return sb != null ? sb.toString() : null;
    }

    /**
     * Appends the tokens of s to dest, creating the Vector only when the first token is found, so
     * the result stays null if s has none and dest was null.
     */
    private static final Vector split(String s, Vector dest) {
        if (s == null) {
            return dest;
        }

        int begin = 0, end = 0, len = s.length();

        // The loop ends when removeSpaces returns an index at or past the end of s, or a negative
        // one.
        while ((begin = BundleImpl.removeSpaces(s, begin)) < len
                && begin >= 0) {
            end = readToken(s, begin);
            // -1 means the token runs to the end of s.
            if (end == -1) {
                end = len;
            } else if (end == begin) {
                // The character at begin cannot start a token, so parsing stops here and the rest
                // of s is ignored.
                return dest;
            }
            // For "a,b" the first token is "a" with end 1 at the comma, and begin then moves to 2,
            // past exactly one separator character.
            String x = s.substring(begin, end);
            // skip the separator after the token
            begin = end + 1;
            if (dest == null) {
                dest = new Vector(30);
            }
            if (!dest.contains(x)) {
                dest.addElement(x);
            }
        }
        return dest;
    }

    /**
     * Returns the index of the first character from begin on that is not a letter, digit, '.' or
     * '*', or -1 when all of them qualify. For "a,b" it returns 1 from index 0 and -1 from index
     * 2. begin must be inside the string, which split's loop ensures.
     */
    private static int readToken(String value,
                                 int begin) {
        char c = 0;
        for (int len = value.length(); (c = value.charAt(begin)) >= 'a'
                && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9'
                || c == '.' || c == '*'; begin++) {
            if (begin + 1 == len)
                return -1;
        }
        return begin;
    }

    /**
     * Builds the profile name first, then finds a URL for it, loads it, and fills in
     * osgi.java.profile.name if the loaded file lacks it. With isSetEEProp the execution
     * environment key is removed so the value already set is kept.
     */
    private static final Properties findVMProfile(boolean isSetEEProp) {
        Dictionary properties = Framework.sysprops; // use the Framework's overriden System properties
        // Get profile name for fragment
        Properties result = new Properties();
        String j2meConfig = (String) properties
                .get(J2ME_MICROEDITION_CONFIGURATION);
        String j2meProfiles = (String) properties
                .get(J2ME_MICROEDITION_PROFILES);
        // from vm properties

        String vmProfile = null;
        String javaEdition = null;
        Version javaVersion = null;
        if (j2meConfig != null && j2meConfig.length() > 0 && j2meProfiles != null
                && j2meProfiles.length() > 0) {
            // have j2me config and profiles
            Vector j2meProfileList = split(j2meProfiles, null);
            // Only the last token that split finds in microedition.profiles is joined to the
            // configuration with '_'.
            if (j2meProfileList != null && j2meProfileList.size() > 0) {
                // take the last profile in the list
                vmProfile = j2meConfig + '_' + j2meProfileList.lastElement();
            }
        } else {
            // assume J2SE; get java spec version and major revision.
            String javaSpecVersion = (String) properties
                    .get("java.specification.version");
            if (javaSpecVersion != null) {
                javaSpecVersion = getVersion(javaSpecVersion);

                String javaSpecName = (String) properties
                        .get("java.specification.name");
                if (javaSpecName != null) {
                    // Interning lets the == comparisons with the string literals below compare
                    // contents.
                    javaSpecName = javaSpecName.intern();
                    // map foundation profiles to "FoundationProfile"
                    if ("J2ME Foundation Specification" == javaSpecName
                            || "J2ME(TM) Foundation Profile Specification" == javaSpecName
                            || "Foundation Profile Specification" == javaSpecName) {
                        vmProfile = "CDC-" + javaSpecVersion + "_Foundation-" //$NON-NLS-1$ //$NON-NLS-2$
                                + javaSpecVersion;
                    } else if ("Personal Basis Profile Specification" == javaSpecName
                            || "Personal Profile Specification" == javaSpecName
                            || "J2ME Personal Profile Specification" == javaSpecName) {
                        vmProfile = "CDC-" + javaSpecVersion + "_Personal-" //$NON-NLS-1$ //$NON-NLS-2$
                                + javaSpecVersion;
                    }
                }
                if (vmProfile == null) {
                    // Versions 1.6 and above get "JavaSE-", lower ones "J2SE-": "1.8" gives
                    // "JavaSE-1.8" and "1.5" gives "J2SE-1.5". If the version cannot be parsed the
                    // edition stays "J2SE-" and javaVersion stays null, which later rules out
                    // getNextBestProfile.
                    Version version16 = Util.newVersion("1.6"); //$NON-NLS-1$

                    javaEdition = J2SE;
                    try {
                        javaVersion = Util.newVersion(javaSpecVersion);
                        if (version16.compareTo(javaVersion) <= 0)
                            javaEdition = JAVASE;
                    } catch (IllegalArgumentException e) {
                    }
                    vmProfile = javaEdition + javaSpecVersion;
                }
            }
        }
        URL url = null;
        String propJavaProfile = Framework.sysprops
                .getProperty(OSGI_JAVA_PROFILE);
        // An explicit osgi.java.profile takes precedence; a value that is not a valid URL is
        // looked up as a resource name instead.
        if (propJavaProfile != null) {
            try {
                url = new URL(propJavaProfile);
            } catch (MalformedURLException e) {
                // not a URL, look it up as a resource
                url = findInSystemBundle(propJavaProfile);
            }
        }

        if (url == null && vmProfile != null) {
            String javaProfile = vmProfile + PROFILE_EXT;
            url = findInSystemBundle(javaProfile);
            // The exact profile file is absent, so lower minor versions of the same edition are
            // tried.
            if (url == null)
                url = getNextBestProfile(javaEdition, javaVersion);
        }
        // Last resort when neither an explicit profile nor a VM-derived one was found.
        if (url == null)
            url = findInSystemBundle("OSGi_Minimum-1.2.profile"); //$NON-NLS-1$
        if (url != null) {
            InputStream in = null;
            // Read failures are swallowed, leaving result empty or partly loaded, and the stream
            // is closed in finally either way.
            try {
                in = url.openStream();
                result.load(new BufferedInputStream(in));
            } catch (IOException e) {
            } finally {
                if (in != null)
                    try {
                        in.close();
                    } catch (IOException ee) {
                    }
            }
        }
        if (result.getProperty(OSGI_JAVA_PROFILE_NAME) == null) {
            if (vmProfile != null) {
                // '_' becomes '/', so "CDC-1.1_Foundation-1.1" becomes "CDC-1.1/Foundation-1.1";
                // with no VM profile at all, the three minimum names are listed instead.
                vmProfile = vmProfile.replace('_', '/');
                result.put(
                        OSGI_JAVA_PROFILE_NAME,
                        vmProfile
                );
            } else
                result.put(
                        OSGI_JAVA_PROFILE_NAME,
                        "OSGi/Minimum-1.0,OSGi/Minimum-1.1,OSGi/Minimum-1.2" //$NON-NLS-1$
                );
        }
        if (isSetEEProp) {
            // keep the already set execution environment
            result.remove("org.osgi.framework.executionenvironment"); //$NON-NLS-1$
        }
        return result;
    }

    /**
     * Returns version up to the first character at or below a space, '_' or '-', so "1.4_02" gives
     * "1.4"; a string without such a character is returned whole.
     */
    static String getVersion(String version) {
        for (int i = 0, len = version.length(); i < len; i++) {
            char c = version.charAt(i);
            if (c <= ' ' || c == '_' || c == '-')
                return version.substring(0, i);
        }
        return version;
    }

    private static final URL getNextBestProfile(String javaEdition, Version javaVersion) {
        // Only J2SE and JavaSE editions with a parsed version search lower versions; CDC and J2ME
        // profiles get null here.
        if (javaVersion == null || javaEdition != J2SE && javaEdition != JAVASE)
            return null;
        URL bestProfile = findNextBestProfile(javaEdition, javaVersion);
        // if no profiles are found for JavaSE then look for J2SE profiles, if present
        if (bestProfile == null && javaEdition == JAVASE)
            bestProfile = findNextBestProfile(J2SE, javaVersion);
        return bestProfile;
    }

    /**
     * Tries major.minor, then each lower minor down to 1; minor 0 is tried only when it is the
     * starting value. For 1.8 with "JavaSE-" it checks JavaSE-1.8.profile, JavaSE-1.7.profile and
     * so on to JavaSE-1.1.profile.
     */
    private static final URL findNextBestProfile(String javaEdition, Version javaVersion) {
        URL result = null;
        int minor = javaVersion.getMinor();
        do {
            result = findInSystemBundle(javaEdition + javaVersion.getMajor() + "." + minor + PROFILE_EXT);
        } while (result == null && --minor > 0);
        return result;

    }

    /**
     * Looks first in PackagesManager.sysloader, or in system resources with a leading '/' stripped
     * when sysloader is null, then in the loader that loaded Framework, falling back to system
     * resources when that loader is the bootstrap one (null).
     */
    static final URL findInSystemBundle(String entry) {
        // first try system class loader
        URL result = PackagesManager.sysloader == null ? ClassLoader.getSystemResource(entry.charAt(0) == '/' ? entry.substring(1) : entry) :
                PackagesManager.sysloader.getResource(entry);
        if (result == null) {
            // now try the framework's class loader
            ClassLoader loader = (frameworkClass == null ? frameworkClass = classForName("com.zalnoren.mbs.impl.framework.Framework") : frameworkClass).getClassLoader();
            result = loader == null ? ClassLoader.getSystemResource(entry) : loader.getResource(entry);
        }
        return result;
    }

    /**
     * ClassNotFoundException is rethrown as NoClassDefFoundError, an unchecked error, so callers
     * need no checked exception handling.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
