/* Stand-in for the form platform: a business error the host shows to the user. */
package kd.bos.exception;

public class KDBizException extends KDException {
    public KDBizException(String message) {
        super(message);
    }
}
