/*
 * Enumerates the strings that the signing code relies on: names for random generation, cipher
 * transformations, signatures and digests, dotted object identifiers, and a provider name and a
 * keystore name. Each constant wraps one string, which GetContent reads back; for example,
 * GM_OID_SM2_Sign.GetContent() gives "1.2.156.10197.1.301.1".
 */
package com.example.hncamobilecert;

public enum AlgConstant {

    /*****************************  随机数生成算法 **********************************************/

    CTI_True_Random("TrueRandom"),

    CTI_Random_RSA("RandomRSA"),

    CTI_Random_RSAPubKey("RandomRSAPubKey"),

    CTI_Random_SM2("RandomSM2"),

    CTI_Random_SM2PubKey("RandomSM2PubKey"),

    CTI_Random_SM1("RandomSM1"),

    CTI_Random_SM1InnerKey("RandomSM1InnerKey"),

    /*****************************  分组对称加密算法 **********************************************/
    CTI_SM1("SM1"),

    //ECB/NOPADDING模式(算法长度必须是128位的整数倍)
    CTI_SM1_ECB_NOPADDING("SM1/ECB/NOPADDING"),

    //ECB/PKCS5PADDING模式
    CTI_SM1_ECB_PKCS5PADDING("SM1/ECB/PKCS5PADDING"),

    //CBC/NOPADDING模式(算法长度必须是128位的整数倍)
    CTI_SM1_CBC_NOPADDING("SM1/CBC/NOPADDING"),

    //CBC/PKCS5PADDING模式
    CTI_SM1_CBC_PKCS5PADDING("SM1/CBC/PKCS5PADDING"),


    //SM2算法
    CTI_SM2("SM2"),

    //国密证书签名算法
    CTI_SM3_With_SM2("SM3WithSM2"),

    //RSA算法
    CTI_RSA("RSA"),

    /**
     * Signature names join a digest name and a key algorithm with "With", so SHA256 and RSA give
     * "SHA256WithRSA".
     */
    CTI_SHA1_With_RSA("SHA1WithRSA"),
    CTI_SHA256_With_RSA("SHA256WithRSA"),
    CTI_SHA512_With_RSA("SHA512WithRSA"),
    CTI_SM3_With_RSA("SM3WithRSA"),

    //摘要算法
    CTI_SHA1("SHA1"),
    CTI_SHA256("SHA256"),
    CTI_SHA512("SHA512"),
    CTI_SM3("SM3"),


    /*****************   OID  **********************************************/
    //SHA1
    GM_OID_SHA1("1.3.14.3.2.26"),
    GM_OID_SHA256("2.16.840.1.101.3.4.2.1"),
    GM_OID_SHA512("2.16.840.1.101.3.4.2.3"),

    //SM2 sign
    GM_OID_SM2_Sign("1.2.156.10197.1.301.1"),
    /**
     * HNCAP7SignStructure puts this identifier, not GM_OID_SM3, in both of its digest algorithm
     * fields.
     */
    GM_OID_SM3_With_PK("1.2.156.10197.1.401.2"),
    //SM3
    GM_OID_SM3("1.2.156.10197.1.401"),


    //SM2 P7 data
    GM_OID_SM2_P7_Data("1.2.156.10197.6.1.4.2.1"),
    //SM2 P7 signedData
    GM_OID_SM2_P7_SignedData("1.2.156.10197.6.1.4.2.2"),

    //RSA P7 signedData
    GM_OID_RSA_P7_SignedData("1.2.840.113549.1.7.2"),
    GM_OID_RSA_SHA1RSA("1.2.840.113549.1.1.5"),
    GM_OID_RSA_SHA256RSA("1.2.840.113549.1.1.11"),
    GM_OID_RSA_SHA512RSA("1.2.840.113549.1.1.13"),
    GM_OID_RSA_SM3RSA("1.2.156.10197.1.504"),

    //国密SM2Sign with SM3
    GM_OID_SM2_SM3SM2("1.2.156.10197.1.501"),


    //FishermanJCE Provider
    CTI_FM_Provider("FishermanJCE"),
    //FMKS
    CTI_FM_KS("FMKS");


    /**
     * Only the constructor assigns it, and no method changes it afterwards.
     */
    private String content;
    AlgConstant(String content) {
        this.content = content;
    }

    /**
     * Returns the string exactly as it is written in the constant's declaration.
     */
    public String GetContent() {
        return content;
    }
}
