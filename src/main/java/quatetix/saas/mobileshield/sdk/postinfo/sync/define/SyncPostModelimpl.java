/*
 * Synchronous implementation that turns each call into one JSON POST to a single configured URL
 * and parses the reply into a bean class. Each public method first validates its arguments, then
 * fills a RequestInfo.Data with the shared identity fields (appId, secretKey, companyId, loginid,
 * udid). It then sets a command name and serializes the request with Gson, with HTML escaping
 * disabled. The request goes out through SyncRequest with the current headers map. Errors from
 * validation or from SyncRequest.execute propagate to the caller. The URL, identity values and
 * headers are fixed per instance, except that setHeaders can replace the headers for later
 * requests.
 */
package quatetix.saas.mobileshield.sdk.postinfo.sync.define;

import com.google.gson.GsonBuilder;

import android.content.Context;

import java.util.Map;

import quatetix.saas.R;
import quatetix.saas.mobileshield.sdk.AddressConfig;
import quatetix.saas.mobileshield.sdk.business.sync.util.SyncMobileShieldException;
import quatetix.saas.mobileshield.sdk.business.utils.BusinessLocalPublicUtils;
import quatetix.saas.mobileshield.sdk.http.CommonUtils;
import quatetix.saas.mobileshield.sdk.http.SyncRequest;
import quatetix.saas.mobileshield.sdk.postinfo.bean.CertBaseDataBean;
import quatetix.saas.mobileshield.sdk.postinfo.bean.CertInfoDataBean;
import quatetix.saas.mobileshield.sdk.postinfo.bean.InfoBaseDataBean;
import quatetix.saas.mobileshield.sdk.postinfo.bean.LoginReturnDataBean;
import quatetix.saas.mobileshield.sdk.postinfo.bean.SignInfoListDataBean;
import quatetix.saas.mobileshield.sdk.postinfo.bean.jsonbody.RequestInfo;

/**
 * 同步接口
 * 模型层
 */
public class SyncPostModelimpl implements SyncPostModel {

    /**
     * Filled from CommonUtils.getAppId(context), not from the constructor argument of the same
     * name.
     */
    private final String appId;

    private final Context context;

    private final String secretKey;

    /**
     * Holds the constructor's appId argument; every request method throws parameterIsEmptyOrNull
     * when it is empty.
     */
    private final String companyId;

    /**
     * Resolved once in the constructor; all requests go to this URL.
     */
    private String postUrl;

    /**
     * Passed to SyncRequest.setParams on every call; null unless given to the constructor or
     * setHeaders.
     */
    private Map<String, String> headers = null;

    /**
     * Checks emptiness first, so a null algType gives parameterIsEmptyOrNull rather than the
     * unsupported-type message. Then it rejects types other than RSA or SM2, and for RSA it
     * rejects lengths other than 1024 or 2048. For example, ("RSA", 512) throws "algorithm
     * length:512 and algType:RSA does not match.", while SM2 accepts any length.
     */
    @Override
    public CertBaseDataBean getCertInfo(final String loginId, final int keyLength,
            final String algType)
            throws SyncMobileShieldException {
	    if (CommonUtils.isEmpty(companyId) || CommonUtils.isEmpty(loginId) || CommonUtils
				.isEmpty(algType)) {
	        throw new SyncMobileShieldException("parameterIsEmptyOrNull");
		}
        if (!ALGORITHM_TYPE_RSA.equals(algType) && !ALGORITHM_TYPE_SM2.equals(algType)) {
            throw new SyncMobileShieldException(
                    " algType :" + algType + " does not support.");
        }
        if (ALGORITHM_TYPE_RSA.equals(algType) && (keyLength != RSA_1024
                && keyLength != RSA_2048)) {
            throw new SyncMobileShieldException(
                    "algorithm length:" + keyLength + " and algType:" + algType
                            + " does not match.");
        }
        // Data is an inner class, so it is created through this RequestInfo instance.
        RequestInfo requestInfo = new RequestInfo();
        RequestInfo.Data data = requestInfo.new Data();
        data.appId=appId;
        data.secretKey=secretKey;
        data.loginid=loginId;
        // udid is whatever BusinessLocalPublicUtils.getId returns for this context and loginId;
        // the same call appears in every request.
        data.udid= BusinessLocalPublicUtils.getId(context, loginId);
        data.companyId=companyId;
        //算法+长度
	    if(ALGORITHM_TYPE_SM2.equals(algType)){
            // The server type string carries the length only for RSA, so SM2 stays "SM2" while RSA
            // with 2048 becomes "RSA2048".
            data.type=algType;
        } else {
            //算法+长度
            data.type=algType + keyLength;
        }
        requestInfo.command = "certinfo";
        requestInfo.data = data;

            // Builds and sends the request inline, equivalent to sendRequest, and casts the parsed
            // reply to CertBaseDataBean.
            String requestBody = new GsonBuilder().disableHtmlEscaping().create().toJson(requestInfo);
			return (CertBaseDataBean) new SyncRequest(context, "post", CertBaseDataBean.class).setUrl(postUrl)
					.setBody(requestBody).setParams(headers).execute();


    }

	/**
	 * Shared transport for the other methods. It serializes the request object to JSON and POSTs
	 * it to postUrl with the current headers. It returns whatever SyncRequest.execute parsed into
	 * returnClass, and callers cast that value. Any SyncMobileShieldException from execute is not
	 * caught here.
	 */
	private Object sendRequest(Object requestBodyWithObject, Class returnClass)
			throws SyncMobileShieldException {

		String requestBody = new GsonBuilder().disableHtmlEscaping().create().toJson(requestBodyWithObject);
		return new SyncRequest(context, "post", returnClass).setUrl(postUrl)
                .setBody(requestBody).setParams(headers).execute();
	}

	/**
	 * Requires all six values plus companyId to be non-empty. The second argument is sent as
	 * passwd, and the reply is parsed as LoginReturnDataBean but discarded, so success means only
	 * that no exception was thrown.
	 */
	@Override
    public void register(String loginId, String loginPwd, String company,
            String number, String email) throws SyncMobileShieldException {
	    if (CommonUtils.isEmpty(companyId) || CommonUtils.isEmpty(loginId) || CommonUtils
				.isEmpty(loginPwd) || CommonUtils.isEmpty(company) || CommonUtils
						.isEmpty(number) || CommonUtils.isEmpty(email)) {
	        throw new SyncMobileShieldException("parameterIsEmptyOrNull");
		}
        RequestInfo requestInfo = new RequestInfo();
        RequestInfo.Data data = requestInfo.new Data();
        data.appId=appId;
        data.secretKey=secretKey;
        data.udid= BusinessLocalPublicUtils.getId(context, loginId);
        data.companyId=companyId;
        data.comname=company;
        data.phone=number;
        data.email=email;
        data.loginid=loginId;
        data.passwd=loginPwd;

        requestInfo.command = "register";
        requestInfo.data = data;
			sendRequest(requestInfo, LoginReturnDataBean.class);
    }

    /**
     * Sends only the shared identity fields under the signinfo command and returns the parsed
     * SignInfoListDataBean.
     */
    @Override
    public SignInfoListDataBean getSignInfoList(String loginId)
            throws SyncMobileShieldException {

	    if (CommonUtils.isEmpty(companyId) || CommonUtils.isEmpty(loginId)) {
	        throw new SyncMobileShieldException("parameterIsEmptyOrNull");
		}
        RequestInfo requestInfo = new RequestInfo();
        RequestInfo.Data data = requestInfo.new Data();
        data.appId=appId;
        data.secretKey=secretKey;
        data.loginid=loginId;
        data.udid= BusinessLocalPublicUtils.getId(context, loginId);
        data.companyId=companyId;

        requestInfo.command = "signinfo";
        requestInfo.data = data;
        return (SignInfoListDataBean) sendRequest(requestInfo, SignInfoListDataBean.class);
    }

    /**
     * Validation and type-string building match getCertInfo; only the command (getCert) and the
     * reply class differ.
     */
    @Override
    public CertInfoDataBean getCert(String loginId, final int keyLength,
            final String algType) throws SyncMobileShieldException {
        if (CommonUtils.isEmpty(companyId) || CommonUtils.isEmpty(loginId) || CommonUtils
                .isEmpty(algType)) {
            throw new SyncMobileShieldException("parameterIsEmptyOrNull");
        }
	    if (!ALGORITHM_TYPE_RSA.equals(algType) && !ALGORITHM_TYPE_SM2.equals(algType)) {
	        throw new SyncMobileShieldException(
					" algType :" + algType + " does not support.");
	    }
	    if (ALGORITHM_TYPE_RSA.equals(algType) && (keyLength != RSA_1024
	            && keyLength != RSA_2048)) {
	        throw new SyncMobileShieldException(
					"algorithm length:" + keyLength + " and algType:" + algType
	                        + " does not match.");
		}
        RequestInfo requestInfo = new RequestInfo();
        RequestInfo.Data data = requestInfo.new Data();
        data.appId=appId;
        data.secretKey=secretKey;
        data.loginid=loginId;
        data.udid= BusinessLocalPublicUtils.getId(context, loginId);
        data.companyId=companyId;
        //算法+长度
	    if(ALGORITHM_TYPE_SM2.equals(algType)){
            data.type=algType;
        }else{
            data.type=algType+keyLength ;
        }
        requestInfo.command = "getCert";
        requestInfo.data = data;
        return (CertInfoDataBean) sendRequest(requestInfo, CertInfoDataBean.class);
    }

    /**
     * Uses string literals for the same RSA/SM2 checks as the constants. Null certificate or key
     * arguments leave the matching Data field unset, whereas empty strings are still copied.
     */
    @Override
    public void recordCert(final String loginId, final int keyLength, final String type,
            final int operateType, final String encCert,
            final String signCert, final String encPrivate) throws SyncMobileShieldException {
        if (CommonUtils.isEmpty(companyId) || CommonUtils.isEmpty(loginId) || CommonUtils
				.isEmpty(type)) {
            throw new SyncMobileShieldException("parameterIsEmptyOrNull");
        }
        if (!"RSA".equals(type) && !"SM2".equals(type)) {
            throw new SyncMobileShieldException(
					" algType :" + type + " does not support.");
		}
        if ("RSA".equals(type) && (keyLength != RSA_1024
                && keyLength != RSA_2048)) {
            throw new SyncMobileShieldException(
					"algorithm length:" + keyLength + " and algType:" + type
                            + " does not match.");
		}
        RequestInfo requestInfo = new RequestInfo();
        RequestInfo.Data data = requestInfo.new Data();
        data.appId=appId;
        data.secretKey=secretKey;
        data.loginid=loginId;
        data.companyId=companyId;
        data.udid=BusinessLocalPublicUtils.getId(context, loginId);
        if(ALGORITHM_TYPE_SM2.equals(type)){
            data.type=type;
        }else{
            data.type=type+keyLength ;
        }
        if (encCert != null) {
            data.encCert=encCert;
        }
        if (encPrivate != null) {
            data.encPrivate=encPrivate;
        }
        if (signCert != null) {
            data.signCert=signCert;
        }
        // Converted to a decimal string, for example 5 becomes "5"; the value is not
        // range-checked.
        data.operType = operateType+"";
        requestInfo.command = "updateCert";
        requestInfo.data = data;
			sendRequest(requestInfo, LoginReturnDataBean.class);
    }

    /**
     * Asks the server to delete the key, then removes the matching local key through
     * CommonUtils.removeKey.
     */
    @Override
    public void deleteKey(String loginId, int keyLength, String type) throws
            SyncMobileShieldException {
        if (CommonUtils.isEmpty(companyId) || CommonUtils.isEmpty(loginId) || CommonUtils
				.isEmpty(type)) {
            throw new SyncMobileShieldException("parameterIsEmptyOrNull");
        }
        if (!"RSA".equals(type) && !"SM2".equals(type)) {
            throw new SyncMobileShieldException(
					" algType :" + type + " does not support.");
		}
        if ("RSA".equals(type) && (keyLength != RSA_1024
                && keyLength != RSA_2048)) {
            throw new SyncMobileShieldException(
					"algorithm length:" + keyLength + " and algType:" + type
                            + " does not match.");
		}
        RequestInfo requestInfo = new RequestInfo();
        RequestInfo.Data data = requestInfo.new Data();
        data.appId=appId;
        data.secretKey=secretKey;
        data.loginid=loginId;
        data.companyId=companyId;
        data.udid=BusinessLocalPublicUtils.getId(context, loginId);
        if(ALGORITHM_TYPE_SM2.equals(type)){
            data.type=type;
            // Reassigned after the type string is built, so it affects only the local removeKey
            // lookup. For SM2 that lookup always uses 256, whatever length the caller passed.
            keyLength=256;
        }else{
            data.type=type+keyLength ;
        }
        requestInfo.command = "delKey";
        requestInfo.data = data;
			sendRequest(requestInfo, LoginReturnDataBean.class);
            // Runs only if sendRequest returned without throwing, so a failed server delete leaves
            // the local key in place.
            CommonUtils.removeKey(context, loginId, type, keyLength);

    }

    /**
     * Sends the verifyUser command; a normal return is the only success signal, because the parsed
     * reply is discarded.
     */
    @Override
    public void canRegisterUser(String loginId) throws SyncMobileShieldException {
        if (CommonUtils.isEmpty(companyId) || CommonUtils.isEmpty(loginId)) {
            throw new SyncMobileShieldException("parameterIsEmptyOrNull");
        }
        RequestInfo requestInfo = new RequestInfo();
        RequestInfo.Data data = requestInfo.new Data();
        data.appId=appId;
        data.secretKey=secretKey;
        data.loginid=loginId;
        data.companyId=companyId;
        data.udid=BusinessLocalPublicUtils.getId(context, loginId);
        requestInfo.command = "verifyUser";
        requestInfo.data = data;
            sendRequest(requestInfo, LoginReturnDataBean.class);
    }

    /**
     * Delegates with null headers, so requests carry no extra parameters until setHeaders is
     * called.
     */
    public SyncPostModelimpl(Context context, String appId, String secretKey) {
        this(context, appId, secretKey, null);
    }

    public SyncPostModelimpl(Context context, String appId, String secretKey,
            Map<String, String> headers) {
        this.context = context;
        // The argument named appId is stored as companyId; the appId field comes from the Context
        // below.
        this.companyId = appId;
        this.secretKey = secretKey;
        this.appId = CommonUtils.getAppId(context);
        // AddressConfig.post_url takes precedence when non-null. Otherwise the URL comes from the
        // post_url string resource, and if reading it throws, a built-in default address is used.
        String postUrlConfig = AddressConfig.post_url;
        if(postUrlConfig != null) {
            this.postUrl = postUrlConfig;
        } else {
            try {
                this.postUrl = context.getResources().getString(R.string.post_url);
            } catch (Exception e) {
                this.postUrl = "http://203.0.113.10:9080/MobileShield/mobileshield.do";
            }
        }
        // The map reference is stored as given, so later changes the caller makes to it show up in
        // subsequent requests.
        this.headers = headers;
    }

    /**
     * Uses the same validation and type-string rules as getCert but throws plain Exception for bad
     * arguments. SyncMobileShieldException from the request still propagates, since it is not
     * caught here. It sends the getInfo command and returns an InfoBaseDataBean.
     */
    public InfoBaseDataBean getInfo(final String userId,
                                    final int keyLength,
                                    final String algType) throws Exception {
        if (CommonUtils.isEmpty(companyId) || CommonUtils.isEmpty(userId) ||
                CommonUtils.isEmpty(algType)) {
            throw new Exception("parameterIsEmptyOrNull");
        }
        if (!ALGORITHM_TYPE_RSA.equals(algType)&&!ALGORITHM_TYPE_SM2.equals(algType)) {
            throw new Exception(
                    " algType :" + algType + " does not support.");
        }
        if (ALGORITHM_TYPE_RSA.equals(algType) && (keyLength != RSA_1024
                && keyLength != RSA_2048)) {
            throw new Exception(
                    "algorithm length:" + keyLength + " and algType:" + algType
                            + " does not match.");
        }
        RequestInfo requestInfo = new RequestInfo();
        RequestInfo.Data data = requestInfo.new Data();
        data.appId=appId;
        data.secretKey=secretKey;
        data.loginid=userId;
        data.companyId=companyId;
        data.udid = BusinessLocalPublicUtils.getId(context, userId);
        //算法+长度
        if(ALGORITHM_TYPE_SM2.equals(algType)){
                data.type=algType;
        }else{

            data.type=algType+keyLength ;

        }
        requestInfo.command = "getInfo";
        requestInfo.data = data;
            return (InfoBaseDataBean) sendRequest(requestInfo, InfoBaseDataBean.class);


    }

    /**
     * Replaces the headers for all later requests on this instance; passing null sends none.
     */
    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }
}
