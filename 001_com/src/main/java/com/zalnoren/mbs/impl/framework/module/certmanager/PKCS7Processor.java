/*
 * Parses a PKCS#7 SignedData block with a small DER reader and checks its first SignerInfo against
 * the signature file bytes passed in. The constructor walks ContentInfo, SignedData and SignerInfo
 * in order, finds the signer certificate by issuer and serial number, then verifies the signature
 * either directly over the signature file or over the authenticated attributes after checking
 * their message digest. After verification it builds the chain by following issuer names and fills
 * the three result fields, which stay null if any step throws. Der holds only offsets into the
 * caller's array, so that array must not change during construction.
 */
package com.zalnoren.mbs.impl.framework.module.certmanager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.security.auth.x500.X500Principal;

/**
 * Reads the PKCS#7 SignedData block of a jar signature (META-INF/*.RSA or *.DSA) and verifies it
 * against the bytes of the matching signature file (.SF), which is the detached signed content.
 * Only definite-length (DER) encodings are accepted. The first SignerInfo is used; its signer
 * certificate is looked up by issuer and serial number among the certificates of the block.
 */
final class PKCS7Processor {

    /**
     * Factory for the X.509 certificates of the blocks and of stored certificates.
     */
    static CertificateFactory certFact;

    static {
        // A missing X.509 factory turns into ExceptionInInitializerError, so the class cannot be
        // loaded at all rather than failing later per block.
        try {
            certFact = CertificateFactory.getInstance("X.509");
        } catch (CertificateException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * The signer certificate followed by its issuers, as far as the block holds them.
     */
    Certificate[] signerCertChain;

    /**
     * The certificate whose key verified the signature; it is also the first element of
     * signerCertChain.
     */
    Certificate signerCert;

    /**
     * Subject DNs of signerCertChain, in the same order.
     */
    String[] certChain;

    private static final String OID_DATA = "1.2.840.113549.1.7.1";
    private static final String OID_SIGNED_DATA = "1.2.840.113549.1.7.2";
    private static final String OID_CONTENT_TYPE = "1.2.840.113549.1.9.3";
    private static final String OID_MESSAGE_DIGEST = "1.2.840.113549.1.9.4";

    /**
     * Identifier bytes as they appear in the encoding: universal tags for the primitive and
     * constructed types, and the constructed context-specific tags [0] and [1].
     */
    private static final int SEQUENCE = 0x30;
    private static final int SET = 0x31;
    private static final int INTEGER = 0x02;
    private static final int OCTET_STRING = 0x04;
    private static final int OID = 0x06;
    private static final int CONTEXT_0 = 0xA0;
    private static final int CONTEXT_1 = 0xA1;

    PKCS7Processor(byte[] pkcs7, int off, int len, byte[] sf, int sfOff, int sfLen) throws Exception {
        Der contentInfo = Der.read(pkcs7, off, off + len, SEQUENCE);
        Der pos = contentInfo.first(OID);
        if (!OID_SIGNED_DATA.equals(pos.oid())) {
            throw new IOException("PKCS#7 block is not SignedData");
        }
        // The [0] explicit wrapper of ContentInfo holds exactly one SignedData SEQUENCE.
        Der signedData = pos.next(CONTEXT_0).first(SEQUENCE);

        pos = signedData.first(INTEGER); // version
        pos = pos.next(SET); // digestAlgorithms
        pos = pos.next(SEQUENCE); // contentInfo, the content itself is the .SF file
        // Tag -1 accepts whatever follows, because the certificates [0] and crls [1] are optional
        // and the SignerInfos SET may come straight after the content info.
        pos = pos.next(-1);
        List certs = new ArrayList(3);
        if (pos.tag == CONTEXT_0) {
            // Only SEQUENCE children are parsed as X.509 certificates; other certificate choices
            // are skipped without error.
            for (Der c = pos.first(-1); c != null; c = c.nextOrNull()) {
                if (c.tag == SEQUENCE) {
                    certs.add(certFact.generateCertificate(new ByteArrayInputStream(pkcs7, c.start, c.end - c.start)));
                }
            }
            pos = pos.next(-1);
        }
        if (pos.tag == CONTEXT_1) { // crls
            pos = pos.next(-1);
        }
        if (pos.tag != SET) {
            throw new IOException("PKCS#7 block has no SignerInfos");
        }
        Der signerInfo = pos.first(SEQUENCE);

        pos = signerInfo.first(INTEGER); // version
        Der sid = pos.next(SEQUENCE);
        Der issuer = sid.first(SEQUENCE);
        X500Principal issuerName = new X500Principal(Arrays.copyOfRange(pkcs7, issuer.start, issuer.end));
        Der serialNo = issuer.next(INTEGER);
        // The content bytes are two's complement, so BigInteger reads them directly; a leading
        // zero byte keeps a high-bit serial positive.
        BigInteger serial = new BigInteger(Arrays.copyOfRange(pkcs7, serialNo.cstart, serialNo.end));
        Der digestAlg = sid.next(SEQUENCE);
        pos = digestAlg.next(-1);
        Der authAttrs = null;
        // Authenticated attributes are optional; when present they, not the signature file, are
        // what the signature covers.
        if (pos.tag == CONTEXT_0) {
            authAttrs = pos;
            pos = pos.next(-1);
        }
        Der encAlg = pos;
        if (encAlg.tag != SEQUENCE) {
            throw new IOException("Malformed PKCS#7 SignerInfo");
        }
        Der encDigest = encAlg.next(OCTET_STRING);

        X509Certificate signer = null;
        for (int i = 0; i < certs.size(); i++) {
            X509Certificate c = (X509Certificate) certs.get(i);
            if (c.getIssuerX500Principal().equals(issuerName) && c.getSerialNumber().equals(serial)) {
                signer = c;
                break;
            }
        }
        if (signer == null) {
            throw new CertificateException("Signer certificate not found in the PKCS#7 block");
        }

        // Both names come from the algorithm OIDs; an unknown OID throws IOException before any
        // signature work starts.
        String digestName = digestName(digestAlg.first(OID).oid());
        String sigName = signatureName(digestName, encAlg.first(OID).oid());
        Signature sig = Signature.getInstance(sigName);
        sig.initVerify(signer.getPublicKey());
        if (authAttrs == null) {
            sig.update(sf, sfOff, sfLen);
        } else {
            byte[] expected = null;
            // If the message digest attribute appears more than once, the last one seen is the
            // value compared.
            for (Der attr = authAttrs.first(-1); attr != null; attr = attr.nextOrNull()) {
                Der type = attr.first(OID);
                Der value = type.next(SET).first(-1);
                String attrType = type.oid();
                if (OID_MESSAGE_DIGEST.equals(attrType)) {
                    if (value.tag != OCTET_STRING) {
                        throw new IOException("Malformed message digest attribute");
                    }
                    expected = Arrays.copyOfRange(pkcs7, value.cstart, value.end);
                } else if (OID_CONTENT_TYPE.equals(attrType) && !OID_DATA.equals(value.oid())) {
                    throw new SignatureException("Signed content is not data");
                }
            }
            if (expected == null) {
                throw new SignatureException("Message digest attribute missing");
            }
            MessageDigest md = MessageDigest.getInstance(digestName);
            md.update(sf, sfOff, sfLen);
            if (!MessageDigest.isEqual(expected, md.digest())) {
                throw new SignatureException("Signature file digest does not match");
            }
            // The signature covers the attributes encoded as a SET, not with their [0] tag.
            byte[] attrs = Arrays.copyOfRange(pkcs7, authAttrs.start, authAttrs.end);
            // Only the tag byte is replaced (0xA0 becomes 0x31); the length bytes and contents
            // stay as signed, since implicit tagging changes nothing else.
            attrs[0] = (byte) SET;
            sig.update(attrs);
        }
        // The OCTET STRING contents are the raw signature bytes handed to Signature.verify.
        if (!sig.verify(Arrays.copyOfRange(pkcs7, encDigest.cstart, encDigest.end))) {
            throw new SignatureException("Signature does not verify");
        }

        List chain = new ArrayList(certs.size());
        X509Certificate cur = signer;
        chain.add(cur);
        // The walk ends at a certificate whose issuer equals its subject, or when no unused
        // certificate in the block has the needed subject; the contains test stops cycles between
        // certificates.
        while (!cur.getIssuerX500Principal().equals(cur.getSubjectX500Principal())) {
            X509Certificate issuerCert = null;
            for (int i = 0; i < certs.size(); i++) {
                X509Certificate c = (X509Certificate) certs.get(i);
                if (!chain.contains(c) && c.getSubjectX500Principal().equals(cur.getIssuerX500Principal())) {
                    issuerCert = c;
                    break;
                }
            }
            if (issuerCert == null) {
                break;
            }
            chain.add(cur = issuerCert);
        }
        signerCert = signer;
        signerCertChain = new Certificate[chain.size()];
        chain.toArray(signerCertChain);
        certChain = new String[signerCertChain.length];
        for (int i = 0; i < certChain.length; i++) {
            certChain[i] = ((X509Certificate) signerCertChain[i]).getSubjectDN().getName();
        }
    }

    private static String digestName(String oid) throws IOException {
        if ("1.2.840.113549.2.5".equals(oid)) {
            return "MD5";
        } else if ("1.3.14.3.2.26".equals(oid)) {
            return "SHA-1";
        } else if ("2.16.840.1.101.3.4.2.4".equals(oid)) {
            return "SHA-224";
        } else if ("2.16.840.1.101.3.4.2.1".equals(oid)) {
            return "SHA-256";
        } else if ("2.16.840.1.101.3.4.2.2".equals(oid)) {
            return "SHA-384";
        } else if ("2.16.840.1.101.3.4.2.3".equals(oid)) {
            return "SHA-512";
        }
        throw new IOException("Unsupported digest algorithm " + oid);
    }

    /**
     * The encryption algorithm is either the key algorithm (rsaEncryption, dsa, ecPublicKey) or a
     * full signature algorithm; in both cases the digest comes from the digest algorithm.
     */
    private static String signatureName(String digestName, String oid) throws IOException {
        // Ed25519 and Ed448 name complete algorithms, so they return at once and ignore
        // digestName.
        String keyAlg;
        if ("1.3.101.112".equals(oid)) {
            return "Ed25519";
        } else if ("1.3.101.113".equals(oid)) {
            return "Ed448";
        } else if (oid.startsWith("1.2.840.113549.1.1.")
                && Arrays.asList(new String[] {"1", "4", "5", "11", "12", "13", "14"}).contains(oid.substring(19))) {
            keyAlg = "RSA";
        } else if ("1.2.840.10040.4.1".equals(oid) || "1.2.840.10040.4.3".equals(oid)
                || oid.startsWith("2.16.840.1.101.3.4.3.")) {
            keyAlg = "DSA";
        } else if ("1.2.840.10045.2.1".equals(oid) || oid.startsWith("1.2.840.10045.4.")) {
            keyAlg = "ECDSA";
        } else {
            throw new IOException("Unsupported signature algorithm " + oid);
        }
        // The hyphen is dropped to form the JCA name: SHA-256 with RSA gives "SHA256withRSA", and
        // MD5 with DSA gives "MD5withDSA".
        return digestName.replace("-", "") + "with" + keyAlg;
    }

    /**
     * A DER element (tag, length, contents) inside a byte array: start is the tag, cstart the first
     * content byte and end the byte after the element. limit is the end of the enclosing element.
     */
    private static final class Der {
        final byte[] buf;
        final int tag;
        final int start;
        final int cstart;
        final int end;
        final int limit;

        private Der(byte[] buf, int start, int limit) throws IOException {
            // At least a tag byte and one length byte must fit before limit.
            if (start + 2 > limit) {
                throw new IOException("Truncated PKCS#7 block");
            }
            this.buf = buf;
            this.start = start;
            this.limit = limit;
            tag = buf[start] & 0xFF;
            // Low five bits all set mark the multi-byte tag form, which this reader does not
            // parse.
            if ((tag & 0x1F) == 0x1F) {
                throw new IOException("Unsupported DER tag");
            }
            int p = start + 1;
            int l = buf[p++] & 0xFF;
            // Long form: the low seven bits count the length bytes. For 30 82 01 0A, n is 2, l
            // becomes 0x010A = 266, cstart is start + 4 and end is cstart + 266.
            if (l > 0x80) {
                int n = l & 0x7F;
                if (n > 4 || p + n > limit) {
                    throw new IOException("Bad DER length");
                }
                l = 0;
                for (int i = 0; i < n; i++) {
                    l = (l << 8) | (buf[p++] & 0xFF);
                }
            } else if (l == 0x80) {
                throw new IOException("Indefinite length encoding not supported");
            }
            // Four length bytes can overflow into a negative int, and comparing against limit - p
            // avoids overflow in p + l; either way the element must end inside its parent.
            if (l < 0 || l > limit - p) {
                throw new IOException("Bad DER length");
            }
            cstart = p;
            end = p + l;
        }

        static Der read(byte[] buf, int start, int limit, int expectedTag) throws IOException {
            return check(new Der(buf, start, limit), expectedTag);
        }

        private static Der check(Der d, int expectedTag) throws IOException {
            if (expectedTag != -1 && d.tag != expectedTag) {
                throw new IOException("Unexpected DER tag " + Integer.toHexString(d.tag));
            }
            return d;
        }

        /** First element of the contents; expectedTag -1 accepts any tag. */
        Der first(int expectedTag) throws IOException {
            return read(buf, cstart, end, expectedTag);
        }

        /** The element that follows this one in the enclosing element. */
        Der next(int expectedTag) throws IOException {
            return read(buf, end, limit, expectedTag);
        }

        Der nextOrNull() throws IOException {
            // Returns null exactly when this element ends at the parent's limit, which lets
            // callers loop over all children.
            return end < limit ? new Der(buf, end, limit) : null;
        }

        /** Dotted form of an OBJECT IDENTIFIER; null for any other element. */
        String oid() {
            if (tag != OID || end == cstart) {
                return null;
            }
            StringBuffer sb = new StringBuffer();
            long v = 0;
            boolean firstArc = true;
            for (int i = cstart; i < end; i++) {
                // Each OID arc is base-128 with bit 7 set on every byte but the last; for 0x86
                // 0x48, v is (6 << 7) | 0x48 = 840.
                v = (v << 7) | (buf[i] & 0x7F);
                if ((buf[i] & 0x80) == 0) {
                    if (firstArc) {
                        // The first encoded value packs two arcs as 40 * a + b, where a is at most
                        // 2; for 42 this gives a = 1 and "1.2".
                        int a = v < 40 ? 0 : v < 80 ? 1 : 2;
                        sb.append(a).append('.').append(v - 40 * a);
                        firstArc = false;
                    } else {
                        sb.append('.').append(v);
                    }
                    v = 0;
                }
            }
            return sb.toString();
        }
    }
}
