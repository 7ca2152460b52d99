/*
 * Callback contract for a socket exchange: onSuccess takes the result, onError the error data.
 */
package quatetix.saas.mobileshield.sdk.business.listener;

import quatetix.saas.mobileshield.sdk.business.bean.responsebean.SocketResponseForm;

public interface SocketCallback {

	void onSuccess(Object result);

	void onError(SocketResponseForm.SocketResponseData errorResult);

}
