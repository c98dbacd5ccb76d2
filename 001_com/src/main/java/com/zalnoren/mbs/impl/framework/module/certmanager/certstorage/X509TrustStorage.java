/*
 * Keeps trusted X.509 certificates both as files in one root directory and in an in-memory table
 * keyed by label, where the label is the file name. Constructing the object, or calling init,
 * rebuilds the table by parsing each non-directory file in the root as X.509; files that fail to
 * parse are skipped after their stack trace is printed. setCert writes the certificate's encoded
 * bytes to a file named by its label, and both remove methods delete that file, so a later reload
 * finds the same labels.
 */
package com.zalnoren.mbs.impl.framework.module.certmanager.certstorage;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Hashtable;

public final class X509TrustStorage
{

    private File root;
    /**
     * Label to X509Certificate; each load swaps in a new table instead of clearing the old one.
     */
    private Hashtable trustCertificates;

    public X509TrustStorage(File rootDir)
    {
        root = rootDir;
        loadTrustedCertificates();
    }

    public void init()
    {
        loadTrustedCertificates();

    }

    public void store()
    {

    }

    /**
     * Returns array with trusted certificates.
     */
    public X509Certificate[] getTrustCertificates()
    {
        X509Certificate[] certificates;
        synchronized(trustCertificates)
        {
            // The returned array is a snapshot taken under the table's lock, so callers can
            // iterate it while the table changes.
            certificates = (X509Certificate[]) trustCertificates.values().toArray(new X509Certificate[0]);
        }
        return certificates;
    }

    public boolean containsLabel(String label)
    {
        boolean containsKey;
        synchronized(trustCertificates)
        {
            containsKey = trustCertificates.containsKey(label);
        }
        return containsKey;
    }

    /**
     * Returns enumeration with the certificates label.
     */
    public Enumeration getCertLabels()
    {
        return trustCertificates.keys();
    }

    /**
     * Returns the certificate mapped to the given label. If there is no such
     * the method returns null.
     */
    public X509Certificate getCert(String label)
    {
        return (X509Certificate) trustCertificates.get(label);
    }

    /**
     * Maps the given label to the certificate and saves it to a file.
     */
    public void setCert(String label, X509Certificate cert)
    {
        // An existing mapping for the label is replaced and its file overwritten; if encoding or
        // writing fails the error is only printed and the new mapping stays in the table.
        trustCertificates.put(label, cert);

        try{
            saveToFile(label, cert.getEncoded());
        }catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Removes the given certificate if present.
     */
    public void remove(X509Certificate cert)
    {
        String sCurLabel;
        X509Certificate curCert;

        Enumeration labels = trustCertificates.keys();
        while(labels.hasMoreElements())
        {
            sCurLabel = (String)labels.nextElement();
            curCert = (X509Certificate)trustCertificates.get(sCurLabel);

            // Only the first label found holding an equal certificate is removed, because of the
            // break; other labels mapped to an equal certificate stay.
            if(cert.equals(curCert))
            {
                trustCertificates.remove(sCurLabel);
                new File(root, sCurLabel).delete();
                break;
            }
        }
    }

    /**
     * Removes the certificate mapped to the given label if mapped.
     */
    public int remove(String label)
    {
        // Returns 0 when the label was mapped and removed, -1 when it was not mapped.
        if(trustCertificates.containsKey(label))
        {
            trustCertificates.remove(label);
            new File(root, label).delete();
            return 0;
        }
        return -1;
    }

    /**
     * Loads the trusted certificates.
     */
    private void loadTrustedCertificates()
    {
        /* new certificates hashtable */
        trustCertificates = new Hashtable();
        // root must be a readable directory: listFiles returns null otherwise, and files.length
        // would then throw NullPointerException.
        File[] files = root.listFiles();

        /* load the certificates */
        for(int i = 0; i < files.length; i++)
        {
            if(!files[i].isDirectory())
            {
            String filename = files[i].getName();
            try
            {
                CertificateFactory certFact = CertificateFactory.getInstance("X.509");
                // The label is the bare file name, so a certificate saved by setCert under label
                // "ca1" reloads as "ca1".
                X509Certificate cert = (X509Certificate) certFact.generateCertificate(new FileInputStream(files[i]));
                trustCertificates.put(filename, cert);
            }catch(Throwable t)
                {
                    t.printStackTrace();
                }

            }
        }
    }

    public boolean isTrustedCertificate(X509Certificate cert)
    {
        // Compares against a snapshot; a null cert gives false because equals(null) is false.
        X509Certificate all[] = getTrustCertificates();
        if(all != null)
        {
            for(int i = 0; i < all.length; i++)
            {
                X509Certificate trusted = all[i];
                if(trusted != null)
                {
                    if(trusted.equals(cert))
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }


    private void saveToFile(String label, byte[] certBytes) throws IOException
    {
        // The label is used directly as a file name under root, and any existing file of that name
        // is overwritten.
        File file = new File(root,label);
        DataOutputStream dos = new DataOutputStream(new FileOutputStream(file));
        dos.write(certBytes,0, certBytes.length);
        dos.close();
    }

}
