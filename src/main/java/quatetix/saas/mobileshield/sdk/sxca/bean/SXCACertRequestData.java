package quatetix.saas.mobileshield.sdk.sxca.bean;

import quatetix.saas.mobileshield.sdk.cert.base.bean.BaseRequestData;

/**
 * The operation-specific part of an SXCA certificate request.
 */
public class SXCACertRequestData extends BaseRequestData {
    public String serialNumber;
    public String delayCertType;
    public String dn;
}
