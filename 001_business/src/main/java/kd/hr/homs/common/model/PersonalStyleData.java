package kd.hr.homs.common.model;

import java.io.Serializable;

/** A user's personal chart style (stored as JSON). */
public class PersonalStyleData implements Serializable {
    private static final long serialVersionUID = 1L;
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
