package com.zalnoren.mbs.impl.framework;

import com.zalnoren.mbs.framework.pbxorio.PBXORInputStream;
import com.zalnoren.mbs.framework.pbxorio.PBXOROutputStream;
import com.zalnoren.mbs.framework.policy.FunctionalGroup;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.service.permissionadmin.PermissionInfo;

/**
 * Incorporating classes responsible for working with the file used for holding
 * functional groups registered by the MBS policy file format impl.
 * 
 * @see FunctionalGroupImpl
 */
public final class FunctionalGroupFile {

    /**
     * The file holding the functional groups.
     */
    private static final String FUNCT_GROUPS = "fgroups";

    /**
     * The functional group entry separator.
     */
    private static final char ENTRY_SEPARATOR = '\n';

    /**
     * Mark for comment line.
     */
    private static final String COMMENT_MARK = "#";

    /**
     * The data transformation mask used when the data, stored in the policy
     * file is encrypted.
     */
    private static final byte[] mask = new byte[] { 0, 0, 0, 0 };

    /**
     * Whether the policy data is to be encrypted.
     */
    private static final boolean crypt = Framework.getBoolean("mbs.policy.crypt");

    /**
     * The single default instance of this class.
     */
    private static FunctionalGroupFile defaultInstance;

    /**
     * The file holding the functional groups currently registered with
     * this policy file impl instance.
     */
    private final File data;

    /**
     * A lookup table containing the registered functional groups.
     */
    private final Hashtable groups;

    /**
     * Whether the functional groups have already been loaded from the
     * policy file.
     */
    private volatile boolean groupsLoaded = false;

    /**
     * Returns the single default instance of this class. If necessary the
     * default instance will be created.
     * 
     * @return the default <code>FunctionalGroupFile</code> instance
     * @throws IOException
     *             if anything goes wrong
     * @see FunctionalGroupFile
     */
    public static synchronized FunctionalGroupFile getInstance() throws IOException {
        if (defaultInstance == null) {
            defaultInstance = new FunctionalGroupFile();
        }
        return defaultInstance;
    }

    /**
     * Private constructor. <code>FunctionalGroupFile</code> provides access to
     * the default instance by the means of {@link #getInstance()} method.
     * 
     * @throws IOException
     *             if anything goes wrong
     */
    private FunctionalGroupFile() throws IOException {
        this(FUNCT_GROUPS);
    }

    /**
     * Package private constructor using the given data file name. The default
     * file name is reserved once the default instance exists.
     * 
     * @param dataFileName
     *            the name of the data file to be used
     * @throws IOException
     *             if anything goes wrong
     */
    FunctionalGroupFile(final String dataFileName) throws IOException {
        // Rejects the default name once the default instance exists, so no second object shares
        // the "fgroups" file.
        if ((FUNCT_GROUPS.equals(dataFileName)) && (defaultInstance != null)) {
            throw new IOException("This directory name is reserved!");
        }
        File storage = Framework.storage.getDataDir();
        data = new File(storage, dataFileName);
        // The file is created empty if missing. Groups are loaded lazily on first use.
        if (!data.exists() && !data.createNewFile()) {
            throw new IOException("Failed to create new data file");
        }
        // Keyed by alias. A duplicate alias replaces the earlier group.
        groups = new Hashtable();
    }

    /**
     * Adds a functional group to internal hashtable, update database if
     * necessary.
     * 
     * @param alias
     *            the functional group alias
     * @param description
     *            the functional group description
     * @param source
     *            the bundle the functional group comes from
     * @param localizationFile
     *            the localization file used
     * @param perms
     *            the permission set to be granted to this functional group
     * @param write
     *            whether to write the group file immediately
     * @return the registered functional group
     * @throws IOException
     *             if anything goes wrong
     */
    FunctionalGroup addGroup(final String alias, final String description, final Bundle source,
            final String localizationFile, final PermissionInfo[] perms, final boolean write)
            throws IOException {
        final FunctionalGroup funcGroup = new FunctionalGroupImpl(alias, description,
                source, localizationFile, perms);
        synchronized (groups) {
            if (!groupsLoaded) {
                loadGroups();
            }
            groups.put(alias, funcGroup);
            // Rewrites only when delete succeeds. If delete fails, the map changes but the file
            // keeps its old content without any error.
            if (write && data.delete()) {
                writeGroupFile();
            }
        }
        return funcGroup;
    }

    /**
     * Retrieves the functional groups currently registered with this policy
     * file implementation.
     * 
     * @return the functional groups currently registered with this policy file
     *         implementation
     * @throws IOException
     *             if anything goes wrong
     */
    FunctionalGroup[] getGroupsArray() throws IOException {
        // The check is not synchronized, so two threads may both load. That is harmless because
        // loadGroups clears and refills under the lock.
        if (!groupsLoaded) {
            loadGroups();
        }
        FunctionalGroup[] result = null;
        synchronized (groups) {
            result = new FunctionalGroup[groups.size()];
            Enumeration elements = groups.elements();
            int i = 0;
            while (elements.hasMoreElements()) {
                result[i] = (FunctionalGroup) elements.nextElement();
                i = i + 1;
            }
        }
        return result;
    }

    /**
     * Retrieves the functional group registered with the given alias.
     * 
     * @param alias
     *            the alias of the functional group
     * @return the functional group with the given alias, or null if none
     * @throws IOException
     *             if anything goes wrong
     */
    FunctionalGroup getGroup(final String alias) throws IOException {
        if (!groupsLoaded) {
            loadGroups();
        }
        // The map is read without loading it under its own lock. Hashtable operations are
        // synchronized individually.
        return ((FunctionalGroup) groups.get(alias));
    }

    /**
     * Unregisters a functional group with a given alias.
     * 
     * @param alias
     *            the alias of the functional group to be deleted
     * @param write
     *            whether to write the group file immediately
     * @throws IOException
     *             if anything goes wrong
     */
    void deleteGroup(final String alias, final boolean write) throws IOException {
        synchronized (groups) {
            if (!groupsLoaded) {
                loadGroups();
            }
            groups.remove(alias);
            if (write && data.delete()) {
                writeGroupFile();
            }
        }
    }

    /**
     * Loads the registered functional groups from the group file database.
     * 
     * @return the loaded groups
     */
    Dictionary loadGroups() throws IOException {
        // The file is read outside the lock. Only the map rebuild is atomic to other users of
        // groups.
        final Vector lines = readLines();
        synchronized (groups) {
            groups.clear();
            int size = lines.size();
            for (int i = 0; i < size; i++) {
                String line = (String) lines.elementAt(i);
                // Each non-comment line must parse as one group. An empty line is passed to
                // FunctionalGroupImpl too.
                FunctionalGroup funcGroup = new FunctionalGroupImpl(line);
                groups.put(funcGroup.getAlias(), funcGroup);
            }
            groupsLoaded = true;
        }
        // Returns the live table, not a copy, unlike getGroups.
        return groups;
    }

    /**
     * Retrieves default functional group table.
     * 
     * @return the default group table
     */
    Hashtable getGroups() {
        // Shallow copy, so the group objects are shared. The table is not loaded first.
        return ((Hashtable) groups.clone());
    }

    /**
     * Reads the given file.
     * 
     * @return the non-comment lines read from the file
     * @throws IOException
     *             if anything goes wrong
     */
    private final Vector readLines() throws IOException {
        BufferedReader reader = null;
        Vector lines = new Vector();
        try {
            if (crypt) {
                InputStream input = new FileInputStream(data);
                input = new PBXORInputStream(input, mask);
                reader = new BufferedReader(new InputStreamReader(input));
            } else {
                reader = new BufferedReader(new FileReader(data));
            }
            String line = null;
            // Lines starting with "#" are skipped. Other lines are kept verbatim, so whitespace is
            // not trimmed.
            while ((line = reader.readLine()) != null) {
                if (!line.startsWith(COMMENT_MARK)) {
                    lines.addElement(line);
                }
            }
        } finally {
            tryClosing(reader);
        }
        return lines;
    }

    /**
     * Writes the internal functional groups table to the data file.
     * 
     * @throws IOException
     *             if anything goes wrong
     */
    private final void writeGroupFile() throws IOException {
        BufferedWriter writer = null;
        try {
            if (crypt) {
                OutputStream output = new FileOutputStream(data);
                output = new PBXOROutputStream(output, mask);
                writer = new BufferedWriter(new OutputStreamWriter(output));
            } else {
                FileWriter fileWriter = new FileWriter(data.getAbsolutePath(), false);
                writer = new BufferedWriter(fileWriter);
            }

            // Called under the groups lock. Each group's toString() must be a single line that
            // FunctionalGroupImpl(String) can parse back.
            Enumeration aliases = groups.keys();
            while (aliases.hasMoreElements()) {
                String name = (String) aliases.nextElement();
                FunctionalGroup funcGroup = (FunctionalGroup) groups.get(name);
                writer.write(funcGroup.toString() + ENTRY_SEPARATOR);
            }
            writer.close();
            writer = null;
        } finally {
            // On success the writer is already closed above, so flush or close errors are thrown.
            // The finally block only closes the writer after an earlier failure.
            tryClosing(writer);
        }
    }

    /**
     * Tries to close the writer. If error is occurred, this method will not
     * throw it.
     * 
     * @param writer
     *            the writer to close
     */
    private void tryClosing(BufferedWriter writer) {
        if (writer != null) {
            try {
                writer.flush();
                writer.close();
            } catch (Exception e) {
                if (FWLog.LVL >= 1) {
                    FWLog.instance.error(0, "Error occurred while trying to flush or close writer!", e);
                }
            }
        }
    }

    /**
     * Tries to close the reader. If error is occurred, this method will not
     * throw it.
     * 
     * @param br
     *            the reader to close
     */
    private void tryClosing(BufferedReader br) {
        if (br != null) {
            try {
                br.close();
            } catch (Exception e) {
                if (FWLog.LVL >= 1) {
                    FWLog.instance.error(0, "Error occurred while trying to close reader!", e);
                }
            }
        }
    }
}
