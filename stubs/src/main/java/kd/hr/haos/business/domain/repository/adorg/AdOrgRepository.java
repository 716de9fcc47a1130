// Stand-in for the admin-org module's admin org repository (kd.hr.haos), written for this build.
package kd.hr.haos.business.domain.repository.adorg;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Admin orgs (haos_adminorgdetail): the current row of an org has id = boid; its versions
 * (iscurrentversion "0") carry the boid, the range [bsed, bsled] and datastatus ("1" effecting,
 * "2" invalided).
 */
public class AdOrgRepository {
    private static final AdOrgRepository INSTANCE = new AdOrgRepository();
    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_adminorgdetail");

    public static AdOrgRepository getInstance() {
        return INSTANCE;
    }

    static QFilter hisFilter() {
        return new QFilter("iscurrentversion", "=", "0").and(new QFilter("datastatus", "in", Arrays.asList("1", "2")));
    }

    static QFilter overlapFilter(Date start, Date end) {
        return new QFilter("bsed", "<=", end).and(new QFilter("bsled", ">=", start));
    }

    static QFilter atDateFilter(Date date) {
        return new QFilter("bsed", "<=", date).and(new QFilter("bsled", ">=", date));
    }

    /** The version of the org in force on the date. */
    public DynamicObject loadByBoIdAndDate(Long boId, Date date) {
        DynamicObject[] dys = helper.loadDynamicObjectArray(new QFilter[]{new QFilter("boid", "=", boId), hisFilter(), atDateFilter(date)});
        return dys.length == 0 ? null : dys[0];
    }

    public DynamicObject[] queryByBoIdAndDataStatus(String selectProperties, Long boId, List<String> dataStatus) {
        return helper.loadDynamicObjectArray(new QFilter[]{new QFilter("boid", "=", boId),
                new QFilter("iscurrentversion", "=", "0"), new QFilter("datastatus", "in", dataStatus)});
    }

    public void save(DynamicObject[] dys) {
        helper.save(dys);
    }

    /** The earliest start of the org's versions, null when it has none. */
    public Date getMinDateByBoId(long boId) {
        return Arrays.stream(helper.loadDynamicObjectArray(new QFilter[]{new QFilter("boid", "=", boId), hisFilter()}))
                .map(dy -> dy.getDate("bsed")).filter(Objects::nonNull).min(Comparator.naturalOrder()).orElse(null);
    }

    /** The current rows of the orgs. */
    public DynamicObject[] queryBaseFieldAdminOrgByIdList(List<Long> boIds) {
        return helper.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", boIds)});
    }

    public DynamicObject[] queryByPks(String selectProperties, List<Long> ids) {
        return helper.query(selectProperties, new QFilter[] {new QFilter("id", "in", ids)});
    }

    /** Versions of orgs with these numbers that are in force on or after the date. */
    public static DynamicObject[] getOrgDyArrByNumbers(List<String> numbers, Date date) {
        return INSTANCE.helper.query("id,boid,number,bsed,bsled", new QFilter[]{new QFilter("number", "in", numbers),
                hisFilter(), new QFilter("bsled", ">=", date)});
    }

    public DynamicObject queryOriginalOneByPk(String selectProperties, Long id) {
        DynamicObject[] dys = helper.queryOriginalArray(selectProperties, new QFilter[]{new QFilter("id", "=", id)});
        return dys.length == 0 ? null : dys[0];
    }

    public DynamicObject queryByPk(String selectProperties, Long id) {
        return helper.queryOne(selectProperties, id);
    }

    /** The current rows of the orgs with those structure numbers. */
    public DynamicObject[] queryOriginalByStructNumber(String selectProperties, java.util.Set<String> structNumbers) {
        return helper.queryOriginalArray(selectProperties, new QFilter[]{new QFilter("structnumber", "in", structNumbers),
                new QFilter("iscurrentversion", "=", "1")});
    }

    public DynamicObject[] loadByIds(Collection<Long> ids) {
        return helper.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", ids)});
    }

    public DynamicObject[] load(QFilter filter) {
        return helper.loadDynamicObjectArray(new QFilter[]{filter});
    }

    /** The versions of the orgs that overlap [start, end], as flat rows. */
    public DynamicObjectCollection queryOrgColByBoDate(Collection<Long> boIds, Date start, Date end) {
        return helper.queryOriginalCollection("id,boid,bsed,bsled,parentorg.id,adminorgtype.adminorgtypestd.id,belongcompany.id,structnumber,index",
                new QFilter[]{new QFilter("boid", "in", boIds), hisFilter(), overlapFilter(start, end)});
    }

    /** The versions of the orgs that overlap [start, end]. */
    public DynamicObject[] queryHisOrgColByBoDate(String selectProperties, Collection<Long> boIds, Date start, Date end) {
        return helper.query(selectProperties, new QFilter[]{new QFilter("boid", "in", boIds), hisFilter(), overlapFilter(start, end)});
    }

    /** The current rows of the orgs. */
    public DynamicObject[] queryOrgInfoByBoId(String selectProperties, List<Long> boIds) {
        return helper.query(selectProperties, new QFilter[]{new QFilter("id", "in", boIds), new QFilter("iscurrentversion", "=", "1")});
    }

    public DynamicObjectCollection queryOriginalColByPks(String selectProperties, List<Long> ids) {
        return helper.queryOriginalCollection(selectProperties, new QFilter[]{new QFilter("id", "in", ids)});
    }
}
