/*
 * Holds one node of a tree linked through children lists, where each node also keeps its own id
 * and parent id as strings. Every constructor chains to the two-argument one for id and text, then
 * sets either the node's place in the tree or its change details; all other fields start at Java
 * defaults. Nothing keeps parentid and the children lists in step, so a caller that attaches a
 * node must set both itself.
 */
package kd.hr.homs.common.model;

import java.util.ArrayList;
import java.util.List;

/** A node of the batch bill's org cube chart: an org, its place in the tree and what the bill changes on it. */
public class OrgCubeTreeNode {
    private String id;
    private String text;
    private String parentid;
    /**
     * changeType, changeTypeId and changeTypeList are separate fields; setting one does not fill
     * the others.
     */
    private String changeType;
    private String changeTypeId;
    private List<String> changeTypeList;
    /**
     * Held as a String, not a boolean, so callers compare it as text.
     */
    private String hasPermission;
    private String longStructNumber;
    private String mergeOrSplit;
    private String oldName;
    private Long boId;
    private String managerName;
    private String managerImg;
    /**
     * Counts are primitive ints, so a node whose counts were never set shows 0 rather than null.
     */
    private int personSum;
    private int positionSum;
    /**
     * Null until addChildren or setChildren runs, so a leaf built with a constructor has no list
     * at all; readers must treat null as no children.
     */
    private List<OrgCubeTreeNode> children;

    public OrgCubeTreeNode() {
    }

    public OrgCubeTreeNode(String id, String text) {
        this.id = id;
        this.text = text;
    }

    /**
     * Chains to the id/text constructor, then records where the node sits: its parent id and
     * longStructNumber.
     */
    public OrgCubeTreeNode(String id, String text, String parentid, String longStructNumber) {
        this(id, text);
        this.parentid = parentid;
        this.longStructNumber = longStructNumber;
    }

    /**
     * Also chains to the id/text constructor; this one leaves longStructNumber null and sets the
     * change type and permission instead.
     */
    public OrgCubeTreeNode(String id, String text, String parentid, String changeType, String hasPermission) {
        this(id, text);
        this.parentid = parentid;
        this.changeType = changeType;
        this.hasPermission = hasPermission;
    }

    /** Appends the nodes to the children, creating the list on first use. */
    public void addChildren(List<OrgCubeTreeNode> nodes) {
        // Lazy creation keeps a node without children at null; after the first call the list is an
        // ArrayList, so later calls append in order, e.g. adding [a, b] then [c] gives [a, b, c].
        if (children == null) {
            children = new ArrayList<>();
        }
        // Duplicates are not filtered; a null argument throws NullPointerException after the empty
        // list has already been created.
        children.addAll(nodes);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getChangeType() {
        return changeType;
    }

    public void setChangeType(String changeType) {
        this.changeType = changeType;
    }

    public String getChangeTypeId() {
        return changeTypeId;
    }

    public void setChangeTypeId(String changeTypeId) {
        this.changeTypeId = changeTypeId;
    }

    public List<String> getChangeTypeList() {
        return changeTypeList;
    }

    public void setChangeTypeList(List<String> changeTypeList) {
        this.changeTypeList = changeTypeList;
    }

    public String getHasPermission() {
        return hasPermission;
    }

    public void setHasPermission(String hasPermission) {
        this.hasPermission = hasPermission;
    }

    public String getLongStructNumber() {
        return longStructNumber;
    }

    public void setLongStructNumber(String longStructNumber) {
        this.longStructNumber = longStructNumber;
    }

    public String getMergeOrSplit() {
        return mergeOrSplit;
    }

    public void setMergeOrSplit(String mergeOrSplit) {
        this.mergeOrSplit = mergeOrSplit;
    }

    public String getOldName() {
        return oldName;
    }

    public void setOldName(String oldName) {
        this.oldName = oldName;
    }

    public Long getBoId() {
        return boId;
    }

    public void setBoId(Long boId) {
        this.boId = boId;
    }

    public String getManagerName() {
        return managerName;
    }

    public void setManagerName(String managerName) {
        this.managerName = managerName;
    }

    public String getManagerImg() {
        return managerImg;
    }

    public void setManagerImg(String managerImg) {
        this.managerImg = managerImg;
    }

    public int getPersonSum() {
        return personSum;
    }

    public void setPersonSum(int personSum) {
        this.personSum = personSum;
    }

    public int getPositionSum() {
        return positionSum;
    }

    public void setPositionSum(int positionSum) {
        this.positionSum = positionSum;
    }

    public List<OrgCubeTreeNode> getChildren() {
        return children;
    }

    /**
     * Replaces the whole list and keeps the given list itself, so a later addChildren appends into
     * the caller's list, and one that cannot be changed makes addAll throw
     * UnsupportedOperationException.
     */
    public void setChildren(List<OrgCubeTreeNode> children) {
        this.children = children;
    }
}
