package quatetix.saas.mobileshield.sdk.business.utils;

import static org.junit.Assert.assertArrayEquals;

import java.util.Arrays;

import org.junit.Test;

public class EcSignatureTest {
    @Test
    public void rawSurvivesDerAndBackWhenRIsShort() throws Exception {
        byte[] raw = new byte[64];
        Arrays.fill(raw, 1, 32, (byte) 0x9c); // r: a leading zero byte, then 31 bytes
        Arrays.fill(raw, 32, 64, (byte) 0xa5); // s: top bit set
        byte[] der = EcSignature.fromRaw(raw).toDer();
        assertArrayEquals(raw, EcSignature.fromDer(der).toRaw());

        byte[] shortRaw = new byte[64];
        Arrays.fill(shortRaw, 2, 32, (byte) 0x11); // r and s two bytes short: 66 bytes of DER
        Arrays.fill(shortRaw, 34, 64, (byte) 0x22);
        assertArrayEquals(shortRaw, EcSignature.fromDer(EcSignature.fromRaw(shortRaw).toDer()).toRaw());
    }
}
