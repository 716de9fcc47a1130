// Stand-in for the host platform's transaction handle, written for this build.
package kd.bos.db.tx;

/** A transaction scope; one marked for rollback undoes the store writes made within its transaction. */
public class TXHandle implements AutoCloseable {
    private final TXHandle owner;
    private final Object snapshot;
    private boolean rollback;
    /** Records this transaction wrote, as they were before its first write (null: absent). */
    private final java.util.Map<java.util.List<Object>, kd.bos.dataentity.entity.DynamicObject> before =
            new java.util.LinkedHashMap<>();

    TXHandle(TXHandle joined, Object snapshot) {
        this.owner = joined;
        this.snapshot = snapshot;
    }

    TXHandle root() {
        return owner == null ? this : owner;
    }

    void journal(String entity, Object key, kd.bos.dataentity.entity.DynamicObject old) {
        java.util.List<Object> k = java.util.Arrays.asList(entity, key);
        if (!before.containsKey(k)) {
            before.put(k, old);
        }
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
            before.forEach((k, old) -> kd.bos.orm.InMemoryStore.undo((String) k.get(0), k.get(1), old));
        }
    }
}
