// Stand-in for the admin-org module's admin org operations (kd.hr.haos), written for this build.
package kd.hr.haos.business.service.adminorg;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisEffDateCommonService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class AdminOrgOpService {
    private static final AdminOrgOpService INSTANCE = new AdminOrgOpService();

    public static AdminOrgOpService getInstance() {
        return INSTANCE;
    }

    public void saveTemporary(DynamicObject[] orgs, Long batch) {
        saveTemporary(orgs, batch, false);
    }

    /**
     * Saves new orgs as temporary current records (id = boid, status -1) with a temporary structure
     * row under their parent in the admin org structure project and a temporary sort code row.
     */
    public void saveTemporary(DynamicObject[] orgs, Long batch, boolean checkNumber) {
        Date date2999 = HisEffDateCommonService.getInstance().getDate2999(null);
        HRBaseServiceHelper detailHelper = new HRBaseServiceHelper(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey());
        HRBaseServiceHelper structHelper = new HRBaseServiceHelper(AdminOrgHisDynKey.ADMIN_STRUCT_KEY.getDynKey());
        HRBaseServiceHelper sortHelper = new HRBaseServiceHelper(AdminOrgHisDynKey.ADMIN_SORT_KEY.getDynKey());
        for (DynamicObject org : orgs) {
            long bo = org.getLong("boid") != 0L ? org.getLong("boid") : org.getLong("id") != 0L ? org.getLong("id") : ID.genLongId();
            long parentId = org.getLong("parentorg.id");
            DynamicObject parent = parentId == 0L ? null : structHelper.queryOne("structlongnumber,level", new QFilter[]{
                    new QFilter("adminorg", "=", parentId), new QFilter("iscurrentversion", "=", true),
                    new QFilter("structproject", "=", 1010L)});
            String structNumber = org.getString("structnumber") != null ? org.getString("structnumber") : String.format("%012d", bo);
            org.set("id", bo);
            org.set("boid", bo);
            org.set("structnumber", structNumber);
            org.set("datastatus", "-1");
            org.set("iscurrentversion", true);
            org.set("initstatus", "2");
            org.set("initbatch", batch);
            if (org.get("bsled") == null) {
                org.set("bsled", date2999);
            }
            detailHelper.save(new DynamicObject[]{org});
            DynamicObject adminOrgRef = detailHelper.generateEmptyDynamicObject();
            adminOrgRef.set("id", bo);
            DynamicObject struct = structHelper.generateEmptyDynamicObject();
            long structId = ID.genLongId();
            struct.set("id", structId);
            struct.set("boid", structId);
            struct.set("adminorg", adminOrgRef);
            struct.set("parentorg", parentId == 0L ? null : detailHelper.queryOne(parentId));
            struct.set("structproject", 1010L);
            struct.set("structlongnumber", parent == null ? structNumber : parent.getString("structlongnumber") + "!" + structNumber);
            struct.set("level", parent == null ? 1 : parent.getInt("level") + 1);
            DynamicObject sortCode = sortHelper.generateEmptyDynamicObject();
            long sortId = ID.genLongId();
            sortCode.set("id", sortId);
            sortCode.set("boid", sortId);
            sortCode.set("adminorg", adminOrgRef);
            sortCode.set("index", org.getInt("index"));
            sortCode.set("sortcode", String.format("%05d", org.getInt("index")));
            for (DynamicObject part : new DynamicObject[]{struct, sortCode}) {
                part.set("bsed", org.get("bsed"));
                part.set("bsled", org.get("bsled"));
                part.set("datastatus", "-1");
                part.set("iscurrentversion", true);
                part.set("initstatus", "2");
                part.set("enable", org.get("enable"));
            }
            structHelper.save(new DynamicObject[]{struct});
            sortHelper.save(new DynamicObject[]{sortCode});
        }
    }
}
