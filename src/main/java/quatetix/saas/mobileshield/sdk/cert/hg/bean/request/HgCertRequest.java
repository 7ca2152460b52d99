/*
 * Carries the string fields for an hg certificate request on top of CertRequest: institution code,
 * client and app type, operator name, request serial number, and identity document fields.
 */
package quatetix.saas.mobileshield.sdk.cert.hg.bean.request;

import quatetix.saas.mobileshield.sdk.cert.base.bean.CertRequest;

public class HgCertRequest extends CertRequest {
    public String unitedNo; //机构统一码
    public String clientType; //客户端类型
    public String appType; //应用类型
    public String opName;
    public String seqNumber;//申请流水号
    public String cardType;//证件类型
    public String idType;//证件类型
    public String idNumber;//证件号码
}
