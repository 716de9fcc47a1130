package kd.hr.homs.business.service.application;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;

/**
 * 历史变动日志相关api
 */
public interface IAdminOrgReviseLogApplication {

    /**
     * 根据一组id,获取历史信息
     * @param pageData
     * @return
     */
    Map<Long, String> getLogContent(DynamicObjectCollection pageData);

    /**
     * 批量记录日志
     */
    void writeLog();

    /**
     * 打开日志列表页
     * @param view
     * @param orgIdSet
     */
    void openLogList(IFormView view, Set<Long> orgIdSet);

}
