/*
 * Callback for loginYS that receives a LoginReturnDataBean on success, or an error code string
 * otherwise.
 */
package quatetix.saas.mobileshield.sdk.postinfo.listener;

import quatetix.saas.mobileshield.sdk.postinfo.bean.LoginReturnDataBean;

public interface ILoginReturnYSListener extends IBaseListener{

    public void onSuccess(LoginReturnDataBean loginReturnDataBean);

    @Override
    void onError(String errorcode);

}
