package com.zalnoren.util.zipio;

import com.zalnoren.mbs.impl.framework.FWLog;
import com.zalnoren.mbs.impl.framework.Framework;
import com.zalnoren.util.security.SecurityUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;
import java.util.Objects;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Factory class that constructs streams and files for reading and unpacking.
 */
public class ZipIOFactory {

    /**
     * Buffer size constant.
     */
    static final int BUFFER_SIZE = 1 << 13;

    /**
     * Property for enabling/disabling Zip security enhancements.
     */
    private static final String PROTECTION_ENABLED_PROPERTY = "mbs.zipfiles.protectionEnabled";

    /**
     * Property name for defining the total data size limit.
     */
    private static final String MAX_SIZE_PROPERTY = "mbs.zipfiles.maxSize";

    /**
     * Property name for defining the entry count limit.
     */
    private static final String MAX_ENTRY_COUNT_PROPERTY = "mbs.zipfiles.maxEntries";

    /**
     * Property name for defining compression ratio limit.
     */
    private static final String MAX_COMPRESSION_RATIO_PROPERTY = "mbs.zipfiles.maxRatio";

    /**
     * Property name for defining maximum size of a jar file's manifest.
     */
    private static final String MAX_MANIFEST_SIZE_PROPERTY = "mbs.zipfiles.maxManifestSize";

    /**
     * Default maximum data size of specific operation is 100MB.
     */
    private static final int DEFAULT_MAX_SIZE = 100;

    /**
     * Default maximum number of zip entries should be no more than 20K.
     */
    private static final int DEFAULT_MAX_ENTRIES = 20_000;

    /**
     * Default compression ratio - 100.
     */
    private static final int DEFAULT_MAX_RATIO = 100;

    /**
     * Default manifest size, in MB.
     */
    private static final int DEFAULT_MAX_MANIFEST_SIZE = 1;

    /**
     * SecurityUtil instance used to retrieve property values.
     */
    private static SecurityUtil su = new SecurityUtil(false);

    static {
        // The field is declared below this block without an initializer, so the value assigned
        // here stays in place. Adding an initializer to the declaration would overwrite it,
        // because static initializers run in textual order.
        isProtectionEnabled = su.getBooleanProperty(PROTECTION_ENABLED_PROPERTY);
    }

    /**
     * This holds the process-wide switch read by every factory method at the moment an object is
     * constructed. Objects already created keep whatever behaviour they were built with.
     */
    private static boolean isProtectionEnabled;

    /**
     * This class is only a holder for static factory methods and is never instantiated.
     */
    private ZipIOFactory() {
    }

    public static boolean isProtectionEnabled() {
        return isProtectionEnabled;
    }

    /**
     * Enables or disables the protection for streams and files that will be constructed later on.
     * Note:
     * This does not affect streams and files that were constructed before the call to this method.
     */
    public static void setProtection(boolean enabled) {
        // The admin permission check runs only when a security manager is installed on the
        // framework. Otherwise any caller can toggle protection.
        if (Framework.security != null) {
            Framework.security.checkPermission(
                    Framework.security.getAdminPermission(Framework.systemBundle, "context"),
                    AccessController.getContext());
        }
        // The in-memory flag and the stored property are updated together, so later reads through
        // su agree with the flag.
        isProtectionEnabled = enabled;
        su.setProperty(PROTECTION_ENABLED_PROPERTY, Boolean.valueOf(enabled).toString());
    }

    /**
     * Constructs a {@link ZipInputStream} wrapper for the provided {@code in} stream.
     *
     * @param in the input stream
     * @return provided stream wrapped in a ZipInputStream.
     * @throws NullPointerException if {@code in} is null
     */
    public static ZipInputStream createZipInputStream(InputStream in) {
        // The ZipInputStream is built first so that the protection decision lives in one place.
        return protectZipInputStreamIfNeeded(new ZipInputStream(in));
    }

    /**
     * Wraps input stream into a {@link ProtectedZipInputStream} if protection is enabled.
     *
     * @param in the input stream
     * @return provided stream wrapped in a protected stream (if needed)
     * @throws NullPointerException if {@code in} is null
     */
    public static ZipInputStream protectZipInputStreamIfNeeded(ZipInputStream in) {
        Objects.requireNonNull(in, "Null input stream.");
        return isProtectionEnabled ? new ProtectedZipInputStream(in) : in;
    }

    /**
     * Constructs a {@link JarInputStream} wrapper for the provided input stream.
     *
     * @param in the input stream
     * @return the input stream wrapped in a JarInputStream.
     * @throws NullPointerException if {@code in} is null
     */
    public static JarInputStream createJarInputStream(InputStream in) throws IOException {
        return createJarInputStream(in, true);
    }

    /**
     * Constructs a (possibly) {@link JarInputStream}/{@link ProtectedJarInputStream} wrapper
     * for the provided input stream.
     * <p>
     * Note:
     * If security enhancements are enabled, {@link ProtectedJarInputStream} will be created.
     *
     * @param in the input stream
     * @param verify iff true, signature verification is in place
     * @return the stream wrapped in {@link JarInputStream}/{@link ProtectedJarInputStream}
     * @throws NullPointerException if {@code in} is null
     * @throws IOException if creating the stream fails
     *
     * @see JarInputStream#JarInputStream(InputStream)
     * @see JarInputStream#JarInputStream(InputStream, boolean)
     */
    public static JarInputStream createJarInputStream(InputStream in, boolean verify)
            throws IOException {
        // This null check must come before any wrapping, because a null would otherwise fail later
        // and less clearly inside the stream constructors.
        Objects.requireNonNull(in, "Null input stream.");
        if (!isProtectionEnabled) {
            // With protection off, the stream is a plain JarInputStream and no limits apply.
            return new JarInputStream(in, verify);
        }

        // Peek at the META-INF/MANIFEST.MF entry through a protected stream instead of using
        // JarInputStream's getManifest(), so the manifest is read under the configured limits.
        // The bytes read here are cached and replayed to the returned stream.
        CacheableInputStream manifestCacheStream = new CacheableInputStream(in);
        // This parser only reads the leading entries through the cache. It is not returned, and
        // its position does not matter afterwards.
        ProtectedZipInputStream readManifestSafeStream =
                new ProtectedZipInputStream(new ZipInputStream(manifestCacheStream));
        // peeking at the first entry - META-INF/ or META-INF/MANIFEST.MF
        ZipEntry entry = readManifestSafeStream.getNextEntry();
        // if first is "META-INF/" that's fine, skip to next entry
        if (entry != null && "META-INF/".equalsIgnoreCase(entry.getName())) {
            // The directory entry has to be consumed before getNextEntry can reach the manifest
            // that follows it.
            readManifestSafeStream.readAndCheckCurrentEntry(false);
            entry = readManifestSafeStream.getNextEntry();
        }
        // if next is MANIFEST.MF, read it
        if (entry != null && JarFile.MANIFEST_NAME.equalsIgnoreCase(entry.getName())) {
            // Reading the manifest here subjects it to the protected checks, with true marking it
            // as the manifest. If the manifest is not among the first two entries, nothing is
            // read.
            readManifestSafeStream.readAndCheckCurrentEntry(true);
        }
        // The returned stream first replays the cached bytes and then continues from the original
        // stream. The caller therefore sees the archive from its start, even though it was already
        // partly read.
        return new ProtectedJarInputStream(
                new CacheableInputStream(manifestCacheStream, in),
                verify);
    }

    /**
     * Wraps the provided input stream into a {@link ProtectedInputStream} if protection is enabled.
     *
     * @param in the input stream
     * @return provided input stream wrapped in a protected stream (if needed)
     * @throws NullPointerException if {@code in} is null
     */
    public static InputStream protectStreamIfNeeded(InputStream in) {
        Objects.requireNonNull(in, "Null input stream.");
        return isProtectionEnabled ? new ProtectedInputStream(in) : in;
    }

    /**
     * Creates a {@link ZipFile} for the provided file.
     *
     * @param file the file
     * @return the created ZipFile instance
     * @throws IOException if the file is a directory or cannot be opened for reading
     * @throws NullPointerException if file is null
     */
    public static ZipFile createZipFile(File file) throws IOException {
        Objects.requireNonNull(file, "Null file.");
        return isProtectionEnabled
                ? new ProtectedZipFile(file) : new ZipFile(file);
    }

    /**
     * Creates a (possibly verifying) {@link JarFile} for the provided file.
     *
     * @param file the file
     * @return the created JarFile instance
     * @throws IOException if the file is a directory or cannot be opened for reading
     * @throws NullPointerException if file is null
     *
     * @see JarFile#JarFile(File)
     */
    public static JarFile createJarFile(File file) throws IOException {
        return createJarFile(file, true);
    }

    /**
     * Creates a {@link JarFile} or {@link ProtectedJarFile} for the provided file.
     * <p>
     * Note:
     * If security enhancements are enabled,
     * {@link ProtectedJarFile} will be created.
     *
     * @param file the file
     * @param verify iff true, signature verification is in place
     * @return instance of {@link ProtectedJarFile} or {@link JarFile}
     * @throws IOException if the file is a directory or cannot be opened for reading
     * @throws NullPointerException if file is null
     *
     * @see JarFile#JarFile(File, boolean)
     */
    public static JarFile createJarFile(File file, boolean verify) throws IOException {
        Objects.requireNonNull(file, "Null file.");

        if (isProtectionEnabled) {
            if (!verify) { // no need to read the manifest
                // Without verification, the manifest is not needed up front.
                return new ProtectedJarFile(file, false);
            }

            // read the manifest through an unverified file first and pass it (or its error) to the verifying one
            Manifest manifest = null;
            Exception manifestError = null;
            // The unverified file is closed before the verifying one is opened, so only one handle
            // stays open when this method returns.
            try (ProtectedJarFile unverified = new ProtectedJarFile(file, false)) {
                try {
                    manifest = unverified.getManifest();
                } catch (Exception e) {
                    // Failures to read the manifest are captured rather than thrown here. They are
                    // handed to the verifying file, which decides how to report them.
                    manifestError = e;
                }
            }
            return new ProtectedJarFile(file, true, manifest, manifestError);
        }
        // With protection off, a plain JarFile honours the verify flag directly.
        return new JarFile(file, verify);
    }

    /**
     * Returns the limit of data that could be unzipped from a Jar/Zip file or input stream.
     *
     * @return limit on the total size of data in an archive, in MB
     */
    public static int getDataSizeLimit() {
        // The value is in megabytes; the default of 100 means 100 MB.
        return readValue(MAX_SIZE_PROPERTY, DEFAULT_MAX_SIZE);
    }

    /**
     * Returns the limit of entries that could be unzipped from a Jar/Zip file or input stream.
     *
     * @return limit on the number of entries in an archive
     */
    public static int getEntryCountLimit() {
        return readValue(MAX_ENTRY_COUNT_PROPERTY, DEFAULT_MAX_ENTRIES);
    }

    /**
     * Returns maximum compression ratio allowed.
     *
     * @return compression ratio limit
     */
    public static int getCompressionRatioLimit() {
        // The ratio is a plain number; the default of 100 means 100 to 1.
        return readValue(MAX_COMPRESSION_RATIO_PROPERTY, DEFAULT_MAX_RATIO);
    }

    /**
     * Returns a maximum allowed manifest size, in MB.
     *
     * @return limit on the size of manifest in an archive, in MB
     */
    public static int getManifestSizeLimit() {
        return readValue(MAX_MANIFEST_SIZE_PROPERTY, DEFAULT_MAX_MANIFEST_SIZE);
    }

    /**
     * The property is read on every call, so a changed limit applies to objects created
     * afterwards. A missing or unparsable value yields the default.
     */
    private static int readValue(String propertyName, int defaultValue) {
        String value = su.getProperty(propertyName);
        try {
            if (value == null) {
                return defaultValue;
            }
            int result = Integer.parseInt(value);
            // Zero or a negative value raises IllegalArgumentException to the caller. The catch
            // below handles only NumberFormatException, so this error is not replaced by the
            // default.
            if (result <= 0) {
                throw new IllegalArgumentException(
                        String.format("Property %s value is not a positive number - %s", propertyName, value));
            }
            return result;
        } catch (NumberFormatException nfe) {
            // The parse failure is logged only at log level 2 or higher. The default is returned
            // either way.
            if (FWLog.LVL >= 2) {
                FWLog.instance.warning(0L,
                        String.format("Cannot parse property %s value(%s) as a number", propertyName, value),
                        nfe);
            }
            return defaultValue;
        }
    }
}
