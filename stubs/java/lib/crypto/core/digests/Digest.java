/*
 * Replacement for the outside crypto library lib.crypto.core: a SHA-256 digest that hands on
 * to BouncyCastle.
 */
package lib.crypto.core.digests;

import org.bouncycastle.crypto.digests.SHA256Digest;

public class Digest {
    private final SHA256Digest digest = new SHA256Digest();

    public void update(byte[] in, int offset, int length) {
        digest.update(in, offset, length);
    }

    public int doFinal(byte[] out, int offset) {
        return digest.doFinal(out, offset);
    }
}
