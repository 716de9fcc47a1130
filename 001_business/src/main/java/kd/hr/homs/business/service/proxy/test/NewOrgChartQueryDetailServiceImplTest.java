/*
 * Recolours tags in the org chart detail result. It walks detailData, then each entry of
 * listInfos, its list and each tag, and sets every tag style's color to "#FF0000" before writing
 * detailData back into the result. A null result, a null detailData or an empty listInfos is
 * logged as an error and leaves the result untouched.
 */
package kd.hr.homs.business.service.proxy.test;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.sdk.odc.homs.service.INewOrgChartQueryDetailService;

public class NewOrgChartQueryDetailServiceImplTest implements INewOrgChartQueryDetailService {
    private static final Log LOGGER = LogFactory.getLog(NewOrgChartQueryDetailServiceImplTest.class);
    @Override
    public void afterQueryDetailForExtend(Map<String, Object> resultForFront) {
        if (resultForFront == null) {
            LOGGER.error("resultForFront is null");
            return;
        }
        // 获取detailData,查看是否为空
        Object detailDataObj = resultForFront.get("detailData");
        if (detailDataObj == null) {
            LOGGER.error("detailData is null");
            return;
        }
        // The JSON round trip turns detailData, whatever its type, into fresh nested maps and
        // lists so the casts below hold. Edits go to this copy, which is why it is put back at the
        // end.
        Map<String, Object> detailData = (Map<String, Object>) JSONObject.parseObject(JSONObject.toJSONString(detailDataObj), Map.class);
        List<Map<String, Object>> listInfos = (List<Map<String, Object>>) detailData.get("listInfos");
        if (CollectionUtils.isEmpty(listInfos)) {
            LOGGER.error("listInfos is empty");
            return;
        }
        // 循环listInfos
        listInfos.forEach(listInfo -> {
            // 获取list
            List<Map<String, Object>> list = (List<Map<String, Object>>) listInfo.get("list");
            if (CollectionUtils.isEmpty(list)) {
                // Returning here skips only this listInfo, and the forEach goes on with the next
                // one.
                return;
            }
            // 循环list
            list.forEach(info -> {
                // 获取标签列表
                List<Map<String, Object>> tags = (List<Map<String, Object>>) info.get("tags");
                if (CollectionUtils.isEmpty(tags)) {
                    return;
                }
                // 循环标签列表，将标签颜色设为红色
                tags.forEach(tag -> {
                    Map<String, String> style = (Map<String, String>) tag.get("style");
                    style.put("color","#FF0000");
                });
            });
        });
        resultForFront.put("detailData",detailData);
    }
}
