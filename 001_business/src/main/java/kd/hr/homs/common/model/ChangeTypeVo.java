package kd.hr.homs.common.model;

import java.util.HashMap;

/** Change types shown by the org cube chart: change type number to its name. */
public class ChangeTypeVo extends HashMap<String, String> {
    private static final long serialVersionUID = 1L;
}
