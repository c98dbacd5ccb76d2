/*
 * Runs file and system property operations through one dispatch method, each selected by an int
 * code, either inside a privileged block or directly. The public methods pass a code and up to two
 * arguments to runIO, which calls doPrivileged with this object as the dispatcher. doPrivileged
 * decides whether PrivilegedRunner is needed, and dispatchPrivileged performs the operation.
 * Checked exceptions are funnelled so that the stream and file opening methods throw IOException
 * and the rest throw IllegalStateException.
 */
package com.zalnoren.util.security;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * File and system property operations run with the permissions of the framework code, not of its
 * callers.
 */
public class SecurityUtil implements PrivilegedDispatcher {

    /**
     * Operation codes understood only by dispatchPrivileged; each must match a case there, or the
     * call ends in IllegalArgumentException.
     */
    private static final int EXISTS = 0;
    private static final int DELETE = 1;
    private static final int RENAME = 2;
    private static final int RANDOM_ACCESS_FILE = 3;
    private static final int FILE_INPUT_STREAM = 4;
    private static final int FILE_OUTPUT_STREAM = 5;
    private static final int GET_PROPERTY = 6;
    private static final int SET_PROPERTY = 7;

    /**
     * true: every operation goes through a privileged block; false: only while a SecurityManager
     * is installed, otherwise the operations run directly.
     */
    private final boolean alwaysPrivileged;

    public SecurityUtil() {
        this(false);
    }

    public SecurityUtil(boolean alwaysPrivileged) {
        this.alwaysPrivileged = alwaysPrivileged;
    }

    /**
     * The SecurityManager is checked on every call, so one installed later switches later calls to
     * the privileged path. The null context passed on adds no caller context.
     */
    public Object doPrivileged(PrivilegedDispatcher d, int type, Object arg1, Object arg2) throws Exception {
        if (alwaysPrivileged || System.getSecurityManager() != null) {
            return PrivilegedRunner.doPrivileged(null, d, type, arg1, arg2, null, null);
        }
        return d.dispatchPrivileged(type, arg1, arg2, null, null);
    }

    public boolean exists(File f) {
        return ((Boolean) run(EXISTS, f, null)).booleanValue();
    }

    public boolean delete(File f) {
        return ((Boolean) run(DELETE, f, null)).booleanValue();
    }

    public boolean renameTo(File from, File to) {
        return ((Boolean) run(RENAME, from, to)).booleanValue();
    }

    public RandomAccessFile getRandomAccessFile(File f, String mode) throws IOException {
        return (RandomAccessFile) runIO(RANDOM_ACCESS_FILE, f, mode);
    }

    public InputStream getFileInputStream(File f) throws IOException {
        return (InputStream) runIO(FILE_INPUT_STREAM, f, null);
    }

    public OutputStream getFileOutputStream(File f, boolean append) throws IOException {
        return (OutputStream) runIO(FILE_OUTPUT_STREAM, f, Boolean.valueOf(append));
    }

    public String getProperty(String key) {
        return (String) run(GET_PROPERTY, key, null);
    }

    /**
     * true only for the value "true", ignoring case.
     */
    public boolean getBooleanProperty(String key) {
        // An unset property gives null here, which Boolean.parseBoolean turns into false.
        return Boolean.parseBoolean(getProperty(key));
    }

    public void setProperty(String key, String value) {
        // The previous value returned by System.setProperty is dropped.
        run(SET_PROPERTY, key, value);
    }

    public Object dispatchPrivileged(int type, Object arg1, Object arg2, Object arg3, Object arg4) throws Exception {
        switch (type) {
        case EXISTS:
            return Boolean.valueOf(((File) arg1).exists());
        case DELETE:
            return Boolean.valueOf(((File) arg1).delete());
        case RENAME:
            return Boolean.valueOf(((File) arg1).renameTo((File) arg2));
        case RANDOM_ACCESS_FILE:
            return new RandomAccessFile((File) arg1, (String) arg2);
        case FILE_INPUT_STREAM:
            return new FileInputStream((File) arg1);
        case FILE_OUTPUT_STREAM:
            // arg2 must be a non-null Boolean, as getFileOutputStream always supplies; true
            // appends, false truncates.
            return new FileOutputStream((File) arg1, ((Boolean) arg2).booleanValue());
        case GET_PROPERTY:
            return System.getProperty((String) arg1);
        case SET_PROPERTY:
            return System.setProperty((String) arg1, (String) arg2);
        }
        // Reached for any code outside 0 to 7; runIO passes this RuntimeException through
        // unchanged.
        throw new IllegalArgumentException("Unknown operation " + type);
    }

    /**
     * For the operations that throw no checked exception.
     */
    private Object run(int type, Object arg1, Object arg2) {
        try {
            return runIO(type, arg1, arg2);
        } catch (IOException e) {
            // An IOException here, including one runIO built from another checked exception,
            // surfaces as IllegalStateException, since exists, delete, renameTo and the property
            // methods declare no checked exception.
            throw new IllegalStateException(e);
        }
    }

    private Object runIO(int type, Object arg1, Object arg2) throws IOException {
        try {
            return doPrivileged(this, type, arg1, arg2);
        } catch (IOException e) {
            throw e;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            // Any other checked exception from the dispatcher becomes an IOException that keeps it
            // as cause, so callers need declare only IOException.
            throw new IOException(e.toString(), e);
        }
    }
}
