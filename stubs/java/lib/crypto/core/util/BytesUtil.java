/*
 * Replacement for the outside crypto library lib.crypto.core: hex encoding, handed on to
 * BouncyCastle.
 */
package lib.crypto.core.util;

import org.bouncycastle.util.encoders.Hex;

public class BytesUtil {
    public static String encode(byte[] data) {
        return Hex.toHexString(data);
    }
}
