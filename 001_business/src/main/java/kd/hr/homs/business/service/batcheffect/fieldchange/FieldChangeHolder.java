/*
 * Pairs one org's old and new values of one field. They are compared with equals, so two unset
 * (null) values count as unchanged, and setting only one side to a non-null value counts as
 * changed.
 */
package kd.hr.homs.business.service.batcheffect.fieldchange;

import java.util.Objects;

/**
 * Old and new value of one field of one org (id).
 */
public class FieldChangeHolder<T> {

    private final long id;
    private T oldValue;
    private T newValue;

    public FieldChangeHolder(long id) {
        this.id = id;
    }

    public boolean isChanged() {
        return !Objects.equals(oldValue, newValue);
    }

    public long getId() {
        return id;
    }

    public T getOldValue() {
        return oldValue;
    }

    public void setOldValue(T oldValue) {
        this.oldValue = oldValue;
    }

    public T getNewValue() {
        return newValue;
    }

    public void setNewValue(T newValue) {
        this.newValue = newValue;
    }
}
