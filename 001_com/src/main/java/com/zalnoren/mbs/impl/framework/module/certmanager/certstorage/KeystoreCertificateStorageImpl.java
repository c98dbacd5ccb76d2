package com.zalnoren.mbs.impl.framework.module.certmanager.certstorage;

import com.zalnoren.mbs.framework.certmanager.internal.CertificateStorage;
import com.zalnoren.mbs.impl.framework.FWLog;
import com.zalnoren.mbs.impl.framework.Framework;
import com.zalnoren.util.propertiesfile.NLS;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The key store based implementation of the CertificateStorage.
 */
public class KeystoreCertificateStorageImpl implements CertificateStorage {

    /**
     * The default key store type (the "keystore.type" Java security property).
     */
    private final static String DEFAULT_KEYSTORE_TYPE = Security.getProperty("keystore.type");

    /**
     * The value of the "mbs.keystore.osgi.useDefault" property; if true, the OSGi trust
     * repositories are loaded with the default key store type instead of "JKS".
     */
    private static final boolean osgi_useDefault =
            Framework.getBoolean("mbs.keystore.osgi.useDefault");

    /**
     * The prefix of the security properties that hold the policy file URLs.
     */
    private static final String JAVA_POLICY_URL = "policy.url.";

    /**
     * The name of the key store file in the current directory.
     */
    protected static final String CURRENT_DIR_KS = ".keystore";

    /**
     * The name of the key store that we should be able to change.
     */
    protected static String EDITABLE_KS = Framework.sysprops.getProperty("mbs.editable.keystore");

    /**
     * The password for the above editable key store.
     */
    protected static String EDITABLE_KS_PASS = Framework.sysprops.getProperty("mbs.editable.keystore.password");

    /**
     * The "key store"s bound to the framework.
     */
    protected Vector keyStores;

    /**
     * The editable "key store".
     */
    protected KeyStore editableKS = null;

    /**
     * The editableKS file.
     */
    protected File editableKSFile = null;

    /**
     * The constructor for this class.
     */
    public KeystoreCertificateStorageImpl() {
        initializeDefaultKeyStores();
    }

    /**
     * Initialize key store with keyStore type.
     *
     * @param is       the input stream to load
     * @param type     the type
     * @param password the password
     * @return the key store
     * @throws java.lang.Exception if error occurs
     */
    private KeyStore initializeKeyStore(InputStream is, String type, String password) throws Exception {
        if (type == null) {
            // The type is null when the "keystore.type" security property is unset. In that case
            // the platform default type is used.
            type = KeyStore.getDefaultType();
        }
        KeyStore ks = KeyStore.getInstance(type);
        // With a null password the store is loaded without checking its integrity, so read-only
        // stores need no password.
        ks.load(is, password == null ? null : password.toCharArray());
        // Every loaded store is appended to keyStores. The order in which they are added is the
        // order in which the lookup methods search them.
        keyStores.addElement(ks);
        return ks;
    }

    /**
     * Used to initialize the default key stores.
     */
    private void initializeDefaultKeyStores() {
        // The standard java locations for key stores and the osgi key stores.
        keyStores = new Vector(3);
        FileInputStream fis = null;
        if (Framework.getBooleanRev("mbs.certificates.keystore.loadDefault")) {
            try {
                // java key stores.
                String javaks = Framework.sysprops.getProperty("java.home")
                        + File.separator + "lib" + File.separator + "security" + File.separator + "cacerts";
                File javaksFile = new File(javaks);
                if (javaksFile.exists()) {
                    fis = new FileInputStream(javaksFile);

                    // cacerts is loaded with EDITABLE_KS_PASS only when it is the editable store.
                    // Otherwise it is loaded with a null password.
                    if ("cacerts".equals(EDITABLE_KS)) {
                        editableKS = initializeKeyStore(fis, DEFAULT_KEYSTORE_TYPE, EDITABLE_KS_PASS);
                        editableKSFile = javaksFile;
                    } else {
                        initializeKeyStore(fis, DEFAULT_KEYSTORE_TYPE, null);
                    }
                }
            } catch (Exception e) {
                if (FWLog.LVL >= 1) {
                    FWLog.instance.error(0L, "Error occurred while initializing default key stores!", e);
                }
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException ioe) {
                        // We have finished
                    }
                }
            }
            try {
                // user's key store.
                String userks = Framework.sysprops.getProperty("user.home")
                        + File.separator + ".keystore";
                File userksFile = new File(userks);
                if (userksFile.exists()) {
                    fis = new FileInputStream(userksFile);

                    if ("user.home".equals(EDITABLE_KS)) {
                        editableKS = initializeKeyStore(fis, DEFAULT_KEYSTORE_TYPE, EDITABLE_KS_PASS);
                        editableKSFile = userksFile;
                    } else {
                        initializeKeyStore(fis, DEFAULT_KEYSTORE_TYPE, null);
                    }
                }
            } catch (Exception e) {
                if (FWLog.LVL >= 1) {
                    FWLog.instance.error(0L, "Error occurred while initializing default key stores!", e);
                }
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException ioe) {
                        // We have finished
                    }
                }
            }

            // The policy files (e.g. the java.policy file) that may reference
            // additional key stores.
            int i = 1;
            String policyLocation;
            // Policy URLs are read as policy.url.1, policy.url.2 and so on, and reading stops at
            // the first number that has no property. If .1 and .2 exist but .3 is missing, a .4 is
            // never read.
            while ((policyLocation = Security.getProperty(JAVA_POLICY_URL + i)) != null) {
                // the key store of the policy file "java.policy.i" is editable
                // if it is the one named by EDITABLE_KS
                initializeKeyStoreFromLocation(policyLocation,
                        ("java.policy." + i).equals(EDITABLE_KS));
                i++;
            }

            // we finally adds .keystore that is located under current directory
            try {
                File editableksFile = new File(CURRENT_DIR_KS);
                if (!editableksFile.exists()) {
                    // If there is no ".keystore" in the current directory, an empty one is created
                    // and stored with EDITABLE_KS_PASS, or an empty password if that is unset. This
                    // way the load below always has a file to read.
                    KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
                    ks.load(null, null);
                    ks.store(new FileOutputStream(editableksFile),
                            EDITABLE_KS_PASS == null ? "".toCharArray() : EDITABLE_KS_PASS.toCharArray());
                }
                fis = new FileInputStream(editableksFile);
                // The current directory store becomes the editable one when EDITABLE_KS is unset,
                // empty or "current.dir". Each earlier store is editable only when its own name
                // matches, so at most one store is chosen.
                if ("current.dir".equals(EDITABLE_KS) || EDITABLE_KS == null || EDITABLE_KS.equals("")) {
                    editableKS = initializeKeyStore(fis, DEFAULT_KEYSTORE_TYPE, EDITABLE_KS_PASS);
                    editableKSFile = editableksFile;
                } else {
                    initializeKeyStore(fis, DEFAULT_KEYSTORE_TYPE, null);
                }
            } catch (Exception e) {
                if (FWLog.LVL >= 1) {
                    FWLog.instance.error(0L, "Error occurred while initializing default key stores!", e);
                }
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException ioe) {
                        // We have finished
                    }
                }
            }
        }

        // The locations of the trusted root to be used by OSGi.
        String osgiKeystores =
                Framework.sysprops.getProperty("org.osgi.framework.trust.repositories");

        if (osgiKeystores != null) {
            StringTokenizer tokenizer =
                    new StringTokenizer(osgiKeystores, File.pathSeparator);

            File osgiKeystoreFile;
            while (tokenizer.hasMoreTokens()) {
                try {
                    // Trust repository paths are separated by the platform path separator, and
                    // each one is trimmed. A path that fails is logged and the remaining paths are
                    // still tried.
                    osgiKeystoreFile = new File(tokenizer.nextToken().trim());
                    fis = new FileInputStream(osgiKeystoreFile);
                    // OSGi repositories are read as "JKS" unless mbs.keystore.osgi.useDefault is
                    // set.
                    initializeKeyStore(fis, (osgi_useDefault ? DEFAULT_KEYSTORE_TYPE : "JKS"), null);
                } catch (Exception e) {
                    if (FWLog.LVL >= 1) {
                        FWLog.instance.error(0L, "Error occurred while initializing default key stores!", e);
                    }
                    if (fis != null) {
                        try {
                            fis.close();
                        } catch (IOException ioe) {
                            // We have finished
                        }
                    }
                }
            }
        }
    }

    /**
     * Initializes the key store declared in the given location if it has a format
     * that the framework is able to understand.
     *
     * @param location the location of the file on which behalf the key store should be
     *                 initialized
     * @param editable if 'true' then this key store is assumed to be the editable certificates
     *                 storage
     */
    private void initializeKeyStoreFromLocation(String location,
                                                boolean editable) {
        int propOpenIndex = location.indexOf("${");
        // If there is no "${", propOpenIndex is -1 and the '}' search starts at 0, so both indexes
        // must be checked before substituting.
        int propCloseIndex = location.indexOf('}', propOpenIndex);
        if ((propOpenIndex != -1) && (propCloseIndex != -1)) {
            String newLocation = location.substring(0, propOpenIndex);
            // Only the first "${name}" is replaced. If the system property is missing, string
            // concatenation inserts the text "null" into the location.
            newLocation += Framework.sysprops.getProperty(location.substring(propOpenIndex + 2, propCloseIndex));
            newLocation += location.substring(propCloseIndex + 1);
            location = newLocation;
        }
        InputStream input = null;

        try {
            URL url = new URL(location);
            input = url.openStream();
            Reader reader = new InputStreamReader(input);
            char[] buffer = new char[4096];
            int result;
            StringBuffer contentBuffer = new StringBuffer();
            while ((result = reader.read(buffer)) != -1) {
                contentBuffer.append(buffer, 0, result);
            }
            // An empty policy file is skipped without logging anything.
            if (contentBuffer.length() == 0) {
                return;
            }
            String content = new String(contentBuffer);

            // Only the first "keystore" entry in the policy text is used. The text after that word
            // up to the next ';' is passed on without quotes, and any later keystore entries are
            // ignored.
            int keystoreIndex = content.indexOf("keystore");
            if (keystoreIndex == -1) {
                return;
            }
            // A "keystore" entry with no closing ';' is ignored.
            int semiColumnIndex = content.indexOf(';', keystoreIndex);
            if (semiColumnIndex == -1) {
                return;
            }
            initializeKeyStoreFromString(url,
                    content.substring(keystoreIndex + "keystore".length(), semiColumnIndex).replace("\"", ""),
                    editable);
        } catch (IOException ioe) {
            // A policy URL that cannot be read is logged only at debug level, because listed
            // policy files may well be absent. Any other failure is logged as an error.
            if ((FWLog.LVL >= 4) &&
                    FWLog.certManager) {
                FWLog.instance.debug(0L,
                        NLS.fmt("Error occurred while initializing key store from location: {0}",
                                location), null);
            }
        } catch (Exception e) {
            if (FWLog.LVL >= 1) {
                FWLog.instance.error(0L,
                        NLS.fmt("Error occurred while initializing key store from location: {0}",
                                location), e);
            }
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ioe) {
                    // We have finished
                }
            }
        }
    }

    /**
     * Initializes a key store file based on the information found in the given
     * string. The part before the first comma points to the key store file; the
     * part after it, if present, is the key store type. If the type is omitted
     * then the default key store type is used.
     *
     * @param root    the URL that will be used as root, if the location declared in
     *                the content is not 'absolute' then it will become a relative
     *                URL by getting relevant parts of file etc. from the given root
     * @param content the content to analyze and on behalf of which the key store
     *                file should be retrieved and initialized
     * @param editable if 'true' then this key store is assumed to be the editable
     *                 certificates storage
     */
    private void initializeKeyStoreFromString(URL root,
                                              String content,
                                              boolean editable) {
        content = content.trim();
        String keyStoreType = DEFAULT_KEYSTORE_TYPE;
        // The text before the first comma is the location and the rest is the type. For example,
        // "a.jks, PKCS12" gives location "a.jks" and type "PKCS12". Without a comma, the whole
        // string is the location and DEFAULT_KEYSTORE_TYPE is used.
        int commaIndex = content.indexOf(',');
        if (commaIndex == -1) {
            commaIndex = content.length();
        } else {
            keyStoreType = content.substring(commaIndex + 1, content.length()).trim();
        }
        try {
            // A relative location is resolved against the policy file's URL. For example, "a.jks"
            // next to file:/x/java.policy becomes file:/x/a.jks.
            URL url = new URL(root, content.substring(0, commaIndex));
            if (editable) {
                editableKS = initializeKeyStore(url.openStream(), keyStoreType, EDITABLE_KS_PASS);
                // The file is derived from the URL path. It is meaningful only for file: URLs.
                editableKSFile = new File(url.getFile());
            } else {
                initializeKeyStore(url.openStream(), keyStoreType, null);
            }
        } catch (Exception e) {
            if (FWLog.LVL >= 1) {
                FWLog.instance.error(0L,
                        "Error occurred while initializing key store from string!", e);
            }
        }
    }

    /**
     * Checks whether is cert trusted by some cert in database.
     *
     * @param checkedCertificate the checked certificate
     * @return true if is cert trusted by some cert in database
     */
    public boolean isCertTrustedBySomeCertInDB(X509Certificate checkedCertificate) {
        KeyStore ks;
        // If one store throws a KeyStoreException, it is logged and the remaining stores are still
        // searched.
        for (int i = 0; i < keyStores.size(); i++) {
            ks = (KeyStore) keyStores.elementAt(i);
            try {
                Enumeration aliases = ks.aliases();
                while (aliases.hasMoreElements()) {
                    String alias = (String) aliases.nextElement();
                    // Only trusted-certificate entries are considered. Key entries are skipped.
                    if (ks.isCertificateEntry(alias)) {
                        Certificate certificate = ks.getCertificate(alias);
                        if (certificate instanceof X509Certificate) {
                            X509Certificate cert = (X509Certificate) certificate;
                            // An expired or not yet valid store certificate is never used as an
                            // issuer.
                            if (isValid(cert)) {
                                try {
                                    // The first valid store certificate whose public key verifies
                                    // the signature makes the result true. A failed verification
                                    // only moves the search on to the next entry.
                                    checkedCertificate.verify(cert.getPublicKey());

                                    /* OK, if we get here, verification was successful.
                                       We will consider this the trusted certificate
                                       of interest */
                                    return true;
                                } catch (Exception e) {
                                    // Verification failed. We will try next certificate
                                }
                            }
                        }
                    }
                }
            } catch (KeyStoreException kse) {
                if (FWLog.LVL >= 1) {
                    FWLog.instance.error(0L, "Error occurred while checking whether the certificate is trusted!", kse);
                }
            }
        }
        // The result is false when no stores are loaded or no entry verifies the certificate.
        return false;
    }

    public List<KeyStore> getKeyStores() {
        return keyStores == null ? null : new ArrayList<KeyStore>(keyStores);
    }

    /**
     * Gets the SubjectDNs represented by all valid certificates held in the key stores.
     *
     * @return the SubjectDNs represented by all valid certificates held in the key stores
     */
    public String[] getSubjectDNs() {
        Vector tmp = null;
        KeyStore ks;
        for (int i = 0; i < keyStores.size(); i++) {
            ks = (KeyStore) keyStores.elementAt(i);
            try {
                Enumeration aliases = ks.aliases();
                while (aliases.hasMoreElements()) {
                    String alias = (String) aliases.nextElement();
                    if (ks.isCertificateEntry(alias)) {
                        Certificate certificate = ks.getCertificate(alias);
                        if (certificate instanceof X509Certificate) {
                            X509Certificate cert = (X509Certificate) certificate;
                            if (isValid(cert)) {
                                if (tmp == null) {
                                    tmp = new Vector(10);
                                }
                                // The same DN can appear more than once if several stores hold the
                                // certificate.
                                tmp.addElement(cert.getSubjectDN().toString());
                            }
                        }
                    }
                }
            } catch (KeyStoreException kse) {
                if (FWLog.LVL >= 1) {
                    FWLog.instance.error(0L, "Error occurred while getting the subjectDN!", kse);
                }
            }
        }
        if (tmp == null) {
            // When no valid certificate is found, the result is null, not an empty array.
            return null;
        }

        String[] result = new String[tmp.size()];
        tmp.copyInto(result);
        return result;
    }

    /**
     * This method returns true if the certificate is valid for the current moment on the current system
     * (check for validity).
     *
     * @param cert - the certificate to checks for validity
     * @return true if the given certificate is valid
     */
    protected boolean isValid(X509Certificate cert) {
        try {
            // Validity is checked against the current system clock.
            cert.checkValidity();
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Checks whether the given certificate is trusted (e.g. in the certificates repository).
     *
     * @param cert the certificate to be checked
     * @return true if the given certificate is trusted (e.g. in the certificates repository)
     */
    public boolean isTrusted(X509Certificate cert) {
        KeyStore ks;
        for (int i = 0; i < keyStores.size(); i++) {
            ks = (KeyStore) keyStores.elementAt(i);
            try {
                // A match is an entry whose certificate equals the given one, searched across
                // stores in load order.
                if (ks.getCertificateAlias(cert) != null) {
                    // the certificate is found; its validity is not checked here
                    return true;
                }
            } catch (KeyStoreException kse) {
                if (FWLog.LVL >= 1) {
                    FWLog.instance.error(0L, "Error occurred while checking whether the certificate is trusted!", kse);
                }
            }
        }
        return false;
    }
}
