/* Stand-in for the form platform: an error the host shows to the user. */
package kd.bos.exception;

public class KDException extends RuntimeException {
    public KDException(String message) {
        super(message);
    }

    public KDException(Throwable cause, ErrorCode errorCode) {
        super(errorCode.getCode() + ": " + errorCode.getMessage(), cause);
    }
}
