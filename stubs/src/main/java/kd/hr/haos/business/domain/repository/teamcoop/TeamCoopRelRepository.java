// Stand-in for the admin-org module's team cooperation relation repository (kd.hr.haos), written for this build.
package kd.hr.haos.business.domain.repository.teamcoop;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Cooperation relations (haos_orgteamcooprel) between an org's team (org, id = org boid) and
 * another team (cooporgteam); type 1010 is the affiliation to the parent.
 */
public class TeamCoopRelRepository {
    private static final TeamCoopRelRepository INSTANCE = new TeamCoopRelRepository();
    private static final long AFFILIATION = 1010L;
    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_orgteamcooprel");

    public static TeamCoopRelRepository getInstance() {
        return INSTANCE;
    }

    private DynamicObject[] affiliations(long orgBoId) {
        DynamicObject[] dys = helper.loadDynamicObjectArray(new QFilter[]{new QFilter("org", "=", orgBoId),
                new QFilter("coopreltype", "=", AFFILIATION), new QFilter("iscurrentversion", "=", "0"),
                new QFilter("datastatus", "in", Arrays.asList("1", "2"))});
        Arrays.sort(dys, Comparator.comparing(dy -> dy.getDate("bsed")));
        return dys;
    }

    /** The org's affiliation in force on the date. */
    public DynamicObject getAffiliationCoopRelBySourceOrg(long orgBoId, Date date) {
        return Arrays.stream(affiliations(orgBoId))
                .filter(dy -> dy.getDate("bsed").compareTo(date) <= 0 && dy.getDate("bsled").compareTo(date) >= 0)
                .findFirst().orElse(null);
    }

    /** The org's first affiliation that is still in force on or after the date. */
    public DynamicObject queryAffiliationCoopRel(long orgBoId, Date date) {
        return Arrays.stream(affiliations(orgBoId)).filter(dy -> dy.getDate("bsled").compareTo(date) >= 0)
                .findFirst().orElse(null);
    }
}
