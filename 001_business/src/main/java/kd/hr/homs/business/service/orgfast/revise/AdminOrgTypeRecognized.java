/*
 * Maps a before/after pair of admin-org type-standard ids to an AdminTypeChange by looking up a
 * string key in a fixed table.
 */
package kd.hr.homs.business.service.orgfast.revise;

import java.util.HashMap;
import java.util.Map;

/**
 * 行政组织类型递进关系判断（不考虑跨层）
 */
public class AdminOrgTypeRecognized {


    /**
     * 判断递推关系
     */
    public static Map<String, AdminTypeChange> deduceNextType = new HashMap<String, AdminTypeChange>(){
        {
            // Keys are "before->after" with both ids as decimal text, and the table holds all
            // sixteen pairs of 1010, 1020, 1030 and 1040.
            put("1010->1010", AdminTypeChange.GROUP_TO_GROUP);
            put("1010->1020", AdminTypeChange.GROUP_TO_COMPANY);
            put("1010->1030", AdminTypeChange.GROUP_TO_ZONE);
            put("1010->1040", AdminTypeChange.GROUP_TO_DEPARTMENT);
            put("1020->1010", AdminTypeChange.COMPANY_TO_GROUP);
            put("1020->1020", AdminTypeChange.COMPANY_TO_COMPANY);
            put("1020->1030", AdminTypeChange.COMPANY_TO_ZONE);
            put("1020->1040", AdminTypeChange.COMPANY_TO_DEPARTMENT);
            put("1030->1010", AdminTypeChange.ZONE_TO_GROUP);
            put("1030->1020", AdminTypeChange.ZONE_TO_COMPANY);
            put("1030->1030", AdminTypeChange.ZONE_TO_ZONE);
            put("1030->1040", AdminTypeChange.ZONE_TO_DEPARTMENT);
            put("1040->1010", AdminTypeChange.DEPARTMENT_TO_GROUP);
            put("1040->1020", AdminTypeChange.DEPARTMENT_TO_COMPANY);
            put("1040->1030", AdminTypeChange.DEPARTMENT_TO_ZONE);
            put("1040->1040", AdminTypeChange.DEPARTMENT_TO_DEPARTMENT);
        }
    };

    /**
     * 根据基础机构类型编码判断递推关系
     * @param before 修改前基础机构类型编码
     * @param after 修改后基础机构类型编码
     * @return 行政组织类型递推关系
     */
    public static AdminTypeChange recognized(long before,long after){
        // For example, before 1040 and after 1020 build "1040->1020", which gives
        // DEPARTMENT_TO_COMPANY; any id outside the table, including 0, yields null.
        StringBuilder key = new StringBuilder();
        key.append(before).append("->");
        key.append(after);

        return deduceNextType.get(key.toString());
    }

}
