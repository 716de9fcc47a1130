/*
 * Scheduled task that gives the admin-org detail permission item to roles holding a fixed item on
 * "homs_orgfastchgadd". It reads both sets of rows from T_PERM_ROLEPERMDETIAL on the "sys" route
 * and keys the detail-entity rows by role id. For each fast-change row whose role has no detail
 * row, it issues one INSERT that copies that row. Afterwards it disables one fixed job and one
 * fixed schedule by id.
 */
package kd.hr.homs.business.service.task;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.id.ID;
import kd.bos.orm.ORM;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.ServiceFactory;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.homs.common.constants.fastchg.OrgFastChgBillConstants;

public class AdminOrgDetailPermUpdateTask extends AbstractTask implements OrgFastChgBillConstants {

    /**
     * Both placeholders are bound per call, the entity type first and the permission item second.
     * Rows come back keyed by lower-case column names such as fid, froleid and fbizappid.
     */
    private static final String SELECT_PERM_SQL = "SELECT FID, FENTRYID, FSEQ, FCONTROLMODE, FPERMITEMID, FINHERITMODE, FENTITYTYPEID, FBIZAPPID, FROLEID" +
            " FROM T_PERM_ROLEPERMDETIAL WHERE FENTITYTYPEID = ? AND FPERMITEMID = ?";

    private static final String NEW_ORG_PERM_ITEM_ID = "35V/N+G1/TIS";

    /**
     * Key used to read the role id from rows of either query.
     */
    private static final String ROLE = "froleid";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {


        // 快速调整单为了申请新的行政组织详情，创建出来的新的权限项，查询出已拥有新权限的角色
        DynamicObjectCollection orgFastChgRoles =
                queryRoleByEntityAndPermItem("homs_orgfastchgadd", "47156aff000000ac");

        // 行政组织详情实体拥有的角色
        DynamicObjectCollection orgDetailRoles =
                queryRoleByEntityAndPermItem("homs_adminorgdetail", NEW_ORG_PERM_ITEM_ID);

        // Keyed by role id. A role holding the new item in several apps keeps its first row.
        Map<String, DynamicObject> orgDetailNewRoleMap = orgDetailRoles.stream()
                .collect(Collectors.toMap(
                        (orgDetailRole) -> orgDetailRole.getString(ROLE),
                        (orgDetailRole) -> orgDetailRole,
                        (first, second) -> first
                ));

        // Sized for the case where every fast-change row still lacks the detail permission.
        List<String> sqlList = Lists.newArrayListWithExpectedSize(orgFastChgRoles.size());
        String sqlInsert = "INSERT INTO T_PERM_ROLEPERMDETIAL(FID, FENTRYID, FPERMITEMID, FENTITYTYPEID, FBIZAPPID, FROLEID) VALUES";

        for (DynamicObject orgFastChgRole : orgFastChgRoles) {

            String roleId = orgFastChgRole.getString(ROLE);

            // 没有新权限，需要补充
            DynamicObject orgDetailNewRole = orgDetailNewRoleMap.get(roleId);
            // Only roles absent from the detail map get a row; roles that already hold the item
            // are skipped.
            if (orgDetailNewRole == null){

                // The new row keeps the source row's FID, FBIZAPPID and FROLEID, takes a fresh
                // FENTRYID from ID.genStringId(), and sets the new item id and the
                // "homs_adminorgdetail" entity. The values are joined directly into the SQL text.
                String sqlCopy = sqlInsert +
                        "('" + orgFastChgRole.getString("fid") +
                        "','" + ID.genStringId() +
                        "','" + NEW_ORG_PERM_ITEM_ID +
                        "','" + "homs_adminorgdetail" +
                        "','" + orgFastChgRole.getString("fbizappid") +
                        "','" + orgFastChgRole.getString("froleid") + "')";

                sqlList.add(sqlCopy);
            }
        }

        if (!CollectionUtils.isEmpty(sqlList)){
            // Each statement runs separately on the "sys" route with no bound parameters.
            sqlList.forEach(sql -> HRDBUtil.execute(new DBRoute("sys"), sql, new Object[0]));
        }

        // Runs whether or not any rows were inserted.
        ScheduleManager scheduleManager = ServiceFactory.getService(ScheduleManager.class);
        scheduleManager.disableJob("3J3BP23AW03X");
        scheduleManager.disableSchedule("3J3C2ZEHR/DY");

    }

    /**
     * 根据实体和权限项查询相关的角色权限信息
     * @param entityTypeId 实体
     * @param permItemId 权限项
     * @return 角色权限信息
     */
    private DynamicObjectCollection queryRoleByEntityAndPermItem(
            String entityTypeId, String permItemId){
        // The DataSet is turned into a plain collection before try-with-resources closes it, so
        // the returned collection is read after the DataSet is closed.
        ORM orm = ORM.create();
        try (DataSet dataSet = HRDBUtil.queryDataSet("homs_perm_update",
                new DBRoute("sys"), SELECT_PERM_SQL, new Object[]{entityTypeId, permItemId})) {

            return orm.toPlainDynamicObjectCollection(dataSet);
        }
    }

}
