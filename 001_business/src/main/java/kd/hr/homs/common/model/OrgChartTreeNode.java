/*
 * Extends the platform TreeNode with org-chart fields, so a node can go wherever a TreeNode is
 * expected while carrying extra data for the chart. The four-argument constructor hands parent id,
 * id, text and the isParent flag to TreeNode. The no-argument constructor leaves those to the
 * superclass defaults, and all fields here keep their Java defaults until set.
 */
package kd.hr.homs.common.model;

import java.util.HashMap;
import java.util.Map;
import kd.bos.entity.tree.TreeNode;

/** A node of the org chart tree. */
public class OrgChartTreeNode extends TreeNode {
    private String boid;
    private String org;
    /**
     * Primitive int, so a node whose level was never set reads as 0; nothing here checks it
     * against the node's place in the tree.
     */
    private int level;
    private String orgType;
    private String number;
    /**
     * Primitive long, so an unset node reads as 0.
     */
    private long index;
    private String otclassify;
    /**
     * Flags such as this one and isUphole are Strings, not booleans, so null, empty and any text
     * are all possible values; compare them as text.
     */
    private String isvirtualorg;
    private String isUphole;
    /**
     * Null until set, unlike otherInfo.
     */
    private Map<String, Object> showFields;
    /**
     * Starts as an empty HashMap so callers can put entries without a null check; setOtherInfo can
     * still replace it with null.
     */
    private Map<String, String> otherInfo = new HashMap<>();
    /**
     * Held apart from the parent id passed to the TreeNode constructor; that constructor does not
     * fill this field, so it stays null until setParentNodeId is called.
     */
    private String parentNodeId;

    public OrgChartTreeNode() {
    }

    public OrgChartTreeNode(String parentId, String id, String text, boolean isParent) {
        super(parentId, id, text, isParent);
    }

    public String getBoid() {
        return boid;
    }

    public void setBoid(String boid) {
        this.boid = boid;
    }

    public String getOrg() {
        return org;
    }

    public void setOrg(String org) {
        this.org = org;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getOrgType() {
        return orgType;
    }

    public void setOrgType(String orgType) {
        this.orgType = orgType;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public long getIndex() {
        return index;
    }

    public void setIndex(long index) {
        this.index = index;
    }

    public String getOtclassify() {
        return otclassify;
    }

    public void setOtclassify(String otclassify) {
        this.otclassify = otclassify;
    }

    public String getIsvirtualorg() {
        return isvirtualorg;
    }

    public void setIsvirtualorg(String isvirtualorg) {
        this.isvirtualorg = isvirtualorg;
    }

    public String getIsUphole() {
        return isUphole;
    }

    public void setIsUphole(String isUphole) {
        this.isUphole = isUphole;
    }

    public Map<String, Object> getShowFields() {
        return showFields;
    }

    public void setShowFields(Map<String, Object> showFields) {
        this.showFields = showFields;
    }

    public Map<String, String> getOtherInfo() {
        return otherInfo;
    }

    public void setOtherInfo(Map<String, String> otherInfo) {
        this.otherInfo = otherInfo;
    }

    public String getParentNodeId() {
        return parentNodeId;
    }

    public void setParentNodeId(String parentNodeId) {
        this.parentNodeId = parentNodeId;
    }
}
