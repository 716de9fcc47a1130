/*
 * Handles the root-reset business event. The event's JSON variables are parsed, and the old and
 * new root ids are taken from the first synviews item whose viewid is 1. The old root must exist
 * and the new root must not, checked against original admin orgs. When both checks pass, the root
 * change is started asynchronously through OrgRootChangeController. The method always returns
 * null, and a failed check is only logged.
 */
package kd.hr.homs.business.service.batcheffect;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.haos.business.domain.repository.adorg.AdOrgRepository;

/**
 * 处理重设根组织事件：校验新旧根组织后异步执行根组织变更。
 */
public class OrgRootChangeServicePlugin  implements IEventServicePlugin {
    private static final Log LOGGER = LogFactory.getLog(OrgRootChangeServicePlugin.class);

    @Override
    public Object handleEvent(KDBizEvent kdBizEvent) {
        LOGGER.info("homs OrgResetRootEventServicePlugin start.KDBizEvent={}",kdBizEvent);
        String variableStr = kdBizEvent.getVariables();
        JSONObject variables = SerializationUtils.fromJsonString(variableStr, JSONObject.class);
        // Expects a base_orgchange_resetroot object holding a synviews array; if either is
        // missing, a NullPointerException follows.
        JSONObject operationParams = variables.getJSONObject("base_orgchange_resetroot");
        JSONArray synViewArray = operationParams.getJSONArray("synviews");
        long oldRootId = 0L;
        long newRootId = 0L;
        for (int i = 0; i < synViewArray.size(); i++) {
            JSONObject jsonObject = synViewArray.getJSONObject(i);
            // The Long from getLong is unboxed here, so an item without viewid throws
            // NullPointerException.
            if(jsonObject.getLong("viewid") == 1L){
                oldRootId = jsonObject.getLong("oldrootid");
                newRootId = jsonObject.getLong("newrootid");
                break;
            }
        }
        // Both ids stay 0 if no item has viewid 1, and either can also be 0 if the event carries 0
        // for it.
        if (newRootId == 0 || oldRootId == 0) {
            LOGGER.error("homs OrgResetRootEventServicePlugin param error,oldRootId={},newRootId={}" , oldRootId , newRootId);
            return null;
        }
        // Both ids are looked up in one query, and the ids found are collected into a set.
        DynamicObjectCollection col = AdOrgRepository.getInstance().queryOriginalColByPks("id", Arrays.asList(newRootId,oldRootId));
        Set<Long> orgSet = col.stream().map(dy -> dy.getLong("id")).collect(Collectors.toSet());
        if(orgSet.contains(newRootId)) {
            LOGGER.error("homs newRootId exists,newRootId={}" ,newRootId);
            return null;
        }
        if(!orgSet.contains(oldRootId)) {
            LOGGER.error("homs oldRootId not exists,oldRootId={}" ,oldRootId);
            return null;
        }
        OrgRootChangeController controller = new OrgRootChangeController();
        // Returns at once without waiting, so errors in the asynchronous change never reach the
        // event caller.
        controller.asy(oldRootId,newRootId);
        return null;
    }
}
