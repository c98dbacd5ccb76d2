/*
 * Manages the signer certificates of bundles. It parses a bundle file or stream into a
 * SignedBundleReader and keeps it per Bundle in the readers table, then answers digest, result and
 * chain queries from it. Trust checks walk a certificate array link by link, checking validity and
 * asking a CertificateStorage that is created lazily from a system property. Signing data is also
 * kept in a RandomAccessFile of records (8-byte bundle id, 4-byte length, data). The constructor
 * loads those records into loadedReaders, saveCerts appends one, and a compaction pass runs when
 * deleted data exceeds half the file. Most public methods mark the current thread, and when
 * Framework.useDoPrivileged is set they route through CertPEA to the private variants ending in 0;
 * otherwise they call those variants directly.
 */
package com.zalnoren.mbs.impl.framework.module.certmanager;

import com.zalnoren.mbs.framework.certmanager.DNChainMatching;
import com.zalnoren.mbs.framework.certmanager.internal.CertificateManager;
import com.zalnoren.mbs.framework.certmanager.internal.CertificateStorage;
import com.zalnoren.mbs.framework.security.AbstractPEA;
import com.zalnoren.mbs.impl.framework.BundleImpl;
import com.zalnoren.mbs.impl.framework.FWLog;
import com.zalnoren.mbs.impl.framework.Framework;
import com.zalnoren.mbs.impl.framework.FwImplAccess;
import com.zalnoren.mbs.impl.framework.PrivThManagerImpl;
import com.zalnoren.util.propertiesfile.NLS;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * Two tables hold readers. readers keys them by Bundle for in-memory queries. loadedReaders keys
 * them by bundle id for records that are in the file. saveCerts0 moves a reader from the first
 * table to the second.
 */
public class DefaultCertificateManagerImpl implements CertificateManager {

    /**
     * Holds an instance of a Hashtable which contains a readers for corresponding Bundle objects.
     */
    private Hashtable readers;

    /**
     * Answers only for bundles whose getCerts call found signing certificates and stored a reader.
     * It returns null when readers was never created, when no reader is stored, or after release
     * or saveCerts removed it.
     */
    public Object getMessageDigest(Bundle b, String entryName){
        // markCurrent0 may return null. unmark0 runs in finally only for a non-null mark, so the
        // mark is cleared even if the reader throws.
        Thread current = PrivThManagerImpl.markCurrent0();
        try {
            SignedBundleReader reader = null;
            if (readers != null) {
                reader = (SignedBundleReader) readers.get(b);
                
                if (reader != null) {
                    return reader.getMessageDigest(entryName);
                }
            }
            return null;
        } finally {
            if (current != null) {
                PrivThManagerImpl.unmark0(current);
            }
        }
    }

    /**
     * Same lookup as getMessageDigest; the cast on null only fixes the static type of the return
     * value.
     */
    public byte[][] getResults(Bundle b, String entryName) {
        Thread current = PrivThManagerImpl.markCurrent0();
        try {
            SignedBundleReader reader = null;
            if (readers != null) {
                reader = (SignedBundleReader) readers.get(b);
                
                if (reader != null) {
                    return reader.getResults(entryName);
                }
            }
            return (byte[][]) null;
        } finally {
            if (current != null) {
                PrivThManagerImpl.unmark0(current);
            }
        }
    }
    
    /**
     * Removes only the in-memory reader. Any record for the bundle in the certificate file is left
     * alone. Removing a bundle with no entry does nothing.
     */
    public void release(Bundle b) {
        Thread current = PrivThManagerImpl.markCurrent0();
        try {
            if (readers != null) {
                readers.remove(b);
            }
        } finally {
            if (current != null) {
                PrivThManagerImpl.unmark0(current);
            }
        }
    }

    /**
     * Delegates to the reader's getSigningCertificateChains, so the result is only available while
     * the bundle's reader is in readers.
     */
    public String[][] getTrustedCertChainsInfo(Bundle b) {
        Thread current = PrivThManagerImpl.markCurrent0();
        try {
            SignedBundleReader reader = null;
            if (readers != null) {
                reader = (SignedBundleReader) readers.get(b);
                
                if (reader != null) {
                    return reader.getSigningCertificateChains();
                }
            }
            return (String[][]) null;
        } finally {
            if (current != null) {
                PrivThManagerImpl.unmark0(current);
            }
        }
    }

    /**
     * Returns the reader's trustedCertsChains field itself, so callers share that Vector with the
     * reader.
     */
    public Vector getTrustedCertChains(Bundle b) {
        Thread current = PrivThManagerImpl.markCurrent0();
        try {
            SignedBundleReader reader = null;
            if (readers != null) {
                reader = (SignedBundleReader) readers.get(b);
                
                if (reader != null) {
                    return reader.trustedCertsChains;
                }
            }
            return null;
        } finally {
            if (current != null) {
                PrivThManagerImpl.unmark0(current);
            }
        }
    }

    /**
     * Returns the reader's unTrustedCertsChains field itself, under the same lookup rules as the
     * trusted variant.
     */
    public Vector getUntrustedCertChains(Bundle b) {
        Thread current = PrivThManagerImpl.markCurrent0();
        try {
            SignedBundleReader reader = null;
            if (readers != null) {
                reader = (SignedBundleReader) readers.get(b);
                
                if (reader != null) {
                    return reader.unTrustedCertsChains;
                }
            }
            return null;
        } finally {
            if (current != null) {
                PrivThManagerImpl.unmark0(current);
            }
        }
    }
    
    /**
     * A null file returns null before any thread marking. On the privileged path an IOException is
     * rethrown unchanged. Any other exception is logged at level 2 and turned into null, so
     * callers cannot tell it apart from an unsigned bundle.
     */
    public Object getCerts(File file, Bundle b, boolean load) throws IOException {
        if (file == null) {
            return null;
        }
        Thread current = PrivThManagerImpl.markCurrent0();
        try {
            if (Framework.useDoPrivileged) {
                try {
                    // load is boxed because dispatch takes only Object arguments; CertPEA unboxes
                    // it again.
                    return pea.doPrivileged(PEA_GET_CERTS_FILE,
                            file,
                            b,
                            new Boolean(load));
                } catch (Exception e) {
                    if (e instanceof IOException) {
                        throw (IOException) e;
                    }
                    if (FWLog.LVL >= 2){
                        FWLog.instance.warning(0L, NLS.fmt("Error occurred: {0}", e.getMessage()), e);
                    }
                    return null;
                }
            } else {
                return getCerts0(file, b, load);
            }
        } finally {
            if (current != null) {
                PrivThManagerImpl.unmark0(current);
            }
        }
    }
    
    /**
     * With load set, a reader already built from the certificate file for this bundle id is
     * reused, and the bundle is not parsed. Otherwise the bundle is parsed afresh. For example, if
     * load is true and bundle 7 has a stored record, its reader is returned at once. If load is
     * false, the record for 7 is deleted and a new reader is built from the file.
     */
    private Object getCerts0(File file, Bundle b, boolean load) throws IOException {
        SignedBundleReader reader = null;
        if (load) {
            reader = loadCertsFromFile(new Long(b.getBundleId()));
        }
        if (reader == null) {
            // Removes any stored record for this id before the fresh reader replaces it, so a
            // later saveCerts0 leaves only one live record per id.
            deleteOldCerts(new Long(b.getBundleId()));
            reader = new SignedBundleReader(file, true, this, load, (BundleImpl) b);
            
            // Return null if no verification algorithms
            if (SignedBundleReader.getAlgsFailed) {
                return null;
            }
        }

        Object result = reader.getSigningCertificates();
        
        // Only a non-null result registers the reader, so an unsigned bundle leaves nothing in
        // readers and later queries for it return null.
        if (result != null) {
            // The table is created lazily with capacity 5 and reused afterwards.
            if (readers == null) {
                readers = new Hashtable(5);
            }
            readers.put(b, reader);
        }
        
        return result;
    }

    /**
     * Needs no bundle, so it uses the two-argument privileged code and rethrows IOException, as
     * the bundle variant does.
     */
    public Vector getCerts(File file) throws IOException {
        if (file == null) {
            return null;
        }
        Thread current = PrivThManagerImpl.markCurrent0();
        try {
            if (Framework.useDoPrivileged) {
                try {
                    return (Vector) pea.doPrivileged(PEA_GET_CERTS_FILE_OO,
                            file, null);
                } catch (Exception e) {
                    if (e instanceof IOException) {
                        throw (IOException) e;
                    }
                    if (FWLog.LVL >= 2){
                        FWLog.instance.warning(0L, NLS.fmt("Error occurred: {0}", e.getMessage()), e);
                    }
                    return null;
                }
            } else {
                return getCerts0(file);
            }
        } finally {
            if (current != null) {
                PrivThManagerImpl.unmark0(current);
            }
        }
    }
    
    /**
     * Builds a reader with its second flag false and no bundle. The reader is not kept in readers,
     * so its certificates can be read only from the returned Vector.
     */
    Vector getCerts0(File file) throws IOException {
        SignedBundleReader reader = new SignedBundleReader(file, false, this, false, null);
        
        // Return null if no verification algorithms
        if (SignedBundleReader.getAlgsFailed) {
            return null;
        }

        return reader.getCerts();
    }

    /**
     * Stream counterpart of getCerts(File, Bundle, boolean), with the same null, exception and
     * privileged handling.
     */
    public Object getCerts(InputStream is, Bundle b, boolean load) throws IOException {
        if (is == null) {
            return null;
        }
        Thread current = PrivThManagerImpl.markCurrent0();
        try {
            if (Framework.useDoPrivileged) {
                try {
                    return pea.doPrivileged(PEA_GET_CERTS_IS,
                            is,
                            b,
                            new Boolean(load));
                } catch (Exception e) {
                    if (e instanceof IOException) {
                        throw (IOException) e;
                    }
                    if (FWLog.LVL >= 2){
                        FWLog.instance.warning(0L, NLS.fmt("Error occurred: {0}", e.getMessage()), e);
                    }
                    return null;
                }
            } else {
                return getCerts0(is, b, load);
            }
        } finally {
            if (current != null) {
                PrivThManagerImpl.unmark0(current);
            }
        }
    }
    
    /**
     * Same reuse, delete and register sequence as the file variant. The stream constructor
     * receives no bundle.
     */
    private Object getCerts0(InputStream is, Bundle b, boolean load) throws IOException {
        SignedBundleReader reader = null;
        if (load) {
            reader = loadCertsFromFile(new Long(b.getBundleId()));
        }
        if (reader == null) {
            deleteOldCerts(new Long(b.getBundleId()));
            reader = new SignedBundleReader(is, true, this, load);
            
            // Return null if no verification algorithms
            if (SignedBundleReader.getAlgsFailed) {
                return null;
            }
        }

        Object result = reader.getSigningCertificates();
        
        if (result != null) {
            if (readers == null) {
                readers = new Hashtable(5);
            }
            readers.put(b, reader);
        }

        return result;
    }
    
    /**
     * Runs without thread marking or privileged dispatch and keeps no reader. It differs from
     * getCertificateChains only in the second constructor flag and in the getter used.
     */
    public Vector getCerts(InputStream is) throws IOException {
        if (is == null) {
            return null;
        }
        SignedBundleReader reader = new SignedBundleReader(is, false, this, false);

        // Return null if no verification algorithms
        if (SignedBundleReader.getAlgsFailed) {
            return null;
        }

        return reader.getCerts();
    }

    /**
     * Builds the reader with its second flag true, as the bundle-bound paths do, and returns its
     * certificate chains instead of its certificates.
     */
    public Vector getCertificateChains(InputStream is) throws IOException {
        if (is == null) {
            return null;
        }
        SignedBundleReader reader = new SignedBundleReader(is, true, this, false);

        // Return null if no verification algorithms
        if (SignedBundleReader.getAlgsFailed) {
            return null;
        }

        return reader.getCertificateChains();
    }
    
    /**
     * Always returns null, whatever the id.
     */
    public Object getCerts(long bid) {
        return null;
    }
    
    /**
     * Id 0 returns null without a lookup. An id with no installed bundle also returns null. Any
     * other id takes its certificate strings from FwImplAccess.
     */
    public String[][] getTrustedCerts(long bid) {
        if (bid == 0) {
            return (String[][]) null;
        }
        BundleImpl b = (BundleImpl) Framework.bundles.getBundle(bid);
        
        return b == null ? (String[][]) null :
            FwImplAccess.getCerts(b);
    }
    
    /**
     * Only BundleImpl instances carry DN chains here; any other Bundle, including null, gives
     * false.
     */
    public boolean matchDNChain(Bundle b, String pattern) {
        if (b instanceof BundleImpl) {
            BundleImpl bImpl = (BundleImpl) b;
            Vector[] dnChains = FwImplAccess.getDNChains(bImpl);
            
            return DNChainMatching.matchDNChainToString(dnChains, pattern);
        }
        return false;
    }
    
    /**
     * Holds an instance of a class which implements <code>CertificateStorage</code> interface.
     */
    protected CertificateStorage certStorage;
    
    /**
     * Splits the array into runs of linked certificates. A run continues while each certificate's
     * issuer DN and issuer unique id equal the next one's subject DN and subject unique id. A run
     * is reported only if every certificate in it is valid and at least one is trusted. For
     * example, with [A,B,C,D] where A links to B and B to C, but C does not link to D, the runs
     * are A,B,C (i moves 0 to 3) and D.
     */
    public String[][] getTrustedCertChainsInfo(Object certificates) {
        Certificate[] certs = (Certificate[]) certificates;
        if ((certs == null) || (certs.length == 0)) {
            return (String[][]) null;
        }
        
        int      i, j, fromIndex;
        String[] aChain;
        Vector   certChains = null;
        
        boolean isValid, hasTrusted;
        
        // Creates certStorage if needed before the loop calls isTrusted.
        initializeKeyStore();
        
        X509Certificate certPrev;
        X509Certificate certAct = (X509Certificate) certs[0];
        
        for (i = 0; i < certs.length;) {
            isValid    = true;
            hasTrusted = false;
            fromIndex  = i;
            
            // After one certificate turns invalid, isValid stays false for the rest of the run.
            // Later certificates skip both the validity and the trust check, but the loop still
            // walks to the end of the run.
            do {
                if (isValid) {
                    try {
                        certAct.checkValidity();
                    } catch (CertificateException e) {
                        isValid = false;
                    }
                }
                
                if (!hasTrusted && isValid) {
                    hasTrusted = certStorage.isTrusted(certAct);
                }
                
                // Advancing before the while test means the test compares the certificate just
                // checked with the next one. When the test fails, certAct already holds the first
                // certificate of the next run.
                if (++i < certs.length) {
                    certPrev = certAct;
                    certAct  = (X509Certificate) certs[i];
                } else {
                    break;
                }
            } while (certPrev.getIssuerDN().equals(certAct.getSubjectDN()) &&
                arraysEquals(certPrev.getIssuerUniqueID(), certAct.getSubjectUniqueID()));

            if (hasTrusted && isValid) {
                // The run spans fromIndex up to, but not including, i. fromIndex is advanced while
                // the subject DNs are copied, so it is only a cursor from here on.
                aChain = new String[i - fromIndex];
                for (j = 0; j < aChain.length; j++) {
                    // Uses the public getSubjectDN, so each name goes through thread marking and,
                    // when enabled, privileged dispatch.
                    aChain[j] = getSubjectDN(certs[fromIndex++]);
                }
                if (certChains == null) {
                    certChains = new Vector(5);
                }
                certChains.addElement(aChain);
            }
        }

        // Returns null rather than an empty array when no run qualifies.
        if (certChains == null) {
            return (String[][]) null;
        }

        String[][] aCertChains = new String[certChains.size()][];
        
        certChains.copyInto(aCertChains);
        
        return aCertChains;
    }

    /**
     * Passes a null bundle, so the state updates inside isTrustedCertChain0 receive null.
     */
    public boolean isTrustedCertChain(Object certificates) {
        return isTrustedCertChain(certificates, null);
    }

    public boolean isTrustedCertChain(Object certificates, Bundle b) {
        Thread current = PrivThManagerImpl.markCurrent0();
        try {
            if (Framework.useDoPrivileged) {
                try {
                 // The Boolean from dispatch is unboxed here. Any exception, including a class
                 // cast, is logged and treated as untrusted.
                 return ((Boolean) pea.doPrivileged(PEA_IS_TRUSTED_CHAIN, certificates, b)).booleanValue();
                } catch (Exception e) {
                    if (FWLog.LVL >= 2){
                        FWLog.instance.warning(0L, NLS.fmt("Error occurred: {0}", e.getMessage()), e);
                    }
                    return false;
                }
            } else {
                return isTrustedCertChain0(certificates, b);
            }
        } finally {
            if (current != null) {
                PrivThManagerImpl.unmark0(current);
            }
        }
    }

    /**
     * Unlike getTrustedCertChainsInfo, this stops at the first unlinked pair. It returns true only
     * if the whole array forms one linked chain, every certificate is valid and at least one is
     * trusted. States passed to setCertState are 2 for a validity failure, 3 for an OCSP result of
     * 0, 1 for a valid chain with no trusted certificate, and 0 for success. For example, [A,B]
     * linked and valid with B trusted ends with i equal to 2, so state 0 is set and true is
     * returned.
     */
    private boolean isTrustedCertChain0(Object certificates, Bundle b) {
        Certificate[] certs = (Certificate[]) certificates;
        BundleImpl bundle = (BundleImpl) b;
        if ((certs == null) || (certs.length == 0)) {
            return false;
        }
        
        int i;
        
        boolean isValid, hasTrusted;
        
        initializeKeyStore();
        
        X509Certificate certPrev;
        X509Certificate certAct = (X509Certificate) certs[0];
        
        for (i = 0, isValid = true, hasTrusted = false; ;) {
            if (isValid) {
                try {
                    certAct.checkValidity();
                    // getOCSPPolicy returns 0 in this class, so this branch runs only when a
                    // subclass returns 1.
                    if (1 == getOCSPPolicy()) {
                        int result = ocspCheck(getOCSPServerURL(), certAct);
                        if (0 == result) {
                            FwImplAccess.setCertState(3, bundle); 
                            isValid = false;
                            break;
                        }
                    }
                } catch (CertificateException e) {
                    // Breaking here leaves i short of certs.length, so the method returns false
                    // with state 2 set.
                    FwImplAccess.setCertState(2, bundle); 
                    isValid = false;
                    break;
                }
            }
            
            if (!hasTrusted && isValid) {
                hasTrusted = certStorage.isTrusted(certAct);
            }
            
            // Leaving the loop here is the only way i can equal certs.length, which success
            // requires.
            if (++i >= certs.length) {
                break;
            }
            certPrev = certAct;
            certAct  = (X509Certificate) certs[i];
            
            // A broken link ends the loop early. If the chain so far is valid and trusted, no
            // state is set; for example, a trusted A followed by an unlinked B returns false with
            // i equal to 1.
            if ( !(certPrev.getIssuerDN().equals(certAct.getSubjectDN()) &&
                arraysEquals(certPrev.getIssuerUniqueID(), certAct.getSubjectUniqueID())) ) {
                break;
            }
        }
        
        // Also runs when the loop stopped at a broken link, so state 1 can be set even for an
        // incomplete chain.
        if (isValid && !hasTrusted) {
            FwImplAccess.setCertState(1, bundle);
        }
        
        if (isValid && hasTrusted && i == certs.length) {
            FwImplAccess.setCertState(0, bundle);
            return true;
        }
        
        return false;
    }
    
    public boolean isCertPresentInDB(Object certificate) {
        // If the passed certificate is X509Certificate the keystore is
        // initialized and the certificate is searched in it.
        // If the certificate has expired or is not valid for other reasons
        // it is considered as not present in DB.
        if (!(certificate instanceof X509Certificate)) {
            return false;
        }
        X509Certificate cert = (X509Certificate) certificate;
        initializeKeyStore();
        // Both conditions must hold. isTrusted is asked first, and validity is checked only for a
        // certificate that storage reports as trusted.
        return certStorage.isTrusted(cert) && isValid(cert);
    }

    public boolean isCertTrustedBySomeCertInDB(Object checkedCertificate) {
        // If the passed certificate is X509Certificate the keystore is
        // initialized and the trust chain is built and checked.
        // If the certificate has expired or is not valid for other reasons
        // it is considered as not present in DB.
        if (!(checkedCertificate instanceof X509Certificate)) {
            return false;
        }
        X509Certificate checkedCert = (X509Certificate) checkedCertificate;
        if (!isValid(checkedCert)) {
            return false;
        }
        // checkedCert is valid and trust is built further here
        initializeKeyStore();
        return certStorage.isCertTrustedBySomeCertInDB(checkedCert);
    }
    
    /**
     * A failure on the privileged path is logged and gives null, not an empty array.
     */
    public String[] getSubjectDNs() {
        Thread current = PrivThManagerImpl.markCurrent0();
        try {
            if (Framework.useDoPrivileged) {
                try {
                    return (String[]) pea.doPrivileged(PEA_GET_SUBJECTDNS, null, null);
                } catch (Exception e) {
                    if (FWLog.LVL >= 2){
                        FWLog.instance.warning(0L, NLS.fmt("Error occurred: {0}", e.getMessage()), e);
                    }
                    return null;
                }
            } else {
                return getSubjectDNs0();
            }
        } finally {
            if (current != null) {
                PrivThManagerImpl.unmark0(current);
            }
        }
    }

    /**
     * Package-private so CertPEA and the direct path share it. It depends on initializeKeyStore
     * having created certStorage.
     */
    String[] getSubjectDNs0() {
        initializeKeyStore();
        return certStorage.getSubjectDNs();
    }

    /**
     * Anything that is not an X509Certificate, including null, yields null from getSubjectDN0.
     */
    public String getSubjectDN(Object obj) {
        Thread current = PrivThManagerImpl.markCurrent0();
        try {
            if (Framework.useDoPrivileged) {
                try {
                    return (String) pea.doPrivileged(PEA_GET_SUBJECTDN, obj, null);
                } catch (Exception e) {
                    if (FWLog.LVL >= 2){
                        FWLog.instance.warning(0L, NLS.fmt("Error occurred: {0}", e.getMessage()), e);
                    }
                    return null;
                }
            } else {
                return getSubjectDN0(obj);
            }
        } finally {
            if (current != null) {
                PrivThManagerImpl.unmark0(current);
            }
        }
    }
    
    private String getSubjectDN0(Object obj) {
        if (!(obj instanceof X509Certificate)) {
            return null;
        }
        X509Certificate cert = (X509Certificate) obj;
        // Returns the name of the subject Principal, the same form used for the chain strings
        // built above.
        return cert.getSubjectDN().getName();
    }
    
    /**
     * Compares unique-id arrays without failing on null. Two null arrays are equal by the
     * reference check, so certificates without unique ids are linked by DN alone. A null paired
     * with a non-null array, or arrays of different lengths, are unequal.
     */
    private static boolean arraysEquals(boolean[] arr1, boolean[] arr2) {
        if (arr1 == arr2) return true;
        if (arr1 == null || arr2 == null) return false;
        int length = arr1.length;
        if (arr2.length != length) return false;
        for (int i = 0; i < length; i++)
            if (arr1[i] != arr2[i]) return false;
        return true;
    }

    /**
     * Any exception from checkValidity, such as an expired or not yet valid certificate, counts as
     * invalid instead of propagating.
     */
    private boolean isValid(X509Certificate cert) {
        try {
            cert.checkValidity();
            return true;
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * Locking on this makes concurrent first callers create one storage instance. The class named
     * by mbs.keystore.class, or the default, must have a public no-argument constructor and
     * implement CertificateStorage. On any Throwable the error is logged at level 1 and
     * certStorage stays null, so the next call tries again.
     */
    protected void initializeKeyStore() {
        synchronized (this) {
            // The if has no braces and guards the whole try, so an existing storage is never
            // replaced.
            if (certStorage == null)
            try {
                String className = Framework.sysprops.getProperty("mbs.keystore.class",
                    "com.zalnoren.mbs.impl.framework.module.certmanager.certstorage.KeystoreCertificateStorageImpl");

                if (className != null) {
                    Class c = Class.forName(className);
                    certStorage = (CertificateStorage) c.newInstance();
                }
            } catch (Throwable ex) {
                if (FWLog.LVL >= 1){
                    FWLog.instance.error(0L, "Error occurred while initializing keystore!", ex);
                }
            }
        }
    }

    
    /**
     * Returns the storage only when it also implements the public CertificateStorage interface,
     * and null when it does not or could not be created.
     */
    public com.zalnoren.mbs.framework.certmanager.CertificateStorage getStorage() {
        initializeKeyStore();
        return (certStorage instanceof com.zalnoren.mbs.framework.certmanager.CertificateStorage)
                ? (com.zalnoren.mbs.framework.certmanager.CertificateStorage) certStorage
                : null;
    }
    
    
    public int ocspCheck(String uri, byte[] certs) {
        throw new UnsupportedOperationException();
    }


    public int ocspCheck(String uri, Object cert) {
        throw new UnsupportedOperationException();
    }


    public int ocspCheckCancel() {
        throw new UnsupportedOperationException();
    }


    /**
     * The only OCSP method here that does not throw UnsupportedOperationException. Its 0 keeps the
     * OCSP branch of isTrustedCertChain0 from running.
     */
    public int getOCSPPolicy() {
        return 0;
    }


    public void setOCSPPolicy(int policy) {
        throw new UnsupportedOperationException();
        
    }


    public String getOCSPServerURL() {
        throw new UnsupportedOperationException();
    }


    public void setOCSPServerURL(String uri) {
        throw new UnsupportedOperationException(); 
    }
    
    
    //
    // Stores signing certificates in DB
    //
    
    // Context used for the data file and for bundle lookups
    private BundleContext bc = null;

    // Loaded readers for which certificates are not yet deleted from the random access file.
    private Hashtable loadedReaders;
    // RandomAccessFile to store certificates.
    private RandomAccessFile raf = null;
    // Metadata size: bid - 8 bytes, length - 4 bytes
    private static final int INFO_SIZE = 12;
    // True until the first save, when certificates of uninstalled bundles are removed.
    private boolean initial = true;
    
    /**
     * DefaultCertificateManager constructor
     */
    public DefaultCertificateManagerImpl() {
        // The data file name comes from mbs.certificates.fileName and is resolved through the
        // context from getNullCtx. Mode rw creates the file when it is missing. If no data file is
        // given or opening fails, raf stays null: loading is skipped, and saveCerts0 and close0
        // return without acting.
        String fileName =
            Framework.sysprops.getProperty("mbs.certificates.fileName", "certsStorage");
        bc = FwImplAccess.getNullCtx();
        File file = bc.getDataFile(fileName);
        if (file != null) {
            try {
                raf = new RandomAccessFile(file, "rw");
            } catch (IOException e) {
                if (FWLog.LVL >= 1){
                    FWLog.instance.error(0L,
                    "Error occurred while initiating file, where data for certificates is stored!", e);
                }
            }
        }
        // loadedReaders is created whether or not the file opened, because getCerts0 and
        // deleteOldCerts read it in either case.
        loadedReaders = new Hashtable(50);
        if (raf != null) {
            // Loads under the same lock that saveCerts0 takes, so the file and the table change
            // together.
            synchronized (loadedReaders) {
                loadCerts();
            }
        }
    }
    
    /**
     * Writes certificates data for specified bundle to the file.
     * The data is read from corresponding reader.
     * If any IOException occurs, the file pointer position is returned to the place
     * from where certificates data was supposed to write.
     * 
     * @param b bundle for which certificates data should be written to the file.
     */
    public void saveCerts(Bundle b) {
        // Any failure is only logged at level 2, and nothing is reported to the caller.
        Thread current = PrivThManagerImpl.markCurrent0();
        try {
            if (Framework.useDoPrivileged) {
                try {
                    pea.doPrivileged(PEA_SAVE_CERTS, b, null);
                } catch (Exception e) {
                    if (FWLog.LVL >= 2){
                        FWLog.instance.warning(0L, NLS.fmt("Error occurred: {0}", e.getMessage()), e);
                    }
                }
            } else {
                saveCerts0(b);
            }
        } finally {
            if (current != null) {
                PrivThManagerImpl.unmark0(current);
            }
        }
    }
    
    /**
     * Writes certificates data for specified bundle to the file.
     * The data is read from corresponding reader.
     * If any IOException occurs, the file pointer position is returned to the place
     * from where certificates data was supposed to write.
     * 
     * <p><b>Formatting of certificate info.</b>
     * <table border="1" width="85%" align="center">
     *  <tr><th>Data</th><th>length</th></tr>
     *  <tr><td>bundle id</td><td>8 bytes</td></tr>
     *  <tr><td>length of certificate data without length field</td><td>4 bytes</td></tr>
     *  <tr><td>certificates data without length field</td><td>dynamic</td></tr>
     * </table>
     * 
     * @param b bundle for which certificates data should be written to the file.
     */
    private void saveCerts0(Bundle b) {
        // Does nothing without an open file or with a null bundle.
        if (raf == null || b == null) {
            return;
        }
        SignedBundleReader reader = null;
        if (readers != null) {
            // Removing the reader here means in-memory queries for this bundle return null after
            // it is saved. Ownership moves to loadedReaders, keyed by id.
            reader = (SignedBundleReader) readers.remove(b);
        }
        long pos = 0;
        long bid = b.getBundleId();
        synchronized (loadedReaders) {
            // The first save in the manager's life removes records of bundles no longer installed;
            // later saves skip this.
            if (initial) {
                initial = false;
                deleteUnusedCertificates();
            }
            try {
                if (reader != null) {
                    // Encodes the id big-endian in bytes 0 to 7. Bytes 8 to 11, the length slot,
                    // are written as zero by this write. For example, id 258 (0x102) gives data[6]
                    // = 1, data[7] = 2 and zeros elsewhere.
                    byte[] data = new byte[INFO_SIZE]; 
                    // write bid
                    data[7] = (byte) bid;
                    bid = bid >>> 8;
                    data[6] = (byte) bid;
                    bid = bid >>> 8;
                    data[5] = (byte) bid;
                    bid = bid >>> 8;
                    data[4] = (byte) bid;
                    bid = bid >>> 8;
                    data[3] = (byte) bid;
                    bid = bid >>> 8;
                    data[2] = (byte) bid;
                    bid = bid >>> 8;
                    data[1] = (byte) bid;
                    bid = bid >>> 8;
                    data[0] = (byte) bid;

                    // The record is appended at the end of the file. pos keeps its start so the
                    // catch block can truncate a partly written record.
                    pos = raf.length();
                    raf.seek(pos);
                    raf.write(data, 0, INFO_SIZE);

                    reader.save(raf, pos);
                    // bid was shifted down to zero while encoding, so the id is read from the
                    // bundle again for the key.
                    loadedReaders.put(new Long(b.getBundleId()), reader);
                } else {
                    // With no in-memory reader, any stored record for the id is deleted, so a
                    // bundle without signing certificates keeps no record.
                    deleteOldCerts(new Long(bid));
                }
            } catch (Exception e) {
                if (FWLog.LVL >= 1){
                    FWLog.instance.error(0L,
                        "Error occurred while saving the certificates data of the specified bundle!", e);
                }
                deleteFileEnd(pos);
            }
        }
    }

    /**
     * Returns the loaded reader associated with the bundle with specified id.
     * 
     * @param bid bundle id of bundle for which the reader is searched.
     */
    private SignedBundleReader loadCertsFromFile(Long bid) {
        // Returns a reader loaded at startup or stored by saveCerts0, or null if the id has none.
        return (SignedBundleReader) loadedReaders.get(bid);
    }
    
    /**
     * Reads certificate info for all bundles from the file.
     * This method is called once, during building the cert manager.
     */
     private void loadCerts() {
        // Walks the file record by record. Each step reads 12 bytes of metadata at the current
        // file pointer without seeking. Example: a live 100-byte record, a deleted 300-byte record
        // and a live 50-byte record give length 486 and deleted 300. Since 486 is less than 600,
        // defragment runs.
        int pos = 0;
        int[] len = new int[1];
        int deleted = 0;
        byte[] data = new byte[INFO_SIZE];
        try {
            long length = raf.length();
            for (long bid; pos < length; pos += len[0] + INFO_SIZE) {
                bid = readMetadata(data, len);
                if (bid != -1) {
                    loadedReaders.put(new Long(bid), new SignedBundleReader(raf, pos, len[0], this));
                } else {   // the certificate is deleted
                    // Only data bytes are counted as deleted; the 12 metadata bytes of deleted
                    // records are not added.
                    deleted += len[0];
                    // skip all the data
                    int res = raf.skipBytes(len[0]);
                    // A short skip means the file ends inside the record, which is treated as
                    // corruption.
                    if (res != len[0]) {
                        throw new IOException("Error reading certificates info.");
                    }
                }
            }

            // defragment the file
            if (length < 2 * deleted) {
                defragment();
            }

        } catch (Throwable e) {
            if (FWLog.LVL >= 1){
                FWLog.instance.error(0L, "Error occurred while loading prestored data " +
                    "for the certificates!", e);
            }
            // pos still holds the start of the record that failed, so truncating there drops that
            // record and everything after it while keeping earlier records.
            deleteFileEnd(pos);
        }
     }
    
     /**
      * Reads certificate info metadata from file.
      * The info is bundle id, and info length.
      * @param data byte array where the read metadata is stored
      * @param len array with only one elment used for indicating back the length of data
      * @return the read bundle id; -1 if certificate for this bid is already deleted.
      * @throws IOException if the metadata cannot be read completely
      */
     private long readMetadata(byte[] data, int[] len) throws IOException {
         // A single read must return all 12 bytes; a short read is an error even if more data
         // follows.
         int res = raf.read(data, 0, INFO_SIZE);
         // Read all data or nothing. One read operation is used
         if (res != INFO_SIZE) {
             throw new IOException("Can't read the metadata.");
         }
         // Length is big-endian in bytes 8 to 11. Masking with 0xFF stops sign extension of bytes
         // at or above 0x80.
         len[0] = (data[11] & 0xFF) | ((data[10] & 0xFF) << 8) |
             ((data[9] & 0xFF) << 16) | ((data[8] & 0xFF) << 24);
         // Only an id whose eight bytes are all 0xFF decodes to -1, the deleted marker. For
         // example, bytes ending 01 02 with zeros before them give 258.
         return (data[7] & 0xFFL) | ((data[6] & 0xFFL) << 8) |
             ((data[5] & 0xFFL) << 16) | ((data[4] & 0xFFL) << 24) |
             ((data[3] & 0xFFL) << 32) | ((data[2] & 0xFFL) << 40) |
             ((data[1] & 0xFFL) << 48) | ((data[0] & 0xFFL) << 56);
     }

     /**
      * Goes through the loaded info for bundles whose certificates are not yet deleted from the file
      * and deletes bundles which are uninstalled.
      */
     private void deleteUnusedCertificates() {
         // Runs under the loadedReaders lock held by saveCerts0. An id counts as unused when the
         // bundle context no longer returns a bundle for it.
         Enumeration it = loadedReaders.keys();
         while (it.hasMoreElements()) {
             Long bid = (Long) it.nextElement();
             if (bc.getBundle(bid.longValue()) == null) {
                 deleteOldCerts(bid);
             }
         }
     }

     /**
      * Set file length to specified <code>pos</code>.
      * 
      * @param pos length of the file to be set.
      */
     private void deleteFileEnd(long pos) {
         // Truncating to pos also drops any record that starts at or after pos. Errors are logged,
         // not thrown.
         try {
             raf.setLength(pos);
         } catch (IOException e) {
             if (FWLog.LVL >= 1){
                 FWLog.instance.error(0L, 
                     "Error occurred while setting the position in the file!", e);
             }
         }
     }

     /**
      * Deletes the certificates for specified bundle.
      * 
      * @param bid id of the bundle whose certificates should be deleted
      */
     private void deleteOldCerts(Long bid) {
         // The table entry is removed before the reader is asked to delete its record, so it is
         // gone even if that delete throws.
         SignedBundleReader reader = (SignedBundleReader) loadedReaders.remove(bid);
         if (reader != null) {
             try {
                 reader.delete(raf);
             } catch (IOException e) {
                 if (FWLog.LVL >= 1){
                     FWLog.instance.error(0L,
                         "Error occurred while deleting the certificates for the specified bundle!", e);
                 }
             }
         }
     }

    /**
     * Closes the random access file where certificates are stored.
     */
    public void close() {
        // Errors on the privileged path are logged at level 2 and not reported to the caller.
        Thread current = PrivThManagerImpl.markCurrent0();
        try {
            if (Framework.useDoPrivileged) {
                try {
                    pea.doPrivileged(PEA_CLOSE, null, null);
                } catch (Exception e) {
                    if (FWLog.LVL >= 2){
                        FWLog.instance.warning(0L, NLS.fmt("Error occurred: {0}", e.getMessage()), e);
                    }
                
                }
            } else {
                close0();
            }
        } finally {
            if (current != null) {
                PrivThManagerImpl.unmark0(current);
            }
        }
    }

    /**
     * Closes the random access file where certificates are stored.
     */
     private void close0() {
         // The raf field keeps its reference after closing.
         if (raf != null) {
             try {
                 raf.close();
             } catch (IOException e) {
                 if (FWLog.LVL >= 1){
                     FWLog.instance.error(0L, 
                         "Error occurred while closing the RandomAccessFile containing the certificates data!", e);
                 }
             }
         }
     }

     /**
      * Goes through the loaded info for bundles, reads the data and places it in correct place in file.
      */
     private void defragment() {
         // pos scans every record, and newPos marks where the next live record belongs. Example: a
         // live 112-byte record, a deleted 312-byte record and a live 62-byte record. The first
         // record stays in place and newPos becomes 112. The deleted one is skipped. The last one,
         // at pos 424, is copied to 112, newPos becomes 174, and the file is cut to 174.
         int pos = 0;
         int[] len = new int[1];
         int newPos = 0;
         try {
             byte[] data = new byte[4096];
             for (long bid, length = raf.length(); pos < length; pos += len[0] + INFO_SIZE) {
                 // read bundle metadata: bundle id and data length
                 raf.seek(pos);
                 // The metadata lands in data[0..11], and those bytes become the header of the
                 // copied record.
                 bid = readMetadata(data, len);
                 if (bid != -1) {
                     // Until the first gap, live records are already where they belong and are not
                     // rewritten.
                     if (pos == newPos) {
                         // No deleted records before this one, so it stays in place.
                         newPos += len[0] + INFO_SIZE;
                     } else {
                         // This record should be moved if not deleted
                         SignedBundleReader reader = (SignedBundleReader) loadedReaders.get(new Long(bid));
                         // A live record whose id has no reader is neither copied nor counted, so
                         // the later move or the final truncation overwrites it.
                         if (reader != null) {

                             // Records longer than 4096 bytes with header need a bigger buffer.
                             // The header already read is carried into the new one.
                             if (len[0] + INFO_SIZE > data.length) {
                                 byte[] grown = new byte[len[0] + INFO_SIZE];
                                 System.arraycopy(data, 0, grown, 0, INFO_SIZE);
                                 data = grown;
                             }
                             // Metadata has already been read and the pointer is at
                             // the record data, so read the data after the metadata slot
                            
                             int res = raf.read(data, INFO_SIZE, len[0]);
                             // Read data or nothing. One read operation is used
                             if (res != len[0]) {
                                 throw new IOException("Can't read the whole certificate data.");
                             }
                             // set position for the reader. This position in file
                             // is used in methods for getting the certificates and
                             // elements info
                             reader.posInFile = newPos;
                             // store the data in correct position with one write
                             raf.seek(newPos);
                             raf.write(data, 0, len[0] + INFO_SIZE);

                             newPos += len[0] + INFO_SIZE;

                         } //  if: reader found
                     }   // if: not first undeleted record
                 } // if: readMetadata does not return -1 
             } // for: go through the file        
 
         } catch (Exception e) {
             // After an error newPos still marks the end of the records compacted so far, and the
             // finally block truncates there.
             if (FWLog.LVL >= 1){
                 FWLog.instance.error(0L, 
                     "Error occurred while defragmenting the RandomAccessFile containing the certificates data", e);
             }
         } finally {
             // delete unneeded file tail
             deleteFileEnd(newPos);
         }
     }

    //
    // Privileged actions support
    //

    private static final int PEA_CLOSE = 1;
    /**
     * Each public wrapper passes one of these codes to pea.doPrivileged, and CertPEA.dispatch maps
     * it back to a private method, so the values must stay distinct.
     */
    private static final int PEA_GET_CERTS_FILE = 2;
    private static final int PEA_GET_CERTS_IS = 3;
    private static final int PEA_GET_SUBJECTDN = 4;
    private static final int PEA_IS_TRUSTED_CHAIN = 5;
    private static final int PEA_SAVE_CERTS = 6;
    private static final int PEA_GET_CERTS_FILE_OO = 7;    
    private static final int PEA_GET_SUBJECTDNS = 8;    

    /**
     * pea exists only when useDoPrivileged was set at construction. The wrappers use it only on
     * the branch guarded by that flag.
     */
    private AbstractPEA pea = Framework.useDoPrivileged ? new CertPEA() : null;

    /**
     * An inner class, so dispatch can call the manager's private 0 methods directly.
     */
    private class CertPEA extends AbstractPEA {

        protected Object dispatch(int type, 
                                  Object arg1, Object arg2, Object arg3,
                                  Object arg4, Object arg5, Object arg6,
                                  Object arg7, Object arg8, Object arg9) throws Exception {
                                      
            // Arguments arrive as Object in the order the wrappers passed them. Casts here must
            // match those calls, and an unknown code returns null.
            switch (type) {
                case PEA_CLOSE:
                    close0();
                    return null;
                case PEA_GET_CERTS_FILE:
                    return getCerts0((File) arg1, (Bundle) arg2, ((Boolean) arg3).booleanValue());
                case PEA_GET_CERTS_IS:
                    return getCerts0((InputStream) arg1, (Bundle) arg2, ((Boolean) arg3).booleanValue());
                case PEA_GET_SUBJECTDN:
                    return getSubjectDN0(arg1);
                case PEA_IS_TRUSTED_CHAIN:
                    // The boolean is boxed because dispatch returns Object; isTrustedCertChain
                    // unboxes it.
                    return new Boolean(isTrustedCertChain0(arg1, (Bundle) arg2));
                case PEA_SAVE_CERTS:
                    saveCerts0((Bundle) arg1);
                    return null;
                case PEA_GET_CERTS_FILE_OO:
                    return getCerts0((File) arg1);
                case PEA_GET_SUBJECTDNS:
                    return getSubjectDNs0();
            }
            return null;
        }
    }
    
}
