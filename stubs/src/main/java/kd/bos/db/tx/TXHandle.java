// Stand-in for the host platform's transaction handle, written for this build.
package kd.bos.db.tx;

/** A transaction scope; one marked for rollback puts the store back as it was when its transaction began. */
public class TXHandle implements AutoCloseable {
    private final TXHandle owner;
    private final Object snapshot;
    private boolean rollback;

    TXHandle(TXHandle joined, Object snapshot) {
        this.owner = joined;
        this.snapshot = snapshot;
    }

    TXHandle root() {
        return owner == null ? this : owner;
    }

    public void markRollback() {
        root().rollback = true;
    }

    /** Ends the scope keeping its changes (unless marked for rollback). */
    public void commit() {
        close();
    }

    public void close() {
        TX.end(this);
        if (owner == null && rollback) {
            kd.bos.orm.InMemoryStore.restore(snapshot);
        }
    }
}
