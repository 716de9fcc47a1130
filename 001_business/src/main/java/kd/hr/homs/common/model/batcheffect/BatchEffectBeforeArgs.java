package kd.hr.homs.common.model.batcheffect;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * What the before-save extension of the batch effect gets: the bill, its entries and the admin org
 * versions about to be saved, which it may change. Admin orgs it puts into adminOrgList2OtList
 * also get an org team.
 */
public class BatchEffectBeforeArgs {

    private DynamicObject bill;
    private List<DynamicObject> entryEntity;
    private List<DynamicObject> adminOrgList;
    private List<DynamicObject> adminOrgList2OtList;

    public DynamicObject getBill() {
        return bill;
    }

    public void setBill(DynamicObject bill) {
        this.bill = bill;
    }

    public List<DynamicObject> getEntryEntity() {
        return entryEntity;
    }

    public void setEntryEntity(List<DynamicObject> entryEntity) {
        this.entryEntity = entryEntity;
    }

    public List<DynamicObject> getAdminOrgList() {
        return adminOrgList;
    }

    public void setAdminOrgList(List<DynamicObject> adminOrgList) {
        this.adminOrgList = adminOrgList;
    }

    public List<DynamicObject> getAdminOrgList2OtList() {
        return adminOrgList2OtList;
    }

    public void setAdminOrgList2OtList(List<DynamicObject> adminOrgList2OtList) {
        this.adminOrgList2OtList = adminOrgList2OtList;
    }
}
