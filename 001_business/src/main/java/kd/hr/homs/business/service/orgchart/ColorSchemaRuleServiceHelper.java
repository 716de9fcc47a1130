/*
 * Turns the colour-scheme conditions of org-chart card styles into readable text. Conditions are a
 * JSON array, and only its first element is used. That element points to a dimension record, which
 * gives a display name, a field data type and entity and field identifiers.
 * getConditionDescription looks up the allowed comparison labels in getCompareMap, and for
 * basedata or enum dimensions turns stored ids or codes into names through entity metadata, using
 * getDynamicProperty and getEntityName. getDimensionName reads only the dimension's name from a
 * card style's first colour-scheme entry, falling back to a localised "none" label.
 */
package kd.hr.homs.business.service.orgchart;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.domain.repository.OrgCardConfigRepository;
import kd.hr.homs.business.domain.repository.OrgCardStyleNewRepository;
import kd.hr.homs.common.enums.orgchart.CompareEnum;
import kd.hr.homs.common.enums.orgchart.FieldDataTypeEnum;
import kd.hr.homs.common.model.colorschema.ColorSchemaConditionVo;

/**
 * 组织架构卡片配置-色彩方案条件配置辅助工具类
 */
public class ColorSchemaRuleServiceHelper {

    /**
     * Shared logger; each early-exit path below logs why it gave up.
     */
    private static final Log LOGGER = LogFactory.getLog(ColorSchemaRuleServiceHelper.class);

    /**
     * 组建维度比较规则map
     * key:维度字段数据类型
     * value:比较规则map
     */
    public static Map<String, Map<String,String>> getCompareMap(){
        // The outer map is keyed by FieldDataTypeEnum code; each inner LinkedHashMap keeps
        // insertion order, so callers listing comparisons get them in the order they are put here.
        Map<String, Map<String,String>> compareMap = new HashMap<>(16);
        Map<String, String> numberCompareMap = new LinkedHashMap<>(8);
        compareMap.put(FieldDataTypeEnum.NUMBER.getCode(), numberCompareMap);
        // Number fields allow BETWEEN plus six relational operators; each label is localised
        // through loadKDString when this map is built.
        numberCompareMap.put(CompareEnum.BETWEEN.getValue(), CompareEnum.BETWEEN.getName().loadKDString());
        numberCompareMap.put(CompareEnum.EQUALS.getValue(), CompareEnum.EQUALS.getName().loadKDString());
        numberCompareMap.put(CompareEnum.NOT_EQUALS.getValue(), CompareEnum.NOT_EQUALS.getName().loadKDString());
        numberCompareMap.put(CompareEnum.LESS_THAN.getValue(), CompareEnum.LESS_THAN.getName().loadKDString());
        numberCompareMap.put(CompareEnum.LESS_EQUALS.getValue(), CompareEnum.LESS_EQUALS.getName().loadKDString());
        numberCompareMap.put(CompareEnum.LARGE_THAN.getValue(), CompareEnum.LARGE_THAN.getName().loadKDString());
        numberCompareMap.put(CompareEnum.LARGE_EQUALS.getValue(), CompareEnum.LARGE_EQUALS.getName().loadKDString());

        Map<String, String> dateCompareMap = new LinkedHashMap<>(2);
        compareMap.put(FieldDataTypeEnum.DATE.getCode(), dateCompareMap);
        // Date fields allow only BETWEEN, labelled with a dedicated "from...to" text instead of
        // the enum's own name.
        dateCompareMap.put(CompareEnum.BETWEEN.getValue(), ResManager.loadKDString("从...到", "ColorSchemaRuleServiceHelper_3", "odc-homs-business"));

        Map<String, String> dynamicObjectCompareMap = new LinkedHashMap<>(2);
        compareMap.put(FieldDataTypeEnum.DYNAMIC_OBJECT.getCode(), dynamicObjectCompareMap);
        // Basedata and enum fields allow only IN and NOT_IN, since their values are picked from a
        // fixed set.
        dynamicObjectCompareMap.put(CompareEnum.IN.getValue(), CompareEnum.IN.getName().loadKDString());
        dynamicObjectCompareMap.put(CompareEnum.NOT_IN.getValue(), CompareEnum.NOT_IN.getName().loadKDString());

        Map<String, String> enumCompareMap = new LinkedHashMap<>(2);
        compareMap.put(FieldDataTypeEnum.ENUM.getCode(), enumCompareMap);
        enumCompareMap.put(CompareEnum.IN.getValue(), CompareEnum.IN.getName().loadKDString());
        enumCompareMap.put(CompareEnum.NOT_IN.getValue(), CompareEnum.NOT_IN.getName().loadKDString());

        Map<String, String> stringCompareMap = new LinkedHashMap<>(2);
        compareMap.put(FieldDataTypeEnum.STRING.getCode(), stringCompareMap);
        // String fields allow set membership as well as equality and inequality.
        stringCompareMap.put(CompareEnum.IN.getValue(), CompareEnum.IN.getName().loadKDString());
        stringCompareMap.put(CompareEnum.NOT_IN.getValue(), CompareEnum.NOT_IN.getName().loadKDString());
        stringCompareMap.put(CompareEnum.EQUALS.getValue(), CompareEnum.EQUALS.getName().loadKDString());
        stringCompareMap.put(CompareEnum.NOT_EQUALS.getValue(), CompareEnum.NOT_EQUALS.getName().loadKDString());
        LOGGER.info("compareMap:{}",compareMap);
        return compareMap;
    }

    /**
     * 获取维度条件描述
     */
    public static String getConditionDescription(String conditions) {
        // Every missing piece makes this method return null rather than an empty string, so
        // callers must null-check the result.
        if (HRStringUtils.isEmpty(conditions)){
             LOGGER.error("conditions is empty");
            return null;
        }
        List<ColorSchemaConditionVo> conditionVos = JSONObject.parseArray(conditions, ColorSchemaConditionVo.class);
        if (CollectionUtils.isEmpty(conditionVos)) {
            LOGGER.error("conditionVos is empty");
            return null;
        }
        // Only the first condition is described; any further conditions in the array are ignored.
        ColorSchemaConditionVo conditionVo = conditionVos.get(0);
        String dimensionId = conditionVo.getDimensionId();
        // The dimension id must parse as a long, otherwise Long.parseLong throws
        // NumberFormatException.
        DynamicObject dimension = OrgCardConfigRepository.getInstance().queryByPk(String.join(",", "name", "fielddatatype", "entityidentifier", "fieldidentifier"), Long.parseLong(dimensionId));
        if (HRObjectUtils.isEmpty(dimension)) {
            LOGGER.error("dimension is empty,dimensionId:{}", dimensionId);
            return null;
        }
        String name = dimension.getString("name");
        String fieldDataType = dimension.getString("fielddatatype");
        if (HRStringUtils.isEmpty(fieldDataType)){
            LOGGER.error("fieldDataType is empty");
            return null;
        }
        // The comparison map is rebuilt on every call and looked up by the dimension's data type.
        Map<String, Map<String, String>> compareMap = getCompareMap();
        Map<String,String> fieldCompareMap = compareMap.get(fieldDataType);
        // Any data type other than the five codes registered in getCompareMap ends here.
        if (fieldCompareMap == null) {
            LOGGER.error("fieldCompareMap is empty,fieldDataType:{}",fieldDataType);
            return null;
        }
        String compare = conditionVo.getCompare();
        String compareName = fieldCompareMap.get(compare);

        List<String> conditionValues = conditionVo.getValues();
        if (CollectionUtils.isEmpty(conditionValues)) {
            LOGGER.error("conditionValues is empty");
            return null;
        }
        // Holds the display text for each stored value; it stays null when the type branch
        // resolves nothing.
        List<String> values = null;
        //维度字段类型转换
        if (HRStringUtils.equals(fieldDataType, FieldDataTypeEnum.DYNAMIC_OBJECT.getCode())) {
            //基础资料
            List<Long> ids = conditionValues.stream().map(Long::parseLong).collect(Collectors.toList());
            String entityName = getEntityName(dimension);
            // Stored ids are looked up in the basedata entity behind the field, and each row's
            // name becomes a display value; ids with no matching row add no name.
            DynamicObjectCollection collection = QueryServiceHelper.query(entityName, String.join(",", "id", "name"), new QFilter[] {new QFilter("id", "in", ids)});
            if (!collection.isEmpty()){
                values = collection.stream().map(dy -> dy.getString("name")).collect(Collectors.toList());
            }
        } else if (HRStringUtils.equals(fieldDataType, FieldDataTypeEnum.ENUM.getCode())) {
            // Here fieldidentifier is used whole as the property name, unlike getEntityName, which
            // strips its last segment.
            String fieldIdentifier = dimension.getString("fieldidentifier");
            DynamicProperty property = getDynamicProperty(dimension, fieldIdentifier);
            // A property that is neither a ComboProp nor a BooleanProp leaves values null, so the
            // method returns null.
            if (property instanceof ComboProp) {
                //下拉
                ComboProp comboProp = (ComboProp)property;
                List<ValueMapItem> comboItems = comboProp.getComboItems();
                // The loop runs over the combo items rather than the stored codes, so names follow
                // the combo's own order, and codes not defined on the combo are dropped.
                values = comboItems.stream().filter(comboItem -> conditionValues.contains(comboItem.getValue())).map(comboItem -> comboItem.getName().getLocaleValue()).collect(Collectors.toList());
            } else if (property instanceof BooleanProp) {
                //复选框
                values = conditionValues.stream().map(value -> HRStringUtils.equals(value, "1") ? ResManager.loadKDString("是", "ColorSchemaRuleServiceHelper_1", "odc-homs-business") :
                        ResManager.loadKDString("否", "ColorSchemaRuleServiceHelper_2", "odc-homs-business")).collect(Collectors.toList());
            }
        } else {
            // Number, date and string values are shown as their raw stored text.
            values = conditionValues;
        }
        // Also catches basedata ids that all failed to resolve.
        if (values == null || values.size() == 0) {
            LOGGER.error("values is empty");
            return null;
        }
        StringBuilder valueSb = new StringBuilder(name);
        // BETWEEN reads the first two values as the bounds, so it expects at least two; for a
        // number dimension "Headcount" with values ["10","50"], the result is "Headcount在10到50之间".
        if (HRStringUtils.equals(compare, CompareEnum.BETWEEN.getValue())) {
            //从..到
            valueSb.append(HRStringUtils.equals(fieldDataType, FieldDataTypeEnum.DATE.getCode()) ?
                    String.format(ResManager.loadKDString("从%1$s到%2$s", "ColorSchemaRuleServiceHelper_4", "odc-homs-business"), values.get(0), values.get(1)) :
                    String.format(ResManager.loadKDString("在%1$s到%2$s之间", "ColorSchemaRuleServiceHelper_5", "odc-homs-business"), values.get(0), values.get(1)));
        } else {
            //除..到之外的运算符
            valueSb.append(compareName);
            // The values are joined with a localised "or"; for name "Level", label L and values
            // [A,B,C], the text is "Level" + L + "A或者B或者C", and a single value gets no separator.
            for (int i = 0; i < values.size(); i++) {
                valueSb.append(values.get(i));
                //多个值中间加或者连接
                if (i != values.size() - 1) {
                    valueSb.append(ResManager.loadKDString("或者", "ColorSchemaRuleServiceHelper_0", "odc-homs-business"));
                }
            }
        }
        return valueSb.toString();
    }

    /**
     * 获取卡片样式色彩方案条件的维度名称
     * @param cardStyleId 卡片样式 id
     * @return 维度名称，取不到时为"无"
     */
    public static String getDimensionName(String cardStyleId) {
        // This default label is returned on every failure path, so the method never returns null.
        String dimensionName = ResManager.loadKDString("无", "ColorSchemaRuleServiceHelper_6", "odc-homs-business");
        if (HRStringUtils.isEmpty(cardStyleId)) {
            LOGGER.error("cardStyleId is empty");
            return dimensionName;
        }
        // Only the conditions_tag field of the colorschemaentry rows is loaded.
        DynamicObject cardStyle = OrgCardStyleNewRepository.getInstance().queryByPk("colorschemaentry.conditions_tag", Long.parseLong(cardStyleId));
        if (HRObjectUtils.isEmpty(cardStyle)) {
            LOGGER.error("cardStyle is empty,cardStyleId:{}", cardStyleId);
            return dimensionName;
        }
        DynamicObjectCollection colorSchemaEntry = cardStyle.getDynamicObjectCollection("colorschemaentry");
        if (colorSchemaEntry.isEmpty()) {
            LOGGER.error("colorSchemaEntry is empty");
            return dimensionName;
        }
        // Only the first colour-scheme entry's conditions decide the dimension.
        String conditions = colorSchemaEntry.get(0).getString("conditions_tag");
        if (HRStringUtils.isEmpty(conditions)){
            LOGGER.error("conditions is empty");
            return dimensionName;
        }
        List<ColorSchemaConditionVo> conditionVos = JSONObject.parseArray(conditions, ColorSchemaConditionVo.class);
        if (CollectionUtils.isEmpty(conditionVos)) {
            return dimensionName;
        }
        ColorSchemaConditionVo conditionVo = conditionVos.get(0);
        String dimensionId = conditionVo.getDimensionId();
        if (HRStringUtils.isEmpty(dimensionId)) {
            LOGGER.error("dimensionId is empty");
            return dimensionName;
        }
        // If no dimension record is found, the default label is kept.
        DynamicObject dimension = OrgCardConfigRepository.getInstance().queryByPk( "name", Long.parseLong(dimensionId));
        if (!HRObjectUtils.isEmpty(dimension)) {
            dimensionName = dimension.getString("name");
        }
        return dimensionName;
    }

    /**
     * Reads entityidentifier from the dimension as the entity number, then looks up the named
     * property on that entity's metadata.
     */
    public static DynamicProperty getDynamicProperty(DynamicObject dimension, String fieldName) {

        String entityIdentifier = dimension.getString("entityidentifier");
        return MetadataServiceHelper.getDataEntityType(entityIdentifier).getProperty(fieldName);
    }

    public static String getEntityName(DynamicObject dimension) {

        String fieldIdentifier = dimension.getString("fieldidentifier");
        // The field identifier must contain a dot, because the text before the last dot names the
        // basedata property (for example "org.name" gives "org"); that property is cast to
        // BasedataProp, and its base entity id is the entity that gets queried.
        String fieldName = fieldIdentifier.substring(0, fieldIdentifier.lastIndexOf("."));
        BasedataProp basedataProp = (BasedataProp)getDynamicProperty(dimension, fieldName);
        return basedataProp.getBaseEntityId();
    }
}
