/*
 * Turns the cascade results of an organization change bill into in-memory admin org records, split
 * between current-version records for the bill's own entries and dated records for cascaded
 * versions. The caller fills the four inputs through the setters and then calls create. create
 * loads every version row the changed cascade models point at and builds records from copies of
 * those rows, with each model's setter applied. It then copies the initial date fields onto the
 * changed rows. Results are read back through the two getters, which return the collections this
 * object keeps.
 */
package kd.hr.homs.business.service.batcheffect;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.haos.business.service.adminorg.AdminOrgHisDynKey;
import kd.hr.homs.business.service.batcheffect.bo.AdminOrgData;
import kd.hr.homs.business.service.batcheffect.bo.AdminOrgDataEntryBO;
import kd.hr.homs.business.service.batcheffect.bo.BillData;
import kd.hr.homs.business.service.batcheffect.cascade.model.CascadeBo;
import kd.hr.homs.business.service.batcheffect.cascade.model.CascadeModel;
import kd.hr.homs.business.service.batcheffect.cascade.model.CascadeResult;
import kd.hr.homs.business.service.batcheffect.cascade.model.MasterCascadeModel;
import kd.hr.homs.business.service.batcheffect.cascade.model.SortCodeCascadeModel;
import kd.hr.homs.business.service.batcheffect.cascade.model.StructCascadeModel;
import kd.hr.homs.business.service.batcheffect.cascade.tree.DateRangeNode;

public class AdminOrgDataCreator {

    private BillData billData;
    /**
     * Date-range nodes per org bo id. Every entry org looked up here must have a list, since both
     * lookups stream the returned list without a null check.
     */
    private Map<Long, List<DateRangeNode<CascadeBo>>> boVsNodeList;
    private List<CascadeResult> cascadeResultList;
    private List<DynamicObject> virtualVersionDyList;
    /**
     * Output list: records that each carry a single cascaded row, plus the full records of
     * parentless additions. create4NoParentAdd fills it first and create4Cascade after.
     */
    private List<AdminOrgData> cascadeOrgDataList = new ArrayList<>();

    /**
     * Output holder for the bill's own entries, grouped by add4Entry into info change, parent
     * change, disable and add lists.
     */
    private AdminOrgDataEntryBO entryOrgDataListBO = new AdminOrgDataEntryBO();
    /**
     * Throughout this class, any effect range that contains this date counts as the currently
     * effective version.
     */
    private LocalDate localDate2999 = MethodHelper.getLocalDate2999();

    /**
     * Runs the two phases in order. afterCreate reads the lists that doCreate fills, so it must
     * come second. All four setters must be called beforehand.
     */
    public void create() {
        doCreate();
        afterCreate();
    }

    private void doCreate() {
        Set<Long> orgIdSet = new HashSet<>();
        Set<Long> structIdSet = new HashSet<>();
        Set<Long> sortCodeIdSet = new HashSet<>();
        // Sorts the version ids of every changed model by model type, so that each type is loaded
        // from its own entity. Models of any other type are not loaded.
        cascadeResultList.forEach(cascadeResult -> {
            cascadeResult.getChangedCascadeModelList().forEach(cascadeModel -> {
                long vid = cascadeModel.getVid();
                if (cascadeModel instanceof MasterCascadeModel) {
                    orgIdSet.add(vid);
                } else if (cascadeModel instanceof StructCascadeModel) {
                    structIdSet.add(vid);
                } else if (cascadeModel instanceof SortCodeCascadeModel) {
                    sortCodeIdSet.add(vid);
                }
            });
        });
        // One query per type. The virtual version rows passed in are merged into the same map
        // below, so later lookups by vid can hit either source.
        DynamicObject[] masterDys = QueryHelper.loadById(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey(), orgIdSet);
        DynamicObject[] structDys = QueryHelper.loadById(AdminOrgHisDynKey.ADMIN_STRUCT_KEY.getDynKey(), structIdSet);
        DynamicObject[] sortCodeDys = QueryHelper.loadById(AdminOrgHisDynKey.ADMIN_SORT_KEY.getDynKey(), sortCodeIdSet);

        // Keyed by each row's id. Collectors.toMap throws IllegalStateException if two rows share
        // an id, for example a loaded row and a virtual version with the same id.
        Map<Long, DynamicObject> idVsDy = Stream.of(Arrays.asList(masterDys), Arrays.asList(structDys), Arrays.asList(sortCodeDys), virtualVersionDyList)
                .flatMap(Collection::stream)
                .collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy));
        // Parentless additions run first, so they come before the cascaded records in
        // cascadeOrgDataList. Only create4Effecting fills entryOrgDataListBO.
        create4NoParentAdd(idVsDy);
        create4Effecting(idVsDy);
        create4Cascade(idVsDy);
    }

    /**
     * Copies the initial date-related fields from the queried master rows onto the records built
     * in doCreate, so these fields carry the values held on those rows.
     */
    private void afterCreate() {
        // A virtual row of the admin org entity holds its bo id in boid. Rows of the other two
        // entities reach it through adminorg.id.
        Set<Long> virtualHisAdOrgBoSet = virtualVersionDyList.stream().map(dy -> {
            if (AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey().equals(dy.getDynamicObjectType().getName())) {
                return dy.getLong("boid");
            } else {
                return dy.getLong("adminorg.id");
            }
        }).collect(Collectors.toSet());
        // Only parent change, info change, disable and virtual-version orgs are queried, so
        // records in the add list never receive copied fields below.
        DynamicObject[] masterDysWithInitFields = QueryHelper.queryInitFieldsByVid(Stream.of(billData.getParentBoSet(), billData.getInfoBoSet(), billData.getDisableBoSet(), virtualHisAdOrgBoSet)
                .flatMap(Collection::stream)
                .collect(Collectors.toSet()));
        // Keyed by boid. A duplicate boid in the query result makes toMap throw.
        Map<Long, DynamicObject> boVsDyWithInitFields = Arrays.stream(masterDysWithInitFields).collect(Collectors.toMap(dy -> dy.getLong("boid"), dy -> dy));

        // 保存修改父级，信息原来，停用的组织的组织初始的日期相关字段
        Stream.of(entryOrgDataListBO.disableAdminOrgDataList, entryOrgDataListBO.parentChangeAdminOrgDataList, entryOrgDataListBO.infoChangeAdminOrgDataList)
                .flatMap(Collection::stream)
                .forEach(adminOrgData -> {
                    long orgBoId = adminOrgData.getOrgBoId();
                    DynamicObject from = boVsDyWithInitFields.get(orgBoId);
                    MethodHelper.copyInitFields(from, adminOrgData.orgDy);
                    MethodHelper.copyInitFields(from, adminOrgData.structDy);
                    MethodHelper.copyInitFields(from, adminOrgData.sortCodeDy);
                });

        // 保存级联变更的组织的组织初始的日期相关字段
        cascadeOrgDataList.stream()
                .filter(adminOrgData -> virtualHisAdOrgBoSet.contains(adminOrgData.getOrgBoId()))
                .forEach(adminOrgData -> {
                    // A cascade record holds only one non-null row, so each part is checked before
                    // copying. Only orgs that have a virtual version are touched here.
                    long orgBoId = adminOrgData.getOrgBoId();
                    DynamicObject from = boVsDyWithInitFields.get(orgBoId);
                    Optional.ofNullable(adminOrgData.orgDy).ifPresent(dy -> MethodHelper.copyInitFields(from, dy));
                    Optional.ofNullable(adminOrgData.structDy).ifPresent(dy -> MethodHelper.copyInitFields(from, dy));
                    Optional.ofNullable(adminOrgData.sortCodeDy).ifPresent(dy -> MethodHelper.copyInitFields(from, dy));

                });
    }

    /**
     * Builds one single-row record per changed cascade model. getNeedCascadeBo first drops the
     * current-version models of the bill's own orgs, because create4Effecting merges those into
     * the entry records instead.
     */
    private void create4Cascade(Map<Long, DynamicObject> idVsDy) {
        // 级联的时候为了保证各级版本对应的正确性。按照多个版本依次设置进去。但是不包含现行。
        Set<Long> allBoSet = this.billData.getAllBoSet();
        cascadeResultList.stream()
                .map(cascadeResult -> {
                    return getNeedCascadeBo(allBoSet, cascadeResult);
                })
                .flatMap(Collection::stream)
                .map(cascadeModel -> {
                    return getAdminOrgData(idVsDy, cascadeModel);
                })
                .forEach(cascadeOrgDataList::add);
    }

    /**
     * For an org not on the bill, returns the result's own list unchanged. Otherwise returns a new
     * list without the models whose range contains the far date. Example: a bill org with one
     * closed past range and one open-ended range keeps only the closed one here.
     */
    private List<CascadeModel> getNeedCascadeBo(Set<Long> allBoSet, CascadeResult cascadeResult) {
        // 如果修改上级包括了其自身，那么需要将现行的级联影响的实体忽略掉，后面单独处理
        if (allBoSet.contains(cascadeResult.getId())) {
            return cascadeResult.getChangedCascadeModelList().stream()
                    .filter(cascadeModel -> !cascadeModel.getEffectRange().contains(localDate2999))
                    .collect(Collectors.toList());
        } else {
            return cascadeResult.getChangedCascadeModelList();
        }
    }

    /**
     * Copies the row loaded for the model's vid and applies the model's field values to the copy.
     * The copy is placed in the slot matching the model type, and the other two slots are left
     * null.
     */
    private AdminOrgData getAdminOrgData(Map<Long, DynamicObject> idVsDy, CascadeModel cascadeModel) {
        if (cascadeModel instanceof MasterCascadeModel) {
            DynamicObject masterDy = MethodHelper.copy(idVsDy.get(cascadeModel.getVid()));
            cascadeModel.dynamicObjectSetter(masterDy);
            return new AdminOrgData(masterDy, null, null);
        } else if (cascadeModel instanceof StructCascadeModel) {
            DynamicObject structDy = MethodHelper.copy(idVsDy.get(cascadeModel.getVid()));
            cascadeModel.dynamicObjectSetter(structDy);
            return new AdminOrgData(null, structDy, null);
        } else if (cascadeModel instanceof SortCodeCascadeModel) {
            DynamicObject sortCodeDy = MethodHelper.copy(idVsDy.get(cascadeModel.getVid()));
            cascadeModel.dynamicObjectSetter(sortCodeDy);
            return new AdminOrgData(null, null, sortCodeDy);
        }
        // Any other model type yields null, which create4Cascade appends as it is.
        return null;
    }

    /**
     * Builds one current-version record per bill entry that has an effecting CascadeBo. It
     * overlays that org's current cascade changes on the record, then files the record by change
     * type.
     */
    private void create4Effecting(Map<Long, DynamicObject> idVsDy) {
        // 如果修改上级包括了自身，那么需要单独处理当前这条还没添加，

        Set<Long> allBoSet = this.billData.getAllBoSet();
        // Keeps only the results for the bill's own orgs whose range contains the far date. toMap
        // throws if two such results share an org id.
        Map<Long, CascadeResult> boVsCascadeResult = cascadeResultList.stream()
                .filter(cascadeResult -> allBoSet.contains(cascadeResult.getId()))
                .filter(cascadeResult -> cascadeResult.getEffectRange().contains(localDate2999))
                .collect(Collectors.toMap(CascadeResult::getId, Function.identity()));
        // Entries with no effecting CascadeBo are dropped by the null filter. Each kept record's
        // org must have a matching result in boVsCascadeResult, because
        // overlapByEffectingCascadeData reads that result without a null check.
        Stream.of(this.billData.getAllEntry())
                .flatMap(Collection::stream)
                .map(this::findEffectingCascadeBo)
                .filter(Objects::nonNull)
                .map(effectingCascadeBo -> {
                    return createAdminOrgData4Effecting(idVsDy, effectingCascadeBo);
                })
                .peek(adminOrgData -> {
                    // After the overlay, the master row's id is set to the org bo id, so the
                    // current master row carries the bo id rather than a version id.
                    overlapByEffectingCascadeData(boVsCascadeResult.get(adminOrgData.getOrgBoId()), adminOrgData);
                })
                .peek(adminOrgData -> adminOrgData.orgDy.set("id", adminOrgData.getOrgBoId()))
                .forEach(this::add4Entry);
    }

    /**
     * Checks the bill's sets in a fixed priority: info change, then parent change, then disable,
     * then add. An org in several sets lands only in the first match. Disabled orgs also have
     * their master row marked disabled, and an org in none of the sets throws.
     */
    private void add4Entry(AdminOrgData adminOrgData) {
        if (this.billData.getInfoBoSet().contains(adminOrgData.getOrgBoId())) {
            entryOrgDataListBO.infoChangeAdminOrgDataList.add(adminOrgData);
        } else if (this.billData.getParentBoSet().contains(adminOrgData.getOrgBoId())) {
            entryOrgDataListBO.parentChangeAdminOrgDataList.add(adminOrgData);
        } else if (this.billData.getDisableBoSet().contains(adminOrgData.getOrgBoId())) {
            entryOrgDataListBO.disableAdminOrgDataList.add(adminOrgData);
            MethodHelper.setDisable(adminOrgData.orgDy);
        } else if (this.billData.getAddBoSet().contains(adminOrgData.getOrgBoId())) {
            entryOrgDataListBO.addAdminOrgDataList.add(adminOrgData);
        } else {
            throw new RuntimeException("unsupported type");
        }
    }

    /**
     * Applies every current-range cascade model of the org to the record's row of the same type.
     * Any model type other than the three known ones throws.
     */
    private void overlapByEffectingCascadeData(CascadeResult cascadeResult, AdminOrgData adminOrgData) {
        cascadeResult.getChangedCascadeModelList().stream()
                .filter(cascadeModel -> cascadeModel.getEffectRange().contains(localDate2999))
                .forEach(cascadeModel -> {
                    DynamicObject newEffectingDy;
                    if (cascadeModel instanceof MasterCascadeModel) {
                        newEffectingDy = adminOrgData.orgDy;
                    } else if (cascadeModel instanceof StructCascadeModel) {
                        newEffectingDy = adminOrgData.structDy;
                    } else if (cascadeModel instanceof SortCodeCascadeModel) {
                        newEffectingDy = adminOrgData.sortCodeDy;
                    } else {
                        throw new RuntimeException("unsupported type");
                    }
                    // 依次拿到效期开始结束日期，设置值之后依然使用原有值。 时间不能被覆盖
                    Date bsed = newEffectingDy.getDate("bsed");
                    Date bsled = newEffectingDy.getDate("bsled");
                    cascadeModel.dynamicObjectSetter(newEffectingDy);
                    newEffectingDy.set("bsed", bsed);
                    newEffectingDy.set("bsled", bsled);
                });
    }


    /**
     * Assembles the current record from the model in each of the three lists whose range contains
     * the far date. findEffectingDynamicObject throws if a list has no such model, so every
     * CascadeBo reaching here needs a current master, structure and sort code model.
     */
    private AdminOrgData createAdminOrgData4Effecting(Map<Long, DynamicObject> idVsDy, CascadeBo effectingCascadeBo) {
        CascadeModel newEffectingMasterModel = findEffectingDynamicObject(effectingCascadeBo.getMasterList());
        DynamicObject newEffectingMaster = MethodHelper.copy(idVsDy.get(newEffectingMasterModel.getVid()));
        newEffectingMasterModel.dynamicObjectSetter(newEffectingMaster);

        CascadeModel newEffectingStructModel = findEffectingDynamicObject(effectingCascadeBo.getStructList());
        DynamicObject newEffectingStruct = MethodHelper.copy(idVsDy.get(newEffectingStructModel.getVid()));
        newEffectingStructModel.dynamicObjectSetter(newEffectingStruct);

        CascadeModel newEffectingSortCodeModel = findEffectingDynamicObject(effectingCascadeBo.getSortCodeList());
        DynamicObject newEffectingSortCode = MethodHelper.copy(idVsDy.get(newEffectingSortCodeModel.getVid()));
        newEffectingSortCodeModel.dynamicObjectSetter(newEffectingSortCode);
        return new AdminOrgData(newEffectingMaster, newEffectingStruct, newEffectingSortCode);
    }


    /**
     * Looks up the entry org's nodes by adminorg.boid and returns any CascadeBo whose range
     * contains the far date. Returns null when none does, and the caller filters that out.
     */
    private CascadeBo findEffectingCascadeBo(DynamicObject entryOrg) {
        List<DateRangeNode<CascadeBo>> dateRangeNodes = boVsNodeList.get(entryOrg.getLong("adminorg.boid"));
        return dateRangeNodes.stream()
                .map(DateRangeNode::getVal)
                .filter(cascadeBo -> cascadeBo.getEffectRange().contains(localDate2999))
                .findAny().orElse(null);
    }


    /**
     * Skipped entirely when the bill carries change root data. Otherwise, every add entry that has
     * a parentless node becomes a full three-row record.
     */
    private void create4NoParentAdd(Map<Long, DynamicObject> idVsDy) {
        if (billData.getChangeRootData() != null) {
            return;
        }
        billData.getAddEntry().stream()
                .map(this::findNoParentCascadeBo)
                .filter(Objects::nonNull)
                .forEach(noParentCascadeBo -> addNoParentAdminOrgData(idVsDy, noParentCascadeBo));
    }

    /**
     * Unlike the current-version path, this takes the first model of each list without checking
     * its range. Each list must be non-empty, or get(0) throws.
     */
    private void addNoParentAdminOrgData(Map<Long, DynamicObject> idVsDy, CascadeBo noParentCascadeBo) {
        CascadeModel newEffectingMasterModel = noParentCascadeBo.getMasterList().get(0);
        DynamicObject newEffectingMaster = MethodHelper.copy(idVsDy.get(newEffectingMasterModel.getVid()));
        newEffectingMasterModel.dynamicObjectSetter(newEffectingMaster);

        CascadeModel newEffectingStructModel = noParentCascadeBo.getStructList().get(0);
        DynamicObject newEffectingStruct = MethodHelper.copy(idVsDy.get(newEffectingStructModel.getVid()));
        newEffectingStructModel.dynamicObjectSetter(newEffectingStruct);

        CascadeModel newEffectingSortCodeModel = noParentCascadeBo.getSortCodeList().get(0);
        DynamicObject newEffectingSortCode = MethodHelper.copy(idVsDy.get(newEffectingSortCodeModel.getVid()));
        newEffectingSortCodeModel.dynamicObjectSetter(newEffectingSortCode);
        AdminOrgData adminOrgData = new AdminOrgData(newEffectingMaster, newEffectingStruct, newEffectingSortCode);
        cascadeOrgDataList.add(adminOrgData);
    }

    /**
     * Picks any node whose date range contains the entry's establishment date and whose CascadeBo
     * has pid 0. Returns null when no node matches.
     */
    private CascadeBo findNoParentCascadeBo(DynamicObject entryOrg) {
        LocalDate estLocalDate = MethodHelper.toLocalDate(entryOrg.getDate("establishmentdate"));
        List<DateRangeNode<CascadeBo>> dateRangeNodes = boVsNodeList.get(entryOrg.getLong("adminorg.boid"));
        Optional<CascadeBo> any = dateRangeNodes.stream()
                .filter(node -> node.getDateRange().contains(estLocalDate))
                .filter(node -> node.getVal().getPid() == 0)
                .map(DateRangeNode::getVal)
                .findAny();
        return any.orElse(null);
    }

    /**
     * If more than one model's range contains the far date, findAny does not guarantee which of
     * them is returned.
     */
    private CascadeModel findEffectingDynamicObject(List<? extends CascadeModel> dyList) {
        Optional<? extends CascadeModel> any = dyList.stream()
                .filter(cascadeModel -> cascadeModel.getEffectRange().contains(localDate2999))
                .findAny();
        if (any.isPresent()) {
            return any.get();
        }
        throw new RuntimeException("no effecting model");
    }

    /**
     * The four setters must all be called before create, and none of their inputs is checked here.
     */
    public void setBillData(BillData billData) {
        this.billData = billData;
    }

    public void setBoVsNodeList(Map<Long, List<DateRangeNode<CascadeBo>>> boVsNodeList) {
        this.boVsNodeList = boVsNodeList;
    }

    public void setCascadeResultList(List<CascadeResult> cascadeResultList) {
        this.cascadeResultList = cascadeResultList;
    }

    public void setVirtualVersionDyList(List<DynamicObject> virtualVersionDyList) {
        this.virtualVersionDyList = virtualVersionDyList;
    }


    /**
     * Returns the list itself, so anything the caller adds or removes changes this object's result
     * too.
     */
    public List<AdminOrgData> getCascadeOrgDataList() {
        return cascadeOrgDataList;
    }

    public AdminOrgDataEntryBO getEntryOrgDataListBO() {
        return entryOrgDataListBO;
    }


}
