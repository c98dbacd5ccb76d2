package com.zalnoren.mbs.impl.framework.module.certmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.security.SignatureException;

import org.junit.Test;

/**
 * SIGNER.SF and SIGNER.RSA are the signature of a jar signed by jarsigner with a key whose
 * certificate was issued by a test CA; the block holds both certificates.
 */
public class PKCS7ProcessorTest {

    private byte[] read(String name) throws Exception {
        InputStream in = getClass().getResourceAsStream(name);
        try {
            return in.readAllBytes();
        } finally {
            in.close();
        }
    }

    @Test
    public void signatureBlockIsVerifiedAgainstTheSignatureFile() throws Exception {
        byte[] sf = read("SIGNER.SF");
        byte[] block = read("SIGNER.RSA");
        // The block sits at offset 3 in a larger array, so the constructor must honour offset and
        // length rather than start at index 0.
        byte[] padded = new byte[block.length + 3];
        System.arraycopy(block, 0, padded, 3, block.length);

        PKCS7Processor pp = new PKCS7Processor(padded, 3, block.length, sf, 0, sf.length);
        // The chain lists the signer first, then the CA that issued it.
        assertArrayEquals(new String[] {"CN=Test Signer, O=Test", "CN=Test CA, O=Test"}, pp.certChain);
        assertSame(pp.signerCert, pp.signerCertChain[0]);

        // One bit flipped near the end of the signature file means the block no longer matches it,
        // and construction must throw SignatureException.
        sf[sf.length - 10] ^= 1;
        try {
            new PKCS7Processor(block, 0, block.length, sf, 0, sf.length);
            fail("a changed signature file was accepted");
        } catch (SignatureException expected) {
        }
    }
}
