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

/**
 * Holds the two signature parts r and s. It converts between DER and a 64-byte raw form made of
 * two 32-byte halves.
 */
public class EcSignature {
    private BigInteger r ;
    private BigInteger s;
    /**
     * Both parts are required, and a null part rejects the signature.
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
                // A parse IOException leaves der null, so the method returns null below instead of
                // throwing.
                e.printStackTrace();
            }
            ASN1Sequence TestScore = (ASN1Sequence) der;
            if (TestScore == null) return null;
            Enumeration e = TestScore.getObjects();
            ASN1Integer m1, m2;
            // The first two elements become r and s in that order, and each must be an r0 or the
            // call throws. Any later elements are ignored.
            Object _m1 = e.nextElement();
            if (_m1 instanceof ASN1Integer) {
                m1 = (ASN1Integer) _m1;
            } else {
                throw new Exception("mR error");
            }

            Object _m2 = e.nextElement();
            if (_m2 instanceof ASN1Integer) {
                m2 = (ASN1Integer) _m2;
            } else {
                throw new Exception("mS error");
            }
            return new EcSignature(m1.getValue(), m2.getValue());

        }else{
            throw new Exception("format error");
        }
    }
    public static EcSignature fromRaw(byte[] derSign) throws Exception {
        // Raw input must be exactly 64 bytes: r in the first 32, s in the last 32.
        if (derSign != null && ( derSign.length == 64 )) {

            byte[]  pr=new byte[32],ps=new byte[32];
            System.arraycopy(derSign,0,pr,0,32);
            System.arraycopy(derSign,32,ps,0,32);
            BigInteger m1 = BigIntegers.fromUnsignedByteArray(pr);
            BigInteger  m2 = BigIntegers.fromUnsignedByteArray(ps);

            return new EcSignature(m1, m2);

        }else{
            throw new Exception("format error");
        }
    }
    public byte[] toDer() throws IOException {
        ASN1Integer dr = new ASN1Integer(r);
        ASN1Integer ds = new ASN1Integer(s);
        ASN1EncodableVector v1 = new ASN1EncodableVector();
        v1.add(dr);
        v1.add(ds);

        DERSequence dersequence=new DERSequence(v1);

        return dersequence.getEncoded();
    }
    public byte[] toRaw() {
        byte[] pr=BigIntegers.asUnsignedByteArray(32, r) ,ps=BigIntegers.asUnsignedByteArray(32, s);
        byte[]  out =new byte[64];
        System.arraycopy(pr,0,out,0,32);
        System.arraycopy(ps,0,out,32,32);
        return out;
    }
}
