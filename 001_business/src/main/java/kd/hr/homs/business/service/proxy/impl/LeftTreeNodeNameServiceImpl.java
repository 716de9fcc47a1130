/*
 * Maps org boids to the name of each org's belonging company. It queries "haos_adminorgdetail" for
 * the given boids under a date-based common filter, and keeps only records whose standard admin
 * org type id is neither 1010 nor 1020.
 */
package kd.hr.homs.business.service.proxy.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.homs.business.service.orgchart.OrgChartServiceHelper;
import kd.sdk.odc.homs.service.ILeftTreeNodeNameService;

public class LeftTreeNodeNameServiceImpl implements ILeftTreeNodeNameService {
    /**
     * org left tree get node name
     *
     * @param boIds 组织boid
     * @param datefield 生效时间
     * @param structProjectId 组织架构
     * @return key:boid value:名字
     */
    @Override
    public Map<Long, String> getLeftTreeNodeNames(Set<Long> boIds, Date datefield, String structProjectId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        QFilter orgIdFilter = new QFilter("boid", "in", boIds);
        DynamicObject[] orgInfos = serviceHelper.query("adminorgtype.adminorgtypestd.id,belongcompany.name,boid", new QFilter[]{orgIdFilter, OrgChartServiceHelper.getBaseCommonFilterWithDate(datefield)});
        Map<Long, String> result = Maps.newHashMapWithExpectedSize(orgInfos.length);
        for (DynamicObject orgInfo : orgInfos) {
            long adminOrgType = orgInfo.getLong("adminorgtype.adminorgtypestd.id");
            String belongCompanyName = orgInfo.getString("belongcompany.name");
            List<Long> stdOrgType = Lists.newArrayList(1010L, 1020L);
            // A boid whose type is 1010 or 1020, or that matched no record, gets no entry, so a
            // lookup for it returns null. Any other type id adds an entry from boid to company
            // name.
            if (!stdOrgType.contains(adminOrgType)) {
                // If a boid has several matching records, the last one read decides the name.
                result.put(orgInfo.getLong("boid"), belongCompanyName);
            }
        }
        return result;
    }
}
