// Stand-in for the admin-org module's log helper (kd.hr.haos), written for this build.
package kd.hr.haos.business.util;

import java.util.List;

import kd.bos.logging.Log;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;

public class LogUtil {
    private final Log log;

    public LogUtil(Log log) {
        this.log = log;
    }

    /** Logs each parameter's entity and the ids and ranges of its versions. */
    public void infoHisVersion(List<HisVersionParamBo> paramBos) {
        for (HisVersionParamBo paramBo : paramBos) {
            StringBuilder sb = new StringBuilder(paramBo.getEntityNumber()).append(':');
            for (kd.bos.dataentity.entity.DynamicObject dy : paramBo.getHisDyns()) {
                sb.append(' ').append(dy.get("id")).append('[').append(dy.get("bsed")).append(", ").append(dy.get("bsled")).append(']');
            }
            log.info(sb.toString());
        }
    }
}
