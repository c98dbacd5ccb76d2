/*
 * Trust storage backed by a folder of certificate files. The constructor runs init, which takes
 * the folder from the mbs.certificate.root property or falls back to a certs directory under
 * user.home, and wraps it in an X509TrustStorage; without such a folder curTrustStorage stays null
 * and the trust and subject queries answer false or null. Trust checks and subject listings read
 * from that one storage, skipping certificates outside their validity period. Subclasses build
 * editing on curTrustStorage and isValid.
 */
package com.zalnoren.mbs.impl.framework.module.certmanager.certstorage;

import com.zalnoren.mbs.framework.certmanager.internal.CertificateStorage;
import com.zalnoren.mbs.impl.framework.FWLog;
import com.zalnoren.mbs.impl.framework.Framework;
import com.zalnoren.util.propertiesfile.NLS;

import java.io.File;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Vector;

public class FolderCertificateStorageImpl implements CertificateStorage {
    /**
     * Initialization errors are logged, not thrown, so construction succeeds with possibly null
     * fields.
     */
    public FolderCertificateStorageImpl() {
        curTrustStorage = null;
        curCertsFolder = null;
        try {
            init();
        } catch (Exception e) {
            if (FWLog.LVL >= 1)
                FWLog.instance.error(0L, "Error occurred in initialization!", e);
        }
    }

    private void init() {
        String userCerts = Framework.sysprops
                .getProperty("mbs.certificate.root");
        boolean propertyExists = userCerts != null;
        // An empty property value falls back to the default path but still counts as set for the
        // error report below.
        if (userCerts == null || userCerts.equals(""))
            userCerts = Framework.sysprops.getProperty("user.home")
                    + File.separator + "certs";
        File f = new File(userCerts);
        if (f.isDirectory())
            try {
                curCertsFolder = f;
                curTrustStorage = new X509TrustStorage(f);
            } catch (Exception e) {
                if (FWLog.LVL >= 1)
                    FWLog.instance.error(0L,
                            "Error occurred in initialization!", e);
            }
        else if (propertyExists && FWLog.LVL >= 1)
            FWLog.instance.error(0L, NLS.fmt(
                    "The specified certificate root is not a directory: {0}",
                    userCerts), null);
    }

    /**
     * Returns true at the first stored, currently valid certificate whose public key verifies the
     * checked certificate's signature; a failed verify moves on to the next one.
     */
    public boolean isCertTrustedBySomeCertInDB(
            X509Certificate checkedCertificate) {
        if (curTrustStorage != null) {
            X509Certificate certs[] = curTrustStorage.getTrustCertificates();
            for (int j = 0; j < certs.length; j++) {
                X509Certificate cert = certs[j];
                if (cert != null && isValid(cert))
                    try {
                        checkedCertificate.verify(cert.getPublicKey());
                        return true;
                    } catch (Exception e) {
                    }
            }

        }
        return false;
    }

    /**
     * The certificates are kept as files in a folder, not in key stores.
     */
    public List<KeyStore> getKeyStores() {
        return null;
    }

    /**
     * Yields null, not an empty array, when the storage is absent or holds no valid certificate;
     * the vector is created lazily for that.
     */
    public String[] getSubjectDNs() {
        if (curTrustStorage == null)
            return null;
        Vector tmp = null;
        X509Certificate certs[] = curTrustStorage.getTrustCertificates();
        for (int j = 0; j < certs.length; j++) {
            X509Certificate cert = certs[j];
            if (cert != null && isValid(cert)) {
                if (tmp == null)
                    tmp = new Vector(10);
                tmp.addElement(cert.getSubjectDN().toString());
            }
        }

        if (tmp == null)
            return null;
        String result[] = new String[tmp.size()];
        tmp.copyInto(result);
        return result;
    }

    /**
     * Expired and not-yet-valid certificates both count as invalid, judged against the current
     * time.
     */
    protected boolean isValid(X509Certificate cert) {
        try {
            cert.checkValidity();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Delegates entirely to X509TrustStorage; validity is not checked here.
     */
    public boolean isTrusted(X509Certificate cert) {
        if (curTrustStorage != null
                && curTrustStorage.isTrustedCertificate(cert))
            return true;
        return false;
    }

    /**
     * Null when init found no usable folder; subclasses read and write certificates through it.
     */
    protected X509TrustStorage curTrustStorage;
    protected File curCertsFolder;
}
