// Stand-in for the host platform's transactions over the in-memory store, written for this build.
package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.orm.InMemoryStore;

/** required() joins the open transaction of the thread or begins one; requiresNew() always begins one. */
public class TX {
    private static final ThreadLocal<Deque<TXHandle>> OPEN = ThreadLocal.withInitial(ArrayDeque::new);

    public static TXHandle required() {
        Deque<TXHandle> open = OPEN.get();
        TXHandle h = open.isEmpty() ? new TXHandle(null, InMemoryStore.snapshot()) : new TXHandle(open.peek().root(), null);
        open.push(h);
        return h;
    }

    public static TXHandle requiresNew() {
        TXHandle h = new TXHandle(null, InMemoryStore.snapshot());
        OPEN.get().push(h);
        return h;
    }

    static void end(TXHandle h) {
        OPEN.get().remove(h);
    }
}
