/*
 * Turns entity metadata and field values into display text for organization revise logs.
 * getPropertyNameFromEntity indexes each entity's properties by name; getFieldValueByProperty
 * renders one field of a data object as text, chosen by the property's type, using the
 * enabled-language table built at class load; getSelectOrgIds reads the selected org ids passed to
 * a form as a JSON array. The language table is the only state the methods share.
 */
package kd.hr.homs.business.service.domain.helper;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.api.IInteService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

public class AdminOrgReviseLogHelper {

    /**
     * Built once when the class loads and keyed by language number; getFieldValueByProperty looks
     * entries up by the keys of a multilingual value. Two enabled languages with the same number
     * would make toMap throw here.
     */
    private static final Map<String, EnabledLang> ENABLE_LANG =
            ServiceFactory.getService(IInteService.class).getEnabledLang().stream().collect(Collectors.toMap(EnabledLang::getNumber, lang -> lang));

    public static Map<String, Map<String, IDataEntityProperty>> getPropertyNameFromEntity(Set<String> reviseEntityNameSet) {
        Map<String, Map<String, IDataEntityProperty>> entityDisplayNameMap = Maps.newHashMapWithExpectedSize(16);
        reviseEntityNameSet.forEach(entityName -> {
            MainEntityType chargeMainEntityType = MetadataServiceHelper.getDataEntityType(entityName);
            // Properties with an empty name are dropped, and if two share a name the later one
            // wins, so each entity maps to one property per name.
            Map<String, IDataEntityProperty> displayNameMap = chargeMainEntityType.getProperties().stream().filter(prop -> HRStringUtils.isNotEmpty(prop.getName()))
                    .collect(Collectors.toMap(IMetadata::getName, prop -> prop, (v1, v2) -> v2));
            entityDisplayNameMap.put(entityName, displayNameMap);
        });
        return entityDisplayNameMap;
    }

    /**
     * Returns empty text for a null object, a missing base data value, a null date, or a
     * multilingual value with no usable text.
     */
    public static String getFieldValueByProperty(DynamicObject dynamicObject, IDataEntityProperty property) {
        if (dynamicObject == null) {
            return "";
        }
        String propertyName = property.getName();

        if (property instanceof MuliLangTextProp) {
            ILocaleString localeString = dynamicObject.getLocaleString(propertyName);
            StringBuilder valueStr = new StringBuilder();
            for (Map.Entry<String, String> entry : localeString.entrySet()) {
                String langCode = entry.getKey();
                String localeValue = entry.getValue();
                // Skips blank translations and languages that are not enabled; e.g. values A and B
                // in two enabled languages give "A(x),B(y)", where x and y are those languages'
                // codes and the trailing comma is cut off below.
                if (HRStringUtils.isEmpty(localeValue) || ENABLE_LANG.get(langCode) == null) {
                    continue;
                }
                valueStr.append(localeValue).append("(").append(ENABLE_LANG.get(langCode).getLangCode()).append(")");
                valueStr.append(",");
            }
            if (valueStr.length() > 0) {
                return valueStr.subSequence(0, valueStr.lastIndexOf(",")).toString();
            }
        } else if (property instanceof ComboProp) {
            ComboProp comboProp = (ComboProp) property;
            return comboProp.getItemByName(dynamicObject.getString(propertyName));
        } else if (property instanceof BasedataProp) {
            BasedataProp basedataProp = (BasedataProp) property;
            DynamicObject reviseAfterFieldValue = dynamicObject.getDynamicObject(propertyName);
            if (reviseAfterFieldValue != null) {
                return reviseAfterFieldValue.getString(basedataProp.getDisplayProp());
            }
        } else if (property instanceof MulBasedataProp) {
            return dynamicObject.getDynamicObjectCollection(propertyName).stream()
                    .map(dy -> dy.getString("fbasedataid.name")).collect(Collectors.joining("，"));
        } else if (property instanceof DateProp) {
            Date date = dynamicObject.getDate(propertyName);
            if (date != null) {
                return HRDateTimeUtils.format(date, "yyyy-MM-dd");
            }
        } else if (property instanceof BooleanProp) {
            boolean value = dynamicObject.getBoolean(propertyName);
            // The yes/no text is loaded through the resource manager, so it follows the current
            // language.
            return ResManager.loadKDString(value ? "是" : "否", value ? "AdminOrgReviseLogHelper_1" : "AdminOrgReviseLogHelper_2", "odc-homs-business", new Object[0]);
        } else {
            return dynamicObject.getString(propertyName);
        }
        return "";
    }

    public static List<String> getSelectOrgIds(IFormView formView) {
        FormShowParameter formShowParameter = formView.getFormShowParameter();
        String adminOrgIdStr = (String) formShowParameter.getCustomParam("adminOrgIds");
        if (HRStringUtils.isNotEmpty(adminOrgIdStr)) {
            return JSON.parseArray(adminOrgIdStr, String.class);
        }
        // Null, not an empty list, is returned when the form was opened without the adminOrgIds
        // parameter.
        return null;
    }
}
