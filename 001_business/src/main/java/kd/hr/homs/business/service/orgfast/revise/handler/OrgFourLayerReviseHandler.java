/*
 * Decides whether a revision touches the layer-specific data of a group, company or department,
 * then hands the work to a layer strategy. isChanged compares the old and new organization-type
 * standard ids and records the kind of transition. For a same-layer transition, it also compares
 * the historical layer record, as of the revision's bsed, with the revised data. execute uses the
 * recorded transition to pick a strategy from FourLayerReviseFactory. Because of this, isChanged
 * must run on the same instance before execute.
 */
package kd.hr.homs.business.service.orgfast.revise.handler;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.haos.business.service.adminorg.AdminOrgHisDynKey;
import kd.hr.homs.business.service.helper.AdminOrgFastChgHelper;
import kd.hr.homs.business.service.orgfast.revise.AdminOrgReviseCompareService;
import kd.hr.homs.business.service.orgfast.revise.AdminOrgTypeRecognized;
import kd.hr.homs.business.service.orgfast.revise.AdminTypeChange;
import kd.hr.homs.business.service.orgfast.revise.fourlayer.FourLayerReviseFactory;
import kd.hr.homs.business.service.orgfast.revise.fourlayer.IFourLayerRevise;
import kd.hr.homs.business.service.orgfast.revise.model.OrgReviseModel;

/**
 * 四层相关调整，这里不会改版本的日期
 * 组织修订是否需要修改
 *
 */
public class OrgFourLayerReviseHandler implements IOrgReviseHandler {

    /**
     * Set only by isChanged. execute reads it to choose the strategy, so it holds the state
     * between the two calls.
     */
    private AdminTypeChange adminTypeChange;

    @Override
    public boolean isChanged(OrgReviseModel model) {
        // 判断是否发生修改，判断最核心字段是否被修改
        boolean isChanged = false;
        // Gathers the property names reported as different by every layer comparison that runs
        // below.
        List<String> changedProperties = new ArrayList<>(16);
        // 修改前的组织形态
        long originalAdminOrgType = model.getHisDy(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey())
                .getLong("adminorgtype.adminorgtypestd.id");
        // 修改后的组织形态
        long afterAdminOrgType = model.getDy().getLong("adminorgtype.adminorgtypestd.id");
        // 业务组织的BoId
        long orgBoId = model.getDy().getLong("boid");
        // 业务开始时间
        Date bseDate = model.getDy().getDate("bsed");
        // 1、判断组织形态是否发生了变动
        isChanged = isChanged || originalAdminOrgType != afterAdminOrgType;
        // 2、四层单独单列
        adminTypeChange = AdminOrgTypeRecognized.recognized(originalAdminOrgType, afterAdminOrgType);
        // True for the group and company transitions, so that a plain name change also counts as a
        // change for them.
        boolean isCompany = false;
        switch (adminTypeChange) {
            // For a group, both the group record and the first-layer company record under it are
            // compared, using the same revised data.
            case GROUP_TO_GROUP:
                // 集团信息对比
                DynamicObject hisGroup = AdminOrgFastChgHelper.getGroup(orgBoId, bseDate);
                // A missing historical record means there is nothing to compare, so that layer
                // adds no differences.
                if (hisGroup != null) {
                    changedProperties.addAll(AdminOrgReviseCompareService.compare(hisGroup,
                            model.getDy(), AdminOrgReviseCompareService.groupInfo));
                }
                // 集团组织下的第一层公司与集团对比
                DynamicObject hisGroupOrgCompany = AdminOrgFastChgHelper.getCompany(orgBoId, bseDate);
                if (hisGroupOrgCompany != null) {
                    changedProperties.addAll(AdminOrgReviseCompareService.compare(hisGroupOrgCompany,
                            model.getDy(), AdminOrgReviseCompareService.companyInfo));
                }
                isCompany = true;
                break;
            // A company compares only its company record, using the companyInfo field list.
            case COMPANY_TO_COMPANY:
                // 公司信息对比
                DynamicObject hisCompany = AdminOrgFastChgHelper.getCompany(orgBoId, bseDate);
                if (hisCompany != null) {
                    changedProperties.addAll(AdminOrgReviseCompareService.compare(hisCompany,
                            model.getDy(), AdminOrgReviseCompareService.companyInfo));
                }
                isCompany = true;
                break;
            // A department is compared by its own field list. It does not set isCompany, so a name
            // change alone does not count here.
            case DEPARTMENT_TO_DEPARTMENT:
                // 部门信息对比
                DynamicObject hisDepartment = AdminOrgFastChgHelper.getDepartment(orgBoId, bseDate);
                if (hisDepartment != null) {
                    changedProperties.addAll(AdminOrgReviseCompareService.compare(hisDepartment,
                            model.getDy(), AdminOrgReviseCompareService.departmentInfo));

                }
                break;
            // Other transitions compare nothing, so for them only the type difference checked
            // above decides the result.
            default:
                break;
        }
        // 3、如果公司的部分变动，则其他层级的也随着修改
        return isChanged || changedProperties.size() != 0 || (isCompany && model.isNameChanged());
    }

    /**
     * 剩下四层的要处理
     * 1、集团：需要更新第一层公司名称，如果组织变动则需要产生新的辅助数据,涉及到日期维护问题
     * 2、公司：需要更新所有的名称信息维值
     * 3、部门：只需要更新名称，集成了公共的无需特殊处理
     *
     * @param model 组织模型对象
     */
    @Override
    public void execute(OrgReviseModel model) {
        // The strategy depends on the transition found in isChanged. If the factory returns null
        // for it, execute does nothing.
        IFourLayerRevise fourLayerRevise = FourLayerReviseFactory.getFourLayerRevise(adminTypeChange);
        if (fourLayerRevise != null) {
            fourLayerRevise.revise(model);
        }
    }
}
