/*
 * Cascade part for the company an org belongs to. followParent pushes the parent's company down to
 * the child, and canCombine and isChanged compare only that one long id.
 */
package kd.hr.homs.business.service.orgfast.revise.model;

import kd.bos.exception.KDBizException;
import kd.hr.haos.common.model.cascade.FollowModel;
import kd.hr.haos.common.model.cascade.PartBo;

/**
 * 当前只有隶属公司一个字段的属性
 */
public class OrgPartBo extends PartBo {


    // 隶属公司
    private long belongCompany;
    /**
     * 是否跟随上级的隶属公司
     */
    private boolean isFollowCompany;

    @Override
    public void followParent(FollowModel followModel) {
        OrgPartBo parent = (OrgPartBo) followModel.getParent();
        OrgPartBo child = (OrgPartBo) followModel.getChild();
        // The flag read here is the one on the object this method runs on, not the child's. When
        // it is false, the child keeps its own company.
        if (isFollowCompany){
            child.setBelongCompany(parent.getBelongCompany());
        }
    }

    @Override
    public boolean canCombine(PartBo another) {
        // Parts with the same company id combine, and isChanged below is the exact negation. For
        // example, 100 vs 100 combines, while 100 vs 200 counts as changed.
        return belongCompany == ((OrgPartBo) another).getBelongCompany();
    }

    @Override
    public boolean isChanged(PartBo another) {
        return belongCompany != ((OrgPartBo) another).getBelongCompany();
    }

    @Override
    public OrgPartBo clone(){
        try {
            return (OrgPartBo) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new KDBizException("OrgPartBo clone fail");
        }
    }

    public long getBelongCompany() {
        return belongCompany;
    }

    public void setBelongCompany(long belongCompany) {
        this.belongCompany = belongCompany;
    }

    public boolean isFollowCompany() {
        return isFollowCompany;
    }

    public void setFollowCompany(boolean followCompany) {
        isFollowCompany = followCompany;
    }
}
