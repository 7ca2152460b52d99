/*
 * Holds a PKCS#7 signature built with SM2/SM3 identifiers, together with Base64 text of its source
 * data, signer certificate and signature value. getInstanceAttach builds it from raw bytes. It
 * parses the signature and the certificate, assembles a SignerInfo, and builds a SignedData that
 * embeds the source data. It then wraps these under an outer sequence whose first element is the
 * SignedData identifier. getEncoded serialises the stored root. The constructor sets every field,
 * and none of them changes afterwards.
 */
package com.example.hncamobilecert;

import android.util.Base64;
import android.util.Log;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DLSequence;
import org.bouncycastle.cert.X509CertificateHolder;

public class HNCAP7SignStructure {
    /**
     * Base64 text of the embedded source data. getInstanceAttach encodes it with Base64.DEFAULT,
     * so it contains line breaks.
     */
    private final String srcStr;
    //Base64编码后的签名证书
    private final String certStr;
    /**
     * Base64编码后的签名值
     */
    private final String signature;
    //签名算法，国密为SM3withSM2
    private final String strSigAlg;
    /**
     * The outer sequence: a content type identifier followed by the [0]-tagged SignedData.
     * getEncoded returns null when this is null.
     */
    private final ASN1Sequence rootSequence;
    /**
     * getInstanceAttach always sets this to true, because it places the source data inside the
     * structure.
     */
    private final boolean isAttach;

    public String getStrSigAlg() {
        return strSigAlg;
    }

    /**
     * Base64编码后的待签名数据
     */
    public String getSrcStr() {
        return srcStr;
    }

    /**
     * Base64编码后的签名证书
     */
    public String getCertStr() {
        return certStr;
    }

    /**
     * Base64编码后的签名值
     */
    public String getSignature() {
        return signature;
    }

    /**
     * Pkcs7签名结构的根ASN1Sequence
     */
    public ASN1Sequence getRootSequence() {
        return rootSequence;
    }

    /**
     * 是否为附加签名
     *
     * @return true为附加签名，false为分离签名
     */
    public boolean isAttach() {
        return isAttach;
    }

    /**
     * @param srcStr    Base64编码后的待签名数据
     * @param certStr   Base64编码后的签名证书
     * @param signature Base64编码后的签名值
     */
    public HNCAP7SignStructure(String srcStr, String certStr, String signature, ASN1Sequence rootSequence, String strSigAlg, boolean isAttach) {
        // Stores the arguments as given and does no validation.
        this.certStr = certStr;
        this.srcStr = srcStr;
        this.signature = signature;
        this.rootSequence = rootSequence;
        this.isAttach = isAttach;
        this.strSigAlg = strSigAlg;
    }

    /**
     * 创建附加签名对象
     *
     * @param srcByte    源数据
     * @param signByte   签名值
     * @param signerCert 签名证书
     * @return 签名对象
     */
    public static HNCAP7SignStructure getInstanceAttach(byte[] srcByte, byte[] signByte, byte[] signerCert) {
        try {    //s---解析签名结构
            // The signature must be an ASN.1 SEQUENCE. It is parsed here only so it can be
            // re-encoded into the octet string below. A malformed encoding throws IOException, and
            // the method then returns null.
            ASN1Sequence signDataInfo = (ASN1Sequence) ASN1Sequence.fromByteArray(signByte);
            //e---解析签名结构
            X509CertificateHolder certHolder = new X509CertificateHolder(signerCert);
            //s----生成签名者信息
            //颁发者序列
            // (1)issuerAndSerialNumber::= SEQUENCE { //1处
            //				issuer Name,//2处
            //				SerialNumber INTEGER,}//2处
            DLSequence issue = (DLSequence) DLSequence.fromByteArray(certHolder.getIssuer().getEncoded());
            //序列号
            byte[] serialNum = certHolder.getSerialNumber().toByteArray();
            // toByteArray gives the two's-complement big-endian form, so the ASN1Integer keeps the
            // same value. A serial number whose high bit is set carries a leading zero byte, which
            // keeps it positive.
            ASN1Integer serial = new ASN1Integer(serialNum);
            //签名证书，[0]标记
            DERTaggedObject certificates = new DERTaggedObject(0, (DLSequence) DLSequence.fromByteArray(signerCert));
            //组织issuerAndSerialNumber
            DERSequence issueSerialSeq = new DERSequence(new ASN1Encodable[]{issue, serial});
            //hash算法标识，国密SM3
            DERSequence alg = new DERSequence(new ASN1Encodable[]{new ASN1ObjectIdentifier(AlgConstant.GM_OID_SM3_With_PK.GetContent()), DERNull.INSTANCE});
            //签名算法标识
            DERSequence signAlg = new DERSequence(new ASN1Encodable[]{new ASN1ObjectIdentifier(AlgConstant.GM_OID_SM2_Sign.GetContent()), DERNull.INSTANCE});
            //签名值
            DEROctetString signature = new DEROctetString(signDataInfo.getEncoded());

            //组织SignerInfo
            DERSequence signerInfo = new DERSequence(new ASN1Encodable[]{
                    new ASN1Integer(1L),
                    issueSerialSeq,//cms中的signerIdentifier（1处）
                    alg,
                    signAlg,
                    signature
            });
            //e----签名者信息
            //s----生成签名数据信息
            DERSet signerInfos = new DERSet(signerInfo);//cms中signData中的signerInfos
            //组织摘要算法标识集合
            DERSet digestAlgorithmIdentifiers = new DERSet(new DERSequence(new ASN1Encodable[]{
                    new ASN1ObjectIdentifier(AlgConstant.GM_OID_SM3_With_PK.GetContent()), DERNull.INSTANCE}));
            //组织ContentInfo
            DERSequence contentInfo = new DERSequence(new ASN1Encodable[]{new ASN1ObjectIdentifier(AlgConstant.GM_OID_SM2_P7_Data.GetContent()), new DERTaggedObject(0, new DEROctetString(srcByte))});

            //构建signData
            DERSequence signData = new DERSequence(new ASN1Encodable[]{
                    new ASN1Integer(1L),//version号
                    digestAlgorithmIdentifiers,
                    contentInfo,
                    certificates,
                    signerInfos
            });
            //e----签名数据信息
            //[0]标记的signData
            DERTaggedObject taggedSignData = new DERTaggedObject(0, signData);

            // The tag number 0 wraps the SignedData, and the identifier in front of it marks the
            // content as SM2 signed data.
            DLSequence rootSequence = new DLSequence(new ASN1Encodable[]{
                    new ASN1ObjectIdentifier(AlgConstant.GM_OID_SM2_P7_SignedData.GetContent()),
                    taggedSignData
            });
            //Base64编码源数据、证书和签名值
            String inData = Base64.encodeToString(srcByte, Base64.DEFAULT);
            // Base64.DEFAULT inserts line breaks, so these strings contain newlines and are not
            // single-line Base64.
            String certificate = Base64.encodeToString(signerCert, Base64.DEFAULT);
            String signatureBase64 = Base64.encodeToString(signByte, Base64.DEFAULT);
            // The algorithm label is fixed to SM3withSM2, matching the SM3 digest and SM2
            // signature identifiers used above.
            return new HNCAP7SignStructure(inData, certificate, signatureBase64, rootSequence, "SM3withSM2", true);
        } catch (IOException e) {
            // Only the IOException is logged. Execution then falls through, and the method returns
            // null instead of a structure.
            Log.d("getInstanceAttach", "getInstanceAttach: " + e);
        }
        return null;
    }

    /**
     * Serialises the root sequence to bytes. It returns null both when no root is stored and when
     * encoding throws IOException, so callers cannot tell the two cases apart.
     */
    public byte[] getEncoded() {
        if (rootSequence != null) {
            try {
                return rootSequence.getEncoded();
            } catch (IOException e) {
                return null;
            }
        }
        return null;
    }
}
