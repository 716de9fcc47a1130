// Stand-in for the admin-org module's staffing strategy service (kd.hr.haos), written for this build.
package kd.hr.haos.business.service.adminorg.strategy;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.service.adminorg.bean.StrategyChangeBo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Keeps one staffing strategy record (haos_orgstrategy) per org: its parent, org type and enable
 * flag.
 */
public class OrgStrategyService {

    private static final OrgStrategyService INSTANCE = new OrgStrategyService();
    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_orgstrategy");

    public static OrgStrategyService getInstance() {
        return INSTANCE;
    }

    public void addOrgStrategy(List<DynamicObject> adminOrgs) {
        for (DynamicObject adminOrg : adminOrgs) {
            DynamicObject strategy = helper.generateEmptyDynamicObject();
            strategy.set("orgteam", adminOrg.getLong("id"));
            strategy.set("parent", adminOrg.getLong("parent.id"));
            strategy.set("enable", "1");
            helper.saveOne(strategy);
        }
    }

    public void changeOrgStrategy(List<StrategyChangeBo> changes) {
        for (StrategyChangeBo change : changes) {
            DynamicObject strategy = load(change.getOrgTeamId());
            if (strategy == null) {
                continue;
            }
            if (change.isParentChange()) {
                strategy.set("parent", change.getParentOrgTeamId());
            }
            if (change.isOrgTypeChange()) {
                strategy.set("orgtype", change.getOrgTypeId());
            }
            helper.saveOne(strategy);
        }
    }

    public void disableOrgStrategy(List<Long> orgIds) {
        setEnable(orgIds, "0");
    }

    public void enableOrgStrategy(List<Long> orgIds) {
        setEnable(orgIds, "1");
    }

    private void setEnable(List<Long> orgIds, String enable) {
        for (Long orgId : orgIds) {
            DynamicObject strategy = load(orgId);
            if (strategy != null) {
                strategy.set("enable", enable);
                helper.saveOne(strategy);
            }
        }
    }

    private DynamicObject load(long orgTeamId) {
        return helper.loadDynamicObject(new QFilter[]{new QFilter("orgteam", "=", orgTeamId)});
    }
}
