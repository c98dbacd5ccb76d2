package com.zalnoren.mbs.impl.framework.module.certmanager;

/**
 * One signature of a signed jar: the signature file (.SF) and the PKCS#7 block (.RSA/.DSA) that
 * share the signer name. The nodes form a singly linked list.
 */
final class CertHelper {

    String sigName;

    byte[] sfBytes;

    byte[] pkcs7Bytes;

    CertHelper next;

    private CertHelper(String sigName, CertHelper next) {
        this.sigName = sigName;
        this.next = next;
    }

    /**
     * Returns the new head of the list, which is the node for sigName: an existing node is moved to
     * the front, otherwise a new one is put there. Every other node stays reachable through next.
     */
    static CertHelper add(CertHelper head, String sigName) {
        CertHelper prev = null;
        for (CertHelper cur = head; cur != null; prev = cur, cur = cur.next) {
            // Names match ignoring case, so signer names that differ only in case share one node.
            if (cur.sigName.equalsIgnoreCase(sigName)) {
                // The node is already the head, so the list is unchanged.
                if (prev == null) {
                    return cur;
                }
                // Unlinks the node and puts it in front of the old head; no other node is lost.
                prev.next = cur.next;
                cur.next = head;
                return cur;
            }
        }
        return new CertHelper(sigName, head);
    }
}
