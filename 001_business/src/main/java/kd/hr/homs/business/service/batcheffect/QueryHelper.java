/*
 * Static query helpers for batch-effecting admin organisations, built on shared
 * HRBaseServiceHelper instances bound to the master data, structure, sort code, company,
 * department, group, business file, org team, team structure and cooperation entities. Methods
 * prefixed "queryHis" read rows through the history-version filter built by createHisVersionFilter
 * for a given start date. Most load methods read only rows with iscurrentversion = "1". Most
 * methods also require initstatus "2". The two struct-by-long-number methods over-fetch with a
 * LIKE prefix ORed with a structnumber join, then narrow the rows in memory with a PatriciaTrie
 * keyed by structlongnumber.
 */
package kd.hr.homs.business.service.batcheffect;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.domain.repository.adorg.AdminOrgStructRepository;
import kd.hr.haos.business.service.adminorg.AdminOrgHisDynKey;
import kd.hr.haos.common.constants.structproject.StructProjectConstants;
import kd.hr.haos.common.util.tree.TreeAssistUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.homs.business.service.helper.OrgBatchValidateHelper;

import org.apache.commons.collections4.trie.PatriciaTrie;

public class QueryHelper {

    /**
     * Field list shared by queryHisStructByStructLongNumber and queryHisStructByOrgBoId; the trie
     * step below reads structlongnumber from it.
     */
    public static final String HIS_STRUCT_QUERY_FIELDS = "id,boid, adminorg.id, structlongnumber," +
            "level, bsed, bsled, datastatus, iscurrentversion";
    /**
     * Helpers are created once when the class loads and reused by every call; getMasterData,
     * getSTRUCT and getSortCode hand three of them to callers.
     */
    private static HRBaseServiceHelper MASTER_DATA = new HRBaseServiceHelper(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey());;
	private static HRBaseServiceHelper STRUCT = new HRBaseServiceHelper(AdminOrgHisDynKey.ADMIN_STRUCT_KEY.getDynKey());;
	private static HRBaseServiceHelper SORT_CODE = new HRBaseServiceHelper(AdminOrgHisDynKey.ADMIN_SORT_KEY.getDynKey());;
	private static HRBaseServiceHelper COMPANY = new HRBaseServiceHelper(AdminOrgHisDynKey.ADMIN_COMPANY_KEY.getDynKey());;
	private static HRBaseServiceHelper DEPARTMENT = new HRBaseServiceHelper(AdminOrgHisDynKey.ADMIN_DEPARTMENT_KET.getDynKey());;
	private static HRBaseServiceHelper GROUP = new HRBaseServiceHelper(AdminOrgHisDynKey.ADMIN_GROUP_KEY.getDynKey());;
    private static HRBaseServiceHelper BUSINESS_FILE = new HRBaseServiceHelper("haos_orgbusinessfile");;
    /**
     * Shares the helper with OrgBatchValidateHelper, so loadBillEntry and updateBillEntryData act
     * on the same bill entry entity.
     */
    private static HRBaseServiceHelper BILL_ENTRY_HELPER = OrgBatchValidateHelper.BATCHORGENTITY_HELPER;
    private static HRBaseServiceHelper ORG_TEAM = new HRBaseServiceHelper("haos_adminorgteam");
    private static HRBaseServiceHelper ORG_TEAM_STRUCT = new HRBaseServiceHelper("haos_adminorgstructure");
    private static HRBaseServiceHelper CO_OP_RELATION = new HRBaseServiceHelper("haos_orgteamcooprel");

    /**
     * Single property list, so generateEmptySubEntityMasterDy builds a type that carries only id.
     */
    private static List<String> PROPERTIES = Collections.singletonList("id");

    /**
     * History structure rows for the given orgs whose bsled is on or after bsed, limited by
     * ORG_STRUCT_FILTER and the init filter.
     */
    public static DynamicObject[] queryHisStruct4InitCascade(List<Long> orgBoIdList, Date bsed) {
        QFilter adminOrgFilter = new QFilter("adminorg", QCP.in, orgBoIdList);
        return STRUCT.queryOriginalArray("id, adminorg.id, structlongnumber, bsed, bsled,iscurrentversion",
                new QFilter[]{adminOrgFilter, StructProjectConstants.ORG_STRUCT_FILTER.get(),
                        createHisVersionFilter(bsed), createInitFinishedFilter()});
    }

    /**
     * Filters on version id ("id"), not boid, and adds no version or init filter, so a row comes
     * back for any version whose id is passed.
     */
    public static DynamicObject[] queryHisOrgByVid(List<Long> orgIdList) {
        QFilter vidFilter = new QFilter("id", QCP.in, orgIdList);
        return MASTER_DATA.queryOriginalArray("id, boid, adminorgtype.adminorgtypestd.id, belongcompany.id, index",
                new QFilter[]{vidFilter});
    }

    /**
     * Equals numbers are matched on their last "!" segment against adminorg.structnumber, e.g.
     * "A!B!C" gives "C"; a number without "!" gives lastIndexOf -1 + 1 = 0 and stays whole. That
     * join can match other orgs with the same last segment, so results are trimmed by exact long
     * number below.
     */
    public static DynamicObject[] queryHisStructByStructLongNumber(Set<String> equalsStructLongNumberList
            , Set<String> likeStructLongNumberList, Date bsed) {
        Set<String> equalsStructNumberList = equalsStructLongNumberList.stream()
                .map(structLongNumber -> structLongNumber.substring(structLongNumber.lastIndexOf("!") + 1))
                .collect(Collectors.toSet());
        QFilter structNumberJoinFilter = new QFilter("adminorg.structnumber", QCP.in, equalsStructNumberList);
        List<String> commonPrefixStructLongNumberList = getCommonPrefixStructLongNumberList(likeStructLongNumberList);

        // Each grouped prefix becomes a LIKE "prefix%" filter, ORed together. The reduce starts
        // from 1 <> 1, which is false, so with no like numbers this matches nothing and only the
        // structnumber join selects rows.
        QFilter structLongNumberLikeFilter = commonPrefixStructLongNumberList.stream()
                .map(likeStructLongNumber -> new QFilter("structlongnumber", QCP.like, likeStructLongNumber + "%"))
                .reduce(create1NotEquals1Filter(), QFilter::or);

        DynamicObject[] structDynObjArr = STRUCT.queryOriginalArray(HIS_STRUCT_QUERY_FIELDS,
                new QFilter[]{structLongNumberLikeFilter.or(structNumberJoinFilter),
                        StructProjectConstants.ORG_STRUCT_FILTER.get(),
                        createHisVersionFilter(bsed), createInitFinishedFilter()});

        // Rows sharing a structlongnumber, such as several history versions, are gathered under
        // one key, with MethodHelper supplying the value mapper and the merge for duplicate keys.
        PatriciaTrie<List<DynamicObject>> dynamicObjectPatriciaTrie = Arrays.stream(structDynObjArr)
                .collect(Collectors.toMap(dyn -> dyn.getString("structlongnumber"),
                        MethodHelper.listMapper(), MethodHelper.listAddAllMerger(), PatriciaTrie::new));

        Map<String, List<DynamicObject>> structLongNumberVsStructDy = new HashMap<>();
        // prefixMap is a plain string-prefix lookup, so "A!B" also returns keys like "A!BC"; the
        // broad LIKE groups are cut back to entries starting with each requested number.
        likeStructLongNumberList.forEach(structLongNumber -> {
            SortedMap<String, List<DynamicObject>> stringDynamicObjectSortedMap =
                    dynamicObjectPatriciaTrie.prefixMap(structLongNumber);
            structLongNumberVsStructDy.putAll(stringDynamicObjectSortedMap);
        });

        // Exact lookups drop rows that only matched through the last-segment join; the key written
        // equals structLongNumber because it comes from a row stored under that key.
        equalsStructLongNumberList.forEach(structLongNumber -> {
            List<DynamicObject> dynamicObject =
                    dynamicObjectPatriciaTrie.get(structLongNumber);
            if (dynamicObject != null) {
                structLongNumberVsStructDy.put(dynamicObject.get(0).getString("structlongnumber"), dynamicObject);
            }
        });
        // Collecting into a map keyed by long number keeps a structure that is both prefix-matched
        // and exact-matched from being returned twice.
        return structLongNumberVsStructDy.values().stream().flatMap(Collection::stream).toArray(DynamicObject[]::new);
    }

    /**
     * Like numbers are grouped by their first 12 characters (a shorter number by all of it), and
     * each group becomes one LIKE prefix.
     */
    private static List<String> getCommonPrefixStructLongNumberList(Set<String> likeStructLongNumberList) {
        // An empty input set yields an empty list, which makes the caller's reduce return only the
        // always-false filter.
        return likeStructLongNumberList.stream()
                .collect(Collectors.groupingBy(structLongNumber -> structLongNumber.substring(0, Math.min(12, structLongNumber.length()))))
                .values()
                .stream()
                .map(TreeAssistUtils::getCommonPrefixStructLongNumber)
                .collect(Collectors.toList());
    }

    /**
     * Structure rows link to the org through adminorg.id, whereas master data is filtered on boid.
     */
    public static DynamicObject[] queryHisStructByOrgBoId(List<Long> orgBoIdList, Date bsed) {
        QFilter boIdFilter = new QFilter("adminorg.id", QCP.in, orgBoIdList);
        return STRUCT.queryOriginalArray(HIS_STRUCT_QUERY_FIELDS,
                new QFilter[]{boIdFilter, createHisVersionFilter(bsed), createInitFinishedFilter(),
                        StructProjectConstants.ORG_STRUCT_FILTER.get()});
    }

    /**
     * Master data history versions per boid, with parent, company and type fields for cascading
     * changes.
     */
    public static DynamicObject[] queryHisMasterDataByOrgBoId(List<Long> orgBoIdList, Date bsed) {
        QFilter boIdFilter = new QFilter("boid", QCP.in, orgBoIdList);
        return MASTER_DATA.queryOriginalArray(
                "id,boid,parentorg.id,index,structnumber,belongcompany.id,adminorgtype.adminorgtypestd.id, " +
                        "iscurrentversion,bsed,bsled,datastatus",
                new QFilter[]{boIdFilter, createHisVersionFilter(bsed), createInitFinishedFilter()});
    }

    /**
     * Sort code history versions, with the same date and status rules as the other history
     * queries.
     */
    public static DynamicObject[] queryHisSortCodeByOrgBoId(List<Long> orgBoIdList, Date bsed) {
        QFilter boIdFilter = new QFilter("adminorg.id", QCP.in, orgBoIdList);
        return SORT_CODE.queryOriginalArray("id,boid,sortcode,adminorg.id,bsed,bsled, iscurrentversion,datastatus",
                new QFilter[]{boIdFilter, createHisVersionFilter(bsed), createInitFinishedFilter()});
    }

    /**
     * Current structure rows whose parent is in pBoIdList, excluding orgs in boIdList, so the
     * remaining rows are other children of those parents; the aliases keep the adminorg.id and
     * parentorg.id names on the result.
     */
    public static DynamicObject[] queryStructByParent4CountSub(List<Long> pBoIdList, List<Long> boIdList) {
        QFilter parentFilter = new QFilter("parentorg", QCP.in, pBoIdList);
        QFilter adminOrgFilter = new QFilter("adminorg", QCP.not_in, boIdList);
        return STRUCT.queryOriginalArray("adminorg as adminorg.id, parentorg as parentorg.id",
                new QFilter[]{parentFilter, StructProjectConstants.ORG_STRUCT_FILTER.get(),
                        adminOrgFilter, createCurrentVersionFilter(), createInitFinishedFilter()});
    }

    /**
     * Loads full entry objects of one bill, which updateBillEntryData can later save.
     */
    public static DynamicObject[] loadBillEntry(long billId) {
       return BILL_ENTRY_HELPER.loadDynamicObjectArray(new QFilter[]{new QFilter("billid", "=", billId)});
    }

    /**
     * An empty set returns an empty array instead of issuing an IN query with no values.
     */
    public static DynamicObject[] queryOrgTeamEstDateByVid(Set<Long> idSet) {
        if (CollectionUtils.isEmpty(idSet)) {
            return new DynamicObject[0];
        }
        return ORG_TEAM.queryOriginalArray("firstbsed, boid", new QFilter[] {new QFilter("id", QCP.in, idSet)});
    }

    public static DynamicObject[] queryInitFieldsByVid(Set<Long> idSet) {
        if (CollectionUtils.isEmpty(idSet)) {
            return new DynamicObject[0];
        }
        return MASTER_DATA.queryOriginalArray("boid, initstatus, initbatch, initdatasource",
                new QFilter[] {new QFilter("id", QCP.in, idSet)});
    }

    /**
     * Current-version counterpart of queryHisStruct4InitCascade, returning only the org id and
     * long number.
     */
    public static DynamicObject[] queryStructByParent4InitCascade(List<Long> orgBoIdList) {
        QFilter adminOrgFilter = new QFilter("adminorg", QCP.in, orgBoIdList);
        return STRUCT.queryOriginalArray("adminorg.id, structlongnumber",
                new QFilter[]{adminOrgFilter, StructProjectConstants.ORG_STRUCT_FILTER.get(),
                        createCurrentVersionFilter(), createInitFinishedFilter()});
    }

    /**
     * Current-version variant: all like numbers share one common prefix, full objects are loaded,
     * and at most one row is kept per long number.
     */
    public static DynamicObject[] loadStructByStructLongNumber(List<String> equalsStructLongNumberList
            , List<String> likeStructLongNumberList) {

        Set<String> equalsStructNumberList = equalsStructLongNumberList.stream()
                .map(structLongNumber -> structLongNumber.substring(structLongNumber.lastIndexOf("!") + 1))
                .collect(Collectors.toSet());
        QFilter structNumberJoinFilter = new QFilter("adminorg.structnumber", QCP.in, equalsStructNumberList);

        String commonPrefixStructLongNumber = TreeAssistUtils.getCommonPrefixStructLongNumber(likeStructLongNumberList);

        QFilter structLongNumberlikeFilter = new QFilter("structlongnumber", QCP.like, commonPrefixStructLongNumber+"%");


        DynamicObject[] structDynObjArr = STRUCT.loadDynamicObjectArray(
                new QFilter[] {structLongNumberlikeFilter.or(structNumberJoinFilter),
                        createCurrentVersionFilter(), createInitFinishedFilter(),
                        StructProjectConstants.ORG_STRUCT_FILTER.get()});

        // Duplicate long numbers keep the first row encountered.
        PatriciaTrie<DynamicObject> dynamicObjectPatriciaTrie = Arrays.stream(structDynObjArr)
                .collect(Collectors.toMap(dyn -> dyn.getString("structlongnumber"),
                        dyn -> dyn, (value, value2) -> value,PatriciaTrie::new));

        Map<String,DynamicObject> structLongNumberVsStructDy = new HashMap<>();
        likeStructLongNumberList.forEach(structLongNumber->{
           SortedMap<String, DynamicObject> stringDynamicObjectSortedMap =  dynamicObjectPatriciaTrie.prefixMap(structLongNumber);
           structLongNumberVsStructDy.putAll(stringDynamicObjectSortedMap);
        });

        equalsStructLongNumberList.forEach(structLongNumber->{
            DynamicObject dynamicObject =  dynamicObjectPatriciaTrie.get(structLongNumber);
            if (dynamicObject != null) {
                structLongNumberVsStructDy.put(dynamicObject.getString("structlongnumber"), dynamicObject);
            }
        });

        return structLongNumberVsStructDy.values().toArray(new DynamicObject[0]);
    }

    /**
     * The load methods below return full current, initialised objects of each entity for the given
     * business ids.
     */
    public static DynamicObject[] loadMasterDataByOrgBoId(List<Long> orgBoIdList) {
        QFilter boIdFilter = new QFilter("boid", QCP.in, orgBoIdList);
        return MASTER_DATA.loadDynamicObjectArray(new QFilter[]{boIdFilter,
                createCurrentVersionFilter(), createInitFinishedFilter()});
    }

    public static DynamicObject[] loadStructByOrgBoId(List<Long> orgBoIdList) {
        QFilter boIdFilter = new QFilter("adminorg.id", QCP.in, orgBoIdList);
        return STRUCT.loadDynamicObjectArray(new QFilter[]{boIdFilter,
                StructProjectConstants.ORG_STRUCT_FILTER.get(), createCurrentVersionFilter(), createInitFinishedFilter()});
    }

    public static DynamicObject[] loadSortCodeByOrgBoId(List<Long> orgBoIdList) {
        QFilter boIdFilter = new QFilter("adminorg.id", QCP.in, orgBoIdList);
        return SORT_CODE.loadDynamicObjectArray(new QFilter[]{boIdFilter,
                createCurrentVersionFilter(), createInitFinishedFilter()});
    }

    /**
     * Company, department and group rows are filtered by adminorg.id with no structure-project
     * filter.
     */
    public static DynamicObject[] loadCompanyByOrgBoId(List<Long> orgBoIdList) {
        QFilter boIdFilter = new QFilter("adminorg.id", QCP.in, orgBoIdList);
        return COMPANY.loadDynamicObjectArray(new QFilter[]{boIdFilter, createCurrentVersionFilter()
                , createInitFinishedFilter()});
    }

    public static DynamicObject[] loadDepartmentByOrgBoId(List<Long> orgBoIdList) {
        QFilter boIdFilter = new QFilter("adminorg.id", QCP.in, orgBoIdList);
        return DEPARTMENT.loadDynamicObjectArray(new QFilter[]{boIdFilter, createCurrentVersionFilter(),
                createInitFinishedFilter()});
    }

    public static DynamicObject[] loadGroupByOrgBoId(List<Long> orgBoIdList) {
        QFilter boIdFilter = new QFilter("adminorg.id", QCP.in, orgBoIdList);
        return GROUP.loadDynamicObjectArray(new QFilter[]{boIdFilter, createCurrentVersionFilter(),
                createInitFinishedFilter()});
    }

    /**
     * Generic load by id for any entity name, creating a new helper per call and applying no
     * version or init filter.
     */
    public static DynamicObject[] loadById(String entityName, Set<Long> ids) {
        return new HRBaseServiceHelper(entityName).loadDynamicObjectArray(new QFilter[]{new QFilter("id", QCP.in, ids)});
    }

    public static DynamicObject[] loadBusinessFileByOrgBoId(List<Long> orgBoIdList) {
        QFilter adminOrgFilter = new QFilter("adminorg.id", QCP.in, orgBoIdList);
        return BUSINESS_FILE.loadDynamicObjectArray(new QFilter[]{adminOrgFilter, createCurrentVersionFilter(),
                createInitFinishedFilter()});
    }

    /**
     * Org teams are matched on boid; their structure rows on the orgteam field below.
     */
    public static DynamicObject[] loadOrgTeamByOrgBoId(List<Long> orgBoIdList) {
        QFilter boIdFilter = new QFilter("boid", QCP.in, orgBoIdList);
        return ORG_TEAM.loadDynamicObjectArray(new QFilter[]{boIdFilter, createCurrentVersionFilter(),
                createInitFinishedFilter()});
    }

    public static DynamicObject[] loadOrgTeamStructByOrgBoId(List<Long> orgBoIdList) {
        QFilter orgTeamFilter = new QFilter("orgteam", QCP.in, orgBoIdList);
        return ORG_TEAM_STRUCT.loadDynamicObjectArray(new QFilter[]{orgTeamFilter,
                StructProjectConstants.ORG_STRUCTURE_FILTER.get(),
                createCurrentVersionFilter(), createInitFinishedFilter()});
    }

    /**
     * The caller's enableFilter is appended as is, alongside the current-version and init filters.
     */
    public static DynamicObject[] loadCoopRelationByOrgBoId(List<Long> orgBoIdList, QFilter enableFilter) {
        QFilter adminOrgFilter = new QFilter("org.id", QCP.in, orgBoIdList);
        return CO_OP_RELATION.loadDynamicObjectArray(new QFilter[]{adminOrgFilter, createCurrentVersionFilter(),
                createInitFinishedFilter(), enableFilter});
    }

    /**
     * Same relation entity as above, but matched from the cooporgteam side.
     */
    public static DynamicObject[] loadCoopByOrgTeamBoId(List<Long> orgTeamBoIdList, QFilter qFilter) {
        QFilter adminOrgFilter = new QFilter("cooporgteam", QCP.in, orgTeamBoIdList);
        return CO_OP_RELATION.loadDynamicObjectArray(new QFilter[]{adminOrgFilter, createCurrentVersionFilter(),
                createInitFinishedFilter(), qFilter});
    }

    /**
     * Result maps org id to structure project id to row; Collectors.toMap throws
     * IllegalStateException if one org has two rows for the same project.
     */
    public static Map<Long, Map<Long, DynamicObject>> getStructMap(Collection<Long> orgIds, Set<Long> structProjectIdSet) {
        DynamicObject[] structs = AdminOrgStructRepository.getInstance().queryOriginalEnableOtherStruct(
                "id, structproject.id, parentorg.id, adminorg.id", structProjectIdSet, orgIds);
        return Arrays.stream(structs).collect(Collectors.groupingBy(dy -> dy.getLong("adminorg.id"),
                Collectors.toMap(dy -> dy.getLong("structproject.id"), dy -> dy)));
    }

    /**
     * Saves entries previously read with loadBillEntry.
     */
    public static void updateBillEntryData(DynamicObject[] billEntryData) {
        BILL_ENTRY_HELPER.update(billEntryData);
    }

    /**
     * Builds a detached master-data object whose type holds only id.
     */
    public static DynamicObject generateEmptySubEntityMasterDy(long id) {
        DynamicObjectType subDataEntityType = EntityMetadataCache.getSubDataEntityType(MASTER_DATA.getEntityName(), PROPERTIES);
        DynamicObject adminOrg = new DynamicObject(subDataEntityType);
        adminOrg.set("id", id);
        return adminOrg;
    }

    public static DynamicObject generateEmptyStructDy() {
        return STRUCT.generateEmptyDynamicObject();
    }

    public static DynamicObject generateEmptySortCodeDy() {
        return SORT_CODE.generateEmptyDynamicObject();
    }

    /**
     * Always-false filter, used as the identity when ORing filters together.
     */
    public static QFilter create1NotEquals1Filter() {
        return new QFilter("1", QCP.not_equals, 1);
    }

    /**
     * Always-true counterpart, usable as the identity when ANDing filters.
     */
    public static QFilter create1Equals1Filter() {
        return new QFilter("1", QCP.equals, 1);
    }

    /**
     * Restricts rows to initstatus "2".
     */
    public static QFilter createInitFinishedFilter() {
        return new QFilter("initstatus", QCP.equals, "2");
    }

    public static QFilter createCurrentVersionFilter() {
        return new QFilter("iscurrentversion", QCP.equals, "1");
    }

    /**
     * Keeps versions whose end date is on or after bsed, with no upper bound on the start, so
     * versions beginning after bsed are included; data status must be effecting, invalided or
     * temp.
     */
    public static QFilter createHisVersionFilter(Date bsed) {
        return new QFilter("bsled", QCP.large_equals, bsed)
                .and(new QFilter("datastatus", QCP.in, new String[]{
                        EnumHisDataVersionStatus.EFFECTING.getStatus(),
                        EnumHisDataVersionStatus.INVALIDED.getStatus(),
                        EnumHisDataVersionStatus.TEMP.getStatus()
                }));
    }

    /**
     * Exposes the shared helper so callers query the same entity binding this class uses.
     */
    public static HRBaseServiceHelper getMasterData() {
        return MASTER_DATA;
    }

    public static HRBaseServiceHelper getSTRUCT() {
        return STRUCT;
    }

    public static HRBaseServiceHelper getSortCode() {
        return SORT_CODE;
    }
}
