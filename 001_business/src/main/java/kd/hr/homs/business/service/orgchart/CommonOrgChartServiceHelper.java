/*
 * Static helpers behind the org-chart pages: they manage a user's saved filter schemes, look up
 * organisation and chart-style data, build ID lists for SQL, compare dates and write export logs.
 * The scheme methods share one pattern: parse the front-end JSON, change the scheme through the
 * view's FilterContainer, reload the user's schemes filtered by the structure project held in the
 * page cache under "STRUCT_PROJECT_KEY", and push the result to the custom control
 * "customcontrolap1" under an action name. Saving runs in a fixed order: orgTeamExist, then
 * schemeCheck, then saveScheme, then the homs_strprotofilter link row, then the refreshed list.
 * Scheme rows in homs_strprotofilter tie a scheme to a structure project and user, and are removed
 * together with the scheme on delete.
 */
package kd.hr.homs.business.service.orgchart;

import com.alibaba.fastjson.JSONObject;

import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.db.archive.ArchiveRoute;
import kd.bos.db.archive.LogicArchiveRoute;
import kd.bos.db.pktemptable.service.AbstractPKTempTable;
import kd.bos.db.pktemptable.service.PKTempTableServiceFactory;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.filter.FilterContainer;
import kd.bos.form.IFormView;
import kd.bos.list.query.SchemeQuery;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.hugein.HugeInConfig;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

public class CommonOrgChartServiceHelper {
    private static final Log LOG = LogFactory.getLog(OrgChartServiceHelper.class);
    /**
     * 设置为默认方案
     *
     * @param eventArgs 事件入参
     * @param view 表单视图
     */
    public static void setDefaultScheme(String eventArgs, IFormView view, String formId) {
        // eventArgs is expected to carry "schemeId" and "isDefault"; isDefault is a Boolean and
        // may be null when the key is absent.
        JSONObject jsonObject = JSONObject.parseObject(eventArgs, JSONObject.class);
        String schemeId = jsonObject.getString("schemeId");
        Boolean isDefault = jsonObject.getBoolean("isDefault");
        FilterContainer filterContainer = OrgChartServiceHelper.getFilterContainer(view,formId);

        // 设置默认
        filterContainer.setDefaultScheme(schemeId, isDefault);
        // 重新返回方案列表
        Map<String, Object> result = new HashMap<>();
        // The structure project in the page cache narrows the reloaded list, so the front end sees
        // only schemes for the current project.
        String structProjectId = view.getPageCache().get("STRUCT_PROJECT_KEY");
        List<FilterScheme> schemes = OrgChartServiceHelper.getSchemeWithFilter(formId, RequestContext.get().getUserId(),
                true,structProjectId);
        result.put("schemes", schemes);

        // 查询当前方案数据进行展示
        result.put("showScheme", new SchemeQuery().getScheme(schemeId));
        CustomControl customcontrol = (CustomControl) view.getControl("customcontrolap1");
        OrgChartServiceHelper.setSimpleDataForCustomControl("setDefaultScheme", result, customcontrol);
    }

    /**
     * 删除方案
     *
     * @param eventArgs 事件入参
     * @param view 表单视图
     */
    public static void deleteScheme(String eventArgs, IFormView view, String formId) {
        JSONObject jsonObject = JSONObject.parseObject(eventArgs, JSONObject.class);
        String schemeId = jsonObject.getString("schemeId");
        FilterScheme filterScheme = new SchemeQuery().getScheme(schemeId);
        // A null scheme from SchemeQuery is treated as lacking permission: only an error is shown
        // and nothing is deleted, but the list below is still reloaded and pushed.
        if (filterScheme==null) {
            view.showErrorNotification(ResManager.loadKDString("无方案权限，不允许操作", "CommonOrgChartServiceHelper_10", "odc-homs-business"));
        }else{
            FilterContainer filterContainer = OrgChartServiceHelper.getFilterContainer(view,formId);
            filterContainer.deleteScheme(schemeId);
            HRBaseServiceHelper structureSchemeHelper = new HRBaseServiceHelper("homs_strprotofilter");
            // Link rows in homs_strprotofilter that point at the deleted scheme are removed too,
            // so no project link outlives its scheme.
            structureSchemeHelper.deleteByFilter(new QFilter[]{new QFilter("scheme", "=", schemeId)});
        }
        // The refreshed list is sent on both paths, so the front end re-syncs even after a failed
        // delete.
        Map<String, Object> result = new HashMap<>();
        String structProjectId = view.getPageCache().get("STRUCT_PROJECT_KEY");
        List<FilterScheme> schemes = OrgChartServiceHelper.getSchemeWithFilter(formId, RequestContext.get().getUserId(),
                true,structProjectId);
        result.put("schemes", schemes);
        CustomControl customcontrol = (CustomControl) view.getControl("customcontrolap1");
        OrgChartServiceHelper.setSimpleDataForCustomControl("deleteScheme", result, customcontrol);
    }
    /**
     * 获取临时表
     * */
    public static AbstractPKTempTable getPKTempTable(int classType){
        DBRoute dbRoute =  new DBRoute("hr");
        AbstractPKTempTable  tempTable=null;
        // classType selects the key kind: 1 gives a long-key table, 2 a string-key table, and any
        // other value a big-string-key table.
        if(1==classType){
            tempTable = PKTempTableServiceFactory.getService(dbRoute).createPKLong(true);
        }else if(2==classType) {
            tempTable = PKTempTableServiceFactory.getService(dbRoute).createPKString(true);
        }
        else{
            tempTable = PKTempTableServiceFactory.getService(dbRoute).createPKBigString(true);
        }
        return tempTable;
    }
    /**
     * Builds the right-hand side of an IN clause for the given IDs. pkTempTable is written to only
     * when the list reaches the threshold.
     */
    public static String buildSourceSql(List<Long> sources,AbstractPKTempTable pkTempTable){
        DBRoute dbRoute = new DBRoute("hr");
        LogicArchiveRoute logicArchiveRoute = LogicArchiveRoute
            .of(ArchiveRoute.getMapRoute(dbRoute.getRouteKey()));
        String tableName = logicArchiveRoute.getRealArchiveKey();
        DBRoute ofRoute = DBRoute.of(tableName);
        LOG.info("of db route :\t" + ofRoute.toString());
        StringBuilder sqlBuilder = new StringBuilder();
        // At or above HugeInConfig.inThreshold() the IDs are inserted into the temp table and the result
        // is a subquery on its FID column. Below it, the result is one "?" per element, such
        // as "?,?,?" for three IDs, and the caller must bind the same list in the same order. An
        // empty list yields an empty string.
        if(sources.size()>=HugeInConfig.inThreshold()) {
            // The caller supplies the table; a table from getPKTempTable(1) holds long keys,
            // matching this List<Long>.
            pkTempTable.insert(sources);
            sqlBuilder.append(" SELECT FID FROM ").append(pkTempTable.getName());
        }
        else{
            for (int i = 0; i < sources.size(); i++) {
                sqlBuilder.append('?');
                if (i < sources.size() - 1) {
                    sqlBuilder.append(",");
                }
            }
        }
        return sqlBuilder.toString();
    }
    public static DynamicObject getHisOrgTeam(Date queryDate,Long orgTeamBoId){
        // Finds the organisation team record for one business object whose validity range covers
        // the date, that is bsed <= queryDate <= bsled, limited to rows with iscurrentversion "0".
        DynamicObject adminOrg = null;
        HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_adminorgteam");
        QFilter boIdFilter = new QFilter("boid", "=", orgTeamBoId);
        QFilter endDateFilter = new QFilter("bsled", ">=", queryDate);
        QFilter beginDateFilter = new QFilter("bsed", "<=", queryDate);
        QFilter currentVersionFilter = new QFilter("iscurrentversion", "=", "0");
        // Only id and name are loaded; the result is null-checked by orgTeamExist through
        // HRObjectUtils.isEmpty.
        adminOrg = helper.queryOne("id,name", new QFilter[]{boIdFilter, endDateFilter, beginDateFilter, currentVersionFilter});
        return adminOrg;
    }
    /**
     * 保存时对方案进行检查
     * */
    public static boolean schemeCheck(Map<String, Object> filterSchemeMap, IFormView formView, String formId){
        // 方案名称检查常用条件过滤
        Object schemeNameObject = filterSchemeMap.get("schemeName");
        String defaultSchemeName = ResManager.loadKDString("常用条件过滤", "CommonOrgChartServiceHelper_1", "odc-homs-business");
        // The reserved name is compared after trimming, so a name with surrounding spaces is still
        // rejected.
        if (HRStringUtils.equals(defaultSchemeName, schemeNameObject.toString().trim())) {
            formView.showErrorNotification(ResManager.loadKDString("方案名称不能为“常用条件过滤”，请修改。", "CommonOrgChartServiceHelper_2", "odc-homs-business"));
            return true;
        }
        // The length limit is checked on the untrimmed name, so trailing spaces count toward the
        // 100 characters.
        if (schemeNameObject.toString().length() > 100) {
            formView.showErrorNotification(ResManager.loadKDString("“方案名称”过长，请控制在100个字符以内。", "CommonOrgChartServiceHelper_3", "odc-homs-business"));
            return true;
        }

        // 名称重复检查
        List<FilterScheme> schemes = OrgChartServiceHelper.getScheme(formId,RequestContext.get().getUserId(),true);
        for (FilterScheme scheme : schemes) {
            if (schemeNameObject.toString().equalsIgnoreCase(scheme.getSchemeName())) {
                // 新增行为
                if (filterSchemeMap.get("id")==null) {
                    formView.showErrorNotification(ResManager.loadKDString("方案名称重复，请检查。", "CommonOrgChartServiceHelper_4", "odc-homs-business"));
                    return true;
                }
                // 编辑行为
                if (filterSchemeMap.get("id")!=null&&!HRStringUtils.equals(filterSchemeMap.get("id").toString(),scheme.getId())) {
                    formView.showErrorNotification(ResManager.loadKDString("方案名称重复，请检查。", "CommonOrgChartServiceHelper_4", "odc-homs-business"));
                    return true;
                }

            }
        }
        return false;
    }
    public static boolean orgTeamExist(JSONObject jsonObject,IFormView formView){
        Map scheme = (Map) jsonObject.get("scheme");
        // The scheme map must contain "datefield" and "currentOrgChartRootNodeId"; the root node
        // id must parse as a long.
        String date = scheme.get("datefield").toString();
        // If parsing fails, the error is logged and the check goes on with the current date held
        // here.
        Date dateField = new Date();
        try {
            dateField = HRDateTimeUtils.parseDate(date);
        } catch (ParseException exception) {
            LOG.error("adminOrgExist exception", exception);
        }
        Long orgTeamBoId = Long.parseLong(scheme.get("currentOrgChartRootNodeId").toString());
        DynamicObject dy = getHisOrgTeam(dateField,orgTeamBoId);
        if (HRObjectUtils.isEmpty(dy)) {
            // The tip shows the date that was actually checked, formatted as yyyy-MM-dd, and the
            // method returns false so the caller skips saving.
            String message = String.format(Locale.ROOT,
                ResManager.loadKDString("查询日期为%s时，对应的查询组织不存在，请重新选择。", "CommonOrgChartServiceHelper_5", "odc-homs-business"), new SimpleDateFormat("yyyy-MM-dd").format(dateField));
            formView.showTipNotification(message);
            return false;
        }
        return true;
    }
    /**
     * 方案保存或者更新
     * */
    public static void checkSchemeAndSendMessage(JSONObject jsonObject,Map<String, Object> filterSchemeMap,boolean checkResult,IFormView formView,String formId){
        FilterContainer filterContainer = OrgChartServiceHelper.getFilterContainer(formView,formId);
        CustomControl customcontrol1 = (CustomControl) formView.getControl("customcontrolap1");
        CustomControl customcontrol = (CustomControl) formView.getControl("customcontrolap");
        String structProjectId = formView.getPageCache().get("STRUCT_PROJECT_KEY");
        // checkResult true means an earlier validation already failed, so control goes straight to
        // the error branch at the end.
        if (!checkResult) {
            // 检查查询组织在查询日期是否存在
            boolean adminOrgExist = orgTeamExist(jsonObject,formView);
            if (adminOrgExist){
                // 方案校验错误信息同步更新到前端
                if(schemeCheck(filterSchemeMap,formView,formId)){
                    OrgChartServiceHelper.setSimpleDataForCustomControl("queryError", new HashMap<String, Object>(), customcontrol1, "500", " ");
                    // 同时更新到原始组件
                    OrgChartServiceHelper.setSimpleDataForCustomControl("queryError", new HashMap<String, Object>(), customcontrol, "500", " ");
                    return;
                }
                // 保存过滤方案
                filterContainer.saveScheme(filterSchemeMap);

                // schemeId is read from the map after saveScheme and used as the key of the link
                // row.
                Object schemeId = filterSchemeMap.get("id");
                long userId = RequestContext.get().getCurrUserId();

                // 存在结构项目时，同时更新homs_strprotofilter表
                HRBaseServiceHelper structureSchemeHelper = new HRBaseServiceHelper("homs_strprotofilter");
                // A link row is written only when a structure project is in the page cache and
                // none exists for this scheme yet, so editing an already linked scheme adds no
                // second row.
                if (HRStringUtils.isNotEmpty(structProjectId)) {
                    // 查询是新增还是编辑
                    boolean isExistsScheme = structureSchemeHelper.isExists(new QFilter("scheme", "=", schemeId));
                    // 新增时保存homs_strprotofilter记录
                    if (!isExistsScheme) {
                        DynamicObject structureScheme = structureSchemeHelper.generateEmptyDynamicObject();
                        structureScheme.set("scheme", schemeId);
                        // The cached project id must be a numeric string, as Long.parseLong throws
                        // otherwise.
                        structureScheme.set("structproject", Long.parseLong(structProjectId));
                        structureScheme.set("user", userId);
                        structureSchemeHelper.saveOne(structureScheme);
                    }
                }

                // 保存成功后重新查询所有schemes
                Map<String, Object> result = new HashMap<>();
                List<FilterScheme> schemes = OrgChartServiceHelper.getSchemeWithFilter(formId, RequestContext.get().getUserId(), true, structProjectId);
                result.put("schemes", schemes);

                // 推送前端需要选中的方案
                FilterScheme scheme = null;
                // The scheme to select is the first one whose name equals the request's
                // "schemeName" exactly, with case counted; if none matches, showScheme is sent as
                // null.
                for (FilterScheme filterScheme : schemes) {
                    if (filterScheme.getSchemeName().equals(jsonObject.getString("schemeName"))) {
                        scheme = filterScheme;
                        break;
                    }
                }
                result.put("showScheme", scheme);
                // Only customcontrolap1 gets the success payload; customcontrolap is updated only
                // on the error paths.
                OrgChartServiceHelper.setSimpleDataForCustomControl("saveOrUpdateScheme", result, customcontrol1);

            }else {
                // 查询组织不存在时
                OrgChartServiceHelper.setSimpleDataForCustomControl("queryError", new HashMap<String, Object>(), customcontrol1, "500", " ");
                // 同时更新到原始组件
                OrgChartServiceHelper.setSimpleDataForCustomControl("queryError", new HashMap<String, Object>(), customcontrol, "500", " ");
            }
        }else {
            // 校验未通过时
            OrgChartServiceHelper.setSimpleDataForCustomControl("queryError", new HashMap<String, Object>(), customcontrol1, "500", " ");
            // 同时更新到原始组件
            OrgChartServiceHelper.setSimpleDataForCustomControl("queryError", new HashMap<String, Object>(), customcontrol, "500", " ");
        }
    }

    /**
     * 根据ChartStyleDimension获取对应的ChartStyleId
     *
     * @param crtsStyDimensionId 卡片维度id
     * @return 返回对应的ChartStyleId
     */
    public static Set<String> getChartStyleIdsByCardDimensionId(Long crtsStyDimensionId) {

        // Collects the ids of chart styles that are enabled ("1"), in status "C" and bound to the
        // given card dimension.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("homs_chartstyle");
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter statusFilter = new QFilter("status", "=", "C");
        QFilter cardDimensionIdFilter = new QFilter("carddimensionid", "=", crtsStyDimensionId);
        DynamicObject[] chartStyles = serviceHelper.query(new QFilter[]{enableFilter, statusFilter, cardDimensionIdFilter});
        Set<String> chartStyleIds = new HashSet<>();
        // Ids are stored as strings in a set, so duplicates merge; no matching rows gives an empty
        // set.
        Stream.of(chartStyles).forEach(dy -> chartStyleIds.add(dy.getString("id")));
        return chartStyleIds;
    }
    /**
     * 查询已启用当前版本组织的结构长编码
     * @return 结构长编码集合
     */
    public static Set<String> getOrgTeamStructLongNumber(List<Long> orgTeamBoIds) {
        // Each condition is joined onto currentVersionFilter, the only filter passed to the query:
        // current version, data status 1 or 2, enabled, init status 2, and a business object id in
        // orgTeamBoIds.
        QFilter currentVersionFilter = new QFilter("iscurrentversion", "=", "1");
        QFilter dataStatusFilter = new QFilter("datastatus", "in", Arrays.asList("1", "2"));
        currentVersionFilter.and(dataStatusFilter);
        QFilter enableFilter = new QFilter("enable", "=", '1');
        currentVersionFilter.and(enableFilter);
        QFilter initStatusFilter =new QFilter("initstatus","=","2");
        currentVersionFilter.and(initStatusFilter);
        QFilter boIdFilter = new QFilter("orgteam.boid","in",orgTeamBoIds);
        currentVersionFilter.and(boIdFilter);
        String selectFields = "orgteam.boid,structlongnumber";
        final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgstructure");
        // orgteam.boid is selected but not used below; only the long numbers are kept.
        DynamicObjectCollection structOrgCollection = serviceHelper.queryOriginalCollection(selectFields, new QFilter[]{currentVersionFilter});
        Set<String> structLongNumberList = new HashSet<>(16);
        // A null or empty result returns the empty set at once rather than null.
        if (null == structOrgCollection || structOrgCollection.size() == 0) {
            return structLongNumberList;
        }
        structOrgCollection.forEach(dyn -> {
            String structLongNumber = dyn.getString("structlongnumber");
            // Organisations that share a long number give one entry, since the result is a set.
            structLongNumberList.add(structLongNumber);
        });
        return structLongNumberList;
    }
    /**
     * 是否为同一天
     * @param date1 日期字符串
     * @param date2 日期
     * @return boolean
     */
    public static boolean isSameDay(String date1, Date date2) {
        // dateStr1 starts empty, so if parsing fails it can never equal a formatted date and the
        // result is false.
        String dateStr1 = "";
        try {
            //兼容yyyy-MM-dd数据格式
            Date queryDate = HRDateTimeUtils.parseDate(date1, "yyyy-MM-dd");
            dateStr1 = HRDateTimeUtils.format(queryDate, "yyyy-MM-dd");
        } catch (ParseException e) {
            LOG.error(MessageFormat.format("date:{0}",date1));
        }

        // Only the calendar day is compared; the time of day in date2 is dropped by the yyyy-MM-dd
        // format.
        if (date1 != null && date2 != null) {
            String dateStr2 = HRDateTimeUtils.format(date2, "yyyy-MM-dd");
            return dateStr1.equals(dateStr2);
        } else {
            return false;
        }
    }

    public static void addChartExportOperateLog(String formId) {
        // The log is tied to the app that owns formId and to the current user, with "导出" as the
        // operation name.
        String appId = BizAppServiceHelp.getAppIdByFormNum(formId);
        ILogService logService = (ILogService)ServiceFactory.getService(ILogService.class);
        AppLogInfo appLogInfo = new AppLogInfo();
        appLogInfo.setUserID(RequestContext.get().getCurrUserId());
        appLogInfo.setBizAppID(appId);
        appLogInfo.setBizObjID(formId);
        // Each of the three known chart forms gets its own description; any other formId is logged
        // with no description set.
        switch (formId) {
            case "homs_orgchart":
                appLogInfo.setOpDescription(ResManager.loadKDString("行政组织结构图", "CommonOrgChartServiceHelper_7", "odc-homs-business"));
                break;
            case "homs_projectchart":
                appLogInfo.setOpDescription(ResManager.loadKDString("项目团队结构图", "CommonOrgChartServiceHelper_8", "odc-homs-business"));
                break;
            case "homs_positionrelation":
                appLogInfo.setOpDescription(ResManager.loadKDString("岗位关系图", "CommonOrgChartServiceHelper_9", "odc-homs-business"));
            default:
        }
        appLogInfo.setOpName(ResManager.loadKDString("导出", "CommonOrgChartServiceHelper_6", "odc-homs-business"));
        logService.addLog(appLogInfo);
    }

    /**
     * Only when loadOrNot is "1" is a map of localized UI labels and tips, keyed by front-end
     * field name, put under "termRemain"; otherwise currentQueryShowParams is left unchanged.
     */
    public static void setTermRemaning(Map<String, Object> currentQueryShowParams, String loadOrNot){
        if("1".equals(loadOrNot)){
            Map<String, String> termRemain = new HashMap<>();
            termRemain.put("orgbu",ResManager.loadKDString("组织体系管理组织", "OrgChartServiceHelper_10", "odc-homs-business"));
            termRemain.put("queryDate",ResManager.loadKDString("查询日期", "OrgChartServiceHelper_12", "odc-homs-business"));
            termRemain.put("chartStyle",ResManager.loadKDString("结构图样式", "OrgChartServiceHelper_8", "odc-homs-business"));
            termRemain.put("customizeStyle",ResManager.loadKDString("个性化样式", "OrgChartServiceHelper_6", "odc-homs-business"));
            termRemain.put("customizeStyleName",ResManager.loadKDString("个性化样式名称", "OrgChartServiceHelper_16", "odc-homs-business"));
            termRemain.put("chartDirecttion",ResManager.loadKDString("结构图方向", "OrgChartServiceHelper_13", "odc-homs-business"));
            termRemain.put("showLevel",ResManager.loadKDString("显示层级", "OrgChartServiceHelper_14", "odc-homs-business"));
            termRemain.put("adminorgType",ResManager.loadKDString("行政组织类型", "OrgBaseDataCheck_1", "odc-homs-business"));
            termRemain.put("collaboration",ResManager.loadKDString("汇报及协作关系", "OrgChartServiceHelper_11", "odc-homs-business"));
            termRemain.put("schemaName",ResManager.loadKDString("方案名称", "OrgChartServiceHelper_15", "odc-homs-business"));
            termRemain.put("queryNode",ResManager.loadKDString("查询组织", "OrgChartServiceHelper_9", "odc-homs-business"));
            termRemain.put("queryPosition",ResManager.loadKDString("查询岗位", "OrgChartServiceHelper_21", "odc-homs-business"));
            termRemain.put("levelTips",ResManager.loadKDString("数据的层级小于显示层级时，将以实际数据的层级进行展示", "OrgChartServiceHelper_17", "odc-homs-business"));
            termRemain.put("adminorgTypeTips",ResManager.loadKDString("仅过滤右侧结构图的数据", "OrgChartServiceHelper_18", "odc-homs-business"));
            termRemain.put("customizeButtonTips",ResManager.loadKDString("打开个性化开关", "OrgChartServiceHelper_19", "odc-homs-business"));
            // The query-organisation tip explains that the chart's top node comes from the left
            // tree and changes only after a new save.
            termRemain.put("queryOrgTips",ResManager.loadKDString("查询组织由左树选定的组织带入。查看方案时，结构图的顶点为查询组织，如需修改方案的查询组织，可更换左树选定的组织后点击保存按钮。", "OrgChartServiceHelper_20", "odc-homs-business"));
            currentQueryShowParams.put("termRemain", termRemain);
        }
    }
}
