/*
 * Detects and applies changes to the admin organization's ordinary fields. There are two field
 * sets: a fixed list of base fields, and the extension fields read from the metadata of
 * homs_adminorgdetailrevise. isChanged compares both sets between the history admin-org record and
 * the revised data. It checks the base set first and stops there as soon as a base field differs.
 * execute copies every field in both sets onto the admin-org record being saved, changed or not.
 */
package kd.hr.homs.business.service.orgfast.revise.handler;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.haos.business.service.adminorg.AdminOrgHisDynKey;
import kd.hr.homs.business.service.orgfast.revise.model.OrgReviseModel;
import kd.hr.homs.business.service.utils.OrgChgUtil;
import kd.hr.homs.business.service.utils.PatternUtil;

/**
 * <p>行政组织其它相关字段修订</p>
 */
public class OrgOtherReviseHandler implements IOrgReviseHandler {

    /**
     * The fixed base fields, compared and copied by name. A field added here is picked up by both
     * isChanged and execute.
     */
    private final List<String> propertiesList =
            Arrays.asList("number",                 // 运营单元--编号
                    "name",                                 // 运营单元--名称
                    "simplename",                           // 运营单元--简称
                    "corporateorg",                         // 运营单元--法人单位
                    "adminorglayer",                        // 运营单元--组织层级
                    "adminorgfunction",                     // 运营单元--组织职能
                    "companyarea",                          // 运营单元--所在国家
                    "city",                                 // 运营单元--所在城市
                    "workplace",                            // 运营单元--工作地点
                    "detailaddress",                        // 运营单元--详细地址
                    "description",                          // 设计--描述
                    "positioning",                          // 定编--定位
                    "mainduty",                             // 定编--主要职责
                    // 安全相关
                    "safelevel",                            // 安全--岗位风险等级
                    "safetype",                             // 安全--业务类别
                    "safedescription");                     // 安全--安全说明


    /**
     * Null until getExtPropertiesList first runs. After that it is cached for the life of this
     * handler.
     */
    private List<String> extPropertiesList;

    @Override
    public boolean isChanged(OrgReviseModel model) {
        // 优先判断基础字段
        DynamicObject oldDy = model.getHisDy(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey());
        // 比较需要修订的行政组织其它相关字段
        List<String> changedList = OrgChgUtil.getChangeProperties(oldDy, model.getDy(), propertiesList);
        if (!CollectionUtils.isEmpty(changedList)) {
            // The metadata lookup for extension fields is skipped when a base field already
            // differs.
            return true;
        }
        // 判断扩展字段是否修改
        changedList = OrgChgUtil.getChangeProperties(oldDy, model.getDy(), getExtPropertiesList());
        return !CollectionUtils.isEmpty(changedList);
    }

    @Override
    public void execute(OrgReviseModel model) {
        // The target record is found by the revised object's own id.
        DynamicObject dy = model.getDy();
        // 获取待更新的org数据
        DynamicObject newDy = model.getNewDy(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey(), dy.getLong("id"));
        // 更新修改后的数据
        for (String propertyName: propertiesList) {
            // All listed fields are overwritten from the revised data, not only those that differ.
            newDy.set(propertyName, dy.get(propertyName));
        }
        // 更新扩展字段
        for (String property: getExtPropertiesList()) {
            newDy.set(property, dy.get(property));
        }
    }

    /**
     * 获取扩展字段列表
     */
    private List<String> getExtPropertiesList() {
        // The list is built once. Later calls, from both isChanged and execute, reuse the same
        // list.
        if (extPropertiesList == null) {
            extPropertiesList = Lists.newArrayListWithExpectedSize(10);
            MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("homs_adminorgdetailrevise");
            DataEntityPropertyCollection properties = mainEntityType.getProperties();
            for (IDataEntityProperty property: properties) {
                // Only property names that PatternUtil.isExProperty accepts are kept as extension
                // fields.
                if (PatternUtil.isExProperty(property.getName())) {
                    extPropertiesList.add(property.getName());
                }
            }
        }
        // If no property matches, an empty list is returned and cached, so the extension check
        // finds no changes.
        return extPropertiesList;
    }
}
