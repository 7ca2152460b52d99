/*
 * Request data for a delay operation: the certificate's serial number and the delay type.
 */
package quatetix.saas.mobileshield.sdk.cert.zjbx.bean.request;

import quatetix.saas.mobileshield.sdk.cert.base.bean.BaseRequestData;

public class DelayCertDateRequestData extends BaseRequestData {
    public String delayCertType;
    public String serialNumber;
}
