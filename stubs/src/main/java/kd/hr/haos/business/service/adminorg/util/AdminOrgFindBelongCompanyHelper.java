// Stand-in for the admin-org module's belong-company finder (kd.hr.haos), written for this build.
package kd.hr.haos.business.service.adminorg.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.common.model.adminorg.FindBelongCompanyModel;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * The company an org belongs to: itself when its type standard is a group or company (1010,
 * 1020), else the nearest such org up its parents (current admin org rows, haos_adminorgdetail).
 */
public class AdminOrgFindBelongCompanyHelper {

    public static Map<Long, Long> findBelongCompanyMap(List<FindBelongCompanyModel> addModels, List<FindBelongCompanyModel> changeModels) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_adminorgdetail");
        Map<Long, Long> result = new HashMap<>();
        List<FindBelongCompanyModel> all = new ArrayList<>(addModels);
        all.addAll(changeModels);
        for (FindBelongCompanyModel model : all) {
            Long company = isCompany(model.getTypeStdId()) ? model.getId() : null;
            Long parentId = model.getParentId();
            Set<Long> seen = new HashSet<>();
            while (company == null && parentId != null && parentId != 0L && seen.add(parentId)) {
                DynamicObject parent = helper.queryOriginalOne("id,parentorg,adminorgtype.adminorgtypestd.id", new QFilter("id", "=", parentId));
                if (parent == null) {
                    break;
                }
                if (isCompany(parent.getLong("adminorgtype.adminorgtypestd.id"))) {
                    company = parentId;
                }
                parentId = parent.getLong("parentorg");
            }
            if (company != null) {
                result.put(model.getId(), company);
            }
        }
        return result;
    }

    private static boolean isCompany(Long typeStdId) {
        return typeStdId != null && (typeStdId == 1010L || typeStdId == 1020L);
    }
}
