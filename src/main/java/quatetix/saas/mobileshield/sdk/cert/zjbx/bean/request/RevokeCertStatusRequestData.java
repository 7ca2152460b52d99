/*
 * Request data naming the certificate to revoke by its serial number.
 */
package quatetix.saas.mobileshield.sdk.cert.zjbx.bean.request;

import quatetix.saas.mobileshield.sdk.cert.base.bean.BaseRequestData;

public class RevokeCertStatusRequestData extends BaseRequestData {
    public String serialNumber;
}
