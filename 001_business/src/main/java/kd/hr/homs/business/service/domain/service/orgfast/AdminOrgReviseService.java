/*
 * Builds the data for a custom form control that lists the history versions of one administrative
 * organization together with a configured set of field values. The constructor reads the
 * configured field numbers once and matches them against the runtime entity metadata of
 * haos_adminorgdetail. It keeps the matched items in order, plus a comma-joined select list, and
 * both are reused by every later call. A caller fetches versions with getHisVersions and passes
 * them to customControlData. That method loads parent organization versions in one batch, turns
 * each version into a map of id, dates, selection flag and display values, and sets the wrapped
 * result on the view's customcontrolap control.
 */
package kd.hr.homs.business.service.domain.service.orgfast;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.domain.repository.OrgReviseFieldConfigRepository;
import kd.hr.homs.business.service.repository.HOMSAdminOrgRepository;

/**
 * @Description 行政组织历史版本修订服务
 */
public class AdminOrgReviseService {

    /**
     * Configured field keys mapped to their metadata items, in configuration order; this decides
     * which fields each version shows and how getFieldValue formats them.
     */
    private Map<String, EntityItem> fieldKeyNameMap;

    /**
     * Comma-joined union of the configured keys and the mandatory id, bsed, bsled and datastatus,
     * used as the field list for loading versions.
     */
    private String selectFields;

    public AdminOrgReviseService() {
        // Must run here because getHisVersions and getFieldShowList read the fields it fills; each
        // new instance re-reads the configuration and the metadata.
        initFieldData();
    }

    /**
     * 根据组织boId获取所有历史记录（倒序排列）
     *
     * @param orgId
     * @return
     */
    public DynamicObject[] getHisVersions(Long orgId) {
        return HOMSAdminOrgRepository.getInstance().getDynamicObjectArrOrderDesc(orgId, selectFields);
    }

    /**
     * 获取必要字段，id、生效日期、失效日期、状态
     *
     * @return
     */
    private List<String> getMustField() {
        // These four are always selected because assembleCustomControData reads id, bsed, bsled
        // and datastatus whether or not they are configured.
        List<String> fieldList = new ArrayList<>();
        fieldList.add("id");
        fieldList.add("bsed");
        fieldList.add("bsled");
        fieldList.add("datastatus");
        return fieldList;
    }

    /**
     * 获取配置字段
     *
     * @return
     */
    private List<String> getSettingField() {
        DynamicObject[] fieldSet = OrgReviseFieldConfigRepository.getInstance().queryAllField();
        // Each configuration record's number is used as a field key; initFieldData drops any key
        // the entity metadata lacks.
        return Arrays.stream(fieldSet).map(o -> o.getString("number")).collect(Collectors.toList());
    }

    /**
     * 封装字段，为前端聚合数据做数据基础
     *
     * @param his
     * @return
     */
    private List<Map<String, Object>> getFieldShowList(DynamicObject his, Map<Long, List<DynamicObject>> parentOrgHisMap) {
        List<Map<String, Object>> fieldKeyValueList = Lists.newArrayListWithExpectedSize(8);

        // One entry per configured field in configuration order, so every version yields the same
        // labels in the same order.
        for (Map.Entry<String, EntityItem> entry : fieldKeyNameMap.entrySet()) {
            Map<String, Object> fieldMap = new HashMap<>();
            String fieldKey = entry.getKey();
            EntityItem item = entry.getValue();
            fieldMap.put("fieldkey", item.getName().getLocaleValue());
            //父组织（上级组织）特殊处理
            if (fieldKey.equals("parentorg")) {
                // The parent's name is taken as of this version's start date rather than the
                // current referenced name, using the preloaded parent versions.
                fieldMap.put("fieldvalue", getParentHisName(parentOrgHisMap, his));
            } else {
                fieldMap.put("fieldvalue", getFieldValue(his, fieldKey, fieldKeyNameMap));
            }
            fieldKeyValueList.add(fieldMap);
        }

        return fieldKeyValueList;
    }

    /**
     * 获取所有父组织历史
     *
     * @param orgHisArr
     * @return
     */
    private Map<Long, List<DynamicObject>> getParentOrgHis(DynamicObject[] orgHisArr) {
        Map<Long, List<DynamicObject>> parentMap = Maps.newHashMap();

        // One id per version that has a parent; the same id repeats when several versions share a
        // parent and is passed on as is.
        List<Long> parentBoIds = Arrays.asList(orgHisArr)
                .stream()
                .filter(dynamicObject -> dynamicObject.getDynamicObject("parentorg") != null)
                .map(dynamicObject -> dynamicObject.getDynamicObject("parentorg").getLong("id"))
                .collect(Collectors.toList());

        // No version has a parent, so no query is made and getParentHisName uses the referenced
        // names.
        if (CollectionUtils.isEmpty(parentBoIds)) {
            return parentMap;
        }

        DynamicObject[] parentDyArr = HOMSAdminOrgRepository.getInstance().getDynamicObjectArrByBoIds(parentBoIds);
        // Groups the returned parent versions by boid, so all versions of one parent sit in one
        // list keyed by the id the child refers to.
        for (DynamicObject parentDy : parentDyArr) {
            Long parentBoId = parentDy.getLong("boid");
            if (parentMap.containsKey(parentBoId)) {
                parentMap.get(parentBoId).add(parentDy);
            } else {
                List<DynamicObject> parentList = Lists.newArrayList();
                parentList.add(parentDy);
                parentMap.put(parentBoId, parentList);
            }
        }

        return parentMap;
    }

    /**
     * 获取父组织名称
     *
     * @param parentMap
     * @param orgHisDy
     * @return
     */
    private String getParentHisName(Map<Long, List<DynamicObject>> parentMap, DynamicObject orgHisDy) {
        // The default is the name on the referenced parent, kept when no parent version covers the
        // child's start date; it is empty when there is no parent.
        String parentName = orgHisDy.getDynamicObject("parentorg") != null ? orgHisDy.getDynamicObject("parentorg").getString("name") : "";

        if (orgHisDy.getDynamicObject("parentorg") != null) {
            Long parentBoId = orgHisDy.getDynamicObject("parentorg").getLong("id");
            Date bsed = orgHisDy.getDate("bsed");

            if (parentMap.containsKey(parentBoId)) {
                List<DynamicObject> parentList = parentMap.get(parentBoId);

                // The loop does not stop at a match, so if several parent versions cover the date,
                // the last one in the list wins.
                for (DynamicObject parentDy : parentList) {
                    Date parentBsed = parentDy.getDate("bsed");
                    Date parentBsled = parentDy.getDate("bsled");

                    //父组织的生效失效日期满足（父组织版本需根据它子组织的版本日期去获取）
                    if (parentBsed.compareTo(bsed) <= 0 && parentBsled.compareTo(bsed) >= 0) {
                        parentName = parentDy.getString("name");
                    }
                }
            }

        }

        return parentName;
    }

    /**
     * 获取字段值
     *
     * @param his
     * @param fieldKey
     * @param fieldKeyNameMap
     * @return
     */
    private Object getFieldValue(DynamicObject his, String fieldKey, Map<String, EntityItem> fieldKeyNameMap) {
        EntityItem field = fieldKeyNameMap.get(fieldKey);

        if (field instanceof MulBasedataField) {
            DynamicObjectCollection mulBasedata = his.getDynamicObjectCollection(field.getKey());
            List<String> values = new ArrayList<>();
            for (DynamicObject data : mulBasedata) {
                values.add(data.getDynamicObject("fbasedataid").getString(((MulBasedataField) field).getDisplayProp()));
            }
            // Display values are joined with a full-width semicolon, so entries A and B give
            // "A；B"; an empty collection gives an empty string.
            return String.join("；", values);
        } else if (field instanceof DateTimeField) {
            return formatDateTimeField(his.getDate(field.getKey()), ((DateTimeField) field).getRegionType());
        } else if (field instanceof BasedataField) {
            return his.getString(field.getKey() + "." + ((BasedataField) field).getDisplayProp());
        } else if (field instanceof ComboField) {
            String hisValue = his.getString(field.getKey());
            // Maps each stored combo value to its localized caption; a stored value that is not
            // among the items yields null.
            Map<String, String> valueToDisplayValueMap = ((ComboField) field).getItems().stream()
                    .collect(Collectors.toMap(ComboItem::getValue, o -> o.getCaption().getLocaleValue()));
            return valueToDisplayValueMap.get(hisValue);
        } else {
            return his.getString(field.getKey());
        }
    }

    /**
     * 自定义控件数据封装
     *
     * @param hisVersions
     * @param selectId
     * @param view
     */
    public void customControlData(DynamicObject[] hisVersions, String selectId, IFormView view, String eventName, String eventStatus) {
        List<Map<String, Object>> initData = new ArrayList<>(hisVersions.length);

        // Parent versions are loaded once for all versions, not once per version inside the loop.
        Map<Long, List<DynamicObject>> parentOrgHisMap = getParentOrgHis(hisVersions);

        for (DynamicObject his : hisVersions) {
            Map<String, Object> dataMap = assembleCustomControData(his, selectId, parentOrgHisMap);
            initData.add(dataMap);
        }

        //给自定义控件赋值
        setDataToCustomControl(initData, eventStatus, eventName, view, selectId);
    }

    /**
     * 将组装好的数据传递给自定义控件
     *
     * @param data        数据
     * @param eventStatus 事件状态
     * @param eventName   事件名称
     * @param view
     * @param selectId
     */
    private void setDataToCustomControl(Object data, String eventStatus, String eventName, IFormView view, String selectId) {
        //给自定义控件赋值
        Map<String, Object> controlData = buildCustomControlData(data, eventStatus, eventName);
        // The form must hold a CustomControl under the key customcontrolap for this cast and
        // setData to work.
        CustomControl customcontrol = (CustomControl) view.getControl("customcontrolap");
        customcontrol.setData(controlData);
    }

    /**
     * 将组装好的单条历史数据转换成自定义控件需要的数据格式
     *
     * @param his
     * @param selectId
     * @return
     */
    private Map<String, Object> assembleCustomControData(DynamicObject his, String selectId, Map<Long, List<DynamicObject>> parentOrgHisMap) {
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("id", his.getString("id"));
        // Start dates always use region type 1, so they show as yyyy-MM-dd whatever the field's
        // own setting.
        dataMap.put("bsed", formatDateTimeField(his.getDate("bsed"), 1));

        // Status "1" shows the localized 至今 label in place of an end date; any other status shows
        // the formatted bsled.
        if (HRStringUtils.equals(his.getString("datastatus"), "1")) {
            dataMap.put("bsled", ResManager.loadKDString("至今", "AdminorgRevisePlugin_1", "odc-homs-business"));
        } else {
            dataMap.put("bsled", formatDateTimeField(his.getDate("bsled"), 1));
        }

        // The ids are compared as strings, so only the version whose id text equals selectId gets
        // 1 and the rest get 0.
        dataMap.put("isselect", HRStringUtils.equals(his.getString("id"), selectId) ? 1 : 0);
        // Stored under the key filedData as spelled here; the value is the label and value list
        // from getFieldShowList.
        dataMap.put("filedData", getFieldShowList(his, parentOrgHisMap));
        return dataMap;
    }

    /**
     * 初始化字段、字段key、字段名称、字段显示属性数据
     */
    private void initFieldData() {
        fieldKeyNameMap = new LinkedHashMap<>();

        //按配置字段的顺序收集字段
        List<String> settingFieldList = getSettingField();
        EntityMetadata entityMetadata = (EntityMetadata) MetadataDao
                .readRuntimeMeta(MetadataDao.getIdByNumber("haos_adminorgdetail", MetaCategory.Form), MetaCategory.Entity);
        // The outer loop over the configuration keeps its order. A key absent from the metadata
        // adds nothing, and a repeated key keeps its first position.
        for (String settingField : settingFieldList) {
            for (EntityItem item : entityMetadata.getItems()) {
                if (HRStringUtils.equals(settingField, item.getKey())) {
                    fieldKeyNameMap.put(item.getKey(), item);
                }
            }
        }

        // The set drops keys that are both configured and mandatory, such as bsed, but its
        // iteration order is not fixed.
        Set<String> selectFieldSet = new HashSet<>();
        selectFieldSet.addAll(fieldKeyNameMap.keySet());
        selectFieldSet.addAll(getMustField());
        selectFields = String.join(",", selectFieldSet);
    }

    /**
     * 构建自定义控件数据
     *
     * @param data
     * @param eventStatus
     * @param eventName
     * @return
     */
    private Map<String, Object> buildCustomControlData(Object data, String eventStatus, String eventName) {
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("data", data);
        // Every payload carries the fixed code 200 and an empty error message, plus the caller's
        // event name and status.
        dataMap.put("code", "200");
        dataMap.put("errorMessage", "");
        dataMap.put("eventStatus", eventStatus);
        dataMap.put("eventName", eventName);
        // Current epoch milliseconds, so consecutive payloads differ even when the data is the
        // same.
        dataMap.put("time", System.currentTimeMillis());
        return dataMap;
    }

    /**
     * 日期字段格式转换
     *
     * @param date        时间
     * @param regionType  类型
     * @return
     */
    private String formatDateTimeField(Date date, int regionType) {
        if (date == null) {
            return "";
        }

        // Region type 1 gives only a date, such as 2021-03-05; any other value gives a date and
        // time, such as 2021-03-05 08:30:00.
        if (regionType == 1) {
            return HRDateTimeUtils.format(date, "yyyy-MM-dd");
        }
        return HRDateTimeUtils.format(date, "yyyy-MM-dd HH:mm:ss");
    }
}
