/*
 * Maps each of the six organization change types of the batch change bill to an operation prefix,
 * an entry key on the form and a supplier of its localized tab caption. Static lookups translate
 * between change type ID, prefix and entry key by scanning values(), and for the add, parent, info
 * and disable types they also return the fields to query. The "WithExt" variants use the built-in
 * mapping first and ask IOrgBatchBillServiceExtend plugins only when it yields nothing, matching
 * the plugin parameter maps on their "changetype" value. Localized names are built from the
 * "homs_orgbatchchgbill" form metadata each time they are requested.
 */
package kd.hr.homs.business.service.validcommon;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.extplugin.PluginProxy;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.ext.function.DefaultOrgBatchBillServiceExtend;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;
import kd.sdk.odc.homs.service.IOrgBatchBillServiceExtend;

/**
 * 业务单据分录管理类
 *
 */
public enum BillEntryHelperEnum {
    // 新增组织分录
    addEntry(OrgBatchChgBillConstants.CHANGE_TYPE_ADD, "add", "entryentity_add", BillEntryHelperEnum::getOrgAddLocaleName),
    // 调整上级分录
    parentEntry(OrgBatchChgBillConstants.CHANGE_TYPE_PARENT, "parent", "entryentity_parent", BillEntryHelperEnum::getParentChangeLocaleName),
    // 变更信息分录
    infoEntry(OrgBatchChgBillConstants.CHANGE_TYPE_INFO, "info", "entryentity_info", BillEntryHelperEnum::getInfoChangeLocaleName),
    // 停用组织分录
    disableEntry(OrgBatchChgBillConstants.CHANGE_TYPE_DISABLE, "disable", "entryentity_disable", BillEntryHelperEnum::getOrgDisableLocaleName),
    // 合并组织分录
    mergeEntry(OrgBatchChgBillConstants.CHANGE_TYPE_MERGE, "merge", "entryentity_merge", BillEntryHelperEnum::getOrgMergeLocaleName),
    // 拆分组织分录
    splitEntry(OrgBatchChgBillConstants.CHANGE_TYPE_SPLIT, "split", "entryentity_split", BillEntryHelperEnum::getOrgSplitLocaleName);

    /**
     * 新增组织需要查询字段
     */
    private static List<String> addEntryFields = Arrays.asList(new String[] { "id", "number", "name", "simplename", "adminorgtype",
            "parentorg", "parentorg_name", "establishmentdate", "corporateorg", "changescene", "changereason", "changedescription",
            "adminorglayer", "adminorgfunction", "companyarea", "city", "workplace", "org", "safelevel", "safetype"
    });
    /**
     * 调整上级需要查询字段
     */
    private static List<String> parentEntryFields = Arrays.asList(new String[] { "id", "adminorg", "number", "name", "oriparentorg",
            "oriparentorg_name", "parentorg", "parentorg_name", "simplename", "adminorgtype", "establishmentdate", "corporateorg",
            "tobedisableflag", "changescene", "changereason", "changedescription", "adminorglayer", "adminorgfunction",
            "companyarea", "city", "workplace", "org", "safelevel", "safetype"
    });
    /**
     * 变更信息需要查询字段
     */
    private static List<String> infoEntryFields = Arrays.asList(new String[] { "id", "adminorg", "number", "name", "parentorg",
            "oriparentorg_name", "simplename", "adminorgtype", "establishmentdate", "corporateorg", "tobedisableflag", "changescene",
            "changereason", "changedescription", "adminorglayer", "adminorgfunction", "companyarea", "city", "workplace", "org",
            "safelevel", "safetype"
    });
    /**
     * 停用组织需要查询字段
     */
    private static List<String> disableEntryFields = Arrays.asList(new String[] { "id", "adminorg", "parentorg", "oriparentorg_name",
            "adminorgtype", "tobedisableflag", "changescene", "changereason", "changedescription", "org"
    });

    /* 动态分录参数内容 */
    /**
     * 分录在页面中的本地化名字生产
     */
    private final Supplier<String> localeNameSupplier;
    /**
     * 分录的变更类型ID
     */
    private Long changeTypeId;
    /**
     * 分录前缀
     */
    private String operateKey;
    /**
     * 分录的标识
     */
    private String entryName;
    /**
     * 处理分录meta中的数据
     */
    private static Map<String, LocaleString> tableNameMap;
    /**
     * Keys of the tab page controls whose captions getTableNameMap collects, one per constant,
     * each named by one of the getXxxLocaleName methods below.
     */
    private static Set<String> tabPageApSet = Sets.newHashSet("tabpageap_add", "tabpageap_parent", "tabpageap_info", "tabpageap_disable", "tabpageap_merge", "tabpageap_split");

    /**
     * Arguments in order: change type ID from OrgBatchChgBillConstants, operate key used as the
     * prefix, entry key on the form, and a method reference that builds the localized name when
     * getLocaleName is called rather than at class load.
     */
    BillEntryHelperEnum(Long changeTypeId, String operateKey, String entryName, Supplier<String> localeNameSupplier) {
        this.changeTypeId = changeTypeId;
        this.operateKey = operateKey;
        this.entryName = entryName;
        this.localeNameSupplier = localeNameSupplier;
    }

    /**
     * 获取tablePage的名字 tablePageAp和分录标识名不相同
     */
    private static Map<String, LocaleString> getTableNameMap() {
        // Each call reads the runtime metadata of the form anew, so every localized name lookup
        // costs one metadata read and reflects the current metadata.
        FormMetadata entityMetadata = (FormMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber("homs_orgbatchchgbill", MetaCategory.Form), MetaCategory.Form);
        Map<String, LocaleString> nameMap = Maps.newHashMap();
        for (ControlAp item : entityMetadata.getItems()) {
            // Only controls whose key is in tabPageApSet are kept, so the map holds at most six
            // entries.
            if (tabPageApSet.contains(item.getKey())) {
                nameMap.put(item.getKey(), item.getName());
            }
        }
        // The static field is overwritten with the fresh map on every call, and that same map is
        // returned.
        tableNameMap = nameMap;
        return nameMap;
    }

    /**
     * Returns the tab caption followed by "(%s)", a String.format template with one placeholder; a
     * caption "X" gives "X(%s)". The other five getters follow the same pattern with their own tab
     * key.
     */
    private static String getOrgAddLocaleName() {
        return getTabPageApName("tabpageap_add") + "(%s)";
    }

    private static String getParentChangeLocaleName() {
        return getTabPageApName("tabpageap_parent") + "(%s)";
    }

    private static String getInfoChangeLocaleName() {
        return getTabPageApName("tabpageap_info") + "(%s)";
    }

    private static String getOrgDisableLocaleName() {
        return getTabPageApName("tabpageap_disable") + "(%s)";
    }

    private static String getOrgMergeLocaleName() {
        return getTabPageApName("tabpageap_merge") + "(%s)";
    }

    private static String getOrgSplitLocaleName() {
        return getTabPageApName("tabpageap_split") + "(%s)";
    }

    /**
     * 通过tabPageAp获取本地化名字
     */
    private static String getTabPageApName(String tabPageAp) {
        // Reads from the map just built by getTableNameMap. If the key is absent from the
        // form metadata, get returns null and the next call throws a NullPointerException.
        return getTableNameMap().get(tabPageAp).getLocaleValue();
    }

    /**
     * 根据分录类型获取所需的查询字段
     */
    public static List<String> getEntryListByChangeType(Long changeTypeId) {
        // equals is called on the argument, so a null ID throws NullPointerException; merge and
        // split fall through to the empty list at the end.
        if (changeTypeId.equals(OrgBatchChgBillConstants.CHANGE_TYPE_ADD)) {
            // The list comes from Arrays.asList: its size is fixed, so add or remove throws
            // UnsupportedOperationException, and a set by any caller changes the list for all
            // later callers.
            return addEntryFields;
        }
        if (changeTypeId.equals(OrgBatchChgBillConstants.CHANGE_TYPE_PARENT)) {
            return parentEntryFields;
        }
        if (changeTypeId.equals(OrgBatchChgBillConstants.CHANGE_TYPE_INFO)) {
            return infoEntryFields;
        }
        if (changeTypeId.equals(OrgBatchChgBillConstants.CHANGE_TYPE_DISABLE)) {
            return disableEntryFields;
        }
        // Merge, split and unknown types get a new empty list, which
        // getEntryListByChangeTypeWithExt treats as the signal to ask plugins.
        return new ArrayList<>();
    }

    /**
     * 根据分录类型为开发者扩展使用处理方法
     */
    public static List<String> getEntryListByChangeTypeWithExt(Long changeTypeId) {

        //获取分录类型字段
        List<String> entryFields = getEntryListByChangeType(changeTypeId);

        // A non-empty built-in list is returned directly, without creating a plugin proxy.
        if(!CollectionUtils.isEmpty(entryFields)){
            return entryFields;
        }else {
            //扩展插件
            PluginProxy<IOrgBatchBillServiceExtend> extendPluginProxy = PluginProxy.create(new DefaultOrgBatchBillServiceExtend(), IOrgBatchBillServiceExtend.class, "kd.hr.homs.business.service.ext.function.DefaultOrgBatchBillServiceExtend");
            // Holder for the callback's result, since a local variable can't be reassigned inside
            // a lambda; it starts as an empty list, so an unmatched type returns empty.
            AtomicReference<List<String>> entryField = new AtomicReference(new ArrayList<>());

            // callReplace runs the callback on the extension plugin, with
            // DefaultOrgBatchBillServiceExtend as the default implementation; the callback's
            // result travels through entryField.
            extendPluginProxy.callReplace(extendPlugin -> {
                //获取继承接口类
                IOrgBatchBillServiceExtend plugin = (IOrgBatchBillServiceExtend) extendPlugin;
                //获取业务单据扩展参数表
                Map<String,Map<String,Object>> entityParamMap = plugin.getBatchBillExtendParam();

                //对业务单据参数信息表为空不予以处理
                if(!CollectionUtils.isEmpty(entityParamMap)){
                    //存在基础单据扩展类型
                    for(Map.Entry<String,Map<String,Object>> entry:entityParamMap.entrySet()){
                        //获取扩展信息
                        Map<String,Object> param = entry.getValue();
                        //扩展类型不存在,不处理
                        if(CollectionUtils.isEmpty(param)){
                            // Entries with an empty parameter map are skipped before "changetype"
                            // is read, so they can't match.
                            continue;
                        }

                        //存在扩展类型
                        //判断是否匹配
                        Long changeTypeIdExt = (Long) param.get("changetype");
                        // Every entry is checked and set overwrites, so if several entries declare
                        // the same change type the last in the map's iteration order wins;
                        // "changetype" must be stored as a Long or the cast above throws
                        // ClassCastException.
                        if(changeTypeId.equals(changeTypeIdExt)){
                            //获取分录相关属性
                            entryField.set((List<String>) param.get("entryField"));
                        }
                    }
                }
                // The callback's return value is not used.
                return null;
            });
            // Null when the matching entry has no "entryField" value.
            return entryField.get();
        }
    }

    /**
     * 根据分录类型获取分录描述
     */
    public static String getEntryDescriptionByChangeType(Long changeTypeId) {
        // Same chain as getEntryListByChangeType but covering all six types; text is loaded
        // through ResManager under keys in "odc-homs-business", with the first argument as the
        // default text.
        if (changeTypeId.equals(OrgBatchChgBillConstants.CHANGE_TYPE_ADD)) {
            return ResManager.loadKDString("新增组织", "BillEntryHelperEnum_4", "odc-homs-business");
        }
        if (changeTypeId.equals(OrgBatchChgBillConstants.CHANGE_TYPE_PARENT)) {
            return ResManager.loadKDString("调整上级", "BillEntryHelperEnum_5", "odc-homs-business");
        }
        if (changeTypeId.equals(OrgBatchChgBillConstants.CHANGE_TYPE_INFO)) {
            return ResManager.loadKDString("变更信息", "BillEntryHelperEnum_6", "odc-homs-business");
        }
        if (changeTypeId.equals(OrgBatchChgBillConstants.CHANGE_TYPE_DISABLE)) {
            return ResManager.loadKDString("停用组织", "BillEntryHelperEnum_7", "odc-homs-business");
        }
        if (changeTypeId.equals(OrgBatchChgBillConstants.CHANGE_TYPE_MERGE)) {
            return ResManager.loadKDString("合并组织", "BillEntryHelperEnum_10", "odc-homs-business");
        }
        if (changeTypeId.equals(OrgBatchChgBillConstants.CHANGE_TYPE_SPLIT)) {
            return ResManager.loadKDString("拆分组织", "BillEntryHelperEnum_11", "odc-homs-business");
        }
        // Unknown types give an empty string, not null.
        return "";
    }

    /**
     * Switches on the prefix instead of the ID and covers only add, parent, info and disable; a
     * null name throws NullPointerException from the string switch.
     */
    public static String getEntryDescriptionByChangeName(String changeTypeName) {
        switch(changeTypeName){
            case "add":
                return ResManager.loadKDString("新增组织", "BillEntryHelperEnum_4", "odc-homs-business");
            case "parent":
                return ResManager.loadKDString("调整上级", "BillEntryHelperEnum_5", "odc-homs-business");
            case "info":
                return ResManager.loadKDString("变更信息", "BillEntryHelperEnum_6", "odc-homs-business");
            case "disable":
                // For "disable" this loads key BillEntryHelperEnum_8, a different key and text
                // from what getEntryDescriptionByChangeType returns for the disable type.
                return ResManager.loadKDString("再次停用", "BillEntryHelperEnum_8", "odc-homs-business");
            default:
                return "";
        }
    }

    /**
     * Prefix form of getEntryListByChangeType, returning the same shared lists; "merge", "split"
     * and unknown prefixes get a new empty list.
     */
    public static List<String> getEntryListByPrefix(String prefix) {
        switch (prefix) {
            case "add":
                return addEntryFields;
            case "parent":
                return parentEntryFields;
            case "info":
                return infoEntryFields;
            case "disable":
                return disableEntryFields;
            default:
                return new ArrayList<>();
        }
    }

    /**
     * Scans all six constants, so unlike the field lookups it also resolves merge and split; no
     * match, including a null ID, gives "".
     */
    public static String getPrefixByChangeTypeId(Long changeTypeId) {
        BillEntryHelperEnum[] entryEnums = BillEntryHelperEnum.values();
        for (BillEntryHelperEnum entryEnum : entryEnums) {
            if (entryEnum.getChangeTypeId().equals(changeTypeId)) {
                return entryEnum.getOperateKey();
            }
        }
        return "";
    }

	/**
	 * Plugins are asked only when no constant has the ID; matching works as in
	 * getEntryListByChangeTypeWithExt but reads the "prefix" value.
	 */
	public static String getPrefixByChangeTypeIdWithExt(Long changeTypeId) {
		String prefix = getPrefixByChangeTypeId(changeTypeId);
		if(!HRStringUtils.isEmpty(prefix)){
			return prefix;
		}
		//扩展插件
		PluginProxy<IOrgBatchBillServiceExtend> extendPluginProxy = PluginProxy.create(new DefaultOrgBatchBillServiceExtend(), IOrgBatchBillServiceExtend.class, "kd.hr.homs.business.service.ext.function.DefaultOrgBatchBillServiceExtend");
		// Starts as "" so an unmatched type returns the empty string; it becomes null if the
		// matching entry has no "prefix".
		AtomicReference<String> entryField = new AtomicReference("");

		extendPluginProxy.callReplace(extendPlugin -> {
			//获取继承接口类
			IOrgBatchBillServiceExtend plugin = (IOrgBatchBillServiceExtend) extendPlugin;
			//获取业务单据扩展参数表
			Map<String,Map<String,Object>> entityParamMap = plugin.getBatchBillExtendParam();

			//对业务单据参数信息表为空不予以处理
			if(!CollectionUtils.isEmpty(entityParamMap)){
				//存在基础单据扩展类型
				for(Map.Entry<String,Map<String,Object>> entry:entityParamMap.entrySet()){
					//获取扩展信息
					Map<String,Object> param = entry.getValue();
					//扩展类型不存在,不处理
					if(CollectionUtils.isEmpty(param)){
						continue;
					}

					//存在扩展类型
					//判断是否匹配
					Long changeTypeIdExt = (Long) param.get("changetype");
					if(changeTypeId.equals(changeTypeIdExt)){
						//获取分录相关属性
						entryField.set((String) param.get("prefix"));
					}
				}
			}
			return null;
		});
		return entryField.get();

	}

    /**
     * The primitive long is boxed to Long for the equals comparison; no match gives "".
     */
    public static String getEntryNameByChangeTypeId(long changeTypeId) {
        BillEntryHelperEnum[] entryEnums = BillEntryHelperEnum.values();
        for (BillEntryHelperEnum entryEnum : entryEnums) {
            if (entryEnum.getChangeTypeId().equals(changeTypeId)) {
                return entryEnum.getEntryName();
            }
        }
        return "";
    }

    /**
     * All six entry keys in declaration order, from entryentity_add to entryentity_split.
     */
    public static List<String> getAllEntryName() {
        BillEntryHelperEnum[] entryEnums = BillEntryHelperEnum.values();
        return Arrays.stream(entryEnums)
                .map(BillEntryHelperEnum::getEntryName)
                .collect(Collectors.toList());
    }

    /**
     * Drops add, merge and split, leaving entryentity_parent, entryentity_info and
     * entryentity_disable in that order.
     */
    public static List<String> getEntryNameExcludeAdd() {
        BillEntryHelperEnum[] entryEnums = BillEntryHelperEnum.values();
        return Arrays.stream(entryEnums)
                .filter(entryEnum -> !"entryentity_add".equals(entryEnum.getEntryName()))
                .filter(entryEnum -> !"entryentity_merge".equals(entryEnum.getEntryName()))
                .filter(entryEnum -> !"entryentity_split".equals(entryEnum.getEntryName()))
                .map(BillEntryHelperEnum::getEntryName)
                .collect(Collectors.toList());
    }


    /**
     * For example "info" gives "entryentity_info"; an unknown prefix gives "".
     */
    public static String getEntryNameByPrefix(String prefix) {
        BillEntryHelperEnum[] entryEnums = BillEntryHelperEnum.values();
        for (BillEntryHelperEnum entryEnum : entryEnums) {
            if (HRStringUtils.equals(entryEnum.getOperateKey(), prefix)) {
                return entryEnum.getEntryName();
            }
        }
        return "";
    }

    /**
     * 获取本地化名称
     */
    public static String getOperateLocaleNameByPrefix(String prefix) {
        // Calls the constant's supplier, so each hit reads form metadata; the result is a "(%s)"
        // format template, or "" for an unknown prefix.
        BillEntryHelperEnum[] entryEnums = BillEntryHelperEnum.values();
        for (BillEntryHelperEnum entryEnum : entryEnums) {
            if (HRStringUtils.equals(entryEnum.getOperateKey(), prefix)) {
                return entryEnum.getLocaleName();
            }
        }
        return "";
    }

    /**
     * String.equals on the constant's key means a null prefix matches nothing; no match gives 0L
     * rather than null.
     */
    public static Long getChangeTypeIdByPrefix(String prefix) {
        BillEntryHelperEnum[] entryEnums = BillEntryHelperEnum.values();
        for (BillEntryHelperEnum entryEnum : entryEnums) {
            if (entryEnum.getOperateKey().equals(prefix)) {
                return entryEnum.getChangeTypeId();
            }
        }
        return 0L;
    }

    /**
     * 获取分录的本地化名称
     */
    public String getLocaleName() {
        // Evaluated on every call; nothing is cached.
        return localeNameSupplier.get();
    }

    public Long getChangeTypeId() {
        return changeTypeId;
    }

    /**
     * Each constant is one shared instance, so these setters change the mapping for every caller,
     * and the static lookups above see the new value.
     */
    public void setChangeTypeId(Long changeTypeId) {
        this.changeTypeId = changeTypeId;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getEntryName() {
        return entryName;
    }

    public void setEntryName(String entryName) {
        this.entryName = entryName;
    }
}
