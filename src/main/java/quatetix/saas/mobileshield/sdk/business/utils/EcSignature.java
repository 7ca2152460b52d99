/*
 * Converts a signature made of two integers, r and s, between two byte forms. One form is a DER
 * SEQUENCE of two INTEGERs. The other is a fixed 64 bytes holding r and then s, each as a 32-byte
 * unsigned big-endian number. The factories parse either form, and toDer and toRaw write either
 * form back out.
 */
package quatetix.saas.mobileshield.sdk.business.utils;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.util.BigIntegers;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Enumeration;

public class EcSignature {
    private BigInteger r ;
    private BigInteger s;
    /**
     * A null part throws here, so every instance has both r and s set and the encoders need no
     * checks.
     */
    private EcSignature(BigInteger r, BigInteger s) throws Exception{
        if(r!=null && s!=null) {
            this.r = r;
            this.s = s;
        } else {
            throw new Exception("format error");
        }
    }

    public static EcSignature fromDer(byte[] derSign) throws Exception {
        // Only DER input of up to 72 bytes is accepted; null or a longer input throws.
        if (derSign != null && derSign.length <= 72) {
            ASN1InputStream asn1 = new ASN1InputStream(derSign);
            ASN1Primitive der= null;
            try {
                der = asn1.readObject();
            } catch (IOException e) {
                // A read failure is only printed and leaves der null, as does input with no object
                // at all. The null cast then makes the method return null instead of throwing.
                e.printStackTrace();
            }
            // A top object that is not a SEQUENCE throws ClassCastException here. A sequence with
            // fewer than two elements throws NoSuchElementException at nextElement.
            ASN1Sequence sequence = (ASN1Sequence) der;
            if (sequence == null) return null;
            Enumeration elements = sequence.getObjects();
            ASN1Integer rInteger, sInteger;
            // The first two elements become r and s in that order, and each must be an ASN1Integer or
            // the call throws. Any later elements are ignored.
            Object rElement = elements.nextElement();
            if (rElement instanceof ASN1Integer) {
                rInteger = (ASN1Integer) rElement;
            } else {
                throw new Exception("mR error");
            }

            Object sElement = elements.nextElement();
            if (sElement instanceof ASN1Integer) {
                sInteger = (ASN1Integer) sElement;
            } else {
                throw new Exception("mS error");
            }
            return new EcSignature(rInteger.getValue(), sInteger.getValue());

        }else{
            throw new Exception("format error");
        }
    }
    public static EcSignature fromRaw(byte[] rawSign) throws Exception {
        if (rawSign != null && ( rawSign.length == 64 )) {

            // Bytes 0-31 become r and bytes 32-63 become s, each read as unsigned, so a leading
            // 0x80 byte still gives a positive value.
            byte[]  pr=new byte[32],ps=new byte[32];
            System.arraycopy(rawSign,0,pr,0,32);
            System.arraycopy(rawSign,32,ps,0,32);
            BigInteger rValue = BigIntegers.fromUnsignedByteArray(pr);
            BigInteger  sValue = BigIntegers.fromUnsignedByteArray(ps);

            return new EcSignature(rValue, sValue);

        }else{
            throw new Exception("format error");
        }
    }
    public byte[] toDer() throws IOException {
        ASN1Integer dr = new ASN1Integer(r);
        ASN1Integer ds = new ASN1Integer(s);
        ASN1EncodableVector vector = new ASN1EncodableVector();
        vector.add(dr);
        vector.add(ds);

        DERSequence dersequence=new DERSequence(vector);

        return dersequence.getEncoded();
    }
    public byte[] toRaw() {
        // Each value is left-padded with zeros to exactly 32 bytes, so r = 1 becomes 31 zero bytes
        // and then 0x01. A value that needs more than 32 bytes makes BigIntegers throw.
        byte[] pr=BigIntegers.asUnsignedByteArray(32, r) ,ps=BigIntegers.asUnsignedByteArray(32, s);
        byte[]  out =new byte[64];
        System.arraycopy(pr,0,out,0,32);
        System.arraycopy(ps,0,out,32,32);
        return out;
    }
}
