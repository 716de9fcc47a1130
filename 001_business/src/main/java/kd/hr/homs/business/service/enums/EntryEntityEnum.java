/*
 * Enumerates six built-in entry entities of a batch change bill, each tying an entry key, a
 * change-type prefix, a display name and a change type id together. Static lookups translate
 * between these values: all entry keys, the entry key for a change type id, the field prefix for
 * an entry key, and the name for a change type. The first two lookups also consult an
 * IOrgBatchBillServiceExtend plugin through a PluginProxy built with
 * DefaultOrgBatchBillServiceExtend, adding extension entries read from the entryentity and
 * changetype parameters. The prefix and name lookups cover only the built-in constants.
 */
package kd.hr.homs.business.service.enums;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.extplugin.PluginProxy;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.ext.function.DefaultOrgBatchBillServiceExtend;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;
import kd.sdk.odc.homs.service.IOrgBatchBillServiceExtend;

/**
 * @Description 单据体分录Key
 */
public enum EntryEntityEnum {

    /**
     * The declaration order here is the order in which getEntryKeys returns the keys.
     */
    addEntry("entryentity_add", "add", "新设组织", OrgBatchChgBillConstants.CHANGE_TYPE_ADD),
    parentEntry("entryentity_parent", "parent", "调整上级", OrgBatchChgBillConstants.CHANGE_TYPE_PARENT),
    infoEntry("entryentity_info", "info", "变更信息", OrgBatchChgBillConstants.CHANGE_TYPE_INFO),
    disableEntry("entryentity_disable", "disable", "停用组织", OrgBatchChgBillConstants.CHANGE_SCENE_DISABLE),
    mergeEntry("entryentity_merge", "merge", "合并组织", OrgBatchChgBillConstants.CHANGE_TYPE_MERGE),
    splitEntry("entryentity_split", "split", "拆分组织", OrgBatchChgBillConstants.CHANGE_TYPE_SPLIT);

    private String entryKey;

    /**
     * Short type code; getPrefixByEntryKey appends an underscore to it and
     * getEntryNameByChangeType matches on it.
     */
    private String changeType;

    private String entryName;

    /**
     * Matched with equals in getEntryKeyByChangeTypeIdWithExt, so a caller's Long matches by
     * value, not by identity.
     */
    private Long changeTypeId;

    EntryEntityEnum(String entryKey, String changeType, String entryName, Long changeTypeId) {
        this.entryKey = entryKey;
        this.changeType = changeType;
        this.entryName = entryName;
        this.changeTypeId = changeTypeId;
    }

    public String getEntryKey() {
        return entryKey;
    }

    /**
     * The setters change the single shared constant, so a new value is seen by every later lookup
     * in the same JVM.
     */
    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public String getChangeType() {
        return changeType;
    }

    public void setChangeType(String changeType) {
        this.changeType = changeType;
    }

    public String getEntryName() {
        return entryName;
    }

    public void setEntryName(String entryName) {
        this.entryName = entryName;
    }

    public Long getChangeTypeId() {
        return changeTypeId;
    }

    public void setChangeTypeId(Long changeTypeId) {
        this.changeTypeId = changeTypeId;
    }

    /**
     * 获取单据体分录Key集合
     *
     * @return
     */
    public static List<String> getEntryKeys() {
        EntryEntityEnum[] enums = EntryEntityEnum.values();
        // Sized to the constants and mutable, which getEntryKeysWithExt relies on when it appends
        // extension keys.
        List<String> list = new ArrayList<>(enums.length);
        for (EntryEntityEnum entryEnum : enums) {
            list.add(entryEnum.getEntryKey());
        }
        return list;
    }

    /**
     * 获取批量单据体分录，包含扩展元数据实体
     *
     * @return
     */
    public static List<String> getEntryKeysWithExt() {
        List<String> entryKeys = getEntryKeys();

        PluginProxy<IOrgBatchBillServiceExtend> extendPluginProxy =
                PluginProxy.create(new DefaultOrgBatchBillServiceExtend(), IOrgBatchBillServiceExtend.class,
                        "kd.hr.homs.business.service.ext.function.DefaultOrgBatchBillServiceExtend");

        // callReplace runs this callback on the plugin the proxy resolves; the keys are gathered
        // as a side effect, and the returned null is unused.
        extendPluginProxy.callReplace(plugin -> {
            Map<String, Map<String, Object>> entityParamMap = plugin.getBatchBillExtendParam();
            if (!CollectionUtils.isEmpty(entityParamMap)) {
                entityParamMap.forEach((k, v) -> {
                    // Only parameter maps with a non-empty entryentity contribute; such a key is
                    // appended after the six built-ins, and duplicates are not removed.
                    if (!CollectionUtils.isEmpty(v) && !ObjectUtils.isEmpty(v.get("entryentity"))) {
                        entryKeys.add((String) v.get("entryentity"));
                    }
                });
            }
            return null;
        });

        return entryKeys;
    }

    /**
     * 根据changeTypeId获取对应单据体，包含扩展元数据实体
     *
     * @param changeTypeId
     * @return
     */
    public static String getEntryKeyByChangeTypeIdWithExt(Long changeTypeId) {
        EntryEntityEnum[] enums = EntryEntityEnum.values();
        // Built-in constants take precedence: a match returns at once, before any extension is
        // consulted.
        for (EntryEntityEnum entryEnum : enums) {
            if (entryEnum.getChangeTypeId().equals(changeTypeId)) {
                return entryEnum.getEntryKey();
            }
        }

        PluginProxy<IOrgBatchBillServiceExtend> extendPluginProxy =
                PluginProxy.create(new DefaultOrgBatchBillServiceExtend(), IOrgBatchBillServiceExtend.class,
                        "kd.hr.homs.business.service.ext.function.DefaultOrgBatchBillServiceExtend");

        // A holder lets the lambda set the result; it stays "" when no extension matches.
        AtomicReference<String> entryEntity = new AtomicReference<>("");
        extendPluginProxy.callReplace(plugin -> {
            Map<String, Map<String, Object>> entityParamMap = plugin.getBatchBillExtendParam();
            if (!CollectionUtils.isEmpty(entityParamMap)) {

                for (Map.Entry<String, Map<String, Object>> entry : entityParamMap.entrySet()) {
                    Map<String, Object> param = entry.getValue();
                    if (CollectionUtils.isEmpty(param)) {
                        continue;
                    }
                    // The changetype must be stored as a Long for the cast and the equals to
                    // succeed; a later matching entry overwrites an earlier one.
                    Long changeTypeIdExt = (Long) param.get("changetype");
                    if (changeTypeId.equals(changeTypeIdExt)) {
                        entryEntity.set((String) param.get("entryentity"));
                    }
                }

            }
            return null;
        });

        return entryEntity.get();
    }

    /**
     * 根据单据体获取前缀
     *
     * @param entryKey 单据体Key
     * @return
     */
    public static String getPrefixByEntryKey(String entryKey) {
        EntryEntityEnum[] enums = EntryEntityEnum.values();
        for (EntryEntityEnum entryEnum : enums) {
            if (HRStringUtils.equals(entryEnum.getEntryKey(), entryKey)) {
                // For example, "entryentity_merge" gives "merge_"; an unknown key, including an
                // extension entry, gives null.
                return entryEnum.getChangeType() + "_";
            }
        }
        return null;
    }

    /**
     * 根据变更类型获取变更名称
     *
     * @param changeType 变更类型
     * @return
     */
    public static String getEntryNameByChangeType(String changeType) {
        // Only built-in constants are searched: "split" gives 拆分组织, and an unknown type gives
        // null.
        for (EntryEntityEnum entityEnum : EntryEntityEnum.values()) {
            if (HRStringUtils.equals(entityEnum.getChangeType(), changeType)) {
                return entityEnum.getEntryName();
            }
        }
        return null;
    }
}
