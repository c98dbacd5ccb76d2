/*
 * Reads a bundle's signatures from a directory, an archive file or an archive stream, checks each
 * signature file against the manifest, and sorts signer certificates and chains into trusted and
 * untrusted ones through CertificateManager. The readSignatures variants gather .SF data and
 * .RSA/.DSA blocks into a CertHelper list, processSignatures turns each complete pair into
 * certificates, and populateMfEntriesTables builds per-entry digest tables that are either checked
 * at once or left for getMessageDigest and getResults. The message digests are static prototypes
 * shared by every instance and cloned before each use. Chains can also be written to a
 * RandomAccessFile record and rebuilt from it, with each certificate's bytes encoded at its offset
 * inside the record.
 */
package com.zalnoren.mbs.impl.framework.module.certmanager;

import com.zalnoren.mbs.framework.certmanager.internal.CertificateManager;
import com.zalnoren.mbs.framework.pbxorio.PBXORInputStream;
import com.zalnoren.mbs.framework.pbxorio.PBXOROutputStream;
import com.zalnoren.mbs.impl.framework.ArchiveParser;
import com.zalnoren.mbs.impl.framework.BundleImpl;
import com.zalnoren.mbs.impl.framework.FWLog;
import com.zalnoren.mbs.impl.framework.Framework;
import com.zalnoren.mbs.impl.framework.FwImplAccess;
import com.zalnoren.util.propertiesfile.NLS;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * This class defines the operations for reading certificates from signed bundles.
 */
public final class SignedBundleReader {
	/**
	 * Signer certificates whose certificate chains were verified as trusted.
	 */
    Vector trustedCerts;

    /**
     * Signer certificates whose certificate chains are not trusted.
     */
    Vector unTrustedCerts;

    /**
     * Signer certificate chains which are trusted.
     */
    Vector trustedCertsChains;

    /**
     * Signer certificate chains which are not trusted.
     */
    Vector unTrustedCertsChains;

    /**
     * Shared prototype set once by getAlgorithms; it is only ever cloned and never fed data
     * itself, so hashing in one reader cannot disturb another.
     */
    static MessageDigest md5;

    /**
     * Shared SHA1 prototype, used the same way as md5.
     */
    static MessageDigest sha1;

    /**
     * Shared SHA-256 prototype; it stays null if the platform lacks SHA-256, which, unlike a
     * missing MD5 or SHA1, does not stop reading.
     */
    static MessageDigest sha256;
    
    /**
     * Array of certificates that signed the bundle.
     */
    private Certificate[] certs;

    /**
     * Chains of subject names of the trusted signer certificate chains.
     */
    private String[][] certChains;

    /**
     * Reads signatures from a bundle directory or archive file. It returns with nothing read when
     * MD5 or SHA1 is unavailable or file is null, so all getters then give null.
     */
    SignedBundleReader(File file, boolean fwCaller, CertificateManager certManager, 
    		boolean load, BundleImpl b) throws IOException {
    	// The first reader fetches the digest prototypes; later readers skip this because
    	// getAlgorithms clears getAlgs.
    	if(getAlgs) {
    		getAlgorithms();
    	}
    	if(getAlgsFailed) {
    		return;
    	}
        if(file == null) {
            return;
        }
        // A directory is walked file by file; anything else is opened as a ZIP archive.
        if (file.isDirectory()) {
            readSignatures(file, fwCaller, certManager, load, b);
        } else {
        	InputStream is = new FileInputStream(file); 
        	ZipInputStream zis = new ZipInputStream(is);
            readSignatures(zis, fwCaller, certManager, load, b);            
            // The current entry is closed before the archive stream and its file stream are
            // closed.
            zis.closeEntry();
            ArchiveParser.closeIS(zis);
            ArchiveParser.closeIS(is);
        }
    }

    /**
     * Same as the file constructor for an archive that is already open; it passes null as the
     * bundle to the cert state updates and closes the given stream afterwards.
     */
    SignedBundleReader(InputStream is, boolean fwCaller, CertificateManager certManager, boolean load) throws IOException {
    	if(getAlgs) {
    		getAlgorithms();
    	}
    	if(getAlgsFailed) {
    		return;
    	}
    	if(is == null) {
    		return;
    	}
    	ZipInputStream zis = new ZipInputStream(is);
        readSignatures(zis, fwCaller, certManager, load, null);
        zis.closeEntry();
        ArchiveParser.closeIS(zis);
        ArchiveParser.closeIS(is);
    }

    /**
     * Looks up each missing prototype. A failure for MD5 or SHA1 sets getAlgsFailed and logs a
     * warning, while a SHA-256 failure is only logged at debug level.
     */
    private void getAlgorithms() {
        if (md5 == null) {
            try {
                md5 = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                getAlgsFailed = true;
                if(FWLog.LVL >= 2) {
                	FWLog.instance.warning(0, "Error occurred during getting instance of MessageDigest for algorithm MD5!", e);
                }
            }
        }
        if (sha1 == null) {
            try {
                sha1 = MessageDigest.getInstance("SHA1");
            } catch (NoSuchAlgorithmException e) {
            	getAlgsFailed = true;
                if(FWLog.LVL >= 2) {
                	FWLog.instance.warning(0, "Error occurred during getting instance of MessageDigest for algorithm SHA1!", e);
                }
            }
        }
        if (sha256 == null) {
            try {
                sha256 = MessageDigest.getInstance("SHA-256");
            } catch (NoSuchAlgorithmException e) {
            	if(FWLog.LVL >= 4 && FWLog.certManager) {
                	FWLog.instance.debug(0, "Error occurred during getting instance of MessageDigest for algorithm SHA-256!", null);
                }
            }
        }
        // Cleared even after a failure, so the lookup is not retried and getAlgsFailed stays as
        // set.
        getAlgs = false;
    }

    /**
     * Directory form: finds META-INF under root by a case-insensitive name match, pairs its .SF
     * files and .RSA/.DSA blocks by base name, processes the signatures and, when requested,
     * checks every file's digest against the manifest.
     */
    private void readSignatures(File root, boolean fwCaller, CertificateManager certManager, boolean load, BundleImpl b) throws IOException {
        List certList = null;
        List chainList = null;
        // The lists exist only for the framework caller; other callers get their signers in the
        // trusted and untrusted vectors filled by processSignatures.
        if (fwCaller) {
            certList = new ArrayList(2);
            chainList = new ArrayList(2);
        }
        String name = null;
        File[] rootChildren = root.listFiles();
        File metainfDir = null;
        byte[] manifestBytes = null;
        for (int i = 0; i < rootChildren.length; i++) {
            name = rootChildren[i].getName().toUpperCase();
            if ("META-INF".equals(name)) {
                metainfDir = rootChildren[i];
                break;
            }
        }
        // Without META-INF the method returns before any cert state is set, with every result
        // still null.
        if (metainfDir == null) {
            return;
        }
        File[] metainfChildren = metainfDir.listFiles();
        CertHelper jarCerts = null;
        // The manifest is read before the main loop because each .SF is checked against it there,
        // and listFiles gives no fixed order.
        for (int i = 0; i < metainfChildren.length; i++) {
            if ("MANIFEST.MF".equals(metainfChildren[i].getName().toUpperCase())) {
                manifestBytes = readIntoArray(metainfChildren[i]);
                break;
            }
        }
        for (int i = 0; i < metainfChildren.length; i++) {
            // Names are upper-cased here, so the base name used for pairing is upper case too.
            name = metainfChildren[i].getName().toUpperCase().replace('\\', '/');
            if ("MANIFEST.MF".equals(name)) {
                manifestBytes = readIntoArray(metainfChildren[i]);
            } else if (name.endsWith(".SF")) {
                String sigName = fileNameNoSuffix(name);
                byte[] sfBytes = readIntoArray(metainfChildren[i]);
                // A .SF whose Digest-Manifest does not match is dropped. Its signer is then left
                // with only a block, which processSignatures logs as unsupported.
                if (checkManifestDigest(manifestBytes, sfBytes)) {
                    jarCerts = CertHelper.add(jarCerts, sigName);
                    jarCerts.sfBytes = sfBytes;
                }
            } else if (name.endsWith(".DSA") || name.endsWith(".RSA")) {
                String sigName = fileNameNoSuffix(name);
                byte[] pkcs7Bytes = readIntoArray(metainfChildren[i]);
                jarCerts = CertHelper.add(jarCerts, sigName);
                jarCerts.pkcs7Bytes = pkcs7Bytes;
            }
        }
        // With no signature file or block at all, the bundle gets cert state 4.
        if( jarCerts != null) {
        	processSignatures(jarCerts, fwCaller, certManager, b, certList, chainList);
        } else {
        	FwImplAccess.setCertState(4, b);
        }
        // Digests are checked unless this is a load and Framework.enableDigests is off.
        boolean toCheckDigests = !load || Framework.enableDigests;
        
        // Arrays are made only from non-empty lists, so the getters return null rather than an
        // empty array.
        if (fwCaller) {
            if (certList != null && certList.size() > 0) {
                certs = new Certificate[certList.size()];
                certList.toArray(certs);
            }
            if (chainList != null && chainList.size() > 0) {
                certChains = new String[chainList.size()][];
                chainList.toArray(certChains);
            }
        }
        if (toCheckDigests) {
            populateMfEntriesTables(manifestBytes);
            // The check runs now only when delayed checking is off and at least one signer was
            // found; otherwise the tables stay for getMessageDigest and getResults.
            if (!Framework.delayedCheckJarEntriesDigests
            		&& (fwCaller ? certList.size() > 0
                    : trustedCerts != null || unTrustedCerts != null)) {
                Vector entries = new Vector();
                // The walk starts at root's children with an empty path, so names come out
                // relative to root as in the manifest, e.g. root/com/A.class becomes com/A.class.
                for (int i = 0; i < rootChildren.length; i++) {
                    if (!checkHashes("", rootChildren[i], entries)) {
                        error(b);
                        return;
                    }
                }
                // Reverse check: each name listed in the manifest must have been seen as a file,
                // so a listed file that is missing also fails the bundle through error.
                if (digests4entries != null) {
                    Enumeration tmpEnumeration = digests4entries.keys();
                    while (tmpEnumeration.hasMoreElements()) {
                        String manifestEntry = (String) tmpEnumeration
                                .nextElement();
                        boolean found = false;
                        for (int t = 0; t < entries.size(); t++) {
                            if (manifestEntry.equals(entries.elementAt(t))) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            error(b);
                            return;
                        }
                    }
                }
                // The tables are cleared after a successful check, so getMessageDigest and
                // getResults then return null.
                digests4entries = null;
                results4entries = null;
            }
        }
    }

    /**
     * Recursively hashes each file under entry and compares it with the manifest digests,
     * appending each checked name to entries. It returns false at the first file that is not
     * listed or whose digest differs.
     */
    private boolean checkHashes(String path, File entry, Vector entries) throws IOException {
        if (entry == null || entries == null) {
            return false;
        }
        if (entry.isDirectory()) {
            File[] children = entry.listFiles();
            String eName = entry.getName();
            path = path + eName + "/";
            // Inside META-INF only files that do not look like the manifest or signature files are
            // checked, and subdirectories are kept; if every child is excluded, the directory
            // passes.
            if (eName.toUpperCase().equals("META-INF")) {
                Vector nonSignatureRelated = null;
                String name0;
                for (int t = 0; t < children.length; t++) {
                    name0 = children[t].getName();
                    if (!children[t].isDirectory()
                            && (name0.equalsIgnoreCase("MANIFEST.MF")
                                    || name0.endsWith(".SF") || name0.endsWith(".RSA")
                                    || name0.endsWith(".DSA") || name0
                                    .regionMatches(9, "SIG-", 0, 4))) {
                        continue;
                    }
                    if (nonSignatureRelated == null) {
                        nonSignatureRelated = new Vector(5);
                    }
                    nonSignatureRelated.addElement(children[t]);
                }
                if (nonSignatureRelated == null) {
                    return true;
                } else {
                    children = new File[nonSignatureRelated.size()];
                    nonSignatureRelated.copyInto(children);
                }
            }
            for (int i = 0; i < children.length; i++) {
                if (!checkHashes(path, children[i], entries)) {
                    return false;
                }
            }
            return true;
        } else {
            // not a dir
            String name = path + entry.getName();
            // A file with no manifest digest fails the check, so every file outside the excluded
            // signature files must be listed in the manifest.
            MessageDigest[] digest = (MessageDigest[]) digests4entries
                    .get(name);
            byte[][] result = (byte[][]) results4entries.get(name);
            if (digest == null || result == null) {
                return false;
            }
            for (int i = 0; i < digest.length; i++) {
                try {
                    // The clone replaces the prototype in the array held by digests4entries, and
                    // reset gives it a fresh state for this file.
                    digest[i] = (MessageDigest) digest[i].clone();
                    digest[i].reset();
                } catch (CloneNotSupportedException e) {
                    throw new RuntimeException(
                            "MessageDigest must support clone");
                }
            }
            entries.addElement(name);
            InputStream is = new FileInputStream(entry);
            byte[] buff = new byte[1024];
            int read = -1;
            // The file is read once, and every listed algorithm is fed the same chunks.
            while ((read = is.read(buff, 0, buff.length)) != -1) {
                for (int i = 0; i < digest.length; i++) {
                    digest[i].update(buff, 0, read);
                }
            }
            ArchiveParser.closeIS(is);
            for (int i = 0; i < digest.length; i++) {
                byte[] rc = digest[i].digest();
                // Every algorithm listed for the entry must match its expected value.
                if (!MessageDigest.isEqual(result[i], rc)) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * True for a name directly under META-INF that ends in suffix; callers pass upper-cased names,
     * so the suffix test is effectively case-insensitive.
     */
    private static final boolean isSignatureFile(String nm, String suffix) {
        return isFileInManifest(nm) && nm.endsWith(suffix);
    }

    /**
     * Returns the last path part without its extension, e.g. META-INF/SIGNER.SF gives SIGNER
     * (start 9, end 15). A .SF and its block are paired under this name.
     */
    private static final String fileNameNoSuffix(String name) {
        int start = name.lastIndexOf('/') + 1; // if start == -1, then start =
        // 0
        int end = name.lastIndexOf('.'); // if end == -1, then file name is
        // incorrect
        return name.substring(start, end);
    }

    /**
     * Parses each complete signature (signature file plus PKCS7 block) and
     * sorts the signer certificates or certificate chains into trusted and
     * untrusted ones. If the framework is the caller, all signer certificates
     * are collected in certList and the chains of trusted signers in chainList.
     */
    private final void processSignatures(CertHelper cer, boolean fwCaller, CertificateManager certManager, 
    		BundleImpl b, List certList, List chainList) throws IOException {
        while (cer != null) {
            // A signer missing its .SF, for example one rejected by checkManifestDigest, or
            // missing its block is skipped with a warning.
            if (cer.sfBytes == null || cer.pkcs7Bytes == null) {
            	if(FWLog.LVL >= 2) {
                	FWLog.instance.warning(0, "Unsupported signature!", null);
                }
            } else {
                PKCS7Processor pp = null;
                try {
                    // A block that fails to parse is logged and skipped, and the remaining signers
                    // are still processed.
                    pp = new PKCS7Processor(cer.pkcs7Bytes, 0,
                            cer.pkcs7Bytes.length, cer.sfBytes, 0,
                            cer.sfBytes.length);
                } catch (Exception exc) {
                	if(FWLog.LVL >= 1) {
                		FWLog.instance.error(0, "Exception occurred!", exc);
                	}
                    cer = cer.next;
                    continue;
                }
                // Non-framework callers record only the signer certificate, sorted by the
                // single-argument trust check; chains are not kept.
                if (!fwCaller) {
                    if (pp.signerCertChain != null) {
                        if (certManager.isTrustedCertChain(pp.signerCertChain)) {
                            if (trustedCerts == null) {
                                trustedCerts = new Vector(2);
                            }
                            trustedCerts.addElement(pp.signerCert);
                        } else {
                            if (unTrustedCerts == null) {
                                unTrustedCerts = new Vector(2);
                            }
                            unTrustedCerts.addElement(pp.signerCert);
                        }
                    }
                } else if(pp.signerCertChain != null){
                    // Every certificate of every chain goes into certList whether trusted or not,
                    // while only trusted chains add their subject-name chain to chainList.
                    for (int t = 0; t < pp.signerCertChain.length; t++) {
                        certList.add(pp.signerCertChain[t]);
                    }
                    if (certManager.isTrustedCertChain(pp.signerCertChain, b)) {
                        chainList.add(pp.certChain);
                        if (trustedCertsChains == null) {
                            trustedCertsChains = new Vector(2);
                        }
                        trustedCertsChains.addElement(pp.signerCertChain);
                    } else {
                        if (unTrustedCertsChains == null) {
                            unTrustedCertsChains = new Vector(2);
                        }
                        unTrustedCertsChains.addElement(pp.signerCertChain);
                    }
                }
            }
            cer = cer.next;
        }
    }

    /**
     * Archive form: expects the manifest as the first entry after an optional META-INF/ directory
     * entry, then reads signature-related entries only until the first entry that is not one.
     * Archives in another order are read as having no manifest or fewer signatures.
     */
    private void readSignatures(ZipInputStream zis, boolean fwCaller, CertificateManager certManager, boolean load, BundleImpl b) throws IOException {
        List certList = null;
        List chainList = null;
        if (fwCaller) {
            certList = new ArrayList(2);
            chainList = new ArrayList(2);
        }
        byte[] manifestBytes = null;
        ZipEntry ze = zis.getNextEntry();
        // A leading META-INF/ directory entry is skipped so that the manifest can be the next
        // entry.
        if (ze != null && ze.getName().equalsIgnoreCase("META-INF/")) {
        	// finish reading the entry.
            zis.closeEntry();
            ze = zis.getNextEntry();
        }
        if (ze != null
                && "META-INF/MANIFEST.MF".equalsIgnoreCase(ze.getName())) {
            manifestBytes = readIntoArray(zis, ze.getSize(), ze.getName());
        }
        zis.closeEntry();
        // Without a leading manifest the method returns before any cert state is set, leaving
        // every result null.
        if (manifestBytes == null) {
            return;
        }
        CertHelper jarCerts = null;
        while (true) {
            ze = zis.getNextEntry();
            // The loop stops at the first directory or non-signature entry; that entry stays in ze
            // and is the first one hashed below.
            if (ze == null || ze.isDirectory()
                    || !isSignatureRelatedEntry(ze.getName())) {
                break;
            }
            long zeSize = ze.getSize();
            String zeName = ze.getName();
            String name = zeName.toUpperCase();
            // The upper-cased name is used for the suffix tests, while the original name is used
            // for the base name and for read errors.
            if (isSignatureFile(name, ".SF")) {
                String sigName = fileNameNoSuffix(zeName);
                byte[] sfBytes = readIntoArray(zis, zeSize, zeName);
                if (checkManifestDigest(manifestBytes, sfBytes)) {
                    jarCerts = CertHelper.add(jarCerts, sigName);
                    jarCerts.sfBytes = sfBytes;
                }
            } else if (isSignatureFile(name, ".RSA")
                    || isSignatureFile(name, ".DSA")) {
                String sigName = fileNameNoSuffix(zeName);
                byte[] pkcs7Bytes = readIntoArray(zis, zeSize, zeName);
                jarCerts = CertHelper.add(jarCerts, sigName);
                jarCerts.pkcs7Bytes = pkcs7Bytes;
            }
            zis.closeEntry();
        }
        // With no signature file or block at all, the bundle gets cert state 4.
        if( jarCerts != null) {
        	processSignatures(jarCerts, fwCaller, certManager, b, certList, chainList);
        } else {
        	FwImplAccess.setCertState(4, b);
        }
        // Digests are checked unless this is a load and Framework.enableDigests is off.
        boolean toCheckDigests = !load || Framework.enableDigests;
        int len;
        if (fwCaller) {
            if (certList != null && (len = certList.size()) > 0) {
                certs = new Certificate[len];
                certList.toArray(certs);
            }
            if (chainList != null && (len = chainList.size()) > 0) {
                certChains = new String[len][];
                chainList.toArray(certChains);
            }
        }
        if (toCheckDigests) {
            populateMfEntriesTables(manifestBytes);
            // The check runs now only when delayed checking is off and a signer was found;
            // otherwise the tables stay for getMessageDigest and getResults.
            if (!Framework.delayedCheckJarEntriesDigests
                    //Check digests when certificates are OK
            		&& (fwCaller ? certList.size() > 0
                    : trustedCerts != null || unTrustedCerts != null)) {
                int read = -1;
                byte[] buff = new byte[1024];
                Vector jarEntries = new Vector(15);
                while (true) {
                    // ze starts as the entry left by the signature loop, or null if the archive
                    // ended there.
                    if (ze == null) {
                        zis.closeEntry();
                        break;
                    }

                    String entryName = ze.getName();
                    // Directories and files directly under META-INF are not hashed; deeper
                    // META-INF files are, since isFileInManifest matches only one level.
                    if (ze.isDirectory() || isFileInManifest(entryName)) {
                        zis.closeEntry();
                        ze = zis.getNextEntry();
                        continue;
                    }

                    MessageDigest[] digest = (MessageDigest[]) digests4entries
                            .get(entryName);
                    byte[][] result = (byte[][]) results4entries
                            .get(entryName);
                    // An archive file with no manifest digest fails the bundle at once.
                    if (digest == null || result == null) {
                        error(b);
                        zis.closeEntry();
                        return;
                    }
                    for (int i = 0; i < digest.length; i++) {
                        try {
                            digest[i] = (MessageDigest) digest[i].clone();
                            digest[i].reset();
                        } catch (CloneNotSupportedException e) {
                            throw new RuntimeException(
                                    "MessageDigest must support clone");
                        }
                    }
                    jarEntries.addElement(entryName);
                    // zis returns -1 at the end of the current entry, so only this entry's bytes
                    // feed its digests.
                    while ((read = zis.read(buff, 0, buff.length)) != -1) {
                        for (int i = 0; i < digest.length; i++) {
                            digest[i].update(buff, 0, read);
                        }
                    }
                    for (int i = 0; i < digest.length; i++) {
                        byte[] rc = digest[i].digest();
                        if (!MessageDigest.isEqual(result[i], rc)) {
                            error(b);
                            zis.closeEntry();
                            return;
                        }
                    }
                    zis.closeEntry();
                    ze = zis.getNextEntry();
                }
                // Reverse check: each manifest name must have appeared as an archive entry;
                // otherwise the bundle fails.
                if (digests4entries != null) {
                    Enumeration tmpEnumeration = digests4entries.keys();
                    while (tmpEnumeration.hasMoreElements()) {
                        String manifestEntry = (String) tmpEnumeration
                                .nextElement();
                        boolean found = false;
                        for (int t = 0; t < jarEntries.size(); t++) {
                            if (manifestEntry
                                    .equals(jarEntries.elementAt(t))) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            error(b);
                            zis.closeEntry();
                            return;
                        }
                    }
                }
                digests4entries = null;
                results4entries = null;
            }
        }
    }    
    
    /**
     * True for a file directly under META-INF whose name ends in .SF, .DSA or .RSA, or which
     * starts with META-INF/SIG-; these suffix tests use the name as given.
     */
    private static final boolean isSignatureRelatedEntry(String name) {
        if (isFileInManifest(name)
                && (name.endsWith(".SF") || name.endsWith(".DSA")
                        || name.endsWith(".RSA") || name.regionMatches(9,
                        "SIG-", 0, 4)))
            return true;
        return false;
    }

    /*
     * META-INF/ META-INF/dir/ // levels > 1 are not included.
     */
    private static final boolean isFileInManifest(String name) {
        // Upper-casing makes the prefix test case-insensitive. The search for another slash starts
        // at 9, just past META-INF/, so META-INF/A.SF and META-INF/ match but META-INF/sub/A.SF
        // does not.
        name = name.toUpperCase();
        if (!name.startsWith("META-INF/"))
            return false;
        int index = name.indexOf("/", 9);
        if (index == -1) { 
            return true;
        }
        return false;
    }

    /**
     * Marks the bundle as failing verification. It drops the signing certificate arrays and moves
     * every trusted signer and chain to the untrusted vectors, so getCerts and
     * getCertificateChains return null. It then clears the digest tables and sets cert state 3.
     */
    private void error(BundleImpl b) {
        certs = null;
        certChains = null;
        int size;
        if (trustedCerts != null && (size = trustedCerts.size()) > 0) {
            if (unTrustedCerts == null) {
                unTrustedCerts = new Vector(size);
            }
            for (int t = 0; t < size; t++) {
                unTrustedCerts.addElement(trustedCerts.elementAt(t));
            }
            trustedCerts = null;
        }
        if (trustedCertsChains != null && (size = trustedCertsChains.size()) > 0) {
            if (unTrustedCertsChains == null) {
                unTrustedCertsChains = new Vector(size);
            }
            for (int t = 0; t < size; t++) {
                unTrustedCertsChains.addElement(trustedCertsChains.elementAt(t));
            }
            trustedCertsChains = null;
        }
        digests4entries = null;
        results4entries = null;
        FwImplAccess.setCertState(3, b); 
    }

    /**
     * Returns a two-element vector holding the trusted and untrusted signer vectors only when some
     * signer is trusted and none is untrusted, so the second element is then null or empty. With
     * any untrusted signer, or with none at all, it returns null.
     */
    public Vector getCerts() {
        if (trustedCerts != null
                && (unTrustedCerts == null || unTrustedCerts.size() <= 0)) {
            Vector res = new Vector(2);
            res.addElement(trustedCerts);
            res.addElement(unTrustedCerts);
            return res;
        }
        return null;
    }

    /**
     * Same rule as getCerts, applied to the signer chains collected for the framework caller or
     * rebuilt from a saved record.
     */
    public Vector getCertificateChains() {
        if (trustedCertsChains != null
                && (unTrustedCertsChains == null || unTrustedCertsChains.size() <= 0)) {
            Vector res = new Vector(2);
            res.addElement(trustedCertsChains);
            res.addElement(unTrustedCertsChains);
            return res;
        }
        return null;
    }

    /**
     * Shared by every instance; set until getAlgorithms has run once.
     */
    static boolean getAlgs = true;
    
    /**
     * Set when MD5 or SHA1 is unavailable, after which every constructor returns early.
     */
    static boolean getAlgsFailed = false;
    
    // elements are MessageDigest[];
    private Hashtable digests4entries = null;

    // elements are byte[][] for digest results
    private Hashtable results4entries = null;

    /**
     * Opens each per-entry manifest section; requiring the newline means only a line that begins
     * with Name: starts a section, and the main section before it is skipped.
     */
    private static final String MF_ENTRY_NEWLN_NAME = "\nName: ";

    private static final String MF_ENTRY_NAME = "Name: ";

    /**
     * Separator between the algorithm name and the base64 value in a line such as SHA1-Digest:
     * <base64>.
     */
    private static final String MF_DIGEST_PART = "-Digest: ";
    
    /**
     * Marks a digest of the whole manifest in a .SF file, as in SHA-256-Digest-Manifest: <base64>.
     */
    private static final String digestManifestSearch = "-Digest-Manifest: ";
    
    /**
     * Splits the manifest into named sections and stores, per entry name, a parallel pair of
     * digest prototypes and expected values. For example, a section reading Name: com/A.class,
     * then a line SHA1-Digest: <base64>, maps com/A.class to the SHA1 prototype and the decoded
     * bytes.
     */
    private void populateMfEntriesTables(byte[] mfBuf) {
        digests4entries = new Hashtable(10);
        results4entries = new Hashtable(10);
        String mfStr = new String(mfBuf);
        // find each entry using '\nName: ', then store the name, digest, and
        // result in the entry tables
        for (int entryStartOffset = mfStr.indexOf(MF_ENTRY_NEWLN_NAME); entryStartOffset != -1
                && entryStartOffset < mfStr.length();) {

            // Each section runs up to the next newline followed by Name: or to the end of the
            // manifest.
            int entryEndOffset = mfStr.indexOf(MF_ENTRY_NEWLN_NAME,
                    entryStartOffset + 1);
            if (entryEndOffset == -1) {
                entryEndOffset = mfStr.length();
            }

            // +1 cuts out the newline at the start
            String entryStr = mfStr.substring(entryStartOffset + 1,
                    entryEndOffset);
            // Continuation lines are joined first so that long names and values wrapped over
            // several lines are whole.
            entryStr = stripContinuations(entryStr);
            String entryName = getNameFromMfEntry(entryStr);
            if (entryName == null) {
                // ignore this one
            } else {
                String[] digestLines = getDigestLinesFromMfEntry(entryStr);
                if (digestLines == null) {
                    // ignore this one
                } else {
                    MessageDigest[] digestList = getDigestListFromMfEntry(digestLines);
                    byte[][] digestResultsList = getDigestResultsListFromMfEntry(digestLines);
                    if ((digestList != null) && (digestResultsList != null)) {
                        if (digestList.length != digestResultsList.length) {
                            throw new RuntimeException(
                                    "digest and digest results were different counts..");
                        }
                    }
                    // An entry whose algorithm is unknown or whose value fails to decode goes into
                    // neither table, so any file it names then fails the immediate check as
                    // unlisted.
                    if (digestList == null || digestResultsList == null
                            || digests4entries.contains(entryName)) {
                        // ignore duplicate
                    } else {
                        // update the tables together
                        digests4entries.put(entryName, digestList);
                        results4entries.put(entryName, digestResultsList);
                    }
                }
            }
            entryStartOffset = entryEndOffset;
        }
    }

    /**
     * Joins manifest continuation lines by removing each newline that is followed by a space,
     * together with that space and any preceding carriage return. For example, a name split as
     * very/lo, carriage return, newline, space, ng.class becomes very/long.class.
     */
    private static final String stripContinuations(String entry) {
        if (entry.indexOf("\n ") < 0) {
            return entry;
        } else {
            StringBuffer buffer = new StringBuffer(entry.length());
            int cont = entry.indexOf("\n ");
            int start = 0;
            while (cont >= 0) {
                // drop the line break, including a preceding '\r'
                int end = (cont > 0 && entry.charAt(cont - 1) == '\r') ? cont - 1 : cont;
                buffer.append(entry.substring(start, end));
                start = cont + 2; // skip \n and space
                // When the continuation is at the very end, the search stops instead of starting
                // past the string.
                if (cont + 2 < entry.length()) {
                    cont = entry.indexOf("\n ", cont + 2);
                } else {
                    cont = -1;
                }
            }
            if (start < entry.length()) {
                buffer.append(entry.substring(start));
            }
            return buffer.toString();
        }

    }

    /*
     * find when the line that starts with 'Name: ' has something after it and
     * before you hit new line
     */
    private static final String getNameFromMfEntry(String entryStr) {
        // Takes the text after Name: up to the end of its line, without a trailing carriage
        // return; it returns null if no line end follows or the name is empty. For example, Name:
        // com/A.class followed by a line break gives com/A.class.
        int nameStart = entryStr.indexOf(MF_ENTRY_NAME);
        if (nameStart == -1) {
            return null;
        }
        int nameEnd = entryStr.indexOf('\n', nameStart);
        if (nameEnd == -1) {
            return null;
        }
        if (entryStr.charAt(nameEnd - 1) == '\r') {
            nameEnd--;
        }

        nameStart += MF_ENTRY_NAME.length();

        if (nameStart >= nameEnd) {
            return null;
        }
        return (entryStr.substring(nameStart, nameEnd));
    }

    /*
     * find MF_DIGEST_PART entries, verify the lines and collect the MD5, SHA1
     * and SHA-256 digest lines into the returned array.
     */
    private static final String[] getDigestLinesFromMfEntry(String entryStr) {
        // The array starts with room for one line and is replaced by a larger copy for the second
        // and third.
        String[] digestLines = new String[1];
        int iDigestLinesFound = 0;

        int indexDigest = entryStr.indexOf(MF_DIGEST_PART);
        if (indexDigest == -1) {
            // there isn't any digests
            return null;
        }

        while (indexDigest != -1) {
            // The digest line starts after the newline before -Digest: ; since each entry begins
            // with Name:, a digest line always has one.
            int indexStart = entryStr.lastIndexOf('\n', indexDigest);
            if (indexStart == -1) {
                digestLines = null;
                break;
            }
            int indexEnd = entryStr.indexOf('\n', indexDigest);
            if (indexEnd == -1) {
                digestLines = null;
                break;
            }

            int indexEndToUse = indexEnd;
            if (entryStr.charAt(indexEndToUse - 1) == '\r') {
                indexEndToUse--;
            }

            // get the whole line
            // looks like 'SHA1-Digest: <base64>' or 'MD5-Digest: <base64>'
            int indexStartToUse = indexStart + 1;

            if (indexStartToUse >= indexEndToUse) {
                // empty line?
                digestLines = null;
                break;
            }

            String digestLine = entryStr
                    .substring(indexStartToUse, indexEndToUse);
            // Lines for other algorithms are passed over without being counted.
            if (digestLine.startsWith("MD5") || digestLine.startsWith("SHA1") || digestLine.startsWith("SHA-256")) {
                // The pre-increment makes the count 1 for the first line, which is stored at 0,
                // and 2 or 3 for the next lines, which copy the earlier ones into a larger array;
                // a count of 4 reaches the else branch and makes the entry null.
                if (++iDigestLinesFound == 2 || iDigestLinesFound == 3) {
                    // enlarge the return array
                    String[] tempDigestLines = digestLines;
                    digestLines = new String[iDigestLinesFound];
                    int i;
                    for (i = 0; i < iDigestLinesFound - 1; i++) {
                        digestLines[i] = tempDigestLines[i];
                    }
                    digestLines[i] = digestLine;
                } else {
                    if (iDigestLinesFound == 1) {
                        digestLines[0] = digestLine;
                    } else {
                        // more than three digest lines are not supported
                        digestLines = null;
                        break;
                    }
                }
            }
            // The search resumes after this line's newline, so each digest line is found once.
            indexDigest = entryStr.indexOf(MF_DIGEST_PART, indexEnd);
        }

        // An entry with no MD5, SHA1 or SHA-256 line gives null and is skipped by the caller.
        if (iDigestLinesFound == 0) {
            digestLines = null;
        }
        return digestLines;
    }

    /**
     * Maps each line's algorithm name, the text before -Digest: , to the shared prototype, in the
     * same order as digestLines. A line such as SHA-256X-Digest passes the prefix test above but
     * makes this return null.
     */
    private static final MessageDigest[] getDigestListFromMfEntry(
            String[] digestLines) {
        MessageDigest[] mdList = new MessageDigest[digestLines.length];
        for (int i = 0; i < digestLines.length; i++) {
            String sDigestLine = digestLines[i];
            int indexDigest = sDigestLine.indexOf(MF_DIGEST_PART);
            String sDigestAlgType = sDigestLine.substring(0, indexDigest);
			if (sDigestAlgType.equals("MD5")) {
				mdList[i] = md5;
			} else if (sDigestAlgType.equals("SHA1")) {
				mdList[i] = sha1;
			} else if (sDigestAlgType.equals("SHA-256")) {
				mdList[i] = sha256;
			} else {
				mdList = null;
				break;
			}
        }
        return mdList;
    }

    /*
     * creates the byte[] of digest results from a array of string digest lines
     * in a jar manifest
     */
    private static final byte[][] getDigestResultsListFromMfEntry(
            String[] digestLines) {
        // Decodes the base64 value after -Digest: on each line, in the same order as digestLines.
        // An empty value or any Throwable from Base64.decode gives null for the whole entry.
        byte[][] resultsList = new byte[digestLines.length][];
        for (int i = 0; i < digestLines.length; i++) {
            String sDigestLine = digestLines[i];
            int indexDigest = sDigestLine.indexOf(MF_DIGEST_PART);
            indexDigest += MF_DIGEST_PART.length();
            if (indexDigest >= sDigestLine.length()) {
                // hit end
                resultsList = null;
                break;
            }
            String sResult = sDigestLine.substring(indexDigest);
            try {
                resultsList[i] = Base64.decode(sResult.getBytes());
            } catch (Throwable t) {
                resultsList = null;
                break;
            }
        }
        return resultsList;
    }

    /**
     * Every certificate of every signer chain found for a framework caller, or all certificates
     * rebuilt by the RandomAccessFile constructor with trusted chains first.
     */
    public Certificate[] getSigningCertificates() {
        return certs;
    }

    /**
     * Subject-name chains of trusted signers only, in the order they were found.
     */
    public String[][] getSigningCertificateChains() {
        return certChains;
    }

    /**
     * Reads until b is full or the stream ends and returns the number of bytes read; once count
     * reaches zero, read returns 0 and the loop stops.
     */
    private static final int readFully(InputStream is, byte[] b)
            throws IOException {
        int count = b.length, offset = 0, rc;
        while ((rc = is.read(b, offset, count)) > 0) {
            count -= rc;
            offset += rc;
        }
        return offset;
    }

    /**
     * The file's length is used as the exact number of bytes to read.
     */
    private final static byte[] readIntoArray(File file)
            throws IOException {
    	InputStream is = new FileInputStream(file);
        byte[] ret = readIntoArray(is, file.length(), file.getName());
        ArchiveParser.closeIS(is);
        return ret;
    }

    /**
     * With a known size this reads exactly that many bytes and throws IOException if fewer arrive.
     * A size of -1, which ZipEntry reports when it does not know the size, reads to the end of the
     * stream or entry instead.
     */
    private final static byte[] readIntoArray(InputStream is, long size,
            String name) throws IOException {

        byte[] b = null;
        if (size != -1) {
            b = new byte[(int) size];
            int rc = readFully(is, b);
            if (rc != size) {
                throw new IOException(NLS.fmt(
                        "Couldn't read all of {0}: {1} != {2}", name,
                    Integer.toString(rc), Long.toString(size)));
            }
        } else {
            b = ArchiveParser.readBytes(is, false);
        }
        return b;
    }
    
    private static final int digestManifestSearchLen = digestManifestSearch.length();
    
    /**
     * Base64 SHA1 digest of the manifest, computed on first need and reused for every .SF of this
     * bundle.
     */
    private String manifestSHAResult = null;
    
    /**
     * Base64 SHA-256 digest of the manifest, cached like manifestSHAResult.
     */
    private String manifestSHA256Result = null;
    
    /**
     * Base64 MD5 digest of the manifest, cached like manifestSHAResult.
     */
    private String manifestMD5Result = null;
    
    /**
     * Returns true only when the .SF has at least one -Digest-Manifest: line and each such line,
     * for MD5, SHA1/SHA-1 or SHA256/SHA-256, begins its value with the base64 digest of the whole
     * manifest. An unknown algorithm or a mismatch returns false.
     */
    private boolean checkManifestDigest(byte[] manifestBytes, byte[] sfBytes) {
		String sf = new String(sfBytes);
		sf = stripContinuations(sf);
		boolean foundDigest = false;
		for (int off = sf.indexOf(digestManifestSearch); off != -1; off = sf
				.indexOf(digestManifestSearch, off)) {
			int start = sf.lastIndexOf('\n', off);
			String result = null;
			if (start != -1) {
				// The algorithm name is the text from the start of the line up to
				// -Digest-Manifest: .
				String digestName = sf.substring(start + 1, off);
				if (digestName.equals("MD5")) {
					if (manifestMD5Result == null) {
						manifestMD5Result = calculateDigest(md5, manifestBytes);
					}
					result = manifestMD5Result;
				} else if (digestName.equals("SHA1") || digestName.equals("SHA-1")) {
					if (manifestSHAResult == null) {
						manifestSHAResult = calculateDigest(sha1,
								manifestBytes);
					}
					result = manifestSHAResult;
				} else if (digestName.equals("SHA256") || digestName.equals("SHA-256")) {
					if (manifestSHA256Result == null) {
						manifestSHA256Result = calculateDigest(sha256, manifestBytes);
					}
					result = manifestSHA256Result;
				}
				// off moves past the marker to the value, so the next search also starts after
				// this line's marker.
				off += digestManifestSearchLen;
				// A prefix comparison, so a trailing carriage return after the value does not
				// matter.
				if (result == null || !sf.startsWith(result, off)) {
					foundDigest = false;
					break;
				} else {
					foundDigest = true;
				}
			}
		}
		return foundDigest;
	}

    /**
     * Clones the shared prototype so that hashing never changes it, and returns the base64 text
     * that .SF values are compared with.
     */
    private static final String calculateDigest(MessageDigest digest,
			byte[] bytes) {
		String result = null;
		try {
			digest = (MessageDigest) digest.clone();
			result = new String(Base64.encode(digest.digest(bytes)));
		} catch (CloneNotSupportedException e1) {
			throw new RuntimeException(NLS.fmt("{0} doesn't support clone()",
					digest.getAlgorithm()));
		}
		return result;
	}

    /**
     * @return message digest or <code>null</code> if the entry doesn't
     *         have an associated message digest or the signed bundle is
     *         corrupted
     */
    public MessageDigest[] getMessageDigest(String entryName) {
        if (digests4entries == null) {
            return null;
        }
        // Removing the entry means its digests are handed out once; a second call for the same
        // name returns null.
        return (MessageDigest[]) digests4entries
                .remove(entryName);
    }

    /**
     * @return the expected digest or <code>null</code> if entry doesn't
     *         have an associated digest or the signed bundle is corrupted
     */
    public byte[][] getResults(String entryName) {
        if (results4entries == null) {
            return null;
        }
        // Like getMessageDigest, this removes the entry, so the expected values can be fetched
        // only once per name.
        return (byte[][]) results4entries.remove(entryName);
    }
    
    /**
     * Start of this reader's record in the certificate file; it stays -1 until save or the
     * RandomAccessFile constructor sets it.
     */
    long posInFile = -1;
    
	/**
	 * Running byte count of the saved chains and the value stored at posInFile + 8; it is also the
	 * offset at which each certificate is encoded.
	 */
	private int length = 0;

    /**
     * Passed to both the encode and decode calls, so saving and reading must use the same mask.
     */
    private byte[] mask = { 0, 0, 0, 0 };

    /**
     * Writes all trusted chains, then all untrusted ones, at raf's current position, then stores
     * the total byte length as an int at pos + 8 and returns it. Each chain is an int count
     * followed by, for each certificate, an int length and its encoded bytes. For example, one
     * chain of certificates of 100 and 200 bytes gives 4 + (4 + 100) + (4 + 200) = 312.
     */
    long save(RandomAccessFile raf, long pos) throws Exception {
    	posInFile = pos;
				
		if(trustedCertsChains != null) {
			for(int i = 0; i < trustedCertsChains.size(); i++) {
				saveCerts(raf, (Certificate[])trustedCertsChains.elementAt(i));
			}
		}
		
		if(unTrustedCertsChains != null) {
			for(int i = 0; i < unTrustedCertsChains.size(); i++) {
				saveCerts(raf, (Certificate[])unTrustedCertsChains.elementAt(i));
			}
		}
		
		raf.seek(posInFile + 8);
        raf.writeInt(length);        
        return length;
	}
	
    /**
     * Adds 4 for the chain's count; writeBytes then adds 4 plus the data length for each
     * certificate.
     */
    void saveCerts(RandomAccessFile raf, Certificate[] certs) throws Exception {
		length += 4;
		raf.writeInt(certs.length);        
		for(int i = 0; i < certs.length; i++) {
			length = writeBytes(raf, certs[i].getEncoded(), length); 
        }			
	}
            
    /**
     * pos is the record offset of the length field, so pos + 4 is where the data starts. The bytes
     * are encoded in place at that offset before being written, and the constructor decodes with
     * the same offset; in the save example the two certificates are encoded at offsets 8 and 112.
     */
    private int writeBytes(RandomAccessFile raf, byte[] data, int pos) throws IOException { 
        raf.writeInt(data.length);                        
        PBXOROutputStream.encodeBytes(data, pos + 4, mask);
		raf.write(data);
		return pos + data.length + 4; 
	}	
    
    /**
     * Marks the saved certificates as deleted.
     */
    int delete(RandomAccessFile raf) throws IOException {
        // Overwrites the long at the start of the record with -1 and returns the length of the
        // record's data.
        raf.seek(posInFile);
        raf.writeLong(-1);
        return length;
    }
    
    /**
     * Rebuilds a reader from a record written by save, reading chains from raf's current position
     * until length bytes have been consumed. Each chain's trust is evaluated again through
     * certManager, so a chain saved as trusted may come back untrusted and the reverse. Afterwards
     * certChains holds the subject names of trusted chains and certs holds every certificate,
     * trusted chains first.
     */
    SignedBundleReader(RandomAccessFile raf, long pos, int length, CertificateManager certManager) throws Exception {
    	this.posInFile = pos;
		int p = 0;
		int cnt, all = 0;
		byte[] data = null;
		int len, res, j;    	
		Certificate[] certs = null;
		do {			
    		cnt = raf.readInt();
			// p tracks the record offset exactly as save's length did, so it equals the offset
			// each certificate was encoded at.
			p += 4;
    		all += cnt;    		
			certs = new Certificate[cnt];			
			for (int i = 0; i < cnt; i++) {
				len = raf.readInt();
				p += 4;
				data = new byte[len];
				res = raf.read(data, 0, len);
				if (res != len) {
				    throw new IOException("Can't read the whole byte array.");
				}
				// Decoded at p, the start of the data, e.g. at 8 and then 112 for the record in
				// the save example.
				PBXORInputStream.decodeBytes(data, p, mask);
				p += res;
				certs[i] = PKCS7Processor.certFact.generateCertificate(new ByteArrayInputStream(data));			
			}

			if (certManager.isTrustedCertChain(certs, null)) {
				if (trustedCertsChains == null) {
					trustedCertsChains = new Vector(5);
				}
				trustedCertsChains.addElement(certs);
			} else {
				if (unTrustedCertsChains == null) {
					unTrustedCertsChains = new Vector(5);
				}
				unTrustedCertsChains.addElement(certs);
			}
		} while(p != length);

		// Subject names are built only for trusted chains, through certManager.getSubjectDN.
		if(trustedCertsChains != null) {
			cnt = trustedCertsChains.size();
			certChains = new String[cnt][];
			for(int i = 0; i < cnt; i++) {
				certs = (Certificate[])trustedCertsChains.elementAt(i);
				certChains[i] = new String[certs.length];
				for(j = 0; j < certs.length; j++) {
					certChains[i][j] = certManager.getSubjectDN(certs[j]);
				}				
			}
		}	    	    		
		// all counts every certificate read, so the two copies below fill this array exactly.
		this.certs = new Certificate[all];
		p = 0;
		if(trustedCertsChains != null) {
			for(int i = 0; i < trustedCertsChains.size(); i++) {
				certs = (Certificate[])trustedCertsChains.elementAt(i);
				System.arraycopy(certs, 0, this.certs, p, certs.length);
				p += certs.length;  
			}
		}
		if(unTrustedCertsChains != null) {
			for(int i = 0; i < unTrustedCertsChains.size(); i++) {
				certs = (Certificate[])unTrustedCertsChains.elementAt(i);
				System.arraycopy(certs, 0, this.certs, p, certs.length);
				p += certs.length;
			}
		}		    	
    }
	
}
