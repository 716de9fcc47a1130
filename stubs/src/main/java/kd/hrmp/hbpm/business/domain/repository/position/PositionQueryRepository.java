// Stand-in for the position module's position queries (kd.hrmp.hbpm), written for this build.
package kd.hrmp.hbpm.business.domain.repository.position;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Positions are stored as versions in hbpm_positionhr: id (the version), boid (the position),
 * bsed..bsled, datastatus "0" to take effect, "1" in force, "2" expired, "-2" discarded.
 */
public class PositionQueryRepository {
    public static final String ENTITY = "hbpm_positionhr";
    private static final PositionQueryRepository INSTANCE = new PositionQueryRepository();
    private final HRBaseServiceHelper helper = new HRBaseServiceHelper(ENTITY);

    public static PositionQueryRepository getInstance() {
        return INSTANCE;
    }

    public DynamicObject[] queryPositionsById(List<Long> ids) {
        return helper.query(new QFilter[] {new QFilter("id", QCP.in, ids)});
    }

    /** How many positions in force on the date report to each given position (by "parent"). */
    public Map<Long, Integer> queryLowPositionCount(List<Long> positionIds, Date date) {
        Map<Long, Integer> counts = new HashMap<>();
        for (DynamicObject p : helper.query(new QFilter[] {new QFilter("parent", QCP.in, positionIds),
                new QFilter("bsed", "<=", date), new QFilter("bsled", ">=", date)})) {
            counts.merge(p.getLong("parent"), 1, Integer::sum);
        }
        return counts;
    }

    public DynamicObject queryPositionVersionById(long id, String selectFields) {
        return helper.queryOne(selectFields, id);
    }

    /** The versions that are or were in force, latest first. */
    public DynamicObject[] queryPositionEnableEffectVersionByBoId(Long boid, String selectFields) {
        return helper.query(selectFields, new QFilter[] {new QFilter("boid", QCP.equals, boid),
                new QFilter("datastatus", QCP.in, new String[] {"1", "2"})}, "bsed desc");
    }

    /** Per position, its version (not discarded) whose bsed..bsled holds the given date. */
    public Map<Long, DynamicObject> queryPositionHisVersionBSled(Map<Long, Date> boIdAndDate) {
        Map<Long, DynamicObject> result = new HashMap<>(boIdAndDate.size());
        boIdAndDate.forEach((boid, date) -> {
            DynamicObject version = helper.queryOne("", new QFilter[] {new QFilter("boid", QCP.equals, boid),
                    new QFilter("bsed", QCP.less_equals, date), new QFilter("bsled", QCP.large_equals, date),
                    new QFilter("datastatus", QCP.not_equals, "-2")});
            if (version != null) {
                result.put(boid, version);
            }
        });
        return result;
    }

    /** The positions' versions with one of the data statuses. */
    public DynamicObject[] queryVersionsByBoIds(Collection<Long> boids, String... dataStatus) {
        return helper.query(new QFilter[] {new QFilter("boid", QCP.in, boids), new QFilter("datastatus", QCP.in, dataStatus)});
    }
}
