/* Stand-in for the platform's API, which no registry serves: see README, "stubs/". */
package kd.bos.context;

/**
 * The context of the request: one fixed user.
 */
public class RequestContext {

    private static final RequestContext CURRENT = new RequestContext();

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return 1L;
    }

    public String getUserName() {
        return "administrator";
    }
}
