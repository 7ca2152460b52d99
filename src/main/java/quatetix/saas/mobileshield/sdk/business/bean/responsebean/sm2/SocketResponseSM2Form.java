package quatetix.saas.mobileshield.sdk.business.bean.responsebean.sm2;

import quatetix.saas.mobileshield.sdk.business.bean.responsebean.SocketResponseForm;

/**
 * The business channel's answer to an SM2 certificate operation.
 */
public class SocketResponseSM2Form extends SocketResponseForm {
}
