package com.zalnoren.mbs.impl.framework.module.certmanager;

/**
 * Base64 coding of the digest values in jar manifests and signature files.
 */
final class Base64 {

    private Base64() {
    }

    /**
     * @throws IllegalArgumentException if data is not valid Base64
     */
    static byte[] decode(byte[] data) {
        // The basic decoder rejects line breaks and any character outside the Base64 alphabet.
        return java.util.Base64.getDecoder().decode(data);
    }

    static byte[] encode(byte[] data) {
        return java.util.Base64.getEncoder().encode(data);
    }
}
