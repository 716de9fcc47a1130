/*
 * Wraps one batch organization change bill so it can be put into effect. The constructor loads the
 * bill's org rows when none are passed and sorts them by change type into a BillEntryData. It then
 * lets the extension plugin append rows, and derives the boid sets and the struct project add,
 * change and close lists. Last, it compares the rows against historic org records to find org
 * type, index and belong-company changes. All of this runs once at construction and getters only
 * read it, except changeRootData and the lazy boVsEntryOrg cache, which are filled later.
 */
package kd.hr.homs.business.service.batcheffect.bo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.common.constants.changetransaction.ChangeTransactionConstants;
import kd.hr.haos.common.model.ChangeRootData;
import kd.hr.homs.business.service.batcheffect.QueryHelper;
import kd.hr.homs.business.service.batcheffect.constant.EffectBillConstant;
import kd.hr.homs.business.service.batcheffect.fieldchange.FieldChangeHolder;
import kd.hr.homs.business.service.batcheffect.fieldchange.FieldChangeRecorder;
import kd.hr.homs.business.service.ext.function.DefaultBatchEffectServiceExtend;
import kd.hr.homs.business.service.ext.function.IBatchEffectServiceExtend;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;
import kd.hr.homs.common.model.batcheffect.DistributeOrgEntryExtendArgs;

public class BillData {

    DynamicObject bill;
    ChangeRootData changeRootData;


    /**
     * Per-change-type row lists, boid sets and struct lists; built by initEntryBo before
     * initChangedFileds reads them.
     */
    BillEntryData entryBo;

    // 业务数据
    Date effectDate;
    DynamicObject creator;

    /**
     *  属性值发生改变的bo 用于判断下级子组织的【归属公司本级】属性是否需要修改
     */
    Set<Long> orgTypeChangedBoSet;

    /**
     * 组织排序发生了改变的bo
     */
    Set<Long> indexChangedBoSet;


    /**
     * Lazy cache from adminorg.boid to its entry row, null until the first getEntryOrg call; it
     * covers add, info, parent and disable rows but not merge or split rows.
     */
    Map<Long, DynamicObject> boVsEntryOrg;

    /**
     * 	 归属公司变更记录{bo:值}，旧值取自库中的历史数据
     */
    FieldChangeRecorder<Long> belongCompanyChangedRecorder;




    private static final Log LOGGER = LogFactory.getLog(BillData.class);

    /**
     * Order matters: entryBo must exist before initChangedFileds, which reads its lists and sets.
     * A null entryOrg means the rows are read from storage by bill id, while an empty array is
     * used as it is.
     */
    private BillData(DynamicObject bill,DynamicObject[] entryOrg) {
        this.bill = bill;
        effectDate = bill.getDate("effdt");
        creator = bill.getDynamicObject("creator");
        if (entryOrg == null) {
            entryOrg = QueryHelper.loadBillEntry(this.bill.getLong("id"));
        }
        entryBo = initEntryBo(entryOrg);
        initChangedFileds();
    }

    /**
     * Runs the extension plugin at the beforeSave point with the bill and all original rows; the
     * plugin fills lists on the args object, and each non-empty one is appended to the matching
     * list of entryBo. The args offer no merge or split list, so those rows cannot be extended
     * here.
     */
    private void distributeOrgEntryExtend(BillEntryData entryBo, DynamicObject[] entryOrg,DynamicObject bill) {
        DistributeOrgEntryExtendArgs distributeOrgEntryExtendArgs = new DistributeOrgEntryExtendArgs();
        distributeOrgEntryExtendArgs.setBill(bill);
        distributeOrgEntryExtendArgs.setBillOrgList(Arrays.asList(entryOrg));
        PluginProxy<IBatchEffectServiceExtend> pluginProxy = PluginProxy.create(new DefaultBatchEffectServiceExtend(), IBatchEffectServiceExtend.class, "kd.hr.homs.business.service.batcheffect.BatchEffectService.saveAdminOrg.beforeSave");
        pluginProxy.callReplace(given -> {
            IBatchEffectServiceExtend plugin = given;
            LOGGER.info(String.format("proxy plugin: %s", plugin.getClass()));
            LOGGER.info("before callReplace distributeOrgEntryExtend");
            plugin.distributeOrgEntryExtend(distributeOrgEntryExtendArgs);
            LOGGER.info("after callReplace distributeOrgEntryExtend");
            // The lambda's return value is discarded; the plugin reports only through the args
            // lists read below.
            return null;
        });

        if (!CollectionUtils.isEmpty(distributeOrgEntryExtendArgs.getAddList())) {
            entryBo.addEntry.addAll(distributeOrgEntryExtendArgs.getAddList());
        }
        if (!CollectionUtils.isEmpty(distributeOrgEntryExtendArgs.getChgInfoList())) {
            entryBo.changeInfoEntry.addAll(distributeOrgEntryExtendArgs.getChgInfoList());
        }
        if (!CollectionUtils.isEmpty(distributeOrgEntryExtendArgs.getChgParentList())) {
            entryBo.changeParentEntry.addAll(distributeOrgEntryExtendArgs.getChgParentList());
        }
        if (!CollectionUtils.isEmpty(distributeOrgEntryExtendArgs.getDisableList())) {
            entryBo.disableEntry.addAll(distributeOrgEntryExtendArgs.getDisableList());
        }
    }


    /**
     * Groups rows by the change type id of their change scene; a type with no rows gets an empty
     * list, so none of the lists is null.
     */
    private BillEntryData initEntryBo(DynamicObject[] entryOrg) {

        // A row whose change type matches none of the six constants read below ends up in no list
        // and is ignored.
        Map<Long, List<DynamicObject>> sceneIdVsEntry = Arrays.stream(entryOrg).collect(Collectors.groupingBy(dy -> dy.getLong("changescene.orgchangetype.id")));

        BillEntryData billEntryData = new BillEntryData();
        billEntryData.addEntry = sceneIdVsEntry.getOrDefault(EffectBillConstant.ADD, new ArrayList<>());
        billEntryData.changeInfoEntry = sceneIdVsEntry.getOrDefault(EffectBillConstant.INFO, new ArrayList<>());
        billEntryData.changeParentEntry = sceneIdVsEntry.getOrDefault(EffectBillConstant.PARENT, new ArrayList<>());
        billEntryData.disableEntry = sceneIdVsEntry.getOrDefault(EffectBillConstant.DISABLE, new ArrayList<>());
        // Runs before the boid sets are built, so rows added by the plugin get their boids into
        // those sets and into the struct processing.
        distributeOrgEntryExtend(billEntryData,entryOrg,bill);
        billEntryData.mergeEntry = sceneIdVsEntry.getOrDefault(OrgBatchChgBillConstants.CHANGE_TYPE_MERGE, new ArrayList<>());
        billEntryData.splitEntry = sceneIdVsEntry.getOrDefault(OrgBatchChgBillConstants.CHANGE_TYPE_SPLIT, new ArrayList<>());
        // The sets hold adminorg.boid, so several rows for the same org collapse to one id.
        billEntryData.addSet = billEntryData.addEntry.stream().map(dy -> dy.getLong("adminorg.boid")).collect(Collectors.toSet());
        billEntryData.infoSet = billEntryData.changeInfoEntry.stream().map(dy -> dy.getLong("adminorg.boid")).collect(Collectors.toSet());
        billEntryData.parentSet = billEntryData.changeParentEntry.stream().map(dy -> dy.getLong("adminorg.boid")).collect(Collectors.toSet());
        billEntryData.disableSet = billEntryData.disableEntry.stream().map(dy -> dy.getLong("adminorg.boid")).collect(Collectors.toSet());

        setStructEntry4BillEntryData(billEntryData);
        return billEntryData;
    }

    /**
     * Classifies each struct_project_entry row of the add, info and parent org rows against the
     * struct stored for that org and project: a filled parent with no stored struct becomes an
     * add, a different stored parent becomes a change, and a blank parent on a stored struct
     * becomes a close. Disable rows are not scanned, though their boids are part of the query.
     */
    private void setStructEntry4BillEntryData(BillEntryData billEntryData){
        // The three lists are created before the early return, so their getters return empty lists
        // rather than null.
        billEntryData.structAddEntry = new ArrayList<>();
        billEntryData.structChgEntry = new ArrayList<>();
        billEntryData.structDeleteEntry = new ArrayList<>();
        //-- 构造一个 structProjectId set
        Set<Long> structProjectIdSet = Stream.of(billEntryData.addEntry,billEntryData.changeInfoEntry,billEntryData.changeParentEntry)
                .flatMap(Collection::stream)
                .map(dy -> dy.getDynamicObjectCollection("struct_project_entry"))
                .flatMap(Collection::stream)
                .map(structRow -> structRow.getLong("struct_project.id"))
                .collect(Collectors.toSet());
        if (structProjectIdSet.size() == 0) {
            // 没有 record则返回
            return ;
        }

        //-- 根据 structProjectIdset 和 对应的 boset(新增、信息变更、上级变更、停用) 构造
        // 最外层map orgBoVsStructProjectVsStructs key 类型 long：所属的组织id， value 类型 Map<Long, DynamicObject> 嵌套的map:key 类型 long ：架构项目id、 value 类型 DynamicObject：组织架构
        Set<Long> allBoSet = this.getAllBoSet(billEntryData);
        // Nested map from org boid to struct project id to stored struct; a missing org or project
        // means nothing is stored for that pair yet.
        Map<Long, Map<Long, DynamicObject>> orgBoVsStructProjectVsStructs = QueryHelper.getStructMap(allBoSet,structProjectIdSet);

        //-- 将对应的entry 到 billEntryData.structXXXX 中
        Stream.of(billEntryData.addEntry,billEntryData.changeInfoEntry,billEntryData.changeParentEntry).flatMap(Collection::stream).forEach(orgEntry -> {
            long orgBo = orgEntry.getLong("adminorg.boid");
            orgEntry.getDynamicObjectCollection("struct_project_entry").forEach(structEntry -> {
                long structProjectId = structEntry.getLong("struct_project.id");
                long parentId = structEntry.getLong("struct_parent_org.boid");
                // The empty default map makes an org with no stored struct look the same as a
                // missing project.
                Map<Long, DynamicObject> structProjectVsStructs = orgBoVsStructProjectVsStructs.getOrDefault(orgBo, new HashMap<>());
                DynamicObject struct = structProjectVsStructs.get(structProjectId);
                // A zero struct_parent_org.boid means the row leaves the parent blank.
                boolean isEntryFillParent = parentId != 0;
                boolean isDbExist = struct != null;
                // The supplier defers reading struct, so it is only dereferenced after isDbExist
                // is true. Example: org 100 in project 7 with entry parent 200 and stored
                // parentorg.id 300 goes to structChgEntry as PARENT; a stored 200 adds nothing.
                Supplier<Boolean> isParentEqualsSupplier = ()-> parentId == struct.getLong("parentorg.id");
                if (isEntryFillParent) {
                    if (isDbExist) {
                        // 库中已存在
                        if (!isParentEqualsSupplier.get()) {
                            // 该父级不等再更新 即变更
                            StructEntryData structEntryData = new StructEntryData(structEntry, orgBo, ChangeTransactionConstants.PARENT);
                            billEntryData.structChgEntry.add(structEntryData);
                        }
                    }else {
                        // 新增
                        StructEntryData structEntryData = new StructEntryData(structEntry, orgBo, ChangeTransactionConstants.ADD);
                        billEntryData.structAddEntry.add(structEntryData);
                    }
                }else {
                    // 上级为空代表 关闭 (都为空则代表这一行是脏数据)
                    if (isDbExist) {
                        // 需要做关闭操作
                        StructEntryData structEntryData = new StructEntryData(structEntry, orgBo, ChangeTransactionConstants.DISABLE);
                        billEntryData.structDeleteEntry.add(structEntryData);
                    }
                }


            });

        });


    }

    /**
     * Fills change recorders with new values from the info rows and old values from the historic
     * org records, then narrows them to the org type and index change sets.
     * belongCompanyChangedRecorder only gets old values here, for info, parent and disable orgs.
     */
    private void initChangedFileds() {

        belongCompanyChangedRecorder = new FieldChangeRecorder<>();
        FieldChangeRecorder<Long> orgTypeChangedRecorder = new FieldChangeRecorder<>();
        FieldChangeRecorder<Integer> indexChangedRecorder = new FieldChangeRecorder<>();
        List<Long> infoEntryBeforeBaseInfoId =
                entryBo.changeInfoEntry.stream()
                        .peek(entryOrg -> orgTypeChangedRecorder.setNewValue(entryOrg.getLong("adminorg.boid"),entryOrg.getLong("adminorgtype.adminorgtypestd.id")))
                        .peek(entryOrg -> indexChangedRecorder.setNewValue(entryOrg.getLong("adminorg.boid"),entryOrg.getInt("index")))
                        .map(entryOrg -> entryOrg.getLong("adminorg.boid"))
                        .collect(Collectors.toList());
        // Parent and disable boids are added so that their historic belong company and index are
        // loaded too; the list may repeat an id that is in more than one set.
        infoEntryBeforeBaseInfoId.addAll(getParentBoSet());
        infoEntryBeforeBaseInfoId.addAll(getDisableBoSet());
        DynamicObject[] beforeHisOrg = QueryHelper.queryHisOrgByVid(infoEntryBeforeBaseInfoId);
        Set<Long> infoBoSet = this.getInfoBoSet();
        Arrays.stream(beforeHisOrg).forEach(hisOrg -> {
            long boId = hisOrg.getLong("boid");
            // Org type is tracked only for info orgs, since only info rows supplied a new type
            // above.
            if (infoBoSet.contains(boId)) {
                orgTypeChangedRecorder.setOldValue(boId, hisOrg.getLong("adminorgtype.adminorgtypestd.id"));
            }
            belongCompanyChangedRecorder.setOldValue(boId,hisOrg.getLong("belongcompany.id"));
            indexChangedRecorder.setOldValue(boId, hisOrg.getInt("index"));
        });
        // An org is kept only when its std type moves between BELONG_COMPANY_SELF_TYPE and
        // BELONG_COMPANY_FOLLOW_TYPE in either direction; a change within one group, or to a type
        // in neither group, is ignored.
        orgTypeChangedBoSet = orgTypeChangedRecorder.listChanged().stream()
                .filter(holder -> (EffectBillConstant.BELONG_COMPANY_SELF_TYPE.contains(holder.getNewValue())
                        && EffectBillConstant.BELONG_COMPANY_FOLLOW_TYPE.contains(holder.getOldValue()))
                        || (EffectBillConstant.BELONG_COMPANY_SELF_TYPE.contains(holder.getOldValue())
                        && EffectBillConstant.BELONG_COMPANY_FOLLOW_TYPE.contains(holder.getNewValue())))
                .map(FieldChangeHolder::getId).collect(Collectors.toSet());
        // Old index values were also set for parent and disable orgs, which have no new index, so
        // the filter keeps only info orgs.
        indexChangedBoSet = indexChangedRecorder.listChanged().stream()
                .map(FieldChangeHolder::getId)
                .filter(infoBoSet::contains)
                .collect(Collectors.toSet());

    }


    /**
     * Loads the rows from storage by the bill's id.
     */
    public static BillData createBillBo(DynamicObject bill) {
        return new BillData(bill,null);
    }

    /**
     * Uses the given rows instead of querying; they need the fields read here, such as the change
     * scene type, adminorg.boid, index and struct_project_entry.
     */
    public static BillData createBillBo(DynamicObject bill, DynamicObject[] entryOrg) {
        return new BillData(bill,entryOrg);
    }

    public Date getEffectDate() {
        return this.effectDate;
    }


    public DynamicObject getCreator() {
        return this.creator;
    }

    public long getBillId() {
        return this.bill.getLong("id");
    }

    public FieldChangeRecorder<Long> getBelongCompanyChangedRecorder() {
        return belongCompanyChangedRecorder;
    }


    public List<DynamicObject> getAddEntry() {
        return entryBo.addEntry;
    }

    public List<DynamicObject> getInfoEntry() {
        return entryBo.changeInfoEntry;
    }

    public List<DynamicObject> getParentEntry() {
        return entryBo.changeParentEntry;
    }

    public List<DynamicObject> getMergeEntry() {
        return entryBo.mergeEntry;
    }

    public List<DynamicObject> getSplitEntry() {
        return entryBo.splitEntry;
    }

    public List<DynamicObject> getDisableEntry() {
        return entryBo.disableEntry;
    }


    /**
     * Excludes merge and split rows and builds a new list on each call.
     */
    public List<DynamicObject> getAllEntry(){
        return Stream.of(entryBo.addEntry, entryBo.changeInfoEntry, entryBo.changeParentEntry, entryBo.disableEntry)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
    }

    public List<DynamicObject> getMergeSplitEntry() {
        return Stream.of(entryBo.mergeEntry, entryBo.splitEntry).flatMap(Collection::stream).collect(Collectors.toList());
    }
    public Set<Long> getOrgTypeChangedBoSet() {
        return Collections.unmodifiableSet(orgTypeChangedBoSet);
    }

    /**
     * Unlike the other set getters, this returns the live set, not a read-only view.
     */
    public Set<Long> getIndexChangedBoSet() {
        return indexChangedBoSet;
    }

    public Set<Long> getAddBoSet() {
        return Collections.unmodifiableSet(entryBo.addSet);
    }

    public Set<Long> getInfoBoSet() {
        return Collections.unmodifiableSet(entryBo.infoSet);
    }

    public Set<Long> getParentBoSet() {
        return Collections.unmodifiableSet(entryBo.parentSet);
    }

    public Set<Long> getDisableBoSet() {
        return Collections.unmodifiableSet(entryBo.disableSet);
    }

    public Set<Long> getAllBoSet() {
        return getAllBoSet(entryBo);
    }

    /**
     * Union of the four boid sets; the entry data is a parameter because
     * setStructEntry4BillEntryData needs it before the entryBo field is assigned.
     */
    private Set<Long> getAllBoSet(BillEntryData entryBo) {
        return Stream.of(entryBo.addSet, entryBo.infoSet, entryBo.parentSet, entryBo.disableSet)
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());
    }

    public String getBillType() {
        return bill.getString("billtype");
    }

    public DynamicObject getBill() {
        return this.bill;
    }

    /**
     * The map is built once on first use; rows added to the entry lists afterwards are not seen.
     * If two rows share the same adminorg.boid, the first one is kept.
     */
    private DynamicObject getEntryOrg(long bo) {
        if (boVsEntryOrg == null) {
            boVsEntryOrg =
                    getAllEntry().stream()
                            .collect(Collectors.toMap(dy -> dy.getLong("adminorg.boid"), dy -> dy, (first, second) -> first));
        }
        return boVsEntryOrg.get(bo);
    }

    /**
     * bo must belong to an add, info, parent or disable row; otherwise getEntryOrg returns null
     * and the getDate call fails.
     */
    public Date getEntryOrgEffectDate(long bo) {
        return getEntryOrg(bo).getDate("bsed");
    }

    /**
     * Null until setChangeRootData is called; this class never sets it itself.
     */
    public ChangeRootData getChangeRootData() {
        return changeRootData;
    }

    public void setChangeRootData(ChangeRootData changeRootData) {
        this.changeRootData = changeRootData;
    }




    /**
     * Empty, never null, after construction; see setStructEntry4BillEntryData.
     */
    public List<StructEntryData> getStructAddEntry() {
        return entryBo.structAddEntry;
    }
    public List<StructEntryData> getStructChgEntry() {
        return entryBo.structChgEntry;
    }
    public List<StructEntryData> getStructDeleteEntry() {
        return entryBo.structDeleteEntry;
    }
}
