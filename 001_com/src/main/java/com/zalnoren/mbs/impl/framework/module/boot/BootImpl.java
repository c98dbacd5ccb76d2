package com.zalnoren.mbs.impl.framework.module.boot;

import com.zalnoren.mbs.framework.boot.Boot;
import com.zalnoren.mbs.impl.framework.FWLog;
import com.zalnoren.mbs.impl.framework.Framework;
import com.zalnoren.mbs.impl.framework.FwImplAccess;
import com.zalnoren.util.propertiesfile.NLS;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.service.permissionadmin.PermissionAdmin;
import org.osgi.service.permissionadmin.PermissionInfo;

/**
 * A service implementation
 *
 */
public final class BootImpl implements Boot {
    private static String storageRoot = null;
    /**
     * Captured once at class load: true only when the framework's max value was -1, so start()
     * raises it to Integer.MAX_VALUE during boot and then sets it to the computed max level in the
     * finally block.
     */
    static boolean setMax = FwImplAccess.getMax() == -1;
    static boolean startAtEnd = false;
    public static boolean autoIncrementBid = false;

    private static final String COMMENT_START = "<!--";
    private static final String COMMENT_END = "-->";

    /**
     * Start the booting process.
     */
    public static int start() {
        boolean notPresentsMBSStartLevel = Framework.sysprops.getProperty("mbs.initialBundleStartLevel") == null;
        startAtEnd = Framework.getBooleanRev("mbs.boot.startAtEnd");

        int max = -1;
        if (Framework.sysprops.getProperty("mbs.bundles.base") == null) {
            Framework.sysprops.put("mbs.bundles.base", "../../../bundles/"); //$NON-NLS-1$
        }
        Boot bootExtension = initBootExtension();
        try {
            if (setMax) {
                FwImplAccess.setMax(Integer.MAX_VALUE);
            }

            if (bootExtension != null) {
                InputStream bootIniIS = bootExtension.getBootINI();
                if (bootIniIS != null) {
                    String bootINI = readBootINI(bootIniIS);
                    if (bootINI != null) {
                        max = executeBoot(bootINI, false, null);
                    }
                }
                // The extension's own install result also counts toward max, even after the boot
                // ini from the extension has been executed.
                int max1 = bootExtension.performInstall(FwImplAccess.getNullCtx());
                max = max1 > max ? max1 : max;
            } else {
                max = processDefaultBoot();
            }

            // The initial start level is changed only when the user did not set
            // mbs.initialBundleStartLevel and at least one level was found.
            if (notPresentsMBSStartLevel && max > 0) {
                if (Framework.defaultLevel && Framework.currentLevel < max) {
                    //must set the FW start level BEFORE setting the initial
                    FwImplAccess.setStartLevel0(max, false, true);
                }
                FwImplAccess.setInitialAppBundleStartLevel(Framework.startLevelService, max);
            }
        } catch (Exception e) {
            if (FWLog.LVL >= 1) {
                FWLog.instance.error(0, "Exception occurred while booting!", e); //$NON-NLS-1$
            }
        } finally {
            if (setMax) {
                FwImplAccess.setMax(max);
            }
        }
        return max;
    }

    private static Boot initBootExtension() {
        String bootExtensionClassName = Framework.sysprops.getProperty("mbs.boot.extension"); //$NON-NLS-1$

        if (bootExtensionClassName != null) {
            try {
                // Any failure, or an object that does not implement Boot, leaves the default
                // boot.ini processing to run instead.
                Class bootExtClass = Class.forName(bootExtensionClassName);
                Object bootObj = bootExtClass.newInstance();

                if (!(bootObj instanceof Boot)) {
                    return null;
                }
                return (Boot) bootObj;
            } catch (Throwable e) {
                if (FWLog.LVL >= 1) {
                    FWLog.instance.error(0, "Exception occurred while initializing boot extension!", e); //$NON-NLS-1$
                }
            }
        }
        return null;
    }

    private static int processDefaultBoot() {
        String prsName = Framework.sysprops.getProperty("mbs.boot.bootfile", "boot.ini"); //$NON-NLS-1$ //$NON-NLS-2$
        boolean merge = Framework.getBoolean("mbs.boot.merge"); //$NON-NLS-1$
        int start = 0;
        int end = 0;
        int length = prsName.length();
        int max = -1;

        StringBuffer content = new StringBuffer(512);
        int[] numB = new int[1];
        InputStream is;

        // prsName is a ';'-separated list of boot files. Empty entries and entries that are only
        // whitespace are skipped; a file that is missing or fails is logged, and the remaining
        // files are still processed.
        while (end < length) {
            end = prsName.indexOf(';', start);
            if (end < 0) {
                end = length;
            }
            if (end != start) {
                //searching for a filename...
                String name = prsName.substring(start, end).trim();
                if (name.length() > 0) {
                    try {
                        if ((is = loadStream(name)) != null) {
                            // Only the <main> element of each file is used. With merge, the
                            // contents of all files are concatenated so their sections can be
                            // sorted together by level.
                            String xmlContents = extractString(readBootINI(is), "main"); //$NON-NLS-1$
                            if (merge) {
                                content.append(xmlContents);
                            } else {
                                int maxLevel = executeBoot(xmlContents, false, numB);
                                if (max < maxLevel) {
                                    max = maxLevel;
                                }
                            }
                        }
                    } catch (Throwable e) {
                        if (FWLog.LVL >= 1) {
                            FWLog.instance.error(0, NLS.fmt
                                    ("Error processing boot ini file: {0}", name), e); //$NON-NLS-1$
                        }
                    }
                }
                start = end + 1;
            } else if (++start >= length) {
                break;
            }
        }
        if (merge) {
            try {
                // In merge mode this overwrites max, which is still -1 because the per-file branch
                // never ran.
                max = executeBoot(content.toString(), true, numB);
            } catch (Exception e) {
                if (FWLog.LVL >= 1) {
                    FWLog.instance.error(0, "Error processing merged boot ini files.", e); //$NON-NLS-1$
                }
            }
        }
        // An explicit mbs.boot.nextbid overrides the next bundle id. Only when it is absent is the
        // count of boot bundles stored.
        prsName = Framework.sysprops.getProperty("mbs.boot.nextbid"); //$NON-NLS-1$
        if ((prsName) != null) {
            try {
                Framework.bundles.nextBid = Long.parseLong(prsName);
            } catch (NumberFormatException nfe) {
                if (FWLog.LVL >= 1) {
                    FWLog.instance.error(0, "Failed to set next BID", nfe); //$NON-NLS-1$
                }
            }
        } else {
            storeBootIniCount(numB[0]);
        }
        return max;
    }

    /**
     * Loads and returns an input stream for reading data for the
     * boot ini file.
     *
     * @param bootName the name of the boot ini
     * @return the input stream of the boot ini
     * @throws IOException if an exception occurs
     */
    public static final InputStream loadStream(String bootName) throws IOException {
        File f = new File(bootName);

        if (!f.exists()) {
            if (FWLog.LVL >= 2) {
                FWLog.instance.warning(0, NLS.fmt
                        ("Boot ini file {0} doesn't exists", f.getAbsolutePath()), null); //$NON-NLS-1$
            }
            return null;
        }
        return new FileInputStream(f);
    }

    /**
     * This method is the actual service implementaion for this SPI.
     *
     * @param bc Bundle Context of the System Bundle
     * @return the maximal start level at which bundles were installed.
     * The Start Level Service will use this maximal start level as a
     * default Initial Bundle Start Level
     */
    public int performInstall(BundleContext bc) {
        // Calls the static start(), which reads mbs.boot.extension again. If that property names
        // this class, start() would create a new instance and call performInstall on it, which
        // calls start() once more.
        return BootImpl.start();
    }

    /**
     * Returns an input stream of the boot ini file.
     * Note that this method opens a new stream each time.
     * <p>
     * The default boot ini file is determined by the value
     * of the 'mbs.boot.bootfile' Framework property. If not, specified uses
     * 'boot.ini' as default.
     *
     * @return input stream of the boot ini
     */
    public InputStream getBootINI() {
        // Each call opens a new stream. Any failure, or a missing file, gives null.
        try {
            return loadStream(Framework.sysprops.getProperty("mbs.boot.bootfile", "boot.ini")); //$NON-NLS-1$ //$NON-NLS-2$
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Reads the boot INI file.
     */
    public static String readBootINI(InputStream is) throws Exception {
        StringBuffer content = new StringBuffer(512);
        int n;
        byte[] bytes = new byte[1024];

        try {
            // Bytes are decoded with the platform default charset, one chunk at a time, so a
            // multi-byte character split across the 1024-byte boundary can be garbled. The stream
            // is always closed.
            while ((n = is.read(bytes)) > 0) {
                content.append(new String(bytes, 0, n));
            }
        } finally {
            try {
                is.close();
            } catch (Exception e) {
            }
        }
        return content.toString();
    }

    /**
     * Parses the boot XML, and then installs, starts and uninstalls bundles. When sort is true,
     * sections are buffered and run in ascending level order; otherwise each one runs as soon as
     * it is read. numB, if non-null, counts the <bundle> elements found. Returns one above the
     * highest level used, or -1.
     */
    private static final int executeBoot(String content, boolean sort, int[] numB) throws Exception {
        int max = -1;
        int index = 0;
        String section;
        String secName;
        String levelS;
        int level;
        String strategy;
        String action;
        String bundle;
        Vector sections = new Vector(2, 2);//Sorting is needed only when boot.ini contains more than one section
        Vector bundles = new Vector(5, 2); //Storage for the bundle names of one section
        Vector actions = new Vector(1, 2); //Storage for the actions of a section
        Vector toResolve = null;
        Vector toStart = null;
        if (startAtEnd) {
            toResolve = new Vector(10, 2); //Storage for bundles that will be resolved after all bundles are installed
            toStart = new Vector(10, 2); //Storage for the ids of bundles that will be started
        }
        Vector permissions = new Vector(2, 2); //Storage for the security params of one section;

        // Each pass handles the first remaining <section>, then cuts content to the text after its
        // closing tag. Because index is -1 or the loop breaks, the index > -1 check only guards
        // the first pass.
        while ((index > -1) && (content.length() > 0)) {

            //getting section as a string...
            section = extractString(content, "section"); //$NON-NLS-1$

            secName = extractString(section, "name"); //$NON-NLS-1$
            levelS = extractString(section, "level"); //$NON-NLS-1$
            // If the level is not a number, level stays at 1 and max is not updated; a level of 0
            // or below is forced to 1 and does count toward max.
            level = 1; // Set 1 as default level for installing bundles

            try {
                level = Integer.parseInt(levelS);
                if (level <= 0) {
                    if (FWLog.LVL >= 2) {
                        FWLog.instance.warning(0, NLS.fmt
                                ("Incorrect start level {0} for boot section {1}", levelS, secName), null); //$NON-NLS-1$
                    }
                    level = 1;
                }
                // max ends up one above the highest section level. For example, sections at levels
                // 2 and 5 give max = 6.
                if (max == -1 || level >= max) {
                    max = level + 1;
                }
            } catch (Exception exc) {
                if (FWLog.LVL >= 2) {
                    FWLog.instance.warning(0, NLS.fmt(
                            "Incorrect start level {0} for boot section {1}", levelS, secName), exc); //$NON-NLS-1$
                }
            }
            //getting strategy as a string...
            strategy = extractString(section, "strategy"); //$NON-NLS-1$
            //going through the actions...
            action = extractString(strategy, "action"); //$NON-NLS-1$
            while (action != null && action.length() > 0) {
                actions.addElement(action);
                int sec = closeIndexOf(strategy, "action"); //$NON-NLS-1$
                // When there is no closing tag, or the closing tag ends the text, there is nothing
                // left to parse; substring would otherwise receive an empty range.
                if (sec == -1 || (sec + 8) == strategy.length()) {
                    break;
                }
                strategy = substring(strategy, sec + 8, strategy.length());
                action = extractString(strategy, "action"); //$NON-NLS-1$
            }

            //getting lines as a string...
            bundle = extractString(section, "bundle"); //$NON-NLS-1$
            //going through all the bundle elements...
            while (bundle != null && bundle.length() > 0) {
                addBundleElement(bundles, permissions, bundle);
                if (numB != null) {
                    numB[0]++;
                }
                int sec = closeIndexOf(section, "bundle"); //$NON-NLS-1$
                if (sec == -1 || (sec + 8) == section.length()) {
                    break;
                }
                section = substring(section, sec + 8, section.length());
                bundle = extractString(section, "bundle"); //$NON-NLS-1$
            }

            // bundle is null only when extractString found the tag name at position 0, which
            // points to a section it could not parse.
            if (bundle == null && FWLog.LVL >= 2) {
                FWLog.instance.warning(0, NLS.fmt
                        ("There was problem parsing section '{0}' of boot file. " +
                        "Some bundles might not have been installed.", secName), null); //$NON-NLS-1$
            }
            //executing the section's commands ...
            if (sort) {
                // Layout of each buffered section: [0] level, [1] name, [2] actions, [3] bundle
                // names, [4] per-bundle permissions. The arrays are copied now because the vectors
                // are cleared below.
                Object[] data = new Object[5];
                data[0] = new Integer(level);
                data[1] = secName;
                data[2] = getParams(actions);
                data[3] = getParams(bundles);
                data[4] = null;
                data[4] = getArrayParam(permissions);
                Object[] tmp = null;
                boolean add = true;
                for (int i = 0; i < sections.size(); i++) {
                    tmp = (Object[]) sections.elementAt(i);
                    // Inserting before the first entry with a higher level keeps the list sorted
                    // by level. Sections with equal levels stay in file order, so the sort is
                    // stable.
                    if (((Integer) tmp[0]).intValue() > level) {
                        add = false;
                        sections.insertElementAt(data, i);
                        break;
                    }
                }
                if (add) {
                    sections.addElement(data);
                }
            } else {
                max = executeCommand(secName, getParams(actions), getParams(bundles),
                        getArrayParam(permissions), level, max, toResolve, toStart);
            }
            // The vectors are reused for the next section; executeCommand has already received
            // array copies of them.
            actions.removeAllElements();
            bundles.removeAllElements();
            permissions.removeAllElements();

            index = closeIndexOf(content, "section"); //$NON-NLS-1$
            if (index == -1 || (index + 9) == content.length()) {
                break;
            }
            content = substring(content, index + 9, content.length());
        }

        if (sort) {
            Object[] sectionData;
            for (int i = 0; i < sections.size(); i++) {
                sectionData = (Object[]) sections.elementAt(i);
                max = executeCommand((String) sectionData[1], (String[]) sectionData[2], (String[]) sectionData[3],
                        (String[][]) sectionData[4], ((Integer) sectionData[0]).intValue(), max, toResolve, toStart);
            }
        }

        // In startAtEnd mode the install steps only collected bundles, so everything is resolved
        // in one call here and then started. Starting happens after resolving, in the order the
        // sections were processed.
        if (startAtEnd) {
            Bundle[] toResolveArr = new Bundle[toResolve.size()];
            toResolve.copyInto(toResolveArr);
            //Resolve the bundles in one step
            Framework.packages.resolveBundles(toResolveArr);

            int size = toStart.size();
            // toStart holds groups of three elements added in this order: long[] ids, section
            // name, Integer start options. Both producers must keep that order.
            for (int i = 0; i < size; i += 3) {// loop through triples (bundle ids, section, autostart)
                long[] ids = (long[]) toStart.elementAt(i);
                String startSection = (String) toStart.elementAt(i + 1);
                int autostart = ((Integer) toStart.elementAt(i + 2)).intValue();
                start(ids, startSection, autostart);
            }
        }
        return max;
    }


    /**
     * Fast implementaion for substring, that removes the spaces around the substring
     */
    public static String substring(String src, int f, int l) {
        while (f < l && src.charAt(f) <= ' ') {
            f++;
        }
        while (f <= --l && src.charAt(l) <= ' ') {
            ;
        }
        return src.substring(f, l + 1);
    }

    /**
     * Fast implementaion for substring, that removes the spaces around the substring.
     * @return char array
     */
    static char[] substringc(String src, int f, int l) {
        while (f < l && src.charAt(f) <= ' ') {
            f++;
        }
        while (f <= --l && src.charAt(l) <= ' ') {
            ;
        }
        // Unlike substring(), this uses l after it has been decremented as an exclusive end, so
        // the last character that is kept is dropped. For " ab " the result is {'a'}.
        char[] chars = new char[l - f];
        src.getChars(f, l, chars, 0);
        return chars;
    }

    private static void storeBootIniCount(int count) {
        FileOutputStream out = null;
        try {
            File f = FwImplAccess.getdataFile(FwImplAccess.getNullCtx(), "binicnt"); //$NON-NLS-1$
            out = new FileOutputStream(f);
            // write(int) stores only the low 8 bits, so any count of 256 or more is written modulo
            // 256.
            out.write(count);
            out.flush();
        } catch (IOException ioe) {
            if (FWLog.LVL >= 2) {
                FWLog.instance.warning(0, "Error storing boot bundles count", ioe); //$NON-NLS-1$
            }
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                }
            }
        }
    }

    private static final void addBundleElement(Vector bundles, Vector permissions, String text) {
        String name = extractString(text, "name"); //$NON-NLS-1$
        if (name == null) {
            if (FWLog.LVL >= 2) {
                FWLog.instance.warning(0, "There was problem parsing bundle name in boot file. The bundle will not be installed.", null); //$NON-NLS-1$
            }
            return;
        }
        bundles.addElement(name);
        String per;
        Vector perms = null;
        per = extractString(text, "permission"); //$NON-NLS-1$
        while (per != null && per.length() > 0) {
            if (perms == null) {
                perms = new Vector(2, 2);
            }
            perms.addElement(per);
            int sec = closeIndexOf(text, "permission"); //$NON-NLS-1$
            if (sec == -1 || (sec + 12) == text.length()) {
                break;
            }
            text = substring(text, sec + 12, text.length());
            per = extractString(text, "permission"); //$NON-NLS-1$
        }
        String[] array = null;
        if (perms != null && perms.size() > 0) {
            array = new String[perms.size()];
            perms.copyInto(array);
        }
        // One entry, possibly null, is added for each bundle name, so permissions[j] lines up with
        // bundles[j]. Bundles whose name is missing are skipped before anything is added, so the
        // two stay in step.
        permissions.addElement(array);
    }

    private static final String[][] getArrayParam(Vector param) {
        String[][] params = new String[param.size()][];
        for (int i = 0; i < param.size(); i++) {
            params[i] = (String[]) param.elementAt(i);
        }
        return params;
    }

    private static final String[] getParams(Vector elements) {
        if ((elements == null) || (elements.size() == 0)) {
            return new String[0];
        }
        String[] params = new String[elements.size()];
        elements.copyInto(params);
        return params;
    }

    /**
     * Extracts a String value between 'begin_tag' and 'end_tag' constucted in the following way: <br>
     * For begin: &lt;begin_tag&gt;<br>
     * For end: &lt;/begin_tag&gt;
     * <p>
     * 'whole' argument means the entire string that will contain the tags sought as <br>
     * a substring. If the tags are not available in the string the method returns an empty 'String'; 'null' is returned
     * when the tag name is found at the very beginning of the string. Otherwise - 'String' value <br>
     * which represents in turn the data that was contained between the tags.<br>
     * In case when the data is not available between the tags but the tags are contained then the 'String' result value
     * will be empty but not 'null'.
     * <p>
     * Doesn't handle commented text i.e &lt;!-- comment --&gt; correctly
     *
     * @param whole the string that might contain the tags sought
     * @param beg the begin_tag
     */
    public static final String extractString(String whole, final String beg) {
        int blen = beg.length();
        int wlen = whole.length();
        int start = whole.indexOf(beg);

        // Doesn't handle commented text i.e <!-- comment --> correctly
        int commentStartPos = whole.indexOf(COMMENT_START);
        if (commentStartPos > -1 && start > commentStartPos) {
            int commentEndPos = whole.indexOf(COMMENT_END);
            if (commentEndPos < 0) { // wrong comment
                return ""; //$NON-NLS-1$
            }
            if (start < commentEndPos + COMMENT_END.length()) {
                start = whole.indexOf(beg, commentEndPos + COMMENT_END.length());
            }
        }

        int stop = whole.indexOf(beg, start + blen);
        boolean sDo = true; // start do - not break while cycle while not good start beg tag found
        boolean eDo = true; // end do - not break while cycle while not good end beg tag found
        while (start > -1 && stop > -1 && (sDo || eDo)) {
            // there no beg or end tags in the current enclosed section
            if (start + blen == wlen || stop + blen == wlen) {
                return ""; //$NON-NLS-1$
            }
            // begining tag found at zero position - no valid XML
            if (start == 0) {
                // The callers loop while the result is non-null and non-empty, so null stops a
                // loop; it is also returned when the tag name is the first thing in the string,
                // with no '<' in front of it.
                return null;
            }

            if (start > 0 && sDo) {
                if (whole.charAt(start - 1) == '<' && whole.charAt(start + blen) == '>') { // good start tag found
                    sDo = false;
                } else { //wrong start tag found - try next one
                    // Advancing start also moves stop to the next match after it, so that stop
                    // always lies beyond start.
                    start = whole.indexOf(beg, start + blen);
                    stop = whole.indexOf(beg, start + blen);
                    continue;
                }
            }
            if (stop > 1 && eDo) {
                // End tag not found Or not close tag for appropriate opening
                // not good end tag found

                if (whole.charAt(stop - 1) == '/' && whole.charAt(stop - 2) == '<' && whole.charAt(stop + blen) == '>') {
                    eDo = false; // break
                } else {
                    stop = whole.indexOf(beg, stop + 1); // try to find another closing tag
                }
            }
        }

        if (start != -1 && stop != -1 && !sDo && !eDo) {
            // start + blen + 1 skips the tag name and its '>'; stop - 2 excludes "</". For
            // "<a><name>x</name>" with beg "name", start is 4 and stop is 11, so the trimmed range
            // 9..9 gives "x".
            return substring(whole, start + blen + 1, stop - 2);
        }
        if (FWLog.LVL >= 1) {
            if (start != -1) {
                FWLog.instance.error(0, NLS.fmt("Wrong tags found! Skipping: \n {0}", whole.substring(start - 1)), null); //$NON-NLS-1$
            } else if (stop != -1) {
                FWLog.instance.error(0, NLS.fmt("Wrong tags found! Skipping: \n {0}", whole.substring(stop - 1)), null); //$NON-NLS-1$
            }
        }
        return ""; //$NON-NLS-1$
    }

    /**
     * Finds the index of the closing tags by starting at the index of the opening tag.
     */
    public static final int closeIndexOf(String src, String what) {
        int index = src.indexOf(what);
        int l = what.length() - 1;
        while (index > -1) {
            if (index > 1 && src.charAt(index - 1) == '/' && src.charAt(index - 2) == '<') {
                return index - 1;
            }
            // The search moves forward by length - 1, which is enough to skip the current match
            // because a word cannot overlap itself by its whole length.
            index = src.indexOf(what, index + l);
        }
        return index;
    }

    /**
     * Additional method that is intended only for execution of the commands.
     */
    private static final int executeCommand(String section, String[] commands, String[] params, String[][] permissions,
                                            int level, int max, Vector toResolve, Vector toStart) {
        String[] actions = new String[commands.length];
        String[] options = new String[commands.length];
        // action and options
        int pos;
        int start;
        StringBuffer opts;
        char opt;
        for (int i = 0; i < commands.length; i++) {
            pos = 0;
            start = 0;
            // search for the first space after the action
            while (true) {
                // no options - whole command
                if (pos == commands[i].length()) {
                    actions[i] = commands[i];
                    break;
                }
                if (commands[i].charAt(pos++) <= ' ') { // action (maybe incorrect) followed by options
                    actions[i] = commands[i].substring(start, pos - 1);
                    opts = new StringBuffer(2);
                    while (pos != commands[i].length()) {
                        if (commands[i].charAt(pos++) <= ' ') {
                            continue;
                        }

                        // Malformed options are logged; the options collected up to that point are
                        // kept, and the rest are ignored.
                        if (commands[i].charAt(pos - 1) == '-' && pos < commands[i].length() && (opt = commands[i].charAt(pos++)) > ' ') {
                            if (pos == commands[i].length()) {
                                //correct
                                opts.append(opt);
                                break;
                            } else if (commands[i].charAt(pos++) <= ' ') {
                                opts.append(opt);
                                continue;
                            }
                        }

                        if (FWLog.LVL >= 1) {
                            FWLog.instance.error(0, NLS.fmt("Bad command options: {0}", commands[i]), null); //$NON-NLS-1$
                        }
                        break;

                    }
                    options[i] = opts.toString();
                    break;
                }
            }
        }

        String command;
        for (int i = 0; i < actions.length; i++) {
            // command executed by action
            command = actions[i];

            if (command.length() == 0) {
                if (FWLog.LVL >= 1) {
                    FWLog.instance.error(0, NLS.fmt("Command not specified in section {0}", section), null); //$NON-NLS-1$
                }
            } else if (command.equals("install") || command.equals("i")) { //$NON-NLS-1$ //$NON-NLS-2$
                max = install(params, options[i], level, permissions, section, max, toResolve, toStart);
            } else if (command.equals("start") || command.equals("s")) { //$NON-NLS-1$ //$NON-NLS-2$
                long[] ids = new long[params.length];
                // Non-numeric start parameters are taken as "-l"/"-t" flags or as locations. A
                // flag's slot gets id -1, which start() skips.
                int autostart = 0; // on default. WF will start bundles only on the basis of their persistent settings when they are persistent
                for (int j = 0; j < ids.length; j++) {
                    try {
                        ids[j] = Long.parseLong(params[j]);
                    } catch (Exception exc) {
                        if ("-l".equalsIgnoreCase(params[j])) { //$NON-NLS-1$
                            autostart |= Bundle.START_ACTIVATION_POLICY;
                            ids[j] = -1;
                        } else if ("-t".equalsIgnoreCase(params[j])) { //$NON-NLS-1$
                            autostart |= Bundle.START_TRANSIENT;
                            ids[j] = -1;
                        } else {
                            ids[j] = getIdByLocation(getBundleLocation(params[j], null));
                        }
                    }
                }
                if (startAtEnd) {
                    toStart.add(ids);
                    toStart.add(section);
                    toStart.add(new Integer(autostart));
                } else {
                    start(ids, section, autostart);
                }
            } else if (command.equals("uninstall") || command.equals("un")) { //$NON-NLS-1$ //$NON-NLS-2$
                boolean bundleFound = false;
                Bundle[] bundles = Framework.bundles.getBundles(true);
                for (int index = 0; index < bundles.length; index++) {
                    // Every bundle whose location contains params[0] as a substring is
                    // uninstalled, not only an exact match. Only the first parameter is used.
                    if (bundles[index].getLocation().indexOf(params[0]) != -1) {
                        bundleFound = true;
                        try {
                            bundles[index].uninstall();
                        } catch (BundleException ex0) {
                            ;
                        }
                    }
                }
                if (!bundleFound) {
                    if (FWLog.LVL >= 2) {
                        FWLog.instance.warning(0, NLS.fmt(
                                "Unable to find bundle {0}", params[0]), null); //$NON-NLS-1$
                    }
                }
            } else // not implemented
            {
                if (FWLog.LVL >= 1) {
                    FWLog.instance.error(0, NLS.fmt
                            ("Command {0} is not supported in section {1}", command, section), null); //$NON-NLS-1$
                }
            }
        }
        return max;
    }


    private static final int install(String[] params, String ops,
                                     int level, String[][] permissions, String section, int max, Vector toResolve, Vector toStart) {
        if (params.length != 0) {
            // If an option string contains several start or resolve letters, the last one wins.
            // Resolve options apply only while the start mode is 0.
            byte startMode = 0; //0 - no start; 1 - start each bundle after installing it; 2 - start all bundles after installing them
            byte resolveMode = 0; //0 - no resolve; 1 - resolve each bundle after installing it; 2 - resolve all bundles after installing them (both only if start mode is 0)
            boolean fromFile = false;
            int autostart = 0; // reopening the bundle, starting only on the basis of its persistent settings when it is persistent
            boolean inMainStorage = true;
            // The initial bundle start level is changed temporarily so that bundles installed here
            // receive the section level, and it is restored after the loop.
            int oldInitial = Framework.startLevelService.getInitialBundleStartLevel();
            boolean setInitial = false;
            // level is -1 only when a caller passes that value; the sections parsed here always
            // give level 1 or higher.
            if (level != -1) {
                setInitial = true;
                if (Framework.defaultLevel && Framework.currentLevel < level) {
                    //must set the FW start level BEFORE setting the initial
                    FwImplAccess.setStartLevel0(level, false, true);
                }
                Framework.startLevelService.setInitialBundleStartLevel(level);
            }

            if (ops != null) {
                for (int i = 0; i < ops.length(); i++) {
                    switch (ops.charAt(i)) {
                        case 'L': {// activation policy + start all after installing
                            autostart |= Bundle.START_ACTIVATION_POLICY;
                            startMode = 2;
                            break;
                        }
                        case 'R': {// resolve all after installing
                            resolveMode = 2;
                            break;
                        }
                        case 'S': {// start all after installing
                            startMode = 2;
                            break;
                        }
                        case 'T': {// transient start
                            autostart |= Bundle.START_TRANSIENT;
                            startMode = 2;
                            break;
                        }
                        case 'd': {// install from file, outside the main storage
                            inMainStorage = false;
                            fromFile = true;
                            break;
                        }
                        case 'f': {// install from file
                            fromFile = true;
                            break;
                        }
                        case 'l': {// activation policy + start each after installing
                            autostart |= Bundle.START_ACTIVATION_POLICY;
                            startMode = 1;
                            break;
                        }
                        case 'r': {// resolve each after installing
                            resolveMode = 1;
                            break;
                        }

                        case 's': {// start each after installing
                            startMode = 1;
                            break;
                        }
                        case 't': {// transient start
                            autostart |= Bundle.START_TRANSIENT;
                            startMode = 1;
                            break;
                        }
                        default:
                            if (FWLog.LVL >= 1) {
                                FWLog.instance.error(0, NLS.fmt(
                                        "Unsupported option : {0}", String.valueOf(ops.charAt(i))), null); //$NON-NLS-1$
                            }
                            break;
                    }
                }
            }

            Bundle bundle;
            long id;
            String location;
            long[] ids = new long[params.length];
            Bundle[] bundlesResolve = startAtEnd ? null : new Bundle[params.length];
            boolean allFromFile = fromFile;
            boolean[] toBeFromFile = new boolean[1];
            PermissionInfo[] permissionsArray;
            for (int j = 0; j < params.length; j++) {
                // Each location starts from the options' from-file flag; a "storage:" location
                // forces install from file for that bundle only.
                toBeFromFile[0] = allFromFile;
                location = getBundleLocation(params[j], toBeFromFile);
                fromFile = toBeFromFile[0];

                if (Framework.useSecurity) {
                    String[] perms = permissions[j];
                    if (perms != null && perms.length > 0) {
                        Vector permsVector = new Vector(perms.length);
                        PermissionInfo pInfo;
                        for (int i = 0; i < perms.length; i++) {
                            pInfo = null;
                            try {
                                pInfo = new PermissionInfo(perms[i]);
                            } catch (Exception exc) {
                                if (FWLog.LVL >= 1) {
                                    FWLog.instance.error(0, NLS.fmt(
                                            "Incorrect bundle permission: {0} in section {1}", location, section), exc); //$NON-NLS-1$
                                }
                            }
                            if (pInfo != null) {
                                if (FWLog.LVL >= 3) {
                                    FWLog.instance.info(0, NLS.fmt(
                                            "Setting permission for location {0} with encoding {1}", location, perms[i])); //$NON-NLS-1$
                                }
                                permsVector.addElement(pInfo);
                            }
                        }
                        if (permsVector.size() > 0) {
                            permissionsArray = new PermissionInfo[permsVector.size()];
                            permsVector.copyInto(permissionsArray);
                            ((PermissionAdmin) Framework.security.permsAdmin)
                                    .setPermissions(location, permissionsArray);
                        }
                    }
                }

                // A bundle that is already installed is reused rather than installed again, and
                // its entry in ids stays -1 unless a start mode fills it below.
                if ((id = getIdByLocation(location)) != -1L) {
                    if (FWLog.LVL >= 2) {
                        FWLog.instance.warning(0, NLS.fmt("Bundle {0} is already installed.", location), null); //$NON-NLS-1$
                    }
                    if (autoIncrementBid) {
                        Framework.bundles.nextBid += 1;
                    }
                    ids[j] = -1L;
                }
                bundle = null;
                try {
                    if (id == -1L) { //If not install
                        bundle = fromFile ? Framework.fwAccess.installBundleFromFile(location, inMainStorage) : FwImplAccess.getNullCtx().installBundle(location);
                        id = bundle.getBundleId();
                        if (FWLog.LVL >= 3) {
                            FWLog.instance.info(0, NLS.fmt(
                                    "{0} was installed. Bundle ID is {1}", location, Long.toString(id))); //$NON-NLS-1$
                        }
                    } else {
                        bundle = FwImplAccess.getNullCtx().getBundle(id);
                    }
                    if (startAtEnd) {
                        if (resolveMode > 0 || startMode > 0) {
                            toResolve.addElement(bundle);
                        }
                        if (startMode > 0) {
                            ids[j] = id;
                        }
                    } else {
                        if (startMode == 0 && resolveMode == 1) {
                            Framework.packages.resolveBundles(new Bundle[]{bundle});
                        }
                        if (startMode == 0 && resolveMode == 2) {
                            bundlesResolve[j] = bundle;
                        }
                        switch (startMode) {
                            case 1: {
                                start(new long[]{id}, section, autostart);
                                break;
                            }
                            // The missing break falls through to the empty default, which has no
                            // effect.
                            case 2: {
                                ids[j] = id;
                            }
                            default: {
                                //nothing
                            }
                        }
                    }

                    if (level == -1) {
                        level = Framework.startLevelService.getBundleStartLevel(bundle);
                    }
                    // Same rule as in executeBoot: max is one above the highest level seen.
                    if (max == -1 || level >= max) {
                        max = level + 1;
                    }
                } catch (Throwable e) {
                    // A failed bundle keeps -1 in ids, so the later start call skips it.
                    ids[j] = -1L;
                    if (FWLog.LVL >= 1) {
                        FWLog.instance.error(0, NLS.fmt(
                                "An error has occurred while installing bundle with location {0} from section {1}", location, section), e); //$NON-NLS-1$
                    }
                }
            }
            if (setInitial) {
                Framework.startLevelService.setInitialBundleStartLevel(oldInitial);
            }
            if (startAtEnd) {
                if (startMode > 0) { // the bundles should be started
                    toStart.add(ids);
                    toStart.add(section);
                    toStart.add(new Integer(autostart));
                }
            } else {

                if (startMode == 0 && resolveMode == 2) {
                    Framework.packages.resolveBundles(bundlesResolve);
                }
                if (startMode == 2) {
                    start(ids, section, autostart);
                }
            }
        } else if (FWLog.LVL >= 2) {
            FWLog.instance.warning(0, NLS.fmt("No bundles for installation in section {0}", section), null); //$NON-NLS-1$
        }
        return max;
    }


    // additional method that is being intended only to start the bundles
    static final void start(long[] params, String section, int autostart) {
        Bundle b;
        if (params.length != 0) {
            for (int j = 0; j < params.length; j++) {
                try {
                    if (params[j] != -1l) {
                        b = FwImplAccess.getNullCtx().getBundle(params[j]);
                        if (b != null) {
                            try {
                                b.start(autostart);
                                // start() can return without error while the bundle stays
                                // inactive; this happens when its start level is above the
                                // framework's current level. BundleException is ignored below.
                                if (b.getState() == Bundle.ACTIVE || b.getState() == Bundle.STARTING) {
                                    if (FWLog.LVL >= 3) {
                                        FWLog.instance.info(0, NLS.fmt(
                                                "Bundle with id {0} was started.", Long.toString(params[j]))); //$NON-NLS-1$
                                    }
                                } else if (FWLog.LVL >= 2) {
                                    FWLog.instance.warning(0, NLS.fmt
                                            ("Bundle with id {0} could not be started. Its start level({1}) " +
                                            "is higher than the one of the framework({2})!", //$NON-NLS-1$
                                            Long.toString(params[j]),
                                            Integer.toString(Framework.startLevelService.getBundleStartLevel(b)),
                                            Integer.toString(Framework.currentLevel)), null);
                                }
                            } catch (BundleException be) {
                            }
                        } else if (FWLog.LVL >= 1) {
                            FWLog.instance.error(0, NLS.fmt(
                                    "Incorrect bundle identifier: {0} in section {1}", Long.toString(params[j]), section), null); //$NON-NLS-1$
                        }
                    }
                } catch (Throwable e) {
                    if (FWLog.LVL >= 1) {
                        FWLog.instance.error(0, NLS.fmt(
                                "An error has occurred while starting bundle with ID {0} from section {1}", Long.toString(params[j]), section), e); //$NON-NLS-1$
                    }
                }
            }
        } else if (FWLog.LVL >= 2) {
            FWLog.instance.warning(0, NLS.fmt("No bundle IDs for starting in section {0}", section), null); //$NON-NLS-1$
        }
    }


    private static final long getIdByLocation(String location) {
        Bundle[] bundles = FwImplAccess.getNullCtx().getBundles();
        for (int i = 0; i < bundles.length; i++) {
            if (compareLocations(bundles[i].getLocation(), location)) {
                return bundles[i].getBundleId();
            }
        }
        return -1L;
    }

    /**
     * Compares the two locations by allowing the {@code installLoc} to contain with a prefix the {@code bnLoc}.
     */
    private static boolean compareLocations(String bnLoc, String installLoc) {
        if (bnLoc == null || installLoc == null) {
            return false;
        }

        if (installLoc.equals(bnLoc)) {
            return true;
        }

        if (installLoc.endsWith(bnLoc)) {
            char ch = installLoc.charAt(installLoc.length() - bnLoc.length() - 1);
            if (ch == '\\' || ch == '/') {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the full bundle location that will be used for installing
     * a bundle with the given location.
     * If the location contains ':' or starts with a path separator it is used as it is,
     * otherwise the value of the mbs.bundles.base property is used
     * to prefix the given location with it effectively getting the host directory
     * of the bundle.
     * <p>
     * If the specified location starts with the protocol scheme 'storage:'
     * then the rest of the location is prefixed with the storage root
     * (the mbs.storage.root property) and the bundle is installed from file.
     * <p>
     * For example, if 'c:/bundles' is given as the value of the
     * mbs.bundles.base property then specifying 'add/addA.jar' as a location
     * will place the location of the bundle on 'c:/bundles/add/addA.jar'.
     *
     * @param location the given location
     * @param toBeFromFile if not null, its first element is set to TRUE when the bundle has to be installed from file
     * @return the full location of the bundle
     */
    public static final String getBundleLocation(String location, boolean[] toBeFromFile) {
        // A location of a single character always falls through to the bundles base, even when it
        // is "/".
        if (location.length() > 1) {
            if (location.startsWith("storage:")) { //$NON-NLS-1$
                // The storage root is read once and cached for the life of the class, so later
                // changes to mbs.storage.root have no effect.
                if (storageRoot == null) {
                    storageRoot = Framework.sysprops.getProperty("mbs.storage.root", "storage"); //$NON-NLS-1$ //$NON-NLS-2$
                    char lastChar = storageRoot.charAt(storageRoot.length() - 1);
                    if (lastChar != '/' && lastChar != '\\') {
                        storageRoot += '/';
                    }
                }
                if (toBeFromFile != null) {
                    toBeFromFile[0] = true;
                }
                return storageRoot + location.substring("storage:".length()); //$NON-NLS-1$
            } else if (location.indexOf(':') != -1 || location.charAt(0) == '/' || location.charAt(0) == '\\') {
                return location;
            }
        }

        String bundlesBase = Framework.sysprops.getProperty("mbs.bundles.base"); //$NON-NLS-1$
        if (bundlesBase != null) {
            // A trailing separator is added so that concatenation gives a valid path. For example,
            // base "c:/b" and location "x.jar" give "c:/b/x.jar".
            char lastChar = bundlesBase.charAt(bundlesBase.length() - 1);
            if ((lastChar != '/') && (lastChar != '\\')) {
                bundlesBase += '/';
            }
        } else {
            bundlesBase = "../../../bundles/"; //$NON-NLS-1$
        }

        return bundlesBase.concat(location);
    }
}
