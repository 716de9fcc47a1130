/*
 * Holds the filter values of an org chart scheme as plain strings and string lists, so the whole
 * object can go through Java serialization. Callers fill it through the setters and read it back
 * through the getters, and nothing in between checks or converts a value. Every field starts as
 * null except openPersonalStyle, which starts as false. The getters return the same list and map
 * instances that were set, so changes made through a returned collection show up in this object.
 */
package kd.hr.homs.common.model;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/** Query parameters saved in a filter scheme (queryDate is "today" or yyyy-MM-dd). */
public class OrgChartQueryParam implements Serializable {
    /**
     * Kept fixed so that Java serialization still reads stored forms after compatible field
     * additions; changing a field's type breaks reading forms written before.
     */
    private static final long serialVersionUID = 1L;
    /**
     * Kept as text, unlike the Date in SearchChartData; no parsing or format check happens here,
     * so that is up to whoever reads or writes it.
     */
    private String queryDate;
    /**
     * Ids held as strings; null, not empty, when never set, so readers must check before
     * iterating.
     */
    private List<String> orgs;
    private List<String> adminOrgTypes;
    private List<String> coopRelTypes;
    private List<String> teamotclassify;
    private String showLevel;
    private String orgChartDirection;
    private String chartStyleId;
    private String personalStyleId;
    /**
     * Primitive, so an unset value reads as false, while the matching field of SearchChartData is
     * a Boolean that can be null; passing a null Boolean into this setter throws
     * NullPointerException on unboxing.
     */
    private boolean openPersonalStyle;
    private String currentOrgChartRootNodeId;
    private String positionId;
    /**
     * Extra search values keyed by name, each with its list of values; unlike SearchChartData this
     * starts as null.
     */
    private Map<String, List<String>> extSearchData;

    public String getQueryDate() {
        return queryDate;
    }

    public void setQueryDate(String queryDate) {
        this.queryDate = queryDate;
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

    public List<String> getTeamotclassify() {
        return teamotclassify;
    }

    public void setTeamotclassify(List<String> teamotclassify) {
        this.teamotclassify = teamotclassify;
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

    public boolean isOpenPersonalStyle() {
        return openPersonalStyle;
    }

    public void setOpenPersonalStyle(boolean openPersonalStyle) {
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
}
