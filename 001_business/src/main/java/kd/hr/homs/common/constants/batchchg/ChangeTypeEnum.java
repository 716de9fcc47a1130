/*
 * Each change type pairs its preset id from OrgBatchChgBillConstants with the number used on the
 * chart and as an entry prefix. getNumberById resolves a stored id back to that number.
 */
package kd.hr.homs.common.constants.batchchg;

/**
 * 批量变更单的变更类型：预置 id 与图上使用的编码（与分录前缀同名）。
 */
public enum ChangeTypeEnum {

    ADD(OrgBatchChgBillConstants.CHANGE_TYPE_ADD, "add"),
    PARENT(OrgBatchChgBillConstants.CHANGE_TYPE_PARENT, "parent"),
    INFO(OrgBatchChgBillConstants.CHANGE_TYPE_INFO, "info"),
    DISABLE(OrgBatchChgBillConstants.CHANGE_TYPE_DISABLE, "disable"),
    MERGE(OrgBatchChgBillConstants.CHANGE_TYPE_MERGE, "merge"),
    SPLIT(OrgBatchChgBillConstants.CHANGE_TYPE_SPLIT, "split");

    private final Long id;

    private final String number;

    ChangeTypeEnum(Long id, String number) {
        this.id = id;
        this.number = number;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    /**
     * 未知 id 返回 null。
     */
    public static String getNumberById(Long id) {
        // Linear scan over the six constants using equals. A Long equal in value matches even when
        // it is a different instance; an id matching none returns null.
        for (ChangeTypeEnum type : values()) {
            if (type.id.equals(id)) {
                return type.number;
            }
        }
        return null;
    }
}
