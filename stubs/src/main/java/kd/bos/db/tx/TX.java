// Stand-in for the host platform's transactions over the in-memory store, written for this build.
package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.orm.InMemoryStore;

/**
 * required() joins the open transaction of the thread or begins one; requiresNew() always begins one.
 * A rollback undoes the store writes made on the thread within the transaction, not other threads' writes.
 */
public class TX {
    private static final ThreadLocal<Deque<TXHandle>> OPEN = ThreadLocal.withInitial(ArrayDeque::new);

    public static TXHandle required() {
        Deque<TXHandle> open = OPEN.get();
        TXHandle h = open.isEmpty() ? new TXHandle(null, null) : new TXHandle(open.peek().root(), null);
        open.push(h);
        return h;
    }

    public static TXHandle requiresNew() {
        TXHandle h = new TXHandle(null, null);
        OPEN.get().push(h);
        return h;
    }

    /** Notes a record of the store about to be written by this thread's open transaction, if any. */
    public static void journal(String entity, Object key, kd.bos.dataentity.entity.DynamicObject before) {
        TXHandle h = OPEN.get().peek();
        if (h != null) {
            h.root().journal(entity, key, before);
        }
    }

    static void end(TXHandle h) {
        OPEN.get().remove(h);
    }
}
