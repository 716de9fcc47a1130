// Stand-in for the host platform's attachment service (kd.bos), written for this build: attachments are bos_attachment records.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class AttachmentServiceHelper {
    /** Keeps the temporary attachments (panel key to list of {name, url}) under the bill. */
    public static void saveTempAttachments(String formId, Object pkId, String appId, Map<String, Object> attachmentInfo) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("bos_attachment");
        List<DynamicObject> rows = new ArrayList<>();
        attachmentInfo.forEach((panel, files) -> {
            for (Object file : (List<?>) files) {
                Map<?, ?> info = (Map<?, ?>) file;
                DynamicObject row = helper.generateEmptyDynamicObject();
                row.set("formid", formId);
                row.set("interid", String.valueOf(pkId));
                row.set("appid", appId);
                row.set("panel", panel);
                row.set("name", info.get("name"));
                row.set("url", info.get("url"));
                rows.add(row);
            }
        });
        helper.save(rows.toArray(new DynamicObject[0]));
    }
}
