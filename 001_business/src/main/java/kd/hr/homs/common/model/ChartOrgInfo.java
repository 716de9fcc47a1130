/*
 * Serializable bean carrying an org's id, name, number, type, virtual-org flag and sort index as
 * shown on the chart, plus a free string map for extra values. Members are plain get/set pairs.
 */
package kd.hr.homs.common.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/** Name, number, type and sort index of an org as shown on the chart. */
public class ChartOrgInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String id;
    private String name;
    private String number;
    private String orgType;
    /**
     * The virtual-org flag is kept as a string.
     */
    private String isvirtualorg;
    /**
     * Sort index is a boxed Long and is null until set, so sorting code must allow for that.
     */
    private Long index;
    /**
     * Starts as an empty map, so extra values can be added without a setter call first.
     */
    private Map<String, String> otherInfo = new HashMap<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getOrgType() {
        return orgType;
    }

    public void setOrgType(String orgType) {
        this.orgType = orgType;
    }

    public String getIsvirtualorg() {
        return isvirtualorg;
    }

    public void setIsvirtualorg(String isvirtualorg) {
        this.isvirtualorg = isvirtualorg;
    }

    public Long getIndex() {
        return index;
    }

    public void setIndex(Long index) {
        this.index = index;
    }

    public Map<String, String> getOtherInfo() {
        return otherInfo;
    }

    public void setOtherInfo(Map<String, String> otherInfo) {
        this.otherInfo = otherInfo;
    }
}
