// Stand-in for the host platform: a platform error with an error code, unchecked.
package kd.bos.exception;

public class KDException extends RuntimeException {
    private final BosErrorCode errorCode;

    public KDException(Exception cause, BosErrorCode errorCode, String message) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public KDException(BosErrorCode errorCode, String message) {
        this(null, errorCode, message);
    }

    public BosErrorCode getErrorCode() {
        return errorCode;
    }
}
