/*
 * Holds parts of a colour rule as plain strings: the rule control JSON alongside cp, param, value
 * and the colour. Nothing in this class derives cp, param or value from ruleControlJson, so each
 * one must be set on its own.
 */
package kd.hr.homs.common.model;

import java.io.Serializable;

/** The first constant condition of a colour rule (operator, parameter, value) and its colour. */
public class RuleCheckBo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String ruleControlJson;
    private String color;
    private String cp;
    private String param;
    /**
     * Held as text whatever the type of the parameter.
     */
    private String value;

    public String getRuleControlJson() {
        return ruleControlJson;
    }

    public void setRuleControlJson(String ruleControlJson) {
        this.ruleControlJson = ruleControlJson;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getCp() {
        return cp;
    }

    public void setCp(String cp) {
        this.cp = cp;
    }

    public String getParam() {
        return param;
    }

    public void setParam(String param) {
        this.param = param;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
