/*
 * Comparison operators a colour-scheme condition can store, each paired with its multilingual
 * display label. The value string is what is persisted and read back.
 */
package kd.hr.homs.common.enums.orgchart;

import kd.bos.dataentity.entity.MultiLangEnumBridge;

/** Comparisons a colour scheme condition can use (value as stored in the condition). */
public enum CompareEnum {
    /**
     * The value here is the word "between", while the other operators use symbols or snake-case
     * words.
     */
    BETWEEN("between", new MultiLangEnumBridge("介于", "CompareEnum_0", "odc-homs-common")),
    EQUALS("==", new MultiLangEnumBridge("等于", "CompareEnum_1", "odc-homs-common")),
    NOT_EQUALS("!=", new MultiLangEnumBridge("不等于", "CompareEnum_2", "odc-homs-common")),
    LESS_THAN("<", new MultiLangEnumBridge("小于", "CompareEnum_3", "odc-homs-common")),
    LESS_EQUALS("<=", new MultiLangEnumBridge("小于或等于", "CompareEnum_4", "odc-homs-common")),
    LARGE_THAN(">", new MultiLangEnumBridge("大于", "CompareEnum_5", "odc-homs-common")),
    LARGE_EQUALS(">=", new MultiLangEnumBridge("大于或等于", "CompareEnum_6", "odc-homs-common")),
    /**
     * IN and NOT_IN show the same default labels as EQUALS and NOT_EQUALS but have their own
     * resource ids. Code should tell them apart by getValue, not by the label.
     */
    IN("in", new MultiLangEnumBridge("等于", "CompareEnum_7", "odc-homs-common")),
    NOT_IN("not_in", new MultiLangEnumBridge("不等于", "CompareEnum_8", "odc-homs-common"));

    private final String value;
    private final MultiLangEnumBridge name;

    CompareEnum(String value, MultiLangEnumBridge name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public MultiLangEnumBridge getName() {
        return name;
    }
}
