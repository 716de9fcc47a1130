/*
 * Carries an org version's belong company through the cascade: followParent copies the parent's
 * company for follow-type orgs, isChanged and canCombine compare companies, and setValue writes
 * the company as a reference (or null) onto the row.
 */
package kd.hr.homs.business.service.batcheffect.cascade.model;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.haos.common.model.cascade.FollowModel;
import kd.hr.haos.common.model.cascade.PartBo;
import kd.hr.haos.business.service.adminorg.AdminOrgHisDynKey;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * The belong company of an admin org version; orgs of a follow type take their parent's.
 */
public class MasterCascadeModel extends CascadeModel {

    private long belongCompany;
    private boolean followCompany;

    @Override
    public void followParent(FollowModel followModel) {
        // The flag is false for self-type and other orgs, so their pieces keep their own company
        // even under a parent.
        if (followCompany) {
            belongCompany = ((MasterCascadeModel) followModel.getParent()).belongCompany;
        }
    }

    @Override
    public boolean canCombine(PartBo another) {
        return !isChanged(another);
    }

    @Override
    public boolean isChanged(PartBo another) {
        return belongCompany != ((MasterCascadeModel) another).belongCompany;
    }

    @Override
    protected void setValue(DynamicObject dynamicObject) {
        DynamicObject company = null;
        // A company id of 0 means none: the field is cleared to null rather than pointing at id 0.
        // Otherwise an empty admin org object with only its id set serves as the reference.
        if (belongCompany != 0L) {
            company = new HRBaseServiceHelper(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey()).generateEmptyDynamicObject();
            company.set("id", belongCompany);
        }
        dynamicObject.set("belongcompany", company);
    }

    public void setBelongCompany(long belongCompany) {
        this.belongCompany = belongCompany;
    }

    public void setFollowCompany(boolean followCompany) {
        this.followCompany = followCompany;
    }
}
