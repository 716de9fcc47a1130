/*
 * Passes the bill and its entry rows to an extension in mutable lists: billOrgList is the input,
 * and addList, chgInfoList, chgParentList and disableList hold the rows sorted into each kind of
 * change. All fields are null until set, and the getters return the stored lists themselves, so an
 * extension adds to them in place. A list that is still null has to be created and set through its
 * setter first.
 */
package kd.hr.homs.common.model.batcheffect;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * What the entry distribution extension gets: the bill and its entry rows. Rows it puts into the
 * add, info change, parent change and disable lists are effected with those entries.
 */
public class DistributeOrgEntryExtendArgs {

    private DynamicObject bill;
    private List<DynamicObject> billOrgList;
    /**
     * Nothing here stops one row from being put in several of these lists.
     */
    private List<DynamicObject> addList;
    private List<DynamicObject> chgInfoList;
    private List<DynamicObject> chgParentList;
    private List<DynamicObject> disableList;

    public DynamicObject getBill() {
        return bill;
    }

    public void setBill(DynamicObject bill) {
        this.bill = bill;
    }

    public List<DynamicObject> getBillOrgList() {
        return billOrgList;
    }

    public void setBillOrgList(List<DynamicObject> billOrgList) {
        this.billOrgList = billOrgList;
    }

    public List<DynamicObject> getAddList() {
        return addList;
    }

    public void setAddList(List<DynamicObject> addList) {
        this.addList = addList;
    }

    public List<DynamicObject> getChgInfoList() {
        return chgInfoList;
    }

    public void setChgInfoList(List<DynamicObject> chgInfoList) {
        this.chgInfoList = chgInfoList;
    }

    public List<DynamicObject> getChgParentList() {
        return chgParentList;
    }

    public void setChgParentList(List<DynamicObject> chgParentList) {
        this.chgParentList = chgParentList;
    }

    public List<DynamicObject> getDisableList() {
        return disableList;
    }

    public void setDisableList(List<DynamicObject> disableList) {
        this.disableList = disableList;
    }
}
