/*
 * Callback pair for login and eseal: a result string or error code.
 */
package quatetix.saas.mobileshield.sdk.sxca.listener;

public interface LoginReturnListener {
    void onSuccess(String result);

    void onError(String errorCode);
}
