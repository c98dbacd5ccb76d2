/*
 * Static helpers that turn raw certificate bytes into an X509Certificate and derive a display
 * label from its subject; both editable storages call them when adding or updating certificates.
 */
package com.zalnoren.mbs.impl.framework.module.certmanager.certstorage;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.StringTokenizer;

public class CertUtil {
    public CertUtil() {
    }

    /**
     * Splits the subject DN on commas and keeps the text after the last CN= and the last O= seen;
     * CN wins over O, and null comes back when neither occurs. Example: "CN=Server, O=Org" yields
     * "Server".
     */
    public static String generateLabel(X509Certificate cert) throws Exception {
        String sSubjectDN = cert.getSubjectDN().toString();
        String sCN = null;
        String sO = null;
        for (StringTokenizer tok = new StringTokenizer(sSubjectDN, ","); tok
                .hasMoreElements();) {
            String sCurRDN = (String) tok.nextElement();
            int iCNStart = sCurRDN.indexOf("CN=");
            if (0 <= iCNStart)
                sCN = sCurRDN.substring(iCNStart + "CN=".length());
            int iOStart = sCurRDN.indexOf("O=");
            if (0 <= iOStart)
                sO = sCurRDN.substring(iOStart + "O=".length());
        }
        if (null != sCN)
            return sCN;
        if (null != sO)
            return sO;
        return null;
    }

    public static X509Certificate getCertificate(byte certBytes[])
            throws Exception {
        ByteArrayInputStream bais = new ByteArrayInputStream(certBytes);
        // An empty array gives null instead of a parse error; bytes that are not a certificate
        // still throw from generateCertificate.
        if (bais.available() == 0)
            return null;
        X509Certificate result = (X509Certificate) CertificateFactory
                .getInstance("X.509").generateCertificate(bais);
        return result;
    }
}
