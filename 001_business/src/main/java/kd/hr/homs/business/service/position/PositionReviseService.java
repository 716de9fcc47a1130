/*
 * Builds the version history of a position and pushes it to a custom front-end control, and
 * classifies which kinds of fields a position change touched. With true, the constructor reads the
 * revise field configuration and the "hbpm_positionhr" entity metadata. From these it fills the
 * ordered fieldKeyNameMap and the selectFields column list. The query methods and every
 * customControl* method depend on that state, so the service must be built with true before they
 * are used. Rows for the control are built by assembleCustomControData and wrapped in one envelope
 * by buildCustomControlData. They are then handed to the control keyed "customcontrolap".
 */
package kd.hr.homs.business.service.position;

import com.google.common.collect.Lists;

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

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hbpm.business.domain.repository.position.PositionQueryRepository;
import kd.hrmp.hbpm.business.domain.repository.position.ReviseFieldConfigRepository;

import org.apache.curator.shaded.com.google.common.collect.Maps;

public class PositionReviseService {

    /**
     * Configured field keys mapped to their metadata items; a LinkedHashMap keeps the
     * configuration order, which becomes the display order, and the field stays null unless the
     * constructor got true.
     */
    private Map<String,EntityItem> fieldKeyNameMap;
    /**
     * Comma-joined configured keys plus the four mandatory columns; it is built from a HashSet, so
     * the column order is not fixed.
     */
    private String selectFields;

    /**
     * Pass false only when just openDetailRevise or getChangeType will be called, since those read
     * neither field set by initFieldData.
     */
    public PositionReviseService(boolean initFieldData){
        if(initFieldData) {
            initFieldData();
        }
    }

    /**
     * Loads only the columns listed in selectFields for the versions of this business object id.
     */
    public DynamicObject[] getHisVersions(Long positionBoId) {
        return PositionQueryRepository.getInstance().queryPositionEnableEffectVersionByBoId(positionBoId,selectFields);
    }

    public DynamicObject getHisVersionById(String id) {
        // The id must be numeric text, otherwise Long.parseLong throws NumberFormatException.
        return PositionQueryRepository.getInstance().queryPositionVersionById(Long.parseLong(id),selectFields);
    }

    /**
     * These columns are read for every version by assembleCustomControData, so they are queried
     * even when not configured.
     */
    private List<String> getMustField() {
        List<String> fieldList = new ArrayList<>();
        fieldList.add("id");
        fieldList.add("bsed");
        fieldList.add("bsled");
        fieldList.add("datastatus");
        return fieldList;
    }

    private List<String> getSettingField() {
        DynamicObject[] fieldSet = ReviseFieldConfigRepository.getInstance().queryAllField();
        return Arrays.stream(fieldSet).map(o -> o.getString("number")).collect(Collectors.toList());
    }

    /**
     * Opens the detail form inside the "revise_info" container of the given view, read-only,
     * flagged as coming from revise and without a position bill.
     */
    public void openDetailRevise(String id,IFormView view) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.setFormId("homs_positiondetailrevise");
        showParameter.setCustomParam("position",id);
        showParameter.setCustomParam("hasPositionBill","false");
        showParameter.setCustomParam("fromRevise","true");
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.getOpenStyle().setTargetKey("revise_info");
        view.showForm(showParameter);
    }

    /**
     * Produces one entry per configured field, in configuration order, pairing the localized field
     * caption with its display value for this version.
     */
    private List<Map<String,Object>> getFieldShowList(DynamicObject his) {
        List<Map<String,Object>> fieldKeyValueList = Lists.newArrayListWithExpectedSize(8);
        for(Map.Entry<String,EntityItem> entry: fieldKeyNameMap.entrySet()) {
            Map<String,Object> fieldMap = new HashMap<>();
            String fieldKey = entry.getKey();
            EntityItem item = entry.getValue();
            fieldMap.put("fieldkey",item.getName().getLocaleValue());
            fieldMap.put("fieldvalue",getFieldValue(his,fieldKey,fieldKeyNameMap));
            fieldKeyValueList.add(fieldMap);
        }
        return fieldKeyValueList;
    }

    /**
     * Display text depends on the field type: multi basedata joins each referenced object's
     * display property with a full-width semicolon, date time is formatted by region type,
     * basedata reads the dotted path "key.displayProp", combo maps the stored value to its
     * localized caption and yields null when no item matches, and any other field is read as a
     * string.
     */
    private Object getFieldValue(DynamicObject his,String fieldKey,Map<String,EntityItem> fieldKeyNameMap) {
        EntityItem field = fieldKeyNameMap.get(fieldKey);
        if(field instanceof MulBasedataField) {
            DynamicObjectCollection mulBasedata = his.getDynamicObjectCollection(field.getKey());
            List<String> values = new ArrayList<>();
            for(DynamicObject data : mulBasedata) {
                values.add(data.getDynamicObject("fbasedataid").getString(((MulBasedataField)field).getDisplayProp()));
            }
            return String.join("；",values);
        }
        else if (field instanceof DateTimeField) {
            return formatDateTimeField(his.getDate(field.getKey()), ((DateTimeField)field).getRegionType());
        }
        else if (field instanceof BasedataField) {
            return his.getString(field.getKey()+"."+((BasedataField)field).getDisplayProp());
        }
        else if (field instanceof ComboField) {
            String hisValue = his.getString(field.getKey());
            Map<String, String> valueToDisplayValueMap = ((ComboField) field).getItems().stream().collect(Collectors.toMap(ComboItem::getValue, o -> o.getCaption().getLocaleValue()));
            return valueToDisplayValueMap.get(hisValue);
        }
        return his.getString(field.getKey());
    }

    /**
     * Sends every version in a single "init" event; the row whose id equals selectId is marked
     * selected.
     */
    public void customControlInitData(DynamicObject[] hisVersions,String selectId,IFormView view) {
        List<Map<String,Object>> initData = new ArrayList<>(hisVersions.length);
        for(DynamicObject his : hisVersions) {
            Map<String,Object> dataMap = assembleCustomControData(his,selectId);
            initData.add(dataMap);
        }
        setDataToCustomControl(initData,"init","init",view);
    }

    /**
     * Tells the control only whether a selection exists: a null or empty id gives canselect false,
     * anything else gives true.
     */
    public void customControlChangeSelect(String selectId,IFormView view) {
        Map<String,Object> selectDataMap = Maps.newHashMapWithExpectedSize(8);
        if(HRStringUtils.isEmpty(selectId)) {
            selectDataMap.put("canselect",Boolean.FALSE);
        }
        else {
            selectDataMap.put("canselect",Boolean.TRUE);
        }
        setDataToCustomControl(selectDataMap,"update","changeselect",view);
    }

    /**
     * Rebuilds one version's row, marked selected by its own id, and tags it "add" or "update"
     * before sending an "updateversioninfo" event.
     */
    public void customControlUpdateVersion(DynamicObject his,boolean isAdd,IFormView view) {
        Map<String,Object> updateMap = assembleCustomControData(his,his.getString("id"));
        if(isAdd) {
            updateMap.put("versiontype","add");
        }
        else {
            updateMap.put("versiontype","update");
        }
        setDataToCustomControl(updateMap,"update","updateversioninfo",view);
    }

    /**
     * The view must contain a custom control keyed "customcontrolap", because the cast and setData
     * run without a check.
     */
    private void setDataToCustomControl(Object data,String eventStatus,String eventName,IFormView view) {
        Map<String,Object> controlData = buildCustomControlData(data,eventStatus,eventName);
        CustomControl customcontrol = (CustomControl) view.getControl("customcontrolap");
        customcontrol.setData(controlData);
    }

    /**
     * Both dates are formatted date-only by passing region type 1; when datastatus equals "1", the
     * end date is replaced by the localized text "至今" instead of bsled.
     */
    private Map<String,Object> assembleCustomControData(DynamicObject his,String selectId) {
        Map<String,Object> dataMap = new HashMap<>();
        dataMap.put("id",his.getString("id"));
        dataMap.put("bsed",formatDateTimeField(his.getDate("bsed"),1));
        if(HRStringUtils.equals(his.getString("datastatus"),"1")) {
            dataMap.put("bsled",ResManager.loadKDString("至今", "PositionReviseService_0", "odc-homs-business"));
        }
        else {
            dataMap.put("bsled",formatDateTimeField(his.getDate("bsled"),1));
        }
        // Ids are compared as strings, so a null selectId marks no row.
        dataMap.put("isselect",(HRStringUtils.equals(his.getString("id"),selectId))?1:0);
        dataMap.put("filedData",getFieldShowList(his));
        return dataMap;
    }

    /**
     * For each configured number in order, all items of the metadata are scanned and the item with
     * the matching key is kept. Numbers with no matching item are dropped, and a repeated number
     * keeps its first position in the map.
     */
    private void initFieldData() {
        fieldKeyNameMap = new LinkedHashMap<>();
        List<String> settingFieldList = getSettingField();
        EntityMetadata entityMetadata = (EntityMetadata)MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber("hbpm_positionhr", MetaCategory.Form), MetaCategory.Entity);
        for(String settingField : settingFieldList) {
            for(EntityItem item : entityMetadata.getItems()) {
                if(HRStringUtils.equals(settingField,item.getKey())) {
                    fieldKeyNameMap.put(item.getKey(),item);
                }
            }
        }
        // The set removes keys that are both configured and mandatory, so a configured "bsed"
        // appears only once in selectFields.
        Set<String> selectFieldSet = new HashSet<>();
        selectFieldSet.addAll(fieldKeyNameMap.keySet());
        selectFieldSet.addAll(getMustField());
        selectFields = String.join(",",selectFieldSet);
    }

    /**
     * The envelope always reports code "200" with an empty errorMessage, and time carries the
     * current milliseconds of each push.
     */
    private Map<String,Object> buildCustomControlData(Object data,String eventStatus,String eventName) {
        Map<String,Object> dataMap = new HashMap<>();
        dataMap.put("data",data);
        dataMap.put("code","200");
        dataMap.put("errorMessage","");
        dataMap.put("eventStatus",eventStatus);
        dataMap.put("eventName",eventName);
        dataMap.put("time",System.currentTimeMillis());
        return dataMap;
    }

    /**
     * A null date gives an empty string; region type 1 uses the "yyyy-MM-dd" pattern and any other
     * value adds "HH:mm:ss".
     */
    private String formatDateTimeField(Date date,int regionType) {
        if(date == null) {
            return "";
        }
        if(regionType == 1) {
            return HRDateTimeUtils.format(date,"yyyy-MM-dd");
        }
        return HRDateTimeUtils.format(date,"yyyy-MM-dd HH:mm:ss");
    }

    /**
     * 变更类型（变更说明、变更原因、单据编号不计）：
     * 1：设立日期变更
     * 2：生效日期变更
     * 3：其它变更
     */
    public Set<String> getChangeType(DynamicObject dyn) {
        // Each business-changed property adds one code, so if bsed, billno and one other field
        // changed, the result is {"2","3"}. The set is empty when only the three excluded
        // properties changed.
        Set<String> changeType = new HashSet<>();
        for (IDataEntityProperty property : dyn.getDataEntityState().getBizChangedProperties()) {
            String propName = property.getName();
            if(!HRStringUtils.equals(propName,"changedesc")&&!HRStringUtils.equals(propName,"changeexplain")&&!HRStringUtils.equals(propName,"billno")){
                if(HRStringUtils.equals(propName,"establishmentdate")){
                    changeType.add("1");
                    continue;
                }
                if(HRStringUtils.equals(propName,"bsed")||HRStringUtils.equals(propName,"firstbsed")){
                    changeType.add("2");
                    continue;
                }
                changeType.add("3");
            }
        }
        return changeType;

    }
}
