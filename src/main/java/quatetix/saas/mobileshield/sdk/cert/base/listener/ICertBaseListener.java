package quatetix.saas.mobileshield.sdk.cert.base.listener;

/**
 * Marker for the listeners of certificate operations; each model takes its own kind.
 */
public interface ICertBaseListener {
}
