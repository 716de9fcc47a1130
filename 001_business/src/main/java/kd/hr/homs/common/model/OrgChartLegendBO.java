package kd.hr.homs.common.model;

import java.io.Serializable;

/** One legend line of a colour scheme: the colour and a description of its condition. */
public class OrgChartLegendBO implements Serializable {
    private static final long serialVersionUID = 1L;
    private String color;
    private String desc;

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}
