/*
 * Reads enabled rows of homs_revisefieldconfig, returning id, number, enable and index sorted by
 * index ascending. It extends no base class, unlike the sibling repositories, so queryAllField
 * builds its own HRBaseServiceHelper on every call.
 */
package kd.hr.homs.business.domain.repository;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class OrgReviseFieldConfigRepository {

    /**
     * 静态内部类repository
     */
    private static class OrgReviseFieldConfigRepositoryInstance{
        /**
         * Created when getInstance first touches the holder class.
         */
        private static OrgReviseFieldConfigRepository INSTANCE = new OrgReviseFieldConfigRepository();
    }

    /**
     * 获取OrgReviseFieldConfigRepository实例
     * @return
     */
    public static OrgReviseFieldConfigRepository getInstance(){
        return OrgReviseFieldConfigRepositoryInstance.INSTANCE;
    }

    public DynamicObject[] queryAllField() {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("homs_revisefieldconfig");
        QFilter enableFilter = new QFilter("enable", "=", "1");
        return serviceHelper.query("id,number,enable,index", new QFilter[] {enableFilter}, "index asc");
    }
}
