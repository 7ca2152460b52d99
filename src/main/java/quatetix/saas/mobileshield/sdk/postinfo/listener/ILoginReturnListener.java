package quatetix.saas.mobileshield.sdk.postinfo.listener;

/**
 * Success carries no data; PostModelimpl drops the parsed answer before calling it.
 */
public interface ILoginReturnListener extends IBaseListener {
    void onSuccess();
}
