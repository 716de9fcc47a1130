/*
 * Carries the conditions a project-team chart is drawn with, as a serializable bean filled and
 * read through its setters and getters. Its fields match ProjectChartQueryParam one for one,
 * except that the date is a java.util.Date named dateField here instead of the text queryDate.
 * Moving values between the two therefore needs a conversion of that one field only.
 */
package kd.hr.homs.common.model;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/** The conditions a project-team chart is drawn with. */
public class ProjectSearchChartData implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Date is mutable and the getter returns the stored instance, so changing the returned Date
     * changes this object too.
     */
    private Date dateField;
    private List<String> orgs;
    private String showLevel;
    private String orgChartDirection;
    private String chartStyleId;
    private String currentOrgChartRootNodeId;

    public Date getDateField() {
        return dateField;
    }

    public void setDateField(Date dateField) {
        this.dateField = dateField;
    }

    public List<String> getOrgs() {
        return orgs;
    }

    public void setOrgs(List<String> orgs) {
        this.orgs = orgs;
    }

    public String getShowLevel() {
        return showLevel;
    }

    public void setShowLevel(String showLevel) {
        this.showLevel = showLevel;
    }

    public String getOrgChartDirection() {
        return orgChartDirection;
    }

    public void setOrgChartDirection(String orgChartDirection) {
        this.orgChartDirection = orgChartDirection;
    }

    public String getChartStyleId() {
        return chartStyleId;
    }

    public void setChartStyleId(String chartStyleId) {
        this.chartStyleId = chartStyleId;
    }

    public String getCurrentOrgChartRootNodeId() {
        return currentOrgChartRootNodeId;
    }

    public void setCurrentOrgChartRootNodeId(String currentOrgChartRootNodeId) {
        this.currentOrgChartRootNodeId = currentOrgChartRootNodeId;
    }
}
