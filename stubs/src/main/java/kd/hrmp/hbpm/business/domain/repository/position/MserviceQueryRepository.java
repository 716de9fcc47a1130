// Stand-in for the position module's queries of other modules (kd.hrmp.hbpm), written for this build.
package kd.hrmp.hbpm.business.domain.repository.position;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class MserviceQueryRepository {
    private static final MserviceQueryRepository INSTANCE = new MserviceQueryRepository();
    private final HRBaseServiceHelper adminOrgHelper = new HRBaseServiceHelper("haos_adminorgdetail");

    public static MserviceQueryRepository getInstance() {
        return INSTANCE;
    }

    /** Every admin org below the given ones (all levels, not themselves) by the versions in force on the date. */
    public List<Map<String, Long>> queryAllSubOrg(List<Long> orgIds, Date date) {
        List<Map<String, Long>> result = new ArrayList<>();
        Set<Long> seen = new HashSet<>(orgIds);
        Collection<Long> level = orgIds;
        while (!level.isEmpty()) {
            List<Long> next = new ArrayList<>();
            for (DynamicObject org : adminOrgHelper.query(new QFilter[] {new QFilter("parentorg", QCP.in, level),
                    new QFilter("iscurrentversion", QCP.equals, "0"), new QFilter("datastatus", QCP.in, new String[] {"1", "2"}),
                    new QFilter("bsed", QCP.less_equals, date), new QFilter("bsled", QCP.large_equals, date)})) {
                long boid = org.getLong("boid");
                if (seen.add(boid)) {
                    next.add(boid);
                    result.add(Collections.singletonMap("orgId", boid));
                }
            }
            level = next;
        }
        return result;
    }
}
