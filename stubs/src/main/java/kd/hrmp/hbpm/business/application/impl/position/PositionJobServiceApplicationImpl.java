// Stand-in for the position module's job information service (kd.hrmp.hbpm), reading the store; written for this build.
package kd.hrmp.hbpm.business.application.impl.position;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hbpm.business.application.position.IPositionJobServiceApplication;

/** Reads the job ("job": hbjm_jobhr with jobseq, jobfamily, jobclass) of positions in force on the date. */
public class PositionJobServiceApplicationImpl implements IPositionJobServiceApplication {
    @Override
    public Map<Long, Map<String, Object>> queryPositionRefJobHisInfo(List<Long> positionIds, Date date) {
        Map<Long, Map<String, Object>> result = new HashMap<>();
        for (DynamicObject position : new HRBaseServiceHelper("hbpm_positionhr").query(new QFilter[] {
                new QFilter("boid", "in", positionIds), new QFilter("bsed", "<=", date), new QFilter("bsled", ">=", date)})) {
            DynamicObject job = position.getDynamicObject("job");
            if (job == null) {
                continue;
            }
            Map<String, Object> info = new HashMap<>();
            info.put("jobinfo", named(job));
            for (String key : new String[] {"jobseq", "jobfamily", "jobclass"}) {
                if (job.getDynamicObject(key) != null) {
                    info.put(key, named(job.getDynamicObject(key)));
                }
            }
            result.put(position.getLong("boid"), info);
        }
        return result;
    }

    private static HashMap<String, Object> named(DynamicObject data) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("id", data.getPkValue());
        map.put("name", new OrmLocaleValue(data.getString("name")));
        return map;
    }
}
