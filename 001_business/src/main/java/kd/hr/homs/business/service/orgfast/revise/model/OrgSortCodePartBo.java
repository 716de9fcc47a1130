/*
 * Cascade part for an org's sort code, rebuilt under the parent's code when cascading. Two parts
 * combine only when their codes are equal, and count as changed otherwise.
 */
package kd.hr.homs.business.service.orgfast.revise.model;

import kd.bos.exception.KDBizException;
import kd.hr.haos.common.model.cascade.FollowModel;
import kd.hr.haos.common.model.cascade.PartBo;
import kd.hr.hbp.common.util.HRStringUtils;

public class OrgSortCodePartBo extends PartBo {

    private String sortCode;

    @Override
    public void followParent(FollowModel followModel) {
        OrgSortCodePartBo parent = (OrgSortCodePartBo) followModel.getParent();
        OrgSortCodePartBo child = (OrgSortCodePartBo) followModel.getChild();
        // The caller must put an Integer under index in the param map; any other type fails the
        // cast.
        int index = (int) followModel.getParamMap().get("index");
        // Appends the index padded to five digits. For example, parent 00001 with index 3 gives
        // 00001!00003. Indexes above 99999 yield longer segments.
        child.setSortCode(parent.getSortCode() + "!" + String.format("%05d", index));
    }

    @Override
    public boolean isChanged(PartBo another) {
        OrgSortCodePartBo other = (OrgSortCodePartBo) another;
        return !HRStringUtils.equals(sortCode, other.getSortCode());
    }

    @Override
    public boolean canCombine(PartBo another) {
        OrgSortCodePartBo other = (OrgSortCodePartBo) another;
        return HRStringUtils.equals(sortCode, other.getSortCode());
    }

    @Override
    public OrgSortCodePartBo clone(){
        try {
            return (OrgSortCodePartBo) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new KDBizException("OrgSortCodePartBo clone fail");
        }
    }

    public String getSortCode() {
        return sortCode;
    }

    public void setSortCode(String sortCode) {
        this.sortCode = sortCode;
    }
}
