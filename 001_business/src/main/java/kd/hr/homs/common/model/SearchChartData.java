/*
 * Collects the conditions an org chart is drawn with into one serializable bean, with the date as
 * a java.util.Date and the rest as strings and string lists. It has the fields of
 * OrgChartQueryParam plus schemeId and chartFilterConfigs, with these differences: the date is
 * dateField of type Date instead of the text queryDate, openPersonalStyle is a Boolean, and
 * teamOtClassify is spelled with a capital O. Code that copies between the two classes has to
 * handle each of those. Getters hand back the stored instances, so changes made through them reach
 * this object.
 */
package kd.hr.homs.common.model;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.HashMap;
import java.util.Map;

/** The conditions an org chart is drawn with (from the defaults or a saved scheme). */
public class SearchChartData implements Serializable {
    /**
     * Kept fixed so that Java serialization still reads stored forms after compatible field
     * additions.
     */
    private static final long serialVersionUID = 1L;
    private String schemeId;
    /**
     * Date is mutable and handed out as stored, so changing the returned value changes this
     * object.
     */
    private Date dateField;
    private List<String> orgs;
    private List<String> adminOrgTypes;
    private List<String> coopRelTypes;
    private List<String> teamOtClassify;
    private String showLevel;
    private String orgChartDirection;
    private String chartStyleId;
    private String personalStyleId;
    /**
     * A Boolean, so it has three states: null when never set, true and false; unboxing it into a
     * boolean while it is null throws NullPointerException.
     */
    private Boolean openPersonalStyle;
    private String currentOrgChartRootNodeId;
    private String positionId;
    /**
     * Starts as an empty HashMap so callers can add entries at once, unlike OrgChartQueryParam;
     * the setter can still put null back.
     */
    private Map<String, List<String>> extSearchData = new HashMap<>();
    /**
     * Null until set, unlike extSearchData.
     */
    private List<ChartFilterConfig> chartFilterConfigs;

    public String getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(String schemeId) {
        this.schemeId = schemeId;
    }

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

    public List<String> getAdminOrgTypes() {
        return adminOrgTypes;
    }

    public void setAdminOrgTypes(List<String> adminOrgTypes) {
        this.adminOrgTypes = adminOrgTypes;
    }

    public List<String> getCoopRelTypes() {
        return coopRelTypes;
    }

    public void setCoopRelTypes(List<String> coopRelTypes) {
        this.coopRelTypes = coopRelTypes;
    }

    public List<String> getTeamOtClassify() {
        return teamOtClassify;
    }

    public void setTeamOtClassify(List<String> teamOtClassify) {
        this.teamOtClassify = teamOtClassify;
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

    public String getPersonalStyleId() {
        return personalStyleId;
    }

    public void setPersonalStyleId(String personalStyleId) {
        this.personalStyleId = personalStyleId;
    }

    public Boolean isOpenPersonalStyle() {
        return openPersonalStyle;
    }

    public void setOpenPersonalStyle(Boolean openPersonalStyle) {
        this.openPersonalStyle = openPersonalStyle;
    }

    public String getCurrentOrgChartRootNodeId() {
        return currentOrgChartRootNodeId;
    }

    public void setCurrentOrgChartRootNodeId(String currentOrgChartRootNodeId) {
        this.currentOrgChartRootNodeId = currentOrgChartRootNodeId;
    }

    public String getPositionId() {
        return positionId;
    }

    public void setPositionId(String positionId) {
        this.positionId = positionId;
    }

    public Map<String, List<String>> getExtSearchData() {
        return extSearchData;
    }

    public void setExtSearchData(Map<String, List<String>> extSearchData) {
        this.extSearchData = extSearchData;
    }

    public List<ChartFilterConfig> getChartFilterConfigs() {
        return chartFilterConfigs;
    }

    public void setChartFilterConfigs(List<ChartFilterConfig> chartFilterConfigs) {
        this.chartFilterConfigs = chartFilterConfigs;
    }
}
