/*
 * Error callback shared by listeners; receives a code or message string.
 */
package quatetix.saas.mobileshield.sdk.postinfo.listener;

public interface IBaseListener {
    void onError(String errorcode);
}
