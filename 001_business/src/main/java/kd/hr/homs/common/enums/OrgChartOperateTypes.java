package kd.hr.homs.common.enums;

/** What the chart front end is told it is showing (the "operateType" sent with the data). */
public enum OrgChartOperateTypes {
    NODE_CLICK("nodeClick");

    private final String value;

    OrgChartOperateTypes(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
