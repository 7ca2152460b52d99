package quatetix.saas.mobileshield.sdk;

/**
 * A failure inside the SDK's crypto helpers.
 */
public class SdkException extends Exception {
    public SdkException(String message) {
        super(message);
    }

    public SdkException(String message, Throwable cause) {
        super(message, cause);
    }
}
