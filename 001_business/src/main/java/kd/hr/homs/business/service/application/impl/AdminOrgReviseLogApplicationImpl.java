/*
 * Builds readable history messages for org revision log rows, and opens the revision log list.
 * getLogContent loads the log headers for a page of rows and indexes their details by id and their
 * org entries by header id. It then queries each revised entity once for the records it needs, and
 * turns each page row into a sentence keyed by detail id. openLogList passes the selected org ids
 * to the list form as JSON.
 */
package kd.hr.homs.business.service.application.impl;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.homs.business.service.application.IAdminOrgReviseLogApplication;
import kd.hr.homs.business.service.domain.helper.AdminOrgReviseLogHelper;
import kd.hr.homs.business.service.domain.repository.AdminOrgReviseLogRepository;

public class AdminOrgReviseLogApplicationImpl implements IAdminOrgReviseLogApplication {

    /**
     * Shared repository instance that loads log headers together with their detail and org
     * entries.
     */
    private AdminOrgReviseLogRepository adminOrgReviseLogRepository = AdminOrgReviseLogRepository.getInstance();

    @Override
    public Map<Long, String> getLogContent(DynamicObjectCollection pageData) {

        // Page rows carry the log header id in id and the detail entry id in entryentity.id.
        // Several rows can share a header, so the set removes duplicate header ids before loading.
        Set<Long> reviseDataIdSet = pageData.stream().map(data -> data.getLong("id")).collect(Collectors.toSet());
        DynamicObject[] reviseLogInfoArr = adminOrgReviseLogRepository.loadLogInfoById(reviseDataIdSet);
        Map<Long, DynamicObject> orgReviseDetailMap = Maps.newHashMapWithExpectedSize(reviseLogInfoArr.length);
        Map<Long, DynamicObjectCollection> orgReviseOrgMap = Maps.newHashMapWithExpectedSize(reviseLogInfoArr.length);

        // Details from all headers go into one map keyed by detail id, while org entries are kept
        // per header id for the date range lookup later.
        for (DynamicObject reviseLogInfo : reviseLogInfoArr) {

            DynamicObjectCollection reviseDetailList = reviseLogInfo.getDynamicObjectCollection("entryentity");
            reviseDetailList.forEach(reviseDetail -> {
                DynamicObject object = orgReviseDetailMap.put(reviseDetail.getLong("id"), reviseDetail);
            });
            DynamicObjectCollection reviseOrgList = reviseLogInfo.getDynamicObjectCollection("orgentryentity");
            orgReviseOrgMap.put(reviseLogInfo.getLong("id"), reviseOrgList);

        }

        // 以修订字段实体分组，
        Map<String, Map<Long, DynamicObject>> orgReviseDetailEntityNameMap = new HashMap<>(reviseLogInfoArr.length);
        // Grouping by reviseentityname gives one query per revised entity instead of one per
        // detail. For two details on one entity with fields a and b, the select list is
        // bsed,bsled,a,b and the id filter holds both before ids and both after ids.
        orgReviseDetailMap.values()
                .stream()
                .collect(Collectors.groupingBy(entry -> entry.getString("reviseentityname"), Collectors.toList()))
                .forEach((entityName, reviseDetailList) -> {
                    HRBaseServiceHelper helper = new HRBaseServiceHelper(entityName);
                    List<String> reviseFieldNameList = new ArrayList<>(reviseDetailList.size());
                    reviseFieldNameList.add("bsed");
                    reviseFieldNameList.add("bsled");
                    List<Long> reviseBeforeAfter = new ArrayList<>(reviseDetailList.size());
                    reviseDetailList.forEach(entry -> {
                        reviseFieldNameList.add(entry.getString("revisefieldname"));
                        reviseBeforeAfter.add(entry.getLong("revisebefore"));
                        DynamicObjectCollection reviseAfterDynList = entry.getDynamicObjectCollection("reviseafter");
                        // When a detail has no after value, 0 goes into the id list in its place.
                        reviseBeforeAfter.add(CollectionUtils.isEmpty(reviseAfterDynList) ? 0L :  reviseAfterDynList.get(0).getLong("fbasedataid_id"));
                    });

                    QFilter filter = new QFilter("id", "in", reviseBeforeAfter);

                    // Maps each fetched row's id to the row, so that a detail's after id can find
                    // its record later.
                    Map<Long, DynamicObject> reviseEntityMap = Arrays.stream(helper.query(String.join(",", reviseFieldNameList), filter.toArray())).collect(Collectors.toMap(entity -> entity.getLong("id"), entity -> entity));

                    orgReviseDetailEntityNameMap.put(entityName, reviseEntityMap);
                });

        Map<Long, String> contentMap = new HashMap<>(pageData.size());

        // Display properties are resolved once for each entity name collected above, giving a map
        // from field name to property for each entity.
        Map<String, Map<String, IDataEntityProperty>> entityDisplayNameMap = AdminOrgReviseLogHelper.getPropertyNameFromEntity(orgReviseDetailEntityNameMap.keySet());

        for (DynamicObject data : pageData) {
            long reviseDetailId = data.getLong("entryentity.id");
            DynamicObject detail = orgReviseDetailMap.get(reviseDetailId);
            String entityName = detail.getString("reviseentityname");
            String reviseFieldName = detail.getString("revisefieldname");

            Map<Long, DynamicObject> reviseEntityMap = orgReviseDetailEntityNameMap.get(entityName);

            Map<String, IDataEntityProperty> displayNameMap = entityDisplayNameMap.get(entityName);

            IDataEntityProperty prop = displayNameMap.get(reviseFieldName);
            // A field with no matching property on its entity produces no message, so that page
            // row gets no entry in the result.
            if (prop == null) {
                continue;
            }

            DynamicObjectCollection reviseOrgInfoList = orgReviseOrgMap.get(data.getLong("id"));
            Date beforeEffDt = null;
            Date beforeEndDt = null;
            // The prior validity range comes from the beforeorg of the first org entry. With no
            // org entries or no beforeorg, both dates stay null.
            if (!CollectionUtils.isEmpty(reviseOrgInfoList)) {
                DynamicObject reviseOrgBefore = reviseOrgInfoList.get(0).getDynamicObject("beforeorg");
                String dateRangeMsg = "";
                if (reviseOrgBefore != null) {
                    beforeEffDt = reviseOrgBefore.getDate("bsed");
                    beforeEndDt = reviseOrgBefore.getDate("bsled");
                }
            }

            DynamicObjectCollection reviseAfterDynList = detail.getDynamicObjectCollection("reviseafter");

            // Uses the same 0 fallback as the query; when no record is found, propVal stays null
            // and String.format prints it as null.
            DynamicObject reviseAfter = reviseEntityMap.get(CollectionUtils.isEmpty(reviseAfterDynList) ? 0L : reviseAfterDynList.get(0).getLong("fbasedataid_id"));

            String propName = prop.getDisplayName().getLocaleValue();
            String propVal = null;
            if (reviseAfter != null) {
                propVal = AdminOrgReviseLogHelper.getFieldValueByProperty(reviseAfter, prop);
            }

            // The localized template takes start date, end date, field display name and new value
            // in that order, matching the format arguments below.
            String msg = ResManager.loadKDString("[%1$s~%2$s]的历史记录的%3$s修订为[%4$s]",
                    "AdminOrgReviseLogApplicationImpl_0", "odc-homs-business");

            msg = String.format(msg,
                    HRDateTimeUtils.formatDate(beforeEffDt),
                    HRDateTimeUtils.formatDate(beforeEndDt),
                    propName,
                    propVal);


            // Keyed by detail id rather than header id, so each revised field of a header gets its
            // own message.
            contentMap.put(reviseDetailId, msg);
        }

        return contentMap;
    }

    @Override
    public void writeLog() {

    }

    /**
     * Opens the list in a new main tab. Org ids go in as a JSON array under adminOrgIds, the form
     * AdminOrgReviseLogHelper.getSelectOrgIds reads, for example {1, 2} gives "[1,2]". The
     * parameter is left out when the set is empty.
     */
    @Override
    public void openLogList(IFormView view, Set<Long> orgIdSet) {

        ListShowParameter toShowParameter = new ListShowParameter();
        toShowParameter.setBillFormId("homs_reviseorglog");

        toShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        if (!CollectionUtils.isEmpty(orgIdSet)) {
            toShowParameter.getCustomParams().put("adminOrgIds", JSON.toJSONString(orgIdSet));
        }

        view.showForm(toShowParameter);
    }
}
