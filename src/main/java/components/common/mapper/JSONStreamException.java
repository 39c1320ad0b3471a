/*
 * A checked exception that JSONMapper's methods declare, with constructors that each just hand
 * their arguments to Exception.
 */
package components.common.mapper;

public class JSONStreamException extends Exception {
    public JSONStreamException() {
    }

    /**
     * Passing false for enableSuppression or writableStackTrace turns off suppressed-exception
     * recording or stack trace capture for this instance.
     */
    public JSONStreamException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

    public JSONStreamException(String message, Throwable cause) {
        super(message, cause);
    }

    public JSONStreamException(String message) {
        super(message);
    }

    public JSONStreamException(Throwable cause) {
        super(cause);
    }
}
