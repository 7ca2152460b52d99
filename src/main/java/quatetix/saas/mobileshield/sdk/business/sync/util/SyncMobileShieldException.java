/*
 * Checked exception that carries an error code apart from its message. The constructors taking
 * only a code, or a code and a cause, use the code as the message as well. The others take a
 * separate message.
 */
package quatetix.saas.mobileshield.sdk.business.sync.util;

/**
 * A failed synchronous call: code is the SDK's or the server's error code.
 */
public class SyncMobileShieldException extends Exception {
    private final String code;

    public SyncMobileShieldException(String code) {
        super(code);
        this.code = code;
    }

    public SyncMobileShieldException(String code, Throwable cause) {
        super(code, cause);
        this.code = code;
    }

    public SyncMobileShieldException(String code, String message) {
        super(message);
        this.code = code;
    }

    public SyncMobileShieldException(String code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
