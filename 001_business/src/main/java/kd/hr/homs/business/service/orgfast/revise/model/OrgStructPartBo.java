/*
 * Cascade part for one structure dimension's long number. The child's number is the parent's
 * number plus the child's own segment. Equality of long numbers decides both combining and change.
 */
package kd.hr.homs.business.service.orgfast.revise.model;

import kd.bos.exception.KDBizException;
import kd.hr.haos.common.model.cascade.FollowModel;
import kd.hr.haos.common.model.cascade.PartBo;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 组织结构-单部分（维度）的级联对象
 */
public class OrgStructPartBo extends PartBo {

    // 组织结构长编码
    private String structLongNumber;

    @Override
    public void followParent(FollowModel followModel) {
        OrgStructPartBo parent = (OrgStructPartBo) followModel.getParent();
        OrgStructPartBo child = (OrgStructPartBo) followModel.getChild();
        // The caller supplies the child's own segment under structnumber in the param map; a
        // missing entry is appended as the text null.
        String structNumber = (String) followModel.getParamMap().get("structnumber");
        // For example, parent A!B with segment C gives A!B!C.
        child.setStructLongNumber(parent.getStructLongNumber() + "!" + structNumber);
    }

    @Override
    public boolean canCombine(PartBo another) {
        OrgStructPartBo other = (OrgStructPartBo) another;
        return HRStringUtils.equals(structLongNumber, other.getStructLongNumber());
    }

    @Override
    public boolean isChanged(PartBo another) {
        OrgStructPartBo other = (OrgStructPartBo) another;
        // This uses the same HRStringUtils.equals check as canCombine, so the two results are
        // always opposite.
        return !HRStringUtils.equals(structLongNumber, other.getStructLongNumber());
    }

    @Override
    public OrgStructPartBo clone() {
        try {
            return (OrgStructPartBo) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new KDBizException("OrgStructPartBo clone fail");
        }
    }

    public String getStructLongNumber() {
        return structLongNumber;
    }

    public void setStructLongNumber(String structLongNumber) {
        this.structLongNumber = structLongNumber;
    }
}
