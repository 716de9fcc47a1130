/*
 * Checks that a revised record whose org type maps to the group or company standard type sits
 * under a parent whose standard type is in the allowed set for that case. It looks up the parent's
 * detail record effective on the revised record's start date, resolves its org type to a standard
 * type id, and appends one error message on a mismatch. The default constructor links
 * DownFourLayerReviseValidator as the next check; the boolean constructor does so only when asked.
 */
package kd.hr.homs.business.service.orgfast.revise;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.hr.haos.common.constants.masterdata.AdminOrgType;
import kd.hr.homs.business.service.helper.AdminOrgBatchChartBaseHelper;
import kd.hr.homs.business.service.helper.OrgBatchBillCheckHelper;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckConstants;
import kd.hr.homs.common.model.CalibratorBean;

/**
 * hr-homs
 * 上4层修订校验器
 * <br>
 * 校验集团、公司类型的行政组织，其上级行政组织的类型是否在允许的范围内
 */
public class UpFourLayerReviseValidator extends ReviseValidator {

    public UpFourLayerReviseValidator() {
        setNext(new DownFourLayerReviseValidator());
    }
    public UpFourLayerReviseValidator(boolean setNext) {
        if (setNext)
            setNext(new DownFourLayerReviseValidator());
    }

    @Override
    public void valid(ReviseValidateData reviseValidateData) {
        DynamicObject needRevisedHisOrg = reviseValidateData.getNeedRevisedHisOrg();
        DynamicObject parentOrg = needRevisedHisOrg.getDynamicObject("parentorg");
        long boId = needRevisedHisOrg.getLong("boid");
        if (parentOrg == null) {
            return;
        }
        // The root org is skipped, because it has no parent to check.
        long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
        //如果是根组织
        if (boId == rootOrgId) {
            return;
        }
        // Queries the adminorgtype of the parent, matched by parentorg.boid, as it stood on the
        // revised record's bsed, through buildHisFilter. If no row matches, the check is skipped.
        DynamicObject hisOrgDetailPo = AdminOrgBatchChartBaseHelper.HAOS_ADMINORGDETAIL_HELPER.queryOne("adminorgtype",
                new QFilter[]{buildHisFilter("boid",needRevisedHisOrg.getDate("bsed"),needRevisedHisOrg.getLong("parentorg.boid"))});
        if (hisOrgDetailPo == null) {
            return;
        }

        String orgTypeName = needRevisedHisOrg.getString("adminorgtype.name");
        long parentAdminOrgTypeId = hisOrgDetailPo.getLong("adminorgtype.id");
        DynamicObject parentAdminOrgTypeDy = OrgBatchBillCheckHelper.queryOrgTypeById(parentAdminOrgTypeId);
        if (parentAdminOrgTypeDy == null) {
            return;
        }
        long parentAdminOrgStdId = parentAdminOrgTypeDy.getLong("adminorgtypestd.id");
        // The comparison uses standard type ids on both sides. The parent's id comes from its
        // queried type record, and the child's id comes from its own adminorgtype.
        long adminOrgStdId = needRevisedHisOrg.getLong("adminorgtype.adminorgtypestd.id");

        //group
        if (AdminOrgType.GROUP.getId() == adminOrgStdId && !OrgBatchCheckConstants.LEVEL4_ABOVE_GROUP.contains(parentAdminOrgStdId)) {
            String tmpl = "行政组织类型[%1$s]的上级行政组织类型只能为%2$s，请修改";
            // Other standard types fall through both branches and add nothing, so at most one
            // message is added per call.
            reviseValidateData.getCalibratorBeans().add(new CalibratorBean("UpFourLayerReviseValidator_0", tmpl, new Object[]{
                    orgTypeName,
                    reviseValidateData.getAdminOrgTypeNameMap() != null ? reviseValidateData.getAdminOrgTypeNameMap().get("level4_above_group") : "null"
            }));
        }
        //company
        else if (AdminOrgType.COMPANY.getId() == adminOrgStdId && !OrgBatchCheckConstants.LEVEL4_ABOVE_COMPANY.contains(parentAdminOrgStdId)) {
            String tmpl = "行政组织类型[%1$s]的上级行政组织类型只能为%2$s，请修改";
            reviseValidateData.getCalibratorBeans().add(new CalibratorBean("UpFourLayerReviseValidator_0", tmpl, new Object[]{
                    orgTypeName,
                    reviseValidateData.getAdminOrgTypeNameMap() != null ? reviseValidateData.getAdminOrgTypeNameMap().get("level4_above_company") : "null"
            }));
        }
    }


    /**
     * With a null searchDate, the filter picks the current versions of the given ids. Otherwise it
     * picks the version whose bsed..bsled range covers searchDate, limited to non-current rows
     * with datastatus 1 or 2.
     */
    private QFilter buildHisFilter(String property, Date searchDate, Object... id) {
        QFilter filter = new QFilter(property, "in", id);
        //查询最新版本
        if (searchDate == null) {
            filter.and(new QFilter("iscurrentversion", "in", "1"));
        } else {
            //根据生效日期取有效的一条数据
            filter.and(new QFilter("bsed", "<=", searchDate).and(new QFilter("bsled", ">=", searchDate)));
            //限定数据状态且为历史版本
            QFilter statusFilter = new QFilter("datastatus", "in", new String[]{"1","2"}).and("iscurrentversion","=","0");
            filter.and(statusFilter);
        }
        return filter;
    }

}
