// Stand-in for the host platform's rule operators (kd.bos rule engine), written for this build.
package kd.bos.ext.hr.ruleengine.enums;

public enum RuleOperatorEnum {
    EQUALS("==", "等于"), NOT_EQUALS("!=", "不等于"), GREATER(">", "大于"), GREATER_EQUALS(">=", "大于等于"),
    LESS("<", "小于"), LESS_EQUALS("<=", "小于等于"), IN("in", "等于.../..."), NOT_IN("not_in", "不等于.../..."),
    IS_OR_IS_SUB("is_or_is_sub", "是.../...或其下级"), STARTS_WITH("starts_with", "以...开头"),
    ENDS_WITH("ends_with", "以...结尾"), IS_NULL("is_null", "为空"), IS_NOT_NULL("is_not_null", "不为空");

    private final String value;
    private final String name;

    RuleOperatorEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    public static RuleOperatorEnum getEnum(String value) {
        for (RuleOperatorEnum e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
