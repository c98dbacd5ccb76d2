/*
 * Adds editing to the key-store-backed storage: certificates parsed by CertUtil become certificate
 * entries in the inherited editableKS, and the whole key store is written back to editableKSFile
 * after each change. As in the folder variant, the public addCert overloads share one private
 * addCert that takes or derives an alias and appends a numeric suffix when the alias exists and
 * overwrite is false. updateCert replaces every alias whose certificate has the same public key
 * and issuer. When editableKSFile does not exist, changes stay only in memory because storeKS
 * writes nothing.
 */
package com.zalnoren.mbs.impl.framework.module.certmanager.certstorage;

import com.zalnoren.mbs.framework.certmanager.CertificateStorage;
import com.zalnoren.mbs.impl.framework.FWLog;

import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Vector;

public final class ExtKeystoreCertificateStorageImpl extends
        KeystoreCertificateStorageImpl implements CertificateStorage {

    public ExtKeystoreCertificateStorageImpl() {
    }

    public String addCert(byte certBytes[], boolean overwrite) {
        return addCert(null, certBytes, overwrite);
    }

    /**
     * Overwrites any entry with this alias; 0 when an alias came back, -1 otherwise.
     */
    public int addCert(String label, byte[] cert) {
        return addCert(label, cert, true) != null ? 0 : -1;
    }

    public String getSubjectDN(String label) {
        try {
            X509Certificate cert = (X509Certificate) getKeystore()
                    .getCertificate(label);
            if (cert == null)
                return null;
            return cert.getSubjectDN().toString();
        } catch (Exception e) {
            if (FWLog.LVL >= 2)
                FWLog.instance.warning(0L,
                        "Error occurred while getting the subjectDN!", e);
        }
        return null;
    }

    /**
     * Failures from deleteEntry or from writing the file are swallowed and reported as -1; if only
     * the write fails, the entry is already gone in memory.
     */
    public int removeCert(String label) {
        try {
            getKeystore().deleteEntry(label);
            storeKS();
            return 0;
        } catch (Exception e) {
        }
        return -1;
    }

    public int updateCert(byte certBytes[]) {
        try {
            Certificate cert = CertUtil.getCertificate(certBytes);
            if (cert == null)
                return -1;
            // Aliases are found by key and issuer, so all copies of the certificate, under
            // whatever names, get the new bytes before a single write.
            Vector existingAliases = getCertAliases(cert);
            if (existingAliases.isEmpty())
                return -1;
            for (int i = 0; i < existingAliases.size(); i++)
                getKeystore().setCertificateEntry(
                        (String) existingAliases.get(i), cert);

            storeKS();
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    private String addCert(String sAlias, byte certBytes[], boolean overwrite) {
        KeyStore ks = getKeystore();
        String sNewAlias = null;
        try {
            X509Certificate cert = CertUtil.getCertificate(certBytes);
            if (cert == null)
                return null;
            // generateLabel gives null when the subject has neither CN nor O.
            sNewAlias = sAlias == null ? CertUtil.generateLabel(cert) : sAlias;
            // keep the existing entry by making the new alias unique
            if (ks.containsAlias(sNewAlias) && !overwrite)
                sNewAlias += System.currentTimeMillis() + nCertCounter++;
            // setCertificateEntry replaces an existing certificate entry with this alias, which is
            // how overwrite true takes effect.
            ks.setCertificateEntry(sNewAlias, cert);
            storeKS();
        } catch (Exception e) {
            if (FWLog.LVL >= 2)
                FWLog.instance.warning(0L,
                        "Error occurred while adding certificate!", e);
            return null;
        }
        return sNewAlias;
    }

    /**
     * Returns aliases whose stored certificate shares the given certificate's public key and
     * issuer DN; any exception during the scan is logged and the aliases matched so far are
     * returned.
     */
    private Vector getCertAliases(Certificate cert) {
        Vector certAliases = new Vector();
        PublicKey certPublickey = null;
        Principal certIssuerDN = null;
        X509Certificate X509cert = (X509Certificate) cert;
        if (isValid(X509cert)) {
            certPublickey = X509cert.getPublicKey();
            certIssuerDN = X509cert.getIssuerDN();
        }
        try {
            Enumeration sAliases = getKeystore().aliases();
            while (sAliases.hasMoreElements()) {
                String sCurAlias = sAliases.nextElement().toString();
                X509Certificate sCurCertInKS = (X509Certificate) getKeystore()
                        .getCertificate(sCurAlias);
                if (certPublickey.equals(sCurCertInKS.getPublicKey())
                        && certIssuerDN.equals(sCurCertInKS.getIssuerDN()))
                    certAliases.add(sCurAlias);
            }
        } catch (Exception e) {
            if (FWLog.LVL >= 1)
                FWLog.instance
                        .error(0L,
                                "Error occurred while getting the certificate's aliases!",
                                e);
        }
        return certAliases;
    }

    private KeyStore getKeystore() {
        return editableKS;
    }

    /**
     * Writes the whole key store, not just the changed entry, and only over an existing file; a
     * missing file means no write and no error.
     */
    private void storeKS() throws Exception {
        if (editableKSFile.exists()) {
            FileOutputStream fos = new FileOutputStream(editableKSFile);
            try {
                String pass = EDITABLE_KS_PASS == null ? "" : EDITABLE_KS_PASS;
                getKeystore().store(fos, pass.toCharArray());
            } finally {
                // The finally closes the stream even when store() throws, and that exception still
                // reaches the caller.
                fos.close();
            }
        }
    }

    /**
     * Per-instance counter added to the timestamp suffix on alias clashes; it is never reset.
     */
    private long nCertCounter;
}
