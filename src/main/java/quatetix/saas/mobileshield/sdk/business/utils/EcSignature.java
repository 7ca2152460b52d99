package quatetix.saas.mobileshield.sdk.business.utils;

import a.c.a.a1;
import a.c.a.j0;
import a.c.a.l;
import a.c.a.r0;
import a.c.a.u0;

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
        // Only DER input of 70 to 72 bytes is accepted; null or any other length throws.
        if (derSign != null && (derSign.length <= 72 && derSign.length >= 70)) {
            a.c.a.e asn1 = new a.c.a.e(derSign);
            u0 der= null;
            try {
                der = asn1.o();
            } catch (IOException e) {
                // A parse IOException leaves der null, so the method returns null below instead of
                // throwing.
                e.printStackTrace();
            }
            l TestScore = (l) der;
            if (TestScore == null) return null;
            Enumeration e = TestScore.g();
            r0 m1, m2;
            // The first two elements become r and s in that order, and each must be an r0 or the
            // call throws. Any later elements are ignored.
            Object _m1 = e.nextElement();
            if (_m1 instanceof r0) {
                m1 = (r0) _m1;
            } else {
                throw new Exception("mR error");
            }

            Object _m2 = e.nextElement();
            if (_m2 instanceof r0) {
                m2 = (r0) _m2;
            } else {
                throw new Exception("mS error");
            }
            return new EcSignature(m1.h(), m2.h());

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
            BigInteger m1 = a.d.a.c.e.a(pr);
            BigInteger  m2 = a.d.a.c.e.a(ps);

            return new EcSignature(m1, m2);

        }else{
            throw new Exception("format error");
        }
    }
    public byte[] toDer() {
        r0 dr = new r0(r);
        r0 ds = new r0(s);
        j0 v1 = new a.c.a.d();
        v1.a(dr);
        v1.a(ds);

        a1 dersequence=new a1(v1);

        return dersequence.d();
    }
    public byte[] toRaw() {
        byte[] pr=a.d.a.c.e.a(r) ,ps=a.d.a.c.e.a(s);
        byte[]  out =new byte[64];
        // Only the first 32 bytes of each converted part are copied, and a shorter array makes
        // arraycopy throw.
        System.arraycopy(pr,0,out,0,32);
        System.arraycopy(ps,0,out,32,32);
        return out;
    }
}
