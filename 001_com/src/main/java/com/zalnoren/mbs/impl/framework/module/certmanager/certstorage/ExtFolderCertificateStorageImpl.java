/*
 * Adds editing to the folder-backed trust storage: certificate bytes are parsed by CertUtil, set
 * into the inherited curTrustStorage under a label, and each change is persisted with store(). The
 * public addCert overloads both funnel into one private addCert, which takes the caller's label or
 * derives one from the subject and, on a clash with overwrite false, appends a number so the old
 * entry survives. updateCert finds every label whose stored certificate matches the new one by
 * public key and issuer and replaces them all before one store().
 */
package com.zalnoren.mbs.impl.framework.module.certmanager.certstorage;

import com.zalnoren.mbs.framework.certmanager.CertificateStorage;
import com.zalnoren.mbs.impl.framework.FWLog;

import java.security.Principal;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Vector;

public class ExtFolderCertificateStorageImpl extends
        FolderCertificateStorageImpl implements CertificateStorage {

    public ExtFolderCertificateStorageImpl() {
    }

    public String addCert(byte certBytes[], boolean overwrite) {
        return addCert(null, certBytes, overwrite);
    }

    /**
     * Always overwrites an entry with the same label; 0 on success, -1 when the bytes were empty
     * or any step failed.
     */
    public int addCert(String label, byte[] cert) {
        return addCert(label, cert, true) != null ? 0 : -1;
    }

    public String getSubjectDN(String label) {
        try {
            X509Certificate cert = curTrustStorage.getCert(label);
            if (cert == null)
                return null;
            return cert.getSubjectDN().toString();
        } catch (Exception e) {
            if (FWLog.LVL >= 2)
                FWLog.instance.warning(0L,
                        "Error occurred while getting subjectDN!", e);
        }
        return null;
    }

    public int removeCert(String label) {
        int code = curTrustStorage.remove(label);
        // store() runs whatever code remove returned, and that code is passed back unchanged.
        curTrustStorage.store();
        return code;
    }

    public int updateCert(byte certBytes[]) {
        try {
            X509Certificate cert = CertUtil.getCertificate(certBytes);
            if (cert == null)
                return -1;
            // Matching is by public key and issuer, not by label, so every copy under any label
            // gets the new certificate; no match returns -1 and nothing is added.
            Vector existingLabels = getCertLabels(cert);
            if (existingLabels.isEmpty())
                return -1;
            for (int i = 0; i < existingLabels.size(); i++)
                curTrustStorage.setCert((String) existingLabels.get(i), cert);

            curTrustStorage.store();
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    private String addCert(String label, byte certBytes[], boolean overwrite) {
        String sNewLabel = null;
        try {
            X509Certificate cert = CertUtil.getCertificate(certBytes);
            if (cert == null)
                return null;
            // generateLabel gives null when the subject has neither CN nor O.
            sNewLabel = label == null ? CertUtil.generateLabel(cert) : label;
            // keep the existing entry by making the new label unique
            if (curTrustStorage.containsLabel(sNewLabel) && !overwrite)
                sNewLabel += System.currentTimeMillis() + nCertCounter++;
            curTrustStorage.setCert(sNewLabel, cert);
            curTrustStorage.store();
        } catch (Exception e) {
            if (FWLog.LVL >= 2)
                FWLog.instance.warning(0L,
                        "Error occurred while adding certificate!", e);
            return null;
        }
        return sNewLabel;
    }

    /**
     * Compares against each stored certificate; any exception ends the scan, is logged, and the
     * labels matched before it are returned.
     */
    private Vector getCertLabels(X509Certificate cert) {
        Vector certAliases = new Vector();
        PublicKey certPublickey = cert.getPublicKey();
        Principal certIssuerDN = cert.getIssuerDN();
        try {
            for (Enumeration en = curTrustStorage.getCertLabels(); en
                    .hasMoreElements();) {
                String sCurLabel = (String) en.nextElement();
                X509Certificate curCert = curTrustStorage.getCert(sCurLabel);
                if (certPublickey.equals(curCert.getPublicKey())
                        && certIssuerDN.equals(curCert.getIssuerDN()))
                    certAliases.add(sCurLabel);
            }

        } catch (Exception e) {
            if (FWLog.LVL >= 1)
                FWLog.instance.error(0L,
                        "Error occurred while getting certificate's labels!", e);
        }
        return certAliases;
    }

    /**
     * Per-instance counter added to the timestamp suffix on label clashes; it is never reset.
     */
    private long nCertCounter;
}
