// Stand-in for the host platform's rule result item (kd.bos rule engine), written for this build.
package kd.bos.ext.hr.ruleengine.infos;

import java.io.Serializable;

public class ResultInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String displayParam;
    private String operators;
    private String displayValue;

    public String getDisplayParam() {
        return displayParam;
    }

    public void setDisplayParam(String displayParam) {
        this.displayParam = displayParam;
    }

    public String getOperators() {
        return operators;
    }

    public void setOperators(String operators) {
        this.operators = operators;
    }

    public String getDisplayValue() {
        return displayValue;
    }

    public void setDisplayValue(String displayValue) {
        this.displayValue = displayValue;
    }
}
