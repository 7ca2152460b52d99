package quatetix.saas.mobileshield.sdk.sxca.bean;

/**
 * The business channel's answer to an SXCA operation: {"Data":{...}}.
 */
public class SXCACertResponseForm {
    public SXCACertResponseStr Data;
}
