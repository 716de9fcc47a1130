/*
 * Validates the admin orgs that a batch org-change bill wants to disable, re-parent, change info
 * for, or split. The three single-purpose checks return the first localized error message, or null
 * when every rule passes, while the split check returns all messages as a list. Each check reads
 * the bill's own entry collections and queries haos_adminorgdetail for each org's stored name,
 * owning org and boid. Where other bills matter, it also reads homs_batchorgentity entries of
 * bills in status B or D. The root-org flag is filled as a side effect of the query helpers and is
 * read only after the other rules.
 */
package kd.hr.homs.business.service.helper;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.common.util.PlatformRootUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;
import kd.hr.homs.common.model.OrgChartCheckVO;

/**
 * 组织批量调整单校验工具类
 */
public class AdminOrgBatchChartHelper {

	/**
	 * Order matters: checkDisableOrg reports only the first prefix with a hit, so an org in both
	 * the add and parent entries gets the add message. For every prefix but "split" the entry
	 * collection is named "entryentity_" + prefix.
	 */
	private static List<String> entryPrefixList = Arrays.asList("add", "parent", "info", "merge","split");

	/**
	 * 停用组织特殊校验
	 */
	public static String checkDisableOrg(Set<Long> orgIdSet, DynamicObject dataEntity) {
		// 根组织提示
		AtomicBoolean isRootId = new AtomicBoolean(false);
		// The AtomicBoolean is set while querying but read only at the end, so the root message
		// appears only when no other rule fails.
		Map<Long, DynamicObject> orgMap = queryAdminOrg(orgIdSet,isRootId);
		// Starts from stored names; the bill's entry names are merged afterwards and override them
		// for the same id.
		Map<Long, String> orgIdNameMap = new HashMap<>(orgMap.size());
		Map<Long,Long> orgIdDutyMap = new HashMap<>(orgMap.size());
		orgMap.forEach((orgId, dy) -> {
			orgIdNameMap.put(orgId, dy.getString("name"));
			// The owning org id is kept for the ownership rule further down.
			orgIdDutyMap.put(orgId,dy.getLong("org.id"));
		});
		// 单据内组织
		orgIdNameMap.putAll(assembleOrgIdNameMap(dataEntity));

		// Each prefix maps to the subset of orgIdSet that this bill already touches in that kind
		// of entry.
		Map<String, Set<Long>> map = orgChangeTypeMap(orgIdSet, dataEntity);
		// 本单其他调整中的组织不能停用
		for (String prefix : entryPrefixList) {
			Set<Long> changeOrgIdSet = map.get(prefix);
			if (CollectionUtils.isEmpty(changeOrgIdSet)) {
				continue;
			}

			// Example: orgIdSet {A, B} with only A in the parent entries and no add hits gives the
			// parent message naming A alone.
			String message = map.get(prefix)
					.stream()
					.map(orgIdNameMap::get)
					.collect(Collectors.joining(","));
			if(HRStringUtils.equals(prefix, "add")){
				return  ResManager.loadKDString("%s存在本单新增组织中，不可停用组织", "AdminOrgBatchChartHelper_1",
						"odc-homs-business", message);
			}else if(HRStringUtils.equals(prefix, "parent")){
				return  ResManager.loadKDString("%s存在本单调整上级中，不可停用组织", "AdminOrgBatchChartHelper_2",
						"odc-homs-business", message);
			}else if(HRStringUtils.equals(prefix, "info")){
				return  ResManager.loadKDString("%s存在本单变更信息中，不可停用组织", "AdminOrgBatchChartHelper_3",
						"odc-homs-business", message);
			}else if(HRStringUtils.equals(prefix, "merge")){
				return  ResManager.loadKDString("%s为本单合并组织中合并后组织，不可停用组织", "AdminOrgBatchChartHelper_19",
						"odc-homs-business", message);
			}else if(HRStringUtils.equals(prefix, "split")){
				return  ResManager.loadKDString("%s为本单拆分组织中拆分后组织（非拆分前组织），不可停用组织", "AdminOrgBatchChartHelper_20",
						"odc-homs-business", message);
			}
		}

		// 校验组织不在归属内
		DynamicObject dutyOrg = dataEntity.getDynamicObject("org");
		long dutyOrgId = dutyOrg.getLong("id");

		// Compares each org's owning org with the bill's org. Example: the bill's org is 100, A
		// belongs to 100 and B to 200, so only B's name is listed.
		String dutyOrgMessage = orgIdSet.stream()
				.filter(orgId->orgIdDutyMap.get(orgId)!=dutyOrgId)
				.map(orgIdNameMap::get)
				.collect(Collectors.joining(","));

		if(HRStringUtils.isNotEmpty(dutyOrgMessage)){
			return String.format(Locale.ROOT,ResManager.loadKDString("%1$s不在组织体系管理组织%2$s下，不可停用组织",
					"AdminOrgBatchChartHelper_16", "odc-homs-business"),dutyOrgMessage,dutyOrg.getString("name"));
		}

		// 根组织提示
		if (isRootId.get()) {
			return ResManager.loadResFormat("根组织不可操作停用组织", "AdminOrgBatchChartHelper_8", "odc-homs-business");
		}

		// Null signals that every disable rule passed.
		return null;
	}

	/**
	 * Builds the result for every prefix, so a prefix with no hits maps to an empty set, not to a
	 * missing key.
	 */
	private static Map<String, Set<Long>> orgChangeTypeMap(Set<Long> orgIdSet, DynamicObject dataEntity) {
		Map<String, Set<Long>> map = new HashMap<>();
		entryPrefixList.forEach(prefix -> {
			if(HRStringUtils.equals(prefix, "split")){
				// Split targets come from the helper rather than from an entry field, and only
				// those being disabled are kept.
				Set<Long> splitTargetOrgIdSet = AdminOrgBatchChgHelper.getSplitTargetOrgIdSet(dataEntity)
						.stream()
						.filter(orgIdSet::contains)
						.collect(Collectors.toSet());
				map.put(prefix,splitTargetOrgIdSet);
			}else{
				// getEntryOrgId turns each row into an org id; filtering by orgIdSet drops rows
				// for other orgs.
				DynamicObjectCollection entities = dataEntity.getDynamicObjectCollection("entryentity_" + prefix);
				map.put(prefix, entities.stream()
						.map(dy->getEntryOrgId(prefix,dy))
						.filter(orgIdSet::contains)
						.collect(Collectors.toSet()));
			}
		});
		return map;
	}

	/**
	 * The add entry stores its org id as a plain long field, while the other entries hold a
	 * reference whose ".id" is read. The 0L branch is never reached from orgChangeTypeMap because
	 * split is handled separately.
	 */
	private static Long getEntryOrgId(String prefix, DynamicObject dy) {
		if (HRStringUtils.equals(prefix, "add")) {
			return dy.getLong(prefix + "_" + "adminorg");
		} else if (HRStringUtils.equals(prefix, "parent")) {
			return dy.getLong("parent_adminorg.id");
		} else if (HRStringUtils.equals(prefix, "info")) {
			return dy.getLong("info_adminorg.id");
		} else if (HRStringUtils.equals(prefix, "merge")) {
			return dy.getLong("merge_target_org.id");
		} else {
			return 0L;
		}
	}

	/**
	 * 组织上级特殊校验
	 */
	public static String checkParentOrg(Set<Long> orgIdSet, DynamicObject dataEntity) {
		// 管理组织
		DynamicObject dutyOrg = dataEntity.getDynamicObject("org");
		// 单据内组织
		Map<Long, String> orgIdNameMap = assembleOrgIdNameMap(dataEntity);
		// 停用分录
		DynamicObjectCollection disableColl = dataEntity.getDynamicObjectCollection("entryentity_disable");
		// Orgs this bill is disabling may not be re-parented in the same bill.
		Set<Long> disOrgIdSet = disableColl.stream().map(dy -> dy.getLong("disable_adminorg.id")).collect(Collectors.toSet());
		// 查询审批中单据的组织分录
		DynamicObject[] billOrgArr = queryBillOrg(orgIdSet);
		// 根组织提示
		AtomicBoolean isRootId = new AtomicBoolean(false);
		// Lookup by orgId below assumes every requested id exists in haos_adminorgdetail.
		Map<Long, DynamicObject> orgMap = queryAdminOrg(orgIdSet,isRootId);

		// Per org, the checks run in this order: disabled in this bill, then ownership, then
		// pending bills. The first failure is returned.
		for (Long orgId : orgIdSet) {
			DynamicObject adminOrg = orgMap.get(orgId);
			String orgName = orgIdNameMap.get(orgId);
			if (HRStringUtils.isEmpty(orgName)) {
				// The stored name is used only when no entry of this bill names the org.
				orgName = adminOrg.getString("name");
			}

			// 停用组织无法修改上级
			if (disOrgIdSet.contains(orgId)) {
				return String.format(Locale.ROOT,
						ResManager.loadResFormat("%s存在本单停用组织中，不可调整上级",
								"AdminOrgBatchChartHelper_5", "odc-homs-business"), orgName);
			}

			// 校验组织不在归属内
			if(adminOrg.getLong("org.id")!=dutyOrg.getLong("id")){
				// The org's owning org must equal the bill's org; otherwise it cannot be
				// re-parented here.
				return String.format(Locale.ROOT,ResManager.loadKDString("%1$s不在组织体系管理组织%2$s下，不可调整上级",
						"AdminOrgBatchChartHelper_17", "odc-homs-business"),orgName,dutyOrg.getString("name"));
			}

			// 行政组织正在调整上级
			String message = checkBillOrg(OrgBatchChgBillConstants.CHANGE_TYPE_PARENT, orgId, orgName, billOrgArr);
			if (HRStringUtils.isNotEmpty(message)) {
				return message;
			}
		}

		// 根组织提示
		if (isRootId.get()) {
			// Reached only when every org passed, so the root message never hides a more specific
			// one.
			return ResManager.loadResFormat("根组织不可操作调整上级", "AdminOrgBatchChartHelper_9", "odc-homs-business");
		}
		return null;
	}

	/**
	 * 变更信息特殊校验
	 */
	public static String checkInfoOrg(Set<Long> orgIdSet, DynamicObject dataEntity) {
		// 管理组织
		DynamicObject dutyOrg = dataEntity.getDynamicObject("org");
		// 单据内组织
		Map<Long, String> orgIdNameMap = assembleOrgIdNameMap(dataEntity);

		// 审批中单据的组织分录
		DynamicObject[] billOrgArr = queryBillOrg(orgIdSet);
		// Passing null skips root detection, because changing info has no root rule; queryAdminOrg
		// guards against the null.
		Map<Long, DynamicObject> orgMap = queryAdminOrg(orgIdSet,null);

		// Same ownership and pending-bill checks as checkParentOrg, without the disable and root
		// rules.
		for (Long orgId : orgIdSet) {
			DynamicObject adminOrg = orgMap.get(orgId);
			String orgName = orgIdNameMap.get(orgId);
			if (HRStringUtils.isEmpty(orgName)) {
				orgName = adminOrg.getString("name");
			}

			// 校验组织不在归属内
			if(adminOrg.getLong("org.id")!=dutyOrg.getLong("id")){
				return String.format(Locale.ROOT,ResManager.loadKDString("%1$s不在组织体系管理组织%2$s下，不可变更信息",
						"AdminOrgBatchChartHelper_18", "odc-homs-business"),orgName,dutyOrg.getString("name"));
			}

			// 行政组织正在调整变更信息
			String message = checkBillOrg(OrgBatchChgBillConstants.CHANGE_TYPE_INFO, orgId, orgName, billOrgArr);
			if (HRStringUtils.isNotEmpty(message)) {
				return message;
			}
		}
		return null;
	}

	/**
	 * Scans the pending entries for the first one on this org and builds a message naming that
	 * entry's change type. It returns null when no entry matches, or when changeType is neither
	 * parent nor info.
	 */
	private static String checkBillOrg(Long changeType, Long orgId, String orgName, DynamicObject[] billOrgArr) {
		String result = null;
		for (DynamicObject dy : billOrgArr) {
			// The primitive from getLong is boxed, so equals compares values.
			if (!orgId.equals(dy.getLong("adminorg.id"))) {
				continue;
			}

			String changeTypeName = dy.getString("changetype.name");
			if (HRStringUtils.isEmpty(orgName)) {
				// Falls back to the name stored on the pending entry when the caller had none.
				orgName = dy.getString("adminorg.name");
			}
			if (OrgBatchChgBillConstants.CHANGE_TYPE_PARENT.equals(changeType)) {
				result = String.format(Locale.ROOT, ResManager.loadResFormat("%1$s存在审批中的%2$s记录，不可调整上级",
						"AdminOrgBatchChartHelper_6", "odc-homs-business"), orgName, changeTypeName);
			} else if (OrgBatchChgBillConstants.CHANGE_TYPE_INFO.equals(changeType)) {
				result = String.format(Locale.ROOT, ResManager.loadResFormat("%1$s存在审批中的%2$s记录，不可变更信息",
						"AdminOrgBatchChartHelper_7", "odc-homs-business"), orgName, changeTypeName);
			}
			// Only the first matching pending entry is reported.
			break;
		}

		return result;
	}

	/**
	 * Only the add, parent, info and disable entries contribute names; merge and split rows do
	 * not.
	 */
	private static Map<Long, String> assembleOrgIdNameMap(DynamicObject dataEntity) {
		Map<Long, String> orgIdNameMap = Maps.newHashMapWithExpectedSize(16);
		// 新增分录
		DynamicObjectCollection addColl = dataEntity.getDynamicObjectCollection("entryentity_add");
		// The add entry's org is a plain long field, not a reference, which matches getEntryOrgId.
		addColl.forEach(dy -> orgIdNameMap.put(dy.getLong("add_adminorg"), dy.getString("add_name")));
		// 上级分录
		DynamicObjectCollection parentColl = dataEntity.getDynamicObjectCollection("entryentity_parent");
		parentColl.forEach(dy -> orgIdNameMap.put(dy.getLong("parent_adminorg.id"), dy.getString("parent_name")));
		// 信息分录
		DynamicObjectCollection infoColl = dataEntity.getDynamicObjectCollection("entryentity_info");
		infoColl.forEach(dy -> orgIdNameMap.put(dy.getLong("info_adminorg.id"), dy.getString("info_name")));
		// 停用分录
		DynamicObjectCollection disableColl = dataEntity.getDynamicObjectCollection("entryentity_disable");
		// Disable entries are read last, so their name wins when the same org appears in several
		// entries.
		disableColl.forEach(dy -> orgIdNameMap.put(dy.getLong("disable_adminorg.id"), dy.getString("disable_adminorg.name")));
		return orgIdNameMap;
	}

	/**
	 * Unlike queryAdminOrg, this method sets the flag without a null check, so callers must pass a
	 * non-null AtomicBoolean.
	 */
	public static Map<Long, String> queryAdminOrgByOrgIdSet(Set<Long> orgIdSet, AtomicBoolean isRootId) {
		QFilter adminFilter = new QFilter("id", "in", orgIdSet);
		HRBaseServiceHelper adminHelper = new HRBaseServiceHelper("haos_adminorgdetail");
		DynamicObjectCollection orgColl = adminHelper.queryOriginalCollection("id,boid,name", new QFilter[]{adminFilter});
		Map<Long, String> result = Maps.newHashMapWithExpectedSize(1);
		for (DynamicObject dy : orgColl) {
			result.put(dy.getLong("id"), dy.getString("name"));
			// An org counts as root when its boid equals the platform's root id.
			if (PlatformRootUtils.getLongRootIdOfPlatform() == dy.getLong("boid")) {
				isRootId.set(true);
			}
		}
		return result;
	}

	/**
	 * Returns raw rows keyed by id; ids not found in haos_adminorgdetail are simply absent from
	 * the map.
	 */
	private static Map<Long, DynamicObject> queryAdminOrg(Set<Long> orgIdSet, AtomicBoolean isRootId) {
		QFilter adminFilter = new QFilter("id", "in", orgIdSet);
		HRBaseServiceHelper adminHelper = new HRBaseServiceHelper("haos_adminorgdetail");
		DynamicObjectCollection orgColl = adminHelper.queryOriginalCollection("id,boid,name,org.id", new QFilter[]{adminFilter});
		// The expected size is only an initial capacity; the map grows as rows are added.
		Map<Long, DynamicObject> result = Maps.newHashMapWithExpectedSize(1);
		for (DynamicObject dy : orgColl) {
			result.put(dy.getLong("id"), dy);
			if (isRootId != null && PlatformRootUtils.getLongRootIdOfPlatform() == dy.getLong("boid")) {
				isRootId.set(true);
			}
		}
		return result;
	}

	public static DynamicObject[] queryBillOrg(Set<Long> orgIdSet) {
		HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper("homs_orgbatchchgbill");
		// This filter uses auditstatus and does not exclude any bill, so the caller's own bill is
		// included when it is in status B or D.
		QFilter auditFilter = new QFilter("auditstatus", "in", Arrays.asList("B", "D"));
		DynamicObjectCollection billColl = baseServiceHelper.queryOriginalCollection("id", new QFilter[]{auditFilter});

		List<Long> billIdList = billColl.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());

		HRBaseServiceHelper entryHelper = new HRBaseServiceHelper("homs_batchorgentity");
		// The entry query needs the ids of bills found in the first step, so the two queries must
		// run in this order.
		QFilter entryFilter = new QFilter("billid", "in", billIdList);
		entryFilter.and(new QFilter("adminorg", "in", orgIdSet));
		// Only entries with a number are pending adjustments; pending-delete markers carry none.
		return Arrays.stream(entryHelper.loadDynamicObjectArray(new QFilter[]{entryFilter}))
				.filter(entry -> HRStringUtils.isNotEmpty(entry.getString("number")))
				.collect(Collectors.toList())
				.toArray(new DynamicObject[0]);
	}

	/**
	 * @description: 查询组织是否正在拆分合并,拆分组织不能有其他在途组织
	 * @param billDy: 当前单据
	 * @param orgList: 组织信息集合
	 * @param splitOriginId: 拆分分录唯一ID
	 * @return: List<String>
	 */
	public static List<String> checkSplitOrg(DynamicObject billDy,List<OrgChartCheckVO> orgList,Long splitOriginId){
		// 参与拆分合并的ID集合
		Set<Long> orgIdSet = orgList.stream().map(OrgChartCheckVO::getOrgId).collect(Collectors.toSet());

		// 其他在途单据中的组织
		Set<Long> processBillSet = queryBillByOrg(billDy.getLong("id"),orgIdSet);

		// 非当前拆分行的拆分组织集合
		Set<Long> splitOrgSet = getMergeAndSplitOrg(billDy.getDynamicObjectCollection("entryentity_split"),
				"to_split_org","split_target_org",splitOriginId);
		// 获取合并组织
		Set<Long> mergeOrgSet = getMergeAndSplitOrg(billDy.getDynamicObjectCollection("entryentity_merge"),
				"merge_target_org","to_merge_org",null);

		// 校验拆分目标组织和合并组织集合
		List<String> errInfoList = new ArrayList<>(orgList.size());
		// Matches are collected per category so that each message can list every affected name at
		// once.
		List<String> splitOrgNames = new ArrayList<>(orgList.size());
		List<String> mergeOrgNames = new ArrayList<>(orgList.size());
		List<String> processBillNames = new ArrayList<>(orgList.size());
		List<String> disableNames = new ArrayList<>(orgList.size());
		// One org can fall into several categories and then appears in each matching message.
		for (OrgChartCheckVO org : orgList) {
			// 拆分组织
			if (splitOrgSet.contains(org.getOrgId())){
				splitOrgNames.add(org.getOrgName());
			}
			// 合并组织
			if (mergeOrgSet.contains(org.getOrgId())){
				mergeOrgNames.add(org.getOrgName());
			}
			// 其他在途单据
			if (processBillSet.contains(org.getOrgId())){
				processBillNames.add(org.getOrgName());
			}
			// 业务状态
			if ("0".equals(org.getEnable())){
				// Only the exact string "0" counts as not enabled; any other value passes.
				disableNames.add(org.getOrgName());
			}
		}
		// Unlike the other checks, this collects up to four messages instead of returning at the
		// first failure; an empty list means the split may proceed.
		if (splitOrgNames.size()!=0){
			errInfoList.add(ResManager.loadKDString("%s存在拆分组织记录，不可操作拆分组织","AdminOrgBatchChartHelper_12",
					"odc-homs-business",String.join(",",splitOrgNames)));
		}
		if (mergeOrgNames.size()!=0){
			errInfoList.add(ResManager.loadKDString("%s存在合并组织记录，不可操作拆分组织","AdminOrgBatchChartHelper_13",
					"odc-homs-business",String.join(",",mergeOrgNames)));
		}
		if (processBillNames.size()!=0){
			errInfoList.add(ResManager.loadKDString("%s存在其他在途调整，不可操作拆分组织","AdminOrgBatchChartHelper_14",
					"odc-homs-business",String.join(",",processBillNames)));
		}
		if(disableNames.size()!=0){
			errInfoList.add(ResManager.loadKDString("%s业务状态不为已启用，不可操作拆分组织","AdminOrgBatchChartHelper_15",
					"odc-homs-business",String.join(",",disableNames)));
		}
		return errInfoList;
	}

	/**
	 * @description: 根据组织查询其他在途单据中的组织
	 * @param billId: 单据ID
	 * @param orgIdSet: 组织ID集合
	 * @return: java.util.Set<java.lang.Long>
	 */
	private static Set<Long> queryBillByOrg(Long billId,Set<Long> orgIdSet){
		HRBaseServiceHelper billHelper = new HRBaseServiceHelper("homs_orgbatchchgbill");
		// Filters on billstatus and excludes the current bill, unlike queryBillOrg, which filters
		// on auditstatus.
		QFilter auditFilter = new QFilter("billstatus", "in", Arrays.asList("B", "D"));
		auditFilter.and("id","!=",billId);
		DynamicObjectCollection billColl = billHelper.queryOriginalCollection("id",auditFilter.toArray());
		List<Long> billIdList = billColl.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());

		HRBaseServiceHelper entityHelp = new HRBaseServiceHelper("homs_batchorgentity");
		QFilter entityFilter = new QFilter("billid", "in", billIdList);
		entityFilter.and(new QFilter("adminorg", "in", orgIdSet));
		// Only the adminorg column is needed, and duplicates collapse in the returned set.
		DynamicObjectCollection entityCol = entityHelp.queryOriginalCollection("adminorg", entityFilter.toArray());
		return entityCol.stream()
				.map(dy->dy.getLong("adminorg"))
				.collect(Collectors.toSet());
	}

	/**
	 * @description: 获取合并或者拆分组织信息,拆分时非拆分原行组织集合
	 * @param entityCol: 单据分录
	 * @param propertyName: 组织属性名
	 * @param multiPropertyName: 多组织属性名
	 * @param splitOriginId: 需跳过的拆分分录唯一ID
	 * @return: java.util.Set<java.lang.Long>
	 */
	private static Set<Long> getMergeAndSplitOrg(DynamicObjectCollection entityCol, String propertyName,String multiPropertyName,Long splitOriginId) {
		Set<Long> set = new HashSet<>(16);
		for (DynamicObject entityDy : entityCol) {
			// The split_origin_id field is read only when an id to skip is given; merge calls pass
			// null, so their rows are never tested for it.
			if(splitOriginId!=null && splitOriginId.longValue()==entityDy.getLong("split_origin_id")){
				continue;
			}
			// The single-valued org field is optional; rows without it add nothing from this
			// field.
			DynamicObject orgDy = entityDy.getDynamicObject(propertyName);
			if (orgDy != null){
				set.add(orgDy.getLong("id"));
			}
			DynamicObjectCollection col = entityDy.getDynamicObjectCollection(multiPropertyName);
			if(col!=null){
				col.forEach(dy->{
					// Each multi-select row wraps the referenced org in fbasedataid, whose id is
					// collected.
					set.add(dy.getDynamicObject("fbasedataid").getLong("id"));
				});
			}
		}
		return set;
	}

}
