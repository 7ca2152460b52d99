/*
 * Callback pair reporting either a string result or a string failure reason.
 */
package quatetix.saas.mobileshield.sdk.business.listener;

public interface BaseListener {
    void onSuccess(String result);

    void onError(String reason);
}
