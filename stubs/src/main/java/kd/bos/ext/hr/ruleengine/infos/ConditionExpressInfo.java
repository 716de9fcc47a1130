// Stand-in for the host platform's rule condition expression item (kd.bos rule engine), written for this build.
package kd.bos.ext.hr.ruleengine.infos;

import java.io.Serializable;

/** One condition in the expression: brackets around it and the logic ("and"/"or") to the next. */
public class ConditionExpressInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String name;
    private String leftBracket;
    private String rightBracket;
    private String logical;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLeftBracket() {
        return leftBracket;
    }

    public void setLeftBracket(String leftBracket) {
        this.leftBracket = leftBracket;
    }

    public String getRightBracket() {
        return rightBracket;
    }

    public void setRightBracket(String rightBracket) {
        this.rightBracket = rightBracket;
    }

    public String getLogical() {
        return logical;
    }

    public void setLogical(String logical) {
        this.logical = logical;
    }
}
