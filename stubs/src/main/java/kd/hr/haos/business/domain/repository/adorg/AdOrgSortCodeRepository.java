// Stand-in for the admin-org module's sort code repository (kd.hr.haos), written for this build.
package kd.hr.haos.business.domain.repository.adorg;

import java.util.Collection;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** Sort code versions (haos_orgsortcode) of the orgs: adminorg (org boid), sortcode "00001!00003". */
public class AdOrgSortCodeRepository {
    private static final AdOrgSortCodeRepository INSTANCE = new AdOrgSortCodeRepository();
    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_orgsortcode");

    public static AdOrgSortCodeRepository getInstance() {
        return INSTANCE;
    }

    public DynamicObject[] loadByIds(Collection<Long> ids) {
        return helper.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", ids)});
    }

    public DynamicObjectCollection querySortCodeColByBoDate(Collection<Long> boIds, Date start, Date end) {
        return helper.queryOriginalCollection("id,adminorg.id,sortcode,bsed,bsled", new QFilter[]{
                new QFilter("adminorg", "in", boIds), AdOrgRepository.hisFilter(), AdOrgRepository.overlapFilter(start, end)});
    }
}
