/* Stand-in for the platform's API, which no registry serves: see README, "stubs/". */
package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.db.DB;

/**
 * Transactions of this thread: the newest open one is current.
 */
public class TX {

    private static final ThreadLocal<Deque<TXHandle>> OPEN = ThreadLocal.withInitial(ArrayDeque::new);

    public static TXHandle requiresNew() {
        return requiresNew("requiresNew");
    }

    /**
     * A new transaction on its own connection, current until it is closed.
     */
    public static TXHandle requiresNew(String name) {
        TXHandle handle = new TXHandle(DB.open());
        OPEN.get().push(handle);
        return handle;
    }

    /**
     * @return the current transaction, or null outside any
     */
    public static TXHandle current() {
        return OPEN.get().peek();
    }

    static void end(TXHandle handle) {
        OPEN.get().remove(handle);
    }
}
