/* Stand-in for the platform's API, which no registry serves: see README, "stubs/". */
package kd.bos.exception;

public class KDBizException extends KDException {

    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(message);
    }
}
