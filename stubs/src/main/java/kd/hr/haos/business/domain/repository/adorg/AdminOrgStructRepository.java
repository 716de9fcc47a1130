// Stand-in for the admin-org module's org structure repository (kd.hr.haos), written for this build.
package kd.hr.haos.business.domain.repository.adorg;

import java.util.Collection;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** Structure versions (haos_adminorgstruct) of the orgs: adminorg (org boid), structlongnumber "A!B!C", level. */
public class AdminOrgStructRepository {
    private static final AdminOrgStructRepository INSTANCE = new AdminOrgStructRepository();
    private static final String SELECT = "id,adminorg.id,structlongnumber,level,bsed,bsled";
    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_adminorgstruct");

    public static AdminOrgStructRepository getInstance() {
        return INSTANCE;
    }

    public DynamicObject loadByAdminOrgAndDate(Long boId, Date date) {
        DynamicObject[] dys = helper.loadDynamicObjectArray(new QFilter[]{new QFilter("adminorg", "=", boId),
                AdOrgRepository.hisFilter(), AdOrgRepository.atDateFilter(date)});
        return dys.length == 0 ? null : dys[0];
    }

    /** The org's current structure rows, one per structure project. */
    public DynamicObject[] queryEffStructInfoByOrgId(String selectFields, long boId) {
        return helper.query(selectFields, new QFilter[]{new QFilter("adminorg", "=", boId), new QFilter("iscurrentversion", "=", "1")});
    }

    public DynamicObject[] queryEffStructInfoByOrgIds(String selectFields, Collection<Long> boIds) {
        return helper.query(selectFields, new QFilter[]{new QFilter("adminorg", "in", boIds), new QFilter("iscurrentversion", "=", "1")});
    }

    /** The current structure rows of the structure project (and the extra filter, if any). */
    public DynamicObject[] queryStructInfoByStruct(String selectFields, long structId, QFilter extra) {
        return helper.query(selectFields, new QFilter[]{new QFilter("structproject", "=", structId),
                new QFilter("iscurrentversion", "=", "1"), extra});
    }

    public DynamicObject[] loadByIds(Collection<Long> ids) {
        return helper.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", ids)});
    }

    /** The org's structure versions in force on the date, one per structure project (full rows). */
    public DynamicObject[] queryHISEffStructInfoByOrgId(String selectFields, Long boId, Date date) {
        return helper.loadDynamicObjectArray(new QFilter[]{new QFilter("adminorg", "=", boId),
                AdOrgRepository.hisFilter(), AdOrgRepository.atDateFilter(date)});
    }

    public DynamicObjectCollection queryHisColByBoDate(Collection<Long> boIds, Date start, Date end) {
        return helper.queryOriginalCollection(SELECT, new QFilter[]{new QFilter("adminorg", "in", boIds),
                AdOrgRepository.hisFilter(), AdOrgRepository.overlapFilter(start, end)});
    }

    /** The structures under (and at) the org's long numbers, and those at the parent's long numbers. */
    public DynamicObjectCollection queryHisColBySLN(Collection<String> orgLongNumbers, Collection<String> parentLongNumbers, Date start, Date end) {
        QFilter slnFilter = null;
        if (orgLongNumbers != null) {
            for (String sln : orgLongNumbers) {
                QFilter f = new QFilter("structlongnumber", "=", sln).or(new QFilter("structlongnumber", "like", sln + "!%"));
                slnFilter = slnFilter == null ? f : slnFilter.or(f);
            }
        }
        if (parentLongNumbers != null && !parentLongNumbers.isEmpty()) {
            QFilter f = new QFilter("structlongnumber", "in", parentLongNumbers);
            slnFilter = slnFilter == null ? f : slnFilter.or(f);
        }
        if (slnFilter == null) {
            return new DynamicObjectCollection();
        }
        return helper.queryOriginalCollection(SELECT, new QFilter[]{slnFilter, AdOrgRepository.hisFilter(),
                AdOrgRepository.overlapFilter(start, end)});
    }

    /** The orgs' current enabled structure rows in the given structure projects, as flat rows. */
    public DynamicObject[] queryOriginalEnableOtherStruct(String selectFields, Collection<Long> structProjectIds, Collection<Long> boIds) {
        return helper.queryOriginalArray(selectFields, new QFilter[]{new QFilter("structproject", "in", structProjectIds),
                new QFilter("adminorg", "in", boIds), new QFilter("iscurrentversion", "=", "1"), new QFilter("enable", "=", "1")});
    }
}
