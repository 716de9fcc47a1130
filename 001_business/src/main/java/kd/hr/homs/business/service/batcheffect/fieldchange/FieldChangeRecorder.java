package kd.hr.homs.business.service.batcheffect.fieldchange;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Old and new values of one field, by org id. A holder is created when either value is first set.
 */
public class FieldChangeRecorder<T> {

    private final Map<Long, FieldChangeHolder<T>> idVsHolder = new LinkedHashMap<>();

    public void setOldValue(long id, T oldValue) {
        idVsHolder.computeIfAbsent(id, FieldChangeHolder::new).setOldValue(oldValue);
    }

    public void setNewValue(long id, T newValue) {
        idVsHolder.computeIfAbsent(id, FieldChangeHolder::new).setNewValue(newValue);
    }

    /** The holder of the org, or null when no value of it was recorded. */
    public FieldChangeHolder<T> getHolder(long id) {
        return idVsHolder.get(id);
    }

    public List<FieldChangeHolder<T>> listChanged() {
        return idVsHolder.values().stream().filter(FieldChangeHolder::isChanged).collect(Collectors.toList());
    }
}
