/*
 * Takes the result a child page hands back when it closes over an administrative-organization
 * batch change bill and writes it into the bill's entry grids for add, parent change, info change,
 * disable, merge and split. closedCallBack branches on the action id. Each branch reads the return
 * data, which may be a map, a ListSelectedRowCollection or a DynamicObjectCollection depending on
 * the page. It then builds TableValueSetter rows or edits existing entry objects, and wraps row
 * creation in beginInit and endInit on the form model. Afterwards the affected grids are redrawn,
 * tab text and visibility are reset and a tab is activated. Some branches refresh the organization
 * view, several only when the page cache key isList is "0".
 */
package kd.hr.homs.business.service.batchservice;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.servicehelper.OrgBatchBillHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.helper.AdminOrgBatchChartBaseHelper;
import kd.hr.homs.business.service.helper.AdminOrgBatchChgHelper;
import kd.hr.homs.business.service.helper.AdminOrgMagicHelper;
import kd.hr.homs.business.service.utils.OrgChgUtil;
import kd.hr.homs.business.service.utils.PatternUtil;
import kd.hr.homs.business.service.validcommon.BillEntryHelperEnum;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;

/**
 * 行政组织批量异动单关闭回调
 */
public class AdminOrgBatchBillClosedCallBackService extends AdminOrgBatchBillBaseService {

    private String pluginName;

    public String getPluginName() {
        return pluginName;
    }

    public void setPluginName(String pluginName) {
        this.pluginName = pluginName;
    }

    /**
     * Hands the form view to the base service, which supplies the getView and getModel used by
     * every method here.
     */
    public AdminOrgBatchBillClosedCallBackService(IFormView view) {
        super(view);
    }

    /**
     * 关闭回调
     *
     * @param closedCallBackEvent
     */
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // The action id identifies which child page closed; each case below handles one kind of
        // page.
        String actionId = closedCallBackEvent.getActionId();
        // A string switch throws NullPointerException for a null action id, and any id without a
        // case falls into the empty default and is ignored.
        switch (actionId) {
            case "add_org":
                // A null return means the add page was closed without confirming, so the grid
                // rebuild, the view refresh and the lastTimeAddEntryId continuation below are all
                // skipped.
                if (onlyForView(closedCallBackEvent)) {
                    return;
                }
                // 刷新新增页签
                updateAddEntryEntity();
                // 异动类型为空时禁用异动原因
                setFieldEnable("add");
                // 设置页签文字和可见性
                AdminOrgBatchChgHelper.setTabPageTextAndVisible("add", getView());
                // 选中不为空的页签
                AdminOrgBatchChgHelper.activeHasDataEntryAfterDelete("add", getView());
                // 根据是否视图进入处理组织视图刷新(列表视图进入统一调用刷新)
                if (HRStringUtils.equals("0", this.getView().getPageCache().get("isList"))) {
                    // Reached only when isList is "0"; when the bill came from a list view, the
                    // partial refresh is not done here.
                    Object returnData = closedCallBackEvent.getReturnData();
                    if (returnData != null) {
                        // 判断是否切换父组织 如果有则, 整体刷新组织视图
                        String addOrgParentChange = this.getView().getPageCache().get("addOrgParentChange");
                        // A changed parent can move the new organization to another place in the
                        // tree, so the whole cube view is rebuilt from init; otherwise only the
                        // node whose id came back is redrawn.
                        if (HRStringUtils.equals(addOrgParentChange, "true")) {
                            AdminOrgMagicHelper.refreshOrgCubeView(getView(), "init", "init");
                        } else {
                            if (returnData instanceof Map) {
                                Map<String, String> map = (Map<String, String>) returnData;
                                // The id is parsed with Long.valueOf, so a missing or non-numeric
                                // value throws NumberFormatException; for example {"id": "1024"}
                                // refreshes node 1024 under action add_org with mode update.
                                String id = map.get("id");
                                AdminOrgMagicHelper.refreshPartOfView(getView(), Collections.singletonList(Long.valueOf(id)), actionId, "update");
                            }
                        }

                    }
                }
                // 存在上次新增的分录时继续新增
                if (this.getView().getPageCache().get("lastTimeAddEntryId") != null) {
                    // Re-running the add operation lets the user keep adding entries one after
                    // another while the cache holds that key; this class only reads the key and
                    // never writes or clears it.
                    this.getView().invokeOperation("add");
                }
                break;
            case "infochg":
                // 信息变更 - 选择行政组织, 返回为空时不做处理
                if (null != closedCallBackEvent.getReturnData()) {
                    // For info change, disable and parent adjustment the child is an F7 picker
                    // that returns a ListSelectedRowCollection, and a null return means the picker
                    // was cancelled.
                    infoChgF7Return(closedCallBackEvent);
                }
                break;
            case "disable":
                if (null != closedCallBackEvent.getReturnData()) {
                    disableF7Return(closedCallBackEvent);
                }
                break;
            case "parent":
                if (null != closedCallBackEvent.getReturnData()) {
                    entryEntityF7Return(closedCallBackEvent);
                }
                break;
            case "entryentity_parent":
                // saveReturn updates the row in entryentity_parent whose id matches the returned
                // id; when none matches, its fallback appends a row built from info fields to
                // entryentity_info.
                saveReturn(closedCallBackEvent.getReturnData(), "entryentity_parent");
                // 根据是否视图进入处理组织视图刷新(列表视图进入统一调用刷新)
                if (HRStringUtils.equals("0", this.getView().getPageCache().get("isList"))) {
                    // The full cube view is rebuilt with event parent_chg, but only when the bill
                    // was opened from the organization view.
                    AdminOrgMagicHelper.refreshOrgCubeView(getView(), "parent_chg", "update");
                }
                break;
            case "entryentity_info":
                // Unlike the parent case above, no organization view refresh follows an info edit
                // made this way.
                saveReturn(closedCallBackEvent.getReturnData(), "entryentity_info");
                break;
            case "add_orgDisable":
                // The disable editor returns a DynamicObjectCollection rather than a map or a
                // selection collection.
                addOrgDisableEntity(closedCallBackEvent);
                break;
            case "add_orgParent":
                // The chart editor for parent changes also returns a DynamicObjectCollection; rows
                // in it can end up in either the parent or the info grid.
                updateOrgParentEntity(closedCallBackEvent);
                break;
            case "add_orgInfo":
                if (onlyForView(closedCallBackEvent)) {
                    return;
                }
                // Reached only with non-null return data, so addOrgInfoEntity may assume a map is
                // present.
                addOrgInfoEntity(closedCallBackEvent);
                break;
            case "org_merge":
                // deleteAllUnSaveEntity runs with this bill's id even when the merge page returned
                // nothing, because addOrgMergeEntry checks for null only afterwards.
                AdminOrgBatchChartBaseHelper.deleteAllUnSaveEntity(this.getView().getModel().getDataEntity().getLong("id"));
                addOrgMergeEntry(closedCallBackEvent);
                break;
            case "edit_merge_detail":
                // Runs before the edited merge detail is applied, in the same way as for a new
                // merge.
                AdminOrgBatchChartBaseHelper.deleteAllUnSaveEntity(this.getView().getModel().getDataEntity().getLong("id"));
                // 编辑已存在的行政组织合并明细
                updateOrgMerEntry(closedCallBackEvent);
                break;
            case "org_split":
                // Runs before the split result is applied, even if the split page returned
                // nothing.
                AdminOrgBatchChartBaseHelper.deleteAllUnSaveEntity(this.getView().getModel().getDataEntity().getLong("id"));
                // 新增组织拆分分录
                addOrgSplitEntry(closedCallBackEvent.getReturnData());
                break;
            case "edit_split_detail":
                // Runs before the edited split detail is written back.
                AdminOrgBatchChartBaseHelper.deleteAllUnSaveEntity(this.getView().getModel().getDataEntity().getLong("id"));
                // 编辑已存在的行政组织拆分明细
                updateOrgSplitEntry(closedCallBackEvent.getReturnData());
                break;
            default:
        }
    }

    /**
     * 只为了查看(没有返回数据, 不需要刷新)
     *
     * @param closedCallBackEvent
     * @return
     */
    private boolean onlyForView(ClosedCallBackEvent closedCallBackEvent) {
        // True when the child page returned nothing; callers then return at once and skip every
        // refresh.
        return closedCallBackEvent.getReturnData() == null;
    }

    /**
     * 新增组织拆分分录
     *
     * @param returnData 拆分返回数据包
     */
    private void addOrgSplitEntry(Object returnData) {
        // A cancelled split page leaves every grid and tab as it is.
        if (returnData == null) {
            return;
        }
        // 新增分录行分录数据信息
        TableValueSetter vs = new TableValueSetter();

        // The order of these six fields fixes the column order for addRow below, so the values
        // must line up one for one.
        vs.addField("to_split_org");
        vs.addField("split_target_org");
        vs.addField("split_changescene");
        vs.addField("split_changereason");
        vs.addField("split_changedescription");
        vs.addField("split_origin_id");

        Map<String, Object> map = (Map<String, Object>) returnData;

        // to_split_org and split_origin_id both receive the returned split_origin_id, so a new
        // row's origin id equals the organization being split; updateOrgSplitEntry later finds the
        // row by this value. The targets become a multi-basedata collection, and the scene and
        // reason are stored as ids read from the returned objects.
        vs.addRow(new Object[]{map.get("split_origin_id"),
                getToMergeOrgRowValue("split_target_org", (List<Long>) map.get("split_target_org")),
                HRDyObjectPropUtil.getId((DynamicObject) map.get("changescene")),
                HRDyObjectPropUtil.getId((DynamicObject) map.get("changereason")),
                map.get("changedescription"), map.get("split_origin_id")});

        // Row creation sits between beginInit and endInit, as every batch write in this class
        // does; the grid is redrawn later in afterConfirmMergeSplit.
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        model.batchCreateNewEntryRow("entryentity_split", vs);
        model.endInit();

        // Event name org_split is passed on to the cube view refresh when the bill was opened from
        // the organization view.
        afterConfirmMergeSplit(map, "split", "org_split");

    }

    /**
     * 编辑已存在的组织拆分明细
     *
     * @param returnData 拆分返回数据包
     */
    private void updateOrgSplitEntry(Object returnData) {
        if (returnData == null) {
            return;
        }

        // The map must carry split_origin_id, to_split_org, split_target_org, changescene,
        // changereason and changedescription, plus the two id sets read in afterConfirmMergeSplit.
        Map<String, Object> map = (Map<String, Object>) returnData;

        // getDataEntity(true) returns the live bill, so values set on its entry objects change the
        // grid without adding rows.
        DynamicObjectCollection split = this.getView().getModel().getDataEntity(true)
                .getDynamicObjectCollection("entryentity_split");
        // 找到编辑的分录

        Optional<DynamicObject> editEntryOptional = split.stream()
                .filter(entry -> entry.getLong("split_origin_id") == (Long) map.get("split_origin_id")).findFirst();

        // The row is found by comparing split_origin_id with the returned id, which is cast to
        // Long and unboxed, so a missing id throws NullPointerException once the grid has rows.
        // Only the first match is edited, and when nothing matches no field is set and no refresh
        // runs.
        if (editEntryOptional.isPresent()) {
            DynamicObject editEntry = editEntryOptional.get();

            // 设置组织拆分的分录信息
            DynamicObject toSplitOrg = (DynamicObject) map.get("to_split_org");
            editEntry.set("to_split_org", toSplitOrg);
            // The split targets are rebuilt from the returned id list rather than kept, so ids
            // left out of that list drop off the row.
            editEntry.set("split_target_org",
                    getToMergeOrgRowValue("split_target_org", (List<Long>) map.get("split_target_org")));
            editEntry.set("split_changescene", map.get("changescene"));
            editEntry.set("split_changereason", map.get("changereason"));
            editEntry.set("split_changedescription", map.get("changedescription"));
            // The origin id is taken from the newly chosen organization, so after the split
            // organization changes, the next edit matches on the new id; a null to_split_org
            // throws NullPointerException here.
            editEntry.set("split_origin_id", toSplitOrg.get("id"));

            afterConfirmMergeSplit(map, "split", "org_split");
        }

    }

    /**
     * 编辑已存在的行政组织合并明细
     *
     * @param closedCallBackEvent
     */
    private void updateOrgMerEntry(ClosedCallBackEvent closedCallBackEvent) {
        Object returnData = closedCallBackEvent.getReturnData();
        if (returnData == null) {
            return;
        }
        // Expected keys are originTargetOrg, tobemergeorg, targetorg, changescene, changereason
        // and changedescription, plus the two id sets used in afterConfirmMergeSplit.
        Map<String, Object> map = (Map<String, Object>) returnData;
        //更新合并分录行分录数据信息
        DynamicObjectCollection merge = this.getView().getModel().getDataEntity(true)
                .getDynamicObjectCollection("entryentity_merge");
        // 找到编辑的分录
        Optional<DynamicObject> editEntryOptional = merge.stream()
                .filter(entry -> HRStringUtils.equals(entry.getString("merge_origin_id"),
                        String.valueOf(map.get("originTargetOrg")))).findFirst();

        // The row was matched by turning both merge_origin_id and originTargetOrg into text, so a
        // Long in the map still matches; a missing originTargetOrg becomes the text null and
        // matches no row, leaving the grid untouched.
        if (editEntryOptional.isPresent()) {

            DynamicObject editEntry = editEntryOptional.get();
            List<Long> toBeMergeOrgIdList = (List<Long>) map.get("tobemergeorg");
            // The whole list of merged organizations is replaced by the ids now returned.
            DynamicObjectCollection collection = getToMergeOrgRowValue("to_merge_org",
                    toBeMergeOrgIdList);
            editEntry.set("to_merge_org", collection);
            editEntry.set("merge_target_org", map.get("targetorg"));
            editEntry.set("merge_changescene", map.get("changescene"));
            editEntry.set("merge_changereason", map.get("changereason"));
            editEntry.set("merge_changedescription", map.get("changedescription"));
            // The origin id follows the newly chosen target, so the next edit must send that
            // target as originTargetOrg to find this row.
            editEntry.set("merge_origin_id", HRDyObjectPropUtil.getId((DynamicObject) map.get("targetorg")));

            afterConfirmMergeSplit(map, "merge", "org_merge");
        }
    }

    /**
     * 新增组织合并分录
     *
     * @param closedCallBackEvent
     */
    private void addOrgMergeEntry(ClosedCallBackEvent closedCallBackEvent) {
        // A cancelled merge page returns null and leaves the grids as they are.
        Object returnData = closedCallBackEvent.getReturnData();
        if (returnData == null) {
            return;
        }
        // 新增分录行分录数据信息
        TableValueSetter vs = new TableValueSetter();

        // The order of these six fields fixes the value order in addRow below.
        vs.addField("to_merge_org");
        vs.addField("merge_target_org");
        vs.addField("merge_changescene");
        vs.addField("merge_changereason");
        vs.addField("merge_changedescription");
        vs.addField("merge_origin_id");

        Map<String, Object> map = (Map<String, Object>) returnData;

        // 合并哪些行政组织
        List<Long> toBeMergeOrgIdList = (List<Long>) map.get("tobemergeorg");

        // The organizations being merged are stored as a multi-basedata collection loaded from the
        // returned id list.
        DynamicObjectCollection collection = getToMergeOrgRowValue("to_merge_org",
                toBeMergeOrgIdList);
        // targetOrgId fills both merge_target_org and merge_origin_id, so a new row's origin id
        // equals its target organization; updateOrgMerEntry relies on this to find the row again.
        long targetOrgId = HRDyObjectPropUtil.getId((DynamicObject) map.get("targetorg"));
        vs.addRow(new Object[]{collection, targetOrgId,
                HRDyObjectPropUtil.getId((DynamicObject) map.get("changescene")),
                HRDyObjectPropUtil.getId((DynamicObject) map.get("changereason")),
                map.get("changedescription"), targetOrgId});

        // The new merge row is created in the model's init bracket; it appears on screen when
        // afterConfirmMergeSplit redraws the grids.
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        model.batchCreateNewEntryRow("entryentity_merge", vs);
        model.endInit();

        afterConfirmMergeSplit(map, "merge", "org_merge");
    }

    /**
     * 合并拆分编辑完毕动作
     *
     * @param map
     */
    private void afterConfirmMergeSplit(Map<String, Object> map, String entryName, String eventName) {

        // The two id sets are cast to HashSet, so the child page must return HashSet instances or
        // a ClassCastException is thrown; delAndAddEntry works on the view inside the init
        // bracket.
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        AdminOrgBatchChartBaseHelper.delAndAddEntry(getView(),
                (HashSet<Long>) map.get("toSaveOrgIdSet"), (HashSet<Long>) map.get("deleteOrgIdSet"));
        model.endInit();
        // 刷新各分录
        this.getView().updateView("entryentity_" + entryName);
        // All five other grids are redrawn as well as the merge or split grid, whichever kind of
        // event led here.
        this.getView().updateView("entryentity_add");
        this.getView().updateView("entryentity_parent");
        this.getView().updateView("entryentity_info");
        this.getView().updateView("entryentity_disable");
        // 设置页签文字和可见性
        AdminOrgBatchChgHelper.setTabPageTextAndVisible(entryName, getView());
        // Tab text and visibility are reset for every grid, so a tab whose grid just became empty
        // or non-empty shows the right state.
        AdminOrgBatchChgHelper.setTabPageTextAndVisible("add", getView());
        AdminOrgBatchChgHelper.setTabPageTextAndVisible("parent", getView());
        AdminOrgBatchChgHelper.setTabPageTextAndVisible("info", getView());
        AdminOrgBatchChgHelper.setTabPageTextAndVisible("disable", getView());
        // The merge or split tab is brought to the front; after this, the cube view is rebuilt
        // with the given event name and mode init, but only when isList is "0".
        AdminOrgBatchChgHelper.activeTabByPrefix(entryName, getView());
        // 根据是否视图进入处理组织视图刷新(列表视图进入统一调用刷新)
        if (HRStringUtils.equals("0", this.getView().getPageCache().get("isList"))) {
            // 处理组织视图刷新
            AdminOrgMagicHelper.refreshOrgCubeView(getView(), eventName, "init");
        }
    }

    /**
     * 获取合并拆分行
     *
     * @param name                字段key
     * @param toBeMergeOrgIdList
     * @return
     */
    private DynamicObjectCollection getToMergeOrgRowValue(String name, List<Long> toBeMergeOrgIdList) {

        // Builds a multi-basedata value: each loaded organization is wrapped in a new item of the
        // field's item type under fbasedataid. Items follow the order of the load result, not of
        // the id list, and ids that load nothing are left out; for example ids [11, 12] that load
        // two records give a two-item collection.
        DynamicObjectCollection collection = new DynamicObjectCollection();
        HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_adminorgf7");
        DynamicObject[] query = helper.loadDynamicObjectArray(
                new QFilter("id", "in", toBeMergeOrgIdList).toArray());
        MainEntityType dataEntityType = getModel().getDataEntityType();
        // The cast requires name to be a multi-basedata field of the bill, such as to_merge_org or
        // split_target_org; any other field type throws ClassCastException.
        MulBasedataProp property = (MulBasedataProp) dataEntityType.findProperty(name);
        DynamicObjectType type = property.getDynamicCollectionItemPropertyType();

        for (DynamicObject org : query) {
            DynamicObject object = new DynamicObject(type);
            object.set("fbasedataid", org);
            collection.add(object);
        }

        return collection;

    }

    /**
     * 更新新增分录数据
     */
    private void updateAddEntryEntity() {
        // Rebuilds entryentity_add from the stored add records of this bill instead of editing
        // rows in place, so the grid matches what the add page saved.
        DataEntityPropertyCollection entryEntityInfo = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection("entryentity_add").getDynamicObjectType().getProperties();
        List<String> propList = new ArrayList<>();
        // The fixed columns come first; extension columns found on the grid are appended to this
        // select list below.
        StringBuilder selectSqlBuilder = new StringBuilder("id," +
                "number,name,simplename,adminorgtype,parentorg," +
                "establishmentdate,corporateorg,changescene," +
                "changereason,changedescription,adminorglayer," +
                "adminorgfunction,companyarea," +
                "city,workplace,adminorg,org,safelevel,safetype");
        for (IDataEntityProperty iDataEntityProperty : entryEntityInfo) {
            if (PatternUtil.isExProperty(iDataEntityProperty.getName())) {
                // substring(4) strips the four-character grid prefix to get the stored column
                // name; for example a grid field add_xyz selects column xyz.
                String selectName = iDataEntityProperty.getName().substring(4);
                propList.add(selectName);
                selectSqlBuilder.append(",").append(selectName);
            }
        }
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("homs_batchorgentityadd");
        Long billId = getModel().getDataEntity().getLong("id");
        // Only records of this bill whose change type is add are read, in sequence order, which
        // becomes the row order of the rebuilt grid.
        QFilter qFilter = new QFilter("billid", "=", billId).and(new QFilter("changetype", "=", OrgBatchChgBillConstants.CHANGE_TYPE_ADD));
        DynamicObject[] addOrgDyArr = hrBaseServiceHelper.query(selectSqlBuilder.toString(), qFilter.toArray(), "sequence asc");

        // Parent ids are gathered first so all long names can be fetched in one call.
        Set<Long> parentIds = new HashSet<>();
        for (int i = 0; i < addOrgDyArr.length; i++) {
            if (addOrgDyArr[i].getDynamicObject("parentorg") != null) {
                parentIds.add(HRDyObjectPropUtil.getIdLongObject(addOrgDyArr[i].getDynamicObject("parentorg")));
            }
        }
        // 获取上级组织全路径名称
        Date modifyTime = OrgChgUtil.getView(this.getView()).getModel().getDataEntity().getDate("modifytime");
        // Long names are looked up as of the bill's modifytime; a parent missing from the result
        // leaves add_parentorg_name null.
        Map<Long, String> longNameMap = OrgBatchBillHelper.getOrgLongNameByFid(parentIds, modifyTime, null);

        // 先清空分录
        getModel().deleteEntryData("entryentity_add");

        // The grid was emptied just above, so these rows replace the old ones instead of adding to
        // them; the fields below must stay in the same order as the values added for each record.
        TableValueSetter vs = new TableValueSetter();
        // 固定字段
        vs.addField("id");
        vs.addField("add_number");
        vs.addField("add_name");
        vs.addField("add_simplename");
        vs.addField("add_adminorgtype");
        vs.addField("add_parentorg");
        vs.addField("add_parentorg_name");
        vs.addField("add_establishmentdate");
        vs.addField("add_corporateorg");
        vs.addField("add_changescene");
        vs.addField("add_changereason");
        vs.addField("add_changedescription");
        vs.addField("add_adminorglayer");
        vs.addField("add_adminorgfunction");
        vs.addField("add_companyarea");
        vs.addField("add_city");
        vs.addField("add_workplace");
        vs.addField("add_adminorg");
        vs.addField("add_org");
        vs.addField("add_safelevel");
        vs.addField("add_safetype");
        // 扩展字段
        for (IDataEntityProperty iDataEntityProperty : entryEntityInfo) {
            // Extension fields are added in the grid's property order, the same order used to fill
            // propList, so the values appended later line up with them.
            if (PatternUtil.isExProperty(iDataEntityProperty.getName())) {
                vs.addField(iDataEntityProperty.getName());
            }
        }

        // 填充分录数据
        for (DynamicObject addOrgDy : addOrgDyArr) {
            // The capacity of 16 is only an initial size; the list grows to the twenty-one fixed
            // values plus one per extension field.
            List<Object> values = Lists.newArrayListWithCapacity(16);
            values.add(addOrgDy.getLong("id"));
            values.add(addOrgDy.getString("number"));
            values.add(addOrgDy.get("name"));
            values.add(addOrgDy.getString("simplename"));
            values.add(HRDyObjectPropUtil.getIdLongObject(addOrgDy.getDynamicObject("adminorgtype")));
            // Each reference is stored by id, and a missing reference gives a null id; the next
            // value looks up the parent's long name by that same id.
            values.add(HRDyObjectPropUtil.getIdLongObject(addOrgDy.getDynamicObject("parentorg")));
            // 父组织全路径名称
            values.add(longNameMap.get(HRDyObjectPropUtil.getIdLongObject(addOrgDy.getDynamicObject("parentorg"))));
            values.add(addOrgDy.getDate("establishmentdate"));
            values.add(HRDyObjectPropUtil.getIdLongObject(addOrgDy.getDynamicObject("corporateorg")));
            values.add(HRDyObjectPropUtil.getIdLongObject(addOrgDy.getDynamicObject("changescene")));
            values.add(HRDyObjectPropUtil.getIdLongObject(addOrgDy.getDynamicObject("changereason")));
            values.add(addOrgDy.get("changedescription"));
            values.add(HRDyObjectPropUtil.getIdLongObject(addOrgDy.getDynamicObject("adminorglayer")));

            values.add(HRDyObjectPropUtil.getIdLongObject(addOrgDy.getDynamicObject("adminorgfunction")));
            values.add(HRDyObjectPropUtil.getIdLongObject(addOrgDy.getDynamicObject("companyarea")));
            values.add(HRDyObjectPropUtil.getIdLongObject(addOrgDy.getDynamicObject("city")));
            values.add(HRDyObjectPropUtil.getIdLongObject(addOrgDy.getDynamicObject("workplace")));
            values.add(HRDyObjectPropUtil.getIdLongObject(addOrgDy.getDynamicObject("adminorg")));
            values.add(HRDyObjectPropUtil.getIdLongObject(addOrgDy.getDynamicObject("org")));
            values.add(HRDyObjectPropUtil.getIdLongObject(addOrgDy.getDynamicObject("safelevel")));
            values.add(HRDyObjectPropUtil.getIdLongObject(addOrgDy.getDynamicObject("safetype")));
            // A referenced object adds its id and any other value is copied as it is, keeping the
            // count equal to the extension fields added above.
            for (String prop : propList) {
                // 扩展字段处理
                if (addOrgDy.get(prop) instanceof DynamicObject) {
                    values.add(((DynamicObject) addOrgDy.get(prop)).getLong("id"));
                } else {
                    values.add(addOrgDy.get(prop));
                }
            }
            vs.addRow(values.toArray());
        }

        // Rows are created in the init bracket and the grid is redrawn at once, because no later
        // step in this method redraws it.
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        model.batchCreateNewEntryRow("entryentity_add", vs);
        model.endInit();
        this.getView().updateView("entryentity_add");
    }

    /**
     * 异动类型为空的分录行禁用异动原因字段
     *
     * @param prefix 分录字段前缀
     */
    private void setFieldEnable(String prefix) {
        // Only disables: rows that have a change scene are not touched, so a reason field disabled
        // earlier is not enabled again here.
        String entryName = BillEntryHelperEnum.getEntryNameByPrefix(prefix);
        DynamicObjectCollection entryEntityColl = this.getModel().getEntryEntity(entryName);
        for (int i = 0; i < entryEntityColl.size(); i++) {
            // 异动类型
            String changeSceneFieldName = prefix + "_changescene";
            // For prefix info the field read is info_changescene and the one disabled is
            // info_changereason.
            Object changeScene = ((DynamicObject) entryEntityColl.get(i)).get(changeSceneFieldName);
            if (Objects.isNull(changeScene)) {
                // 异动原因
                String changeReasonFieldName = prefix + "_changereason";
                // Passing the row index disables the reason field on that one row only.
                this.getView().setEnable(Boolean.FALSE, i, changeReasonFieldName);
            }
        }
    }

    /**
     * For example ("entryentity", "parent") gives "entryentity_parent".
     */
    private String spliceTwoStringByUnderLine(String oneString, String otherString) {
        return oneString + "_" + otherString;
    }

    /**
     * 信息变更-选择行政组织后关闭回调
     * @param closedCallBackEvent
     */
    private void infoChgF7Return(ClosedCallBackEvent closedCallBackEvent) {
        // A non-null return that is not a ListSelectedRowCollection throws ClassCastException; an
        // empty selection does nothing.
        ListSelectedRowCollection selectRowColl = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
        if (selectRowColl != null && selectRowColl.size() > 0) {
            // Only the primary keys of the selected rows are used; the organization data is loaded
            // fresh below.
            List<Object> list = selectRowColl.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
            HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_adminorgf7");
            QFilter filter = new QFilter("id", "in", list);
            // Ids that load nothing add no row, and the rows later follow the order of this array,
            // not the selection order.
            DynamicObject[] orgArr = helper.loadDynamicObjectArray(filter.toArray());

            // The info grid's properties are read only to find its extension fields.
            DataEntityPropertyCollection entryEntityInfo =
                this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity_info")
                    .getDynamicObjectType().getProperties();
            // Field order is fixed here and must match the value list built for each organization
            // below.
            TableValueSetter vs = new TableValueSetter();
            vs.addField("id");
            vs.addField("info_adminorg");
            vs.addField("info_number");
            vs.addField("info_name");
            vs.addField("info_parentorg");
            vs.addField("info_oriparentorg_name");
            vs.addField("info_simplename");
            vs.addField("info_adminorgtype");
            vs.addField("info_establishmentdate");
            vs.addField("info_corporateorg");
            vs.addField("info_tobedisableflag");
            vs.addField("info_changescene");
            vs.addField("info_changereason");
            vs.addField("info_changedescription");
            vs.addField("info_adminorglayer");
            vs.addField("info_adminorgfunction");
            vs.addField("info_companyarea");
            vs.addField("info_city");
            vs.addField("info_workplace");
            vs.addField("info_org");
            vs.addField("info_safelevel");
            vs.addField("info_safetype");
            List<String> propList = new ArrayList<>();
            for (IDataEntityProperty iDataEntityProperty : entryEntityInfo) {
                if (PatternUtil.isExProperty(iDataEntityProperty.getName())) {
                    vs.addField(iDataEntityProperty.getName());
                    // substring(5) strips the "info_" prefix, so the grid field info_xyz is filled
                    // from the organization's xyz property.
                    propList.add(iDataEntityProperty.getName().substring(5));
                }
            }

            // 单据修改时间
            Date modifyTime = OrgChgUtil.getView(this.getView()).getModel().getDataEntity().getDate("modifytime");
            // 父组织全路径名称
            Set<Long> parentOrgIdSet = Arrays.stream(orgArr).map(o -> o.getLong("parentorg.id")).collect(Collectors.toSet());
            // Parent long names are fetched in one call as of the bill's modifytime and looked up
            // per row below.
            Map<Long, String> id2LongNameMap = OrgBatchBillHelper.getOrgLongNameByFid(parentOrgIdSet, modifyTime, null);
            // 获取异动归属组织和异动类型
            Long billOrgId = HRDyObjectPropUtil.getIdLongObject(getModel().getDataEntity().getDynamicObject("org"));
            // Every new info row starts with the default change scene for info, and its reason and
            // description start empty.
            Long changeScene = AdminOrgBatchChgHelper.getChangeScene("info");

            // 获取ID
            long[] entryIds = ORM.create().genLongIds("homs_batchorgentity", orgArr.length);
            // genLongIds gives one new row id per loaded organization, and entryIds[i] belongs to
            // orgArr[i].
            for (int i = 0; i < orgArr.length; i++) {
                DynamicObject org = orgArr[i];
                long entryId = entryIds[i];

                // The values follow the field order above: the fixed columns come first, then one
                // value per extension field.
                List<Object> values = Lists.newArrayListWithCapacity(16);
                values.add(entryId);
                // 行政组织实体
                values.add(org.getLong("id"));
                // 行政组织编码
                values.add(org.getString("number"));
                // info 行政组织名称
                values.add(org.getLocaleString("name"));
                // info 上级行政组织
                values.add(org.getDynamicObject("parentorg") != null ? AdminOrgBatchChgHelper.getHisId(org.getLong("parentorg.id")) : null);
                // 上级组织名称
                values.add(org.getDynamicObject("parentorg") != null ? id2LongNameMap.get(org.getLong("parentorg.id")) : null);
                // info 行政组织缩写
                values.add(org.getLocaleString("simplename"));
                // info 行政组织类型
                values.add(org.getDynamicObject("adminorgtype") != null ? org.getLong("adminorgtype.id") : null);
                // info 成立日期
                values.add(org.getDate("establishmentdate"));
                // 对应法人
                values.add(org.getDynamicObject("corporateorg") != null ? org.getLong("corporateorg.id") : null);
                // 是否需要撤销
                values.add(org.getString("tobedisableflag"));
                // 异动类型
                values.add(changeScene);
                // 异动原因
                values.add(null);
                // 异动描述
                values.add(null);
                // 所在组织层级
                values.add(org.getDynamicObject("adminorglayer") != null ? org.getLong("adminorglayer.id") : null);
                // 业务职能类型
                values.add(org.getDynamicObject("adminorgfunction") != null ? org.getLong("adminorgfunction.id") : null);
                // 所属区域
                values.add(org.getDynamicObject("companyarea") != null ? org.getLong("companyarea.id") : null);
                // 所属城市
                values.add(org.getDynamicObject("city") != null ? org.getLong("city.id") : null);
                // 职场信息
                values.add(org.getDynamicObject("workplace") != null ? org.getLong("workplace.id") : null);
                // 所属组织
                values.add(billOrgId);
                // 安全等级
                values.add(org.getDynamicObject("safelevel") != null ? org.getLong("safelevel.id") : null);
                // 安保类型
                values.add(org.getDynamicObject("safetype") != null ? org.getLong("safetype.id") : null);

                // A referenced extension value adds its id and any other value is copied as it is.
                for (String prop : propList) {
                    // 扩展字段处理
                    if (org.get(prop) instanceof DynamicObject) {
                        values.add(((DynamicObject) org.get(prop)).getLong("id"));
                    } else {
                        values.add(org.get(prop));
                    }
                }
                vs.addRow(values.toArray());
            }
            // Rows are created in the init bracket, and the grid is redrawn before enabling is set
            // so the new rows exist.
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            model.beginInit();
            model.batchCreateNewEntryRow("entryentity_info", vs);
            model.endInit();
            this.getView().updateView("entryentity_info");
            // If the default scene is null, the reason field on the new rows is disabled.
            this.setFieldEnable("info");
            // 设置信息变更页签文字和可见性
            AdminOrgBatchChgHelper.setTabPageTextAndVisible("info", getView());
            // The info tab is brought to the front so the user sees the new rows.
            AdminOrgBatchChgHelper.activeTabByPrefix("info", getView());

        }
    }

    /**
     * 撤销-选择行政组织后关闭回调
     * @param closedCallBackEvent
     */
    private void disableF7Return(ClosedCallBackEvent closedCallBackEvent) {
        ListSelectedRowCollection selectRowColl = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
        if (selectRowColl != null && selectRowColl.size() > 0) {
            List<Object> list = selectRowColl.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
            // Reads haos_adminorgdetail with only four columns, enough for the ten disable fields
            // filled below.
            HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_adminorgdetail");
            QFilter filter = new QFilter("id", "in", list);
            // Only these four columns are loaded; every other disable field is filled from the
            // bill or left empty.
            DynamicObject[] orgArr = helper.query("id,parentorg,adminorgtype,tobedisableflag", filter.toArray());

            // 父组织ID
            Set<Long> parentOrgIdSet = Arrays.stream(orgArr).map(o -> o.getLong("parentorg.id")).collect(Collectors.toSet());
            // 单据修改时间
            Date modifyTime = OrgChgUtil.getView(this.getView()).getModel().getDataEntity().getDate("modifytime");
            // Long names of the current parents as of the bill's modifytime fill
            // disable_oriparentorg_name.
            Map<Long, String> id2LongNameMap = OrgBatchBillHelper.getOrgLongNameByFid(parentOrgIdSet, modifyTime, null);
            // 获取异动类型
            Long changeScene = AdminOrgBatchChgHelper.getChangeScene("disable");
            // The order of these ten fields must match the ten values in each addRow below.
            TableValueSetter vs = new TableValueSetter();
            vs.addField("id");
            vs.addField("disable_adminorg");
            vs.addField("disable_parentorg");
            vs.addField("disable_oriparentorg_name");
            vs.addField("disable_adminorgtype");
            vs.addField("disable_tobedisableflag");
            vs.addField("disable_changescene");
            vs.addField("disable_changereason");
            vs.addField("disable_changedescription");
            vs.addField("disable_org");
            // 获取异动归属组织
            Long billOrgId = HRDyObjectPropUtil.getIdLongObject(getModel().getDataEntity().getDynamicObject("org"));

            // 获取ID
            long[] entryIds = ORM.create().genLongIds("homs_batchorgentity", orgArr.length);
            // Gathers the ids of the organizations being disabled so they can be removed from
            // split targets after the rows are written.
            Set<Long> orgIdSet = new HashSet<>(orgArr.length);
            for (int i = 0; i < orgArr.length; i++) {
                DynamicObject org = orgArr[i];
                orgIdSet.add(org.getLong("id"));
                long entryId = entryIds[i];

                // The row stores the parent's id after AdminOrgBatchChgHelper.getHisId, its long
                // name, the type id and flag, the default disable scene with empty reason and
                // description, and the bill's organization.
                vs.addRow(new Object[]{
                    entryId,
                    // 行政组织实体
                    org.get("id"),
                    // 上级行政组织
                    org.getDynamicObject("parentorg") != null ? AdminOrgBatchChgHelper.getHisId(org.getLong("parentorg.id")) : null,
                    // 上级组织名称
                    org.getDynamicObject("parentorg") != null ? id2LongNameMap.get(org.getLong("parentorg.id")) : null,
                    // 行政组织类型
                    org.getDynamicObject("adminorgtype") != null ? org.getLong("adminorgtype.id") : null,
                    // 是否需要撤销
                    org.getString("tobedisableflag"),
                    // 异动类型
                    changeScene,
                    // 异动原因
                    null,
                    // 异动描述
                    null,
                    // 异动归属组织
                    billOrgId
                });
            }

            // Rows are created in the init bracket, the grid is redrawn, and reason fields are
            // disabled on rows without a scene.
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            model.beginInit();
            model.batchCreateNewEntryRow("entryentity_disable", vs);
            model.endInit();
            this.getView().updateView("entryentity_disable");
            this.setFieldEnable("disable");
            // 清理合并或拆分页签内已选为目标的组织
            AdminOrgBatchChartBaseHelper.removeSplitTargetOrg(getView(), orgIdSet);
            // The disable tab text is reset and the tab is brought to the front after the split
            // targets are cleared.
            AdminOrgBatchChgHelper.setTabPageTextAndVisible("disable", getView());
            AdminOrgBatchChgHelper.activeTabByPrefix("disable", getView());
        }
    }

    /**
     * 调整上级组织-选择行政组织后关闭回调
     */
    private void entryEntityF7Return(ClosedCallBackEvent event) {
        // closedCallBack only calls this with non-null return data; unlike the info and disable
        // handlers, an empty selection still runs the whole flow.
        ListSelectedRowCollection selectRowColl = (ListSelectedRowCollection) event.getReturnData();
        List<Object> list = selectRowColl.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
        HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_adminorgf7");
        QFilter filter = new QFilter("id", "in", list);
        DynamicObject[] orgArr = helper.loadDynamicObjectArray(filter.toArray());
        // The parent grid's properties are read only to find its extension fields.
        DataEntityPropertyCollection entryEntityParent = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity_parent").getDynamicObjectType().getProperties();

        String prefix = "parent";
        TableValueSetter vs = new TableValueSetter();
        vs.addField("id");
        Stream<String> fields = Stream.of(
            "adminorg",
            "number", "name",
            "oriparentorg", "oriparentorg_name",
            "parentorg", "parentorg_name",
            "simplename", "adminorgtype", "establishmentdate", "corporateorg", "tobedisableflag",
            "changescene", "changereason", "changedescription", "adminorglayer", "adminorgfunction", "companyarea",
            "city", "workplace", "org","safelevel", "safetype");
        // Each name gets the parent_ prefix, for example parent_adminorg and
        // parent_oriparentorg_name, and the per-row values below follow this order.
        fields.forEach(s -> vs.addField(prefix + "_" + s));
        // 扩展字段
        List<String> propList = new ArrayList<>();
        for (IDataEntityProperty iDataEntityProperty : entryEntityParent) {
            if (PatternUtil.isExProperty(iDataEntityProperty.getName())) {
                vs.addField(iDataEntityProperty.getName());
                // substring(7) strips "parent_" to get the organization property that fills the
                // extension field.
                propList.add(iDataEntityProperty.getName().substring(7));
            }
        }

        // New parent rows start with the default parent-change scene and empty reason and
        // description.
        Long changeScene = AdminOrgBatchChgHelper.getChangeScene("parent");
        // 获取异动归属组织
        Long billOrgId = HRDyObjectPropUtil.getIdLongObject(getModel().getDataEntity().getDynamicObject("org"));
        // 获取ID
        long[] entryIds = ORM.create().genLongIds("homs_batchorgentity", orgArr.length);
        // entryIds[i] and orgArr[i] are paired by index, one new row per loaded organization.
        for (int i = 0; i < orgArr.length; i++) {
            DynamicObject org = orgArr[i];
            long entryId = entryIds[i];

            // modifyTime is read from the bill again for each organization; it fixes the date at
            // which the long name is looked up.
            Date modifyTime = OrgChgUtil.getView(this.getView()).getModel().getDataEntity().getDate("modifytime");
            List<Object> values = new ArrayList<>(16);
            // The current parent goes into the oriparentorg columns, with its long name looked up
            // by parentorg.boid, while the new parent and its name stay null for the user to fill.
            values.add(entryId);
            // 行政组织实体
            values.add(org.get("id"));
            // 行政组织编码
            values.add(org.getString("number"));
            // 行政组织名称
            values.add(org.getLocaleString("name"));
            // detail 上级行政组织ID
            values.add(getDynamicObjectId(org, "parentorg"));
            // 上级组织名称
            values.add(OrgBatchBillHelper.getOrgLongName(org.getLong("parentorg.boid"), modifyTime, null));
            // 变更后上级组织
            values.add(null);
            // 变更后上级组织名称
            values.add(null);
            // 行政组织缩写
            values.add(org.getLocaleString("simplename"));
            // detail 行政组织类型Id
            values.add(getDynamicObjectId(org, "adminorgtype"));
            // 成立日期
            values.add(org.getDate("establishmentdate"));
            // 对应法人
            values.add(getDynamicObjectId(org, "corporateorg"));
            // 撤销标记
            values.add(org.getString("tobedisableflag"));
            // 异动类型
            values.add(changeScene);
            // 异动原因
            values.add(null);
            // 异动描述
            values.add(null);
            // 所在组织层级
            values.add(org.getDynamicObject("adminorglayer") != null ? org.getLong("adminorglayer.id") : null);
            // 业务职能类型
            values.add(getDynamicObjectId(org, "adminorgfunction"));
            // 所属区域
            values.add(getDynamicObjectId(org, "companyarea"));
            // 所属城市
            values.add(getDynamicObjectId(org, "city"));
            // 职场信息
            values.add(getDynamicObjectId(org, "workplace"));
            // 所属组织
            values.add(billOrgId);
            // 安全等级
            values.add(getDynamicObjectId(org, "safelevel"));
            // 安保类型
            values.add(getDynamicObjectId(org, "safetype"));

            // A referenced extension value adds its id and any other value is copied as it is.
            for (String prop : propList) {
                // 扩展字段处理
                if (org.get(prop) instanceof DynamicObject) {
                    values.add(((DynamicObject) org.get(prop)).getLong("id"));
                } else {
                    values.add(org.get(prop));
                }
            }
            vs.addRow(values.toArray());
        }

        // Creates the rows in entryentity_parent and redraws that grid in one step.
        batchCreateNewEntryRow(vs, "parent");
        // 异动类型为空时禁用异动原因
        this.setFieldEnable("parent");
        // 设置页签文字和可见性
        AdminOrgBatchChgHelper.setTabPageTextAndVisible("parent", getView());
        // 选中该页签
        AdminOrgBatchChgHelper.activeTabByPrefix("parent", getView());
    }

    /**
     * 获取动态对象属性Id
     *
     * @param org
     * @param key
     * @return
     */
    private Long getDynamicObjectId(DynamicObject org, String key) {
        // Returns null when the reference is empty; otherwise it reads the nested id, for example
        // key city reads city.id.
        return org.getDynamicObject(key) != null
            ? org.getLong(key + ".id")
            : null;
    }

    /**
     * 批量新建分录行并刷新分录
     */
    private void batchCreateNewEntryRow(TableValueSetter tableValueSetter, String prefix) {
        // For prefix parent this writes into and redraws entryentity_parent; rows are created
        // inside the init bracket.
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        model.batchCreateNewEntryRow(spliceTwoStringByUnderLine("entryentity", prefix), tableValueSetter);
        model.endInit();
        this.getView().updateView(spliceTwoStringByUnderLine("entryentity", prefix));
    }

    /**
     * 变更上级组织回调后处理 entryEntityInfo = "entryentity_parent" or "entryentity_info"
     *
     * @param data           回调数据
     * @param entryEntityInfo 分录属性名
     */
    private void saveReturn(Object data, String entryEntityInfo) {
        // Anything other than a map, including null, is ignored.
        if (data instanceof Map) {
            Map<String, Object> map = (Map<String, Object>) data;

            DynamicObjectCollection info = this.getModel()
                    .getDataEntity(true).getDynamicObjectCollection(entryEntityInfo);
            // The grid's properties are used only on the insert path below, to find its extension
            // fields.
            DataEntityPropertyCollection properties = info.getDynamicObjectType().getProperties();

            // The cast (long) map.get("id") unboxes a Long, so an Integer id throws
            // ClassCastException and a missing id throws NullPointerException once the grid has
            // rows.
            Optional<DynamicObject> changeEntry = info.stream()
                    .filter(entry -> entry.getLong("id") == (long) map.get("id")).findFirst();

            if (changeEntry.isPresent()) {
                DynamicObject dynamicObject = changeEntry.get();
                // Only map keys that are properties of the row are copied; other keys are skipped.
                DataEntityPropertyCollection propers = dynamicObject.getDataEntityType().getProperties();
                map.keySet().forEach(item -> {
                    if (propers.containsKey(item)) {
                        dynamicObject.set(item, map.get(item));
                    }
                });

                // The edit is made on the live entry object, so redrawing the grid is all that is
                // needed to show it.
                this.getView().updateView(entryEntityInfo);

            } else {

                // This insert path always appends to entryentity_info, whichever grid name was
                // passed in.
                TableValueSetter vs = new TableValueSetter();

                // 固定字段
                List<String> infoEntryFieldsList = BillEntryHelperEnum.getEntryListByChangeType(OrgBatchChgBillConstants.CHANGE_SCENE_INFO);

                // The fixed fields come from BillEntryHelperEnum for the info scene; id keeps its
                // name and every other field gets the info_ prefix, and the values below must
                // follow the order that list gives.
                infoEntryFieldsList.forEach(field -> {
                    if ("id".equals(field)) {
                        vs.addField(field);
                    } else {
                        vs.addField(spliceTwoStringByUnderLine("info", field));
                    }
                });

                // 扩展字段
                List<String> propList = new ArrayList<>();
                // Extension fields keep their full prefixed names here, because the map is keyed
                // by grid field names.
                for (IDataEntityProperty property : properties) {
                    if (PatternUtil.isExProperty(property.getName())) {
                        vs.addField(property.getName());
                        propList.add(property.getName());
                    }
                }

                List<Object> values = Lists.newArrayListWithCapacity(16);
                values.add(map.get("id"));
                // getLongId turns a returned reference into its id and passes plain values
                // through.
                values.add(getLongId(map.get("info_adminorg")));
                values.add(map.get("info_number"));
                values.add(map.get("info_name"));
                // The parent id goes through AdminOrgBatchChgHelper.getHisId like the other parent
                // columns in this class; a value that is neither a Long nor a DynamicObject throws
                // ClassCastException on the cast.
                values.add(AdminOrgBatchChgHelper.getHisId((Long) getLongId(map.get("info_parentorg"))));
                values.add(map.get("info_oriparentorg_name"));
                values.add(map.get("info_simplename"));
                values.add(getLongId(map.get("info_adminorgtype")));
                values.add(map.get("info_establishmentdate"));
                values.add(getLongId(map.get("info_corporateorg")));
                values.add(map.get("info_tobedisableflag"));
                values.add(getLongId(map.get("info_changescene")));
                values.add(getLongId(map.get("info_changereason")));
                values.add(map.get("info_changedescription"));
                values.add(getLongId(map.get("info_adminorglayer")));
                values.add(getLongId(map.get("info_adminorgfunction")));
                values.add(getLongId(map.get("info_companyarea")));
                values.add(getLongId(map.get("info_city")));
                values.add(getLongId(map.get("info_workplace")));
                values.add(getLongId(map.get("info_org")));
                values.add(getLongId(map.get("info_safelevel")));
                values.add(getLongId(map.get("info_safetype")));

                // A referenced extension value adds its id and any other value is copied as it is.
                for (String prop : propList) {
                    Object obj = map.get(prop);
                    if (obj instanceof DynamicObject) {
                        values.add(getLongId(obj));
                    } else {
                        values.add(obj);
                    }
                }

                vs.addRow(values.toArray());

                // The new row is created in the init bracket and the info grid is redrawn.
                AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
                model.beginInit();
                model.batchCreateNewEntryRow("entryentity_info", vs);
                model.endInit();
                this.getView().updateView("entryentity_info");
            }
        }
    }

    /**
     * 获取LongId 防止为对象
     *
     * @param mapValue
     * @return
     */
    private Object getLongId(Object mapValue) {
        // For example null gives null, a DynamicObject whose id is 7 gives 7L, and a plain value
        // such as 7L is returned unchanged.
        if (Objects.isNull(mapValue)) {
            return null;
        }
        if (mapValue instanceof DynamicObject) {
            return ((DynamicObject) mapValue).getLong("id");
        }
        return mapValue;
    }

    /**
     * 撤销-关闭回调，已存在的分录更新，其余新增
     *
     * @param closedCallBackEvent
     */
    private void addOrgDisableEntity(ClosedCallBackEvent closedCallBackEvent) {
        // The editor's return is cast to DynamicObjectCollection; a null or empty collection does
        // nothing.
        DynamicObjectCollection dynamicObjects = (DynamicObjectCollection) closedCallBackEvent.getReturnData();
        // 选择的数据为空则,不进行任何操作
        if (!CollectionUtils.isEmpty(dynamicObjects)) {

            // 已有撤销分录, 按行政组织ID索引
            DynamicObjectCollection disable = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity_disable");
            // Existing disable rows are keyed by organization id, and Collectors.toMap throws
            // IllegalStateException if two rows share one. The returned objects are then split
            // into true, already in the grid and updated, and false, new and appended. Split
            // targets are cleared between those two steps.
            Map<Long, DynamicObject> disableOrgEntryMap = disable.stream().collect(Collectors.toMap(obj -> obj.getLong("disable_adminorg.id"), obj -> obj));
            // 已有分录的行政组织ID
            Set<Long> disableOrgIdSet = disableOrgEntryMap.keySet();
            // 将list分区, 判断是更新还是新增
            Map<Boolean, List<DynamicObject>> disableEntryMap = dynamicObjects
                    .stream()
                    .collect(Collectors
                            .groupingBy(entry -> disableOrgIdSet.contains(entry.getLong("adminorg.id"))));
            // 更新勾选的内容
            updateOrgDisableEntry(disableOrgEntryMap, disableEntryMap);
            // 清理合并或拆分页签内已选为目标的组织
            AdminOrgBatchChartBaseHelper.removeSplitTargetOrg(getView(),
                    dynamicObjects.stream().map(org -> org.getLong("adminorg.id")).collect(Collectors.toSet()));
            // 添加不存在的数据到分录中
            addOrgDisableEntry(disableEntryMap);
            // 刷新分录
            this.getView().updateView("entryentity_disable");
            // 设置页签显示和文字
            AdminOrgBatchChgHelper.setTabPageTextAndVisible("disable", getView());

            // 行政组织视图刷新
            List<Long> disableEntryIdList = dynamicObjects.stream().map(item -> item.getLong("id")).collect(Collectors.toList());
            // The returned objects' own ids are used for the partial refresh; addOrgDisableEntry
            // uses the same ids as new row ids.
            AdminOrgMagicHelper.refreshPartOfView(getView(), disableEntryIdList, "disable_org", "update");
        }
    }

    /**
     * 更新已存在的分录数据
     *
     * @param disableOrgEntryMap
     * @param disableEntryMap
     */
    private void updateOrgDisableEntry(Map<Long, DynamicObject> disableOrgEntryMap, Map<Boolean, List<DynamicObject>> disableEntryMap) {
        // groupingBy leaves out a key with no members, so get(true) may be null; the empty check
        // covers that.
        List<DynamicObject> updateDisableEntry = disableEntryMap.get(true);
        if (!CollectionUtils.isEmpty(updateDisableEntry)) {
            updateDisableEntry.forEach(entry -> {
                long disableAdminOrgId = entry.getLong("adminorg.id");
                // The lookup finds a row because the true group was formed from this map's key
                // set.
                DynamicObject object = disableOrgEntryMap.get(disableAdminOrgId);
                // 更新分录数据
                object.set("disable_changescene", entry.getDynamicObject("changescene"));
                // Only scene, reason, description and organization are updated; the parent, type
                // and flag columns keep their old values.
                object.set("disable_changereason", entry.getDynamicObject("changereason"));
                object.set("disable_changedescription", entry.get("changedescription"));
                object.set("disable_org", entry.getDynamicObject("org"));

            });
        }
    }

    /**
     * 新增不存在的分录数据
     *
     * @param disableEntryMap
     */
    private void addOrgDisableEntry(Map<Boolean, List<DynamicObject>> disableEntryMap) {
        // Null when every returned organization already had a row, in which case nothing is added.
        List<DynamicObject> addDisableEntry = disableEntryMap.get(false);
        if (!CollectionUtils.isEmpty(addDisableEntry)) {
            TableValueSetter vs = new TableValueSetter();
            // The order of these ten fields must match the ten values in each addRow below.
            vs.addField("id");
            vs.addField("disable_adminorg");
            vs.addField("disable_parentorg");
            vs.addField("disable_oriparentorg_name");
            vs.addField("disable_adminorgtype");
            vs.addField("disable_tobedisableflag");
            vs.addField("disable_changescene");
            vs.addField("disable_changereason");
            vs.addField("disable_changedescription");
            vs.addField("disable_org");

            // 获取所有的父组织ID
            Set<Long> parentIds = new HashSet<>();
            // Parent ids are gathered first so their long names come back in one call.
            for (int i = 0; i < addDisableEntry.size(); i++) {
                if (addDisableEntry.get(i).getDynamicObject("parentorg") != null) {
                    parentIds.add(addDisableEntry.get(i).getDynamicObject("parentorg").getLong("id"));
                }
            }
            // 获取上级组织全路径名称
            Date modifyTime = OrgChgUtil.getView(this.getView()).getModel().getDataEntity().getDate("modifytime");
            // Long names are looked up as of the bill's modifytime; a missing entry leaves
            // disable_oriparentorg_name null.
            Map<Long, String> longNameMap = OrgBatchBillHelper.getOrgLongNameByFid(parentIds, modifyTime, null);
            // 添加不存在的数据到分录中
            for (DynamicObject org : addDisableEntry) {
                // The row id is the returned object's id, which lets the partial view refresh find
                // it, and disable_org is always the bill's organization.
                vs.addRow(new Object[]{
                        org.getLong("id"),
                        HRDyObjectPropUtil.getIdLongObject(org.getDynamicObject("adminorg")),
                        org.getDynamicObject("parentorg") != null ? AdminOrgBatchChgHelper.getHisId(org.getLong("parentorg.id")) : null,
                        longNameMap.get(HRDyObjectPropUtil.getIdLongObject(org.getDynamicObject("parentorg"))),
                        HRDyObjectPropUtil.getIdLongObject(org.getDynamicObject("adminorgtype")),
                        org.getString("tobedisableflag"),
                        HRDyObjectPropUtil.getIdLongObject(org.getDynamicObject("changescene")),
                        HRDyObjectPropUtil.getIdLongObject(org.getDynamicObject("changereason")),
                        org.get("changedescription"),
                        getModel().getDataEntity().getLong("org.id")
                });
            }

            // The new rows are created without a redraw; addOrgDisableEntity redraws the grid
            // afterwards.
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            model.beginInit();
            model.batchCreateNewEntryRow("entryentity_disable", vs);
            model.endInit();
        }
    }

    /**
     * 更新上级组织页签
     *
     * @param closedCallBackEvent
     */
    private void updateOrgParentEntity(ClosedCallBackEvent closedCallBackEvent) {
        // The order of the calls below matters: checkParentOrgChange retags the returned objects
        // first, and the delete and the two update steps then read that tag to choose a grid.
        DynamicObjectCollection dynamicObjects = (DynamicObjectCollection) closedCallBackEvent.getReturnData();
        // 选择的数据为空则,不进行任何操作
        if (!CollectionUtils.isEmpty(dynamicObjects)) {
            // 判断上级组织是否发生变更, 未变更的按信息变更处理
            checkParentOrgChange(dynamicObjects);

            // 删除异动类型已改变的分录
            deleteHisEntryEntity(dynamicObjects);

            // 更新上级组织页签
            updateChartParentToParentEntry(dynamicObjects);
            // 更新信息变更页签
            updateChartParentToInfoEntry(dynamicObjects);
            // 刷新标签
            AdminOrgBatchChgHelper.setTabPageTextAndVisible("info", getView());
            // Tab text and visibility are reset for info, parent and add, since rows may have
            // moved between the first two.
            AdminOrgBatchChgHelper.setTabPageTextAndVisible("parent", getView());
            AdminOrgBatchChgHelper.setTabPageTextAndVisible("add", getView());
            AdminOrgBatchChgHelper.activeHasDataEntryAfterDelete("add", getView());
            // 更新新增页签
            updateAddEntryEntity();
            // 刷新组织视图
            AdminOrgMagicHelper.refreshOrgCubeView(getView(), "parent_chg", "update");
        }
    }

    /**
     * 判断父组织是否发生变更
     *
     * @param dynamicObjects
     */
    private void checkParentOrgChange(DynamicObjectCollection dynamicObjects) {
        // Mutates the returned objects in place: when parentorg.boid equals adminorg.parentorg.id,
        // for example both 300, the change type becomes info; no other change type is set here.
        dynamicObjects.forEach(dyn -> {
            long parentOrgId = dyn.getLong("parentorg.boid");
            long beforeParentOrgId = dyn.getLong("adminorg.parentorg.id");
            // 如果相等则为信息变更,不应该进入上级组织分录,应该进入信息变更分录
            if (parentOrgId == beforeParentOrgId) {
                // The tag set here decides which grid receives the row and which grid deletes it.
                dyn.set("changetype.id", OrgBatchChgBillConstants.CHANGE_TYPE_INFO);
            }
        });
    }

    /**
     * 更新上级组织页签数据
     */
    private void updateChartParentToParentEntry(DynamicObjectCollection dynamicObjects) {
        // Starts with 23 fixed fields; extension fields are appended when the first new row is
        // built.
        String prefix = "parent";
        TableValueSetter vs = getTableVsByPrefix(prefix);
        // 获取已有分录
        Map<Long, DynamicObject> parentEntryInfoMap = AdminOrgBatchChgHelper.getEntryInfoMap(getView(), prefix);
        // 单据修改时间
        Date modifyTime = OrgChgUtil.getView(this.getView()).getModel().getDataEntity().getDate("modifytime");
        // 开始遍历数据, 新增和更新页签
        boolean exPropFieldsAdded = false;
        // Only objects still tagged as parent changes reach this grid; objects retagged as info
        // are left to updateChartParentToInfoEntry.
        for (DynamicObject org : dynamicObjects) {
            if (org.getLong("changetype.id") != OrgBatchChgBillConstants.CHANGE_TYPE_PARENT) {
                continue;
            }

            // 已存在的分录直接更新
            if (parentEntryInfoMap.containsKey(org.getLong("id"))) {
                // An existing row is found by the returned object's id and updated in place; no
                // new row is made.
                DynamicObject entryEntityDyn = parentEntryInfoMap.get(org.getLong("id"));
                entryEntityDyn.set(prefix + "_number", org.getString("number"));
                entryEntityDyn.set(prefix + "_name", org.getString("name"));
                entryEntityDyn.set(prefix + "_simplename", org.getLocaleString("simplename"));
                entryEntityDyn.set(prefix + "_establishmentdate", org.getDate("establishmentdate"));
                entryEntityDyn.set(prefix + "_corporateorg", org.getDynamicObject("corporateorg"));
                entryEntityDyn.set(prefix + "_adminorglayer", org.getDynamicObject("adminorglayer"));
                entryEntityDyn.set(prefix + "_adminorgfunction", org.getDynamicObject("adminorgfunction"));
                entryEntityDyn.set(prefix + "_companyarea", org.getDynamicObject("companyarea"));
                entryEntityDyn.set(prefix + "_city", org.getDynamicObject("city"));
                entryEntityDyn.set(prefix + "_workplace", org.getDynamicObject("workplace"));
                entryEntityDyn.set(prefix + "_parentorg", org.getDynamicObject("parentorg"));
                // The long name is looked up by parentorg.id as of the bill's modifytime.
                entryEntityDyn.set(prefix + "_parentorg_name", OrgBatchBillHelper.getOrgLongName(org.getLong("parentorg.id"), modifyTime, null));
                entryEntityDyn.set(prefix + "_changescene", HRDyObjectPropUtil.getIdLongObject(org.getDynamicObject("changescene")));
                entryEntityDyn.set(prefix + "_changereason", HRDyObjectPropUtil.getIdLongObject(org.getDynamicObject("changereason")));
                entryEntityDyn.set(prefix + "_changedescription", org.getString("changedescription"));
                // The organization is taken from the bill rather than from the returned object.
                entryEntityDyn.set(prefix + "_org", getModel().getDataEntity().getDynamicObject("org"));
                entryEntityDyn.set(prefix + "_safelevel", org.getDynamicObject("safelevel"));
                entryEntityDyn.set(prefix + "_safetype", org.getDynamicObject("safetype"));
                DataEntityPropertyCollection properties = entryEntityDyn.getDataEntityType().getProperties();
                for (IDataEntityProperty property : properties) {
                    if (PatternUtil.isExProperty(property.getName())) {
                        // substring(prefix.length() + 1) strips "parent_", so the grid field
                        // parent_xyz is filled from the object's xyz property.
                        entryEntityDyn.set(property.getName(), org.get(property.getName().substring(prefix.length() + 1)));
                    }
                }
            } else {
                // Values follow getTableVsByPrefix("parent"). oriparentorg_name is the long name
                // of oriparentorg, followed by the new parent and its name.
                List<Object> values = new ArrayList<>(Arrays.asList(org.getLong("id"),
                        HRDyObjectPropUtil.getIdLongObject(org.getDynamicObject("adminorg")),
                        org.getString("number"),
                        org.get("name"),

                        OrgBatchBillHelper.getOrgLongName(org.getLong("oriparentorg.id"), modifyTime, null),

                        HRDyObjectPropUtil.getIdLongObject(org.getDynamicObject("parentorg")),
                        org.get("parentorg_name"),
                        org.get("simplename"),
                        HRDyObjectPropUtil.getIdLongObject(org.getDynamicObject("adminorgtype")),
                        org.getDate("establishmentdate"),
                        HRDyObjectPropUtil.getIdLongObject(org.getDynamicObject("corporateorg")),
                        org.getString("tobedisableflag"),
                        HRDyObjectPropUtil.getIdLongObject(org.getDynamicObject("changescene")),
                        HRDyObjectPropUtil.getIdLongObject(org.getDynamicObject("changereason")),
                        org.get("changedescription"),
                        HRDyObjectPropUtil.getIdLongObject(org.getDynamicObject("adminorglayer")),
                        HRDyObjectPropUtil.getIdLongObject(org.getDynamicObject("adminorgfunction")),
                        HRDyObjectPropUtil.getIdLongObject(org.getDynamicObject("companyarea")),
                        HRDyObjectPropUtil.getIdLongObject(org.getDynamicObject("city")),
                        HRDyObjectPropUtil.getIdLongObject(org.getDynamicObject("workplace")),
                        HRDyObjectPropUtil.getIdLongObject(org.getDynamicObject("org")),
                        HRDyObjectPropUtil.getIdLongObject(org.getDynamicObject("safelevel")),
                        HRDyObjectPropUtil.getIdLongObject(org.getDynamicObject("safetype"))));
                // Extension properties are read from the returned object's own type, which may
                // differ from the grid's properties.
                IDataEntityType dataEntityType = org.getDataEntityType();
                DataEntityPropertyCollection properties = dataEntityType.getProperties();
                for (IDataEntityProperty property : properties) {
                    if (PatternUtil.isExProperty(property.getName())) {
                        // Extension columns are added only while the first new row is built, named
                        // parent_ plus the property name; later rows add values alone, so all
                        // returned objects must have the same extension properties in the same
                        // order.
                        if (!exPropFieldsAdded) {
                            vs.addField(prefix + "_" + property.getName());
                        }
                        Object obj = org.get(property.getName());
                        if (obj instanceof DynamicObject) {
                            values.add(HRDyObjectPropUtil.getIdLongObject((DynamicObject) obj));
                        } else {
                            values.add(obj);
                        }

                    }
                }
                // Set after the first new row so later rows do not add the columns a second time.
                exPropFieldsAdded = true;
                // With no new rows the setter stays empty, and batchCreateNewEntryRow still
                // redraws the grid.
                vs.addRow(values.toArray());

            }
        }
        // 批量创建数据
        batchCreateNewEntryRow(vs, prefix);
    }

    /**
     * Builds the fixed fields for the parent or info grid; parentorg_name is added only for
     * parent, so info gets 22 fields and parent 23.
     */
    private TableValueSetter getTableVsByPrefix(String prefix) {
        TableValueSetter vs = new TableValueSetter();
        vs.addField("id");
        vs.addField(spliceTwoStringByUnderLine(prefix, "adminorg"));
        vs.addField(spliceTwoStringByUnderLine(prefix, "number"));
        vs.addField(spliceTwoStringByUnderLine(prefix, "name"));
        vs.addField(spliceTwoStringByUnderLine(prefix, "oriparentorg_name"));
        vs.addField(spliceTwoStringByUnderLine(prefix, "parentorg"));

        // The parentorg_name column belongs only to the parent grid, so value lists for info must
        // leave it out.
        if (prefix.equals("parent")) {
            vs.addField(spliceTwoStringByUnderLine(prefix, "parentorg_name"));
        }

        vs.addField(spliceTwoStringByUnderLine(prefix, "simplename"));
        vs.addField(spliceTwoStringByUnderLine(prefix, "adminorgtype"));
        vs.addField(spliceTwoStringByUnderLine(prefix, "establishmentdate"));
        vs.addField(spliceTwoStringByUnderLine(prefix, "corporateorg"));
        vs.addField(spliceTwoStringByUnderLine(prefix, "tobedisableflag"));
        vs.addField(spliceTwoStringByUnderLine(prefix, "changescene"));
        vs.addField(spliceTwoStringByUnderLine(prefix, "changereason"));
        vs.addField(spliceTwoStringByUnderLine(prefix, "changedescription"));
        vs.addField(spliceTwoStringByUnderLine(prefix, "adminorglayer"));
        vs.addField(spliceTwoStringByUnderLine(prefix, "adminorgfunction"));
        vs.addField(spliceTwoStringByUnderLine(prefix, "companyarea"));
        vs.addField(spliceTwoStringByUnderLine(prefix, "city"));
        vs.addField(spliceTwoStringByUnderLine(prefix, "workplace"));
        vs.addField(spliceTwoStringByUnderLine(prefix, "org"));
        vs.addField(spliceTwoStringByUnderLine(prefix, "safelevel"));
        vs.addField(spliceTwoStringByUnderLine(prefix, "safetype"));
        return vs;
    }

    /**
     * 更新信息变更页签
     */
    private void updateChartParentToInfoEntry(DynamicObjectCollection dynamicObjects) {
        // Mirrors updateChartParentToParentEntry for rows tagged as info, using 22 fixed fields
        // and no extension columns for new rows.
        String prefix = "info";
        TableValueSetter vs = getTableVsByPrefix(prefix);
        // 获取已有分录
        Map<Long, DynamicObject> parentEntryInfoMap = AdminOrgBatchChgHelper.getEntryInfoMap(getView(), prefix);
        for (DynamicObject org : dynamicObjects) {
            // Only objects tagged as info, including those retagged by checkParentOrgChange, are
            // handled here.
            if (org.getLong("changetype.id") != OrgBatchChgBillConstants.CHANGE_TYPE_INFO) {
                continue;
            }
            // 已存在的分录直接更新
            if (parentEntryInfoMap.containsKey(org.getLong("id"))) {
                // An existing info row is found by the returned object's id and updated in place.
                DynamicObject entryEntityDyn = parentEntryInfoMap.get(org.getLong("id"));

                entryEntityDyn.set(prefix + "_number", org.getString("number"));
                entryEntityDyn.set(prefix + "_name", org.getString("name"));
                entryEntityDyn.set(prefix + "_simplename", org.getLocaleString("simplename"));
                entryEntityDyn.set(prefix + "_establishmentdate", org.getDate("establishmentdate"));
                entryEntityDyn.set(prefix + "_corporateorg", org.getDynamicObject("corporateorg"));
                entryEntityDyn.set(prefix + "_adminorglayer", org.getDynamicObject("adminorglayer"));
                entryEntityDyn.set(prefix + "_adminorgfunction", org.getDynamicObject("adminorgfunction"));
                entryEntityDyn.set(prefix + "_companyarea", org.getDynamicObject("companyarea"));
                entryEntityDyn.set(prefix + "_city", org.getDynamicObject("city"));
                entryEntityDyn.set(prefix + "_workplace", org.getDynamicObject("workplace"));
                entryEntityDyn.set(prefix + "_parentorg", org.getDynamicObject("parentorg"));
                // Needs parentorg to be set; a null parent throws NullPointerException here, and
                // the plain name is stored, not the long name.
                entryEntityDyn.set(prefix + "_oriparentorg_name", org.getDynamicObject("parentorg").getString("name"));
                entryEntityDyn.set(prefix + "_changescene", HRDyObjectPropUtil.getIdLongObject(org.getDynamicObject("changescene")));
                entryEntityDyn.set(prefix + "_changereason", HRDyObjectPropUtil.getIdLongObject(org.getDynamicObject("changereason")));
                entryEntityDyn.set(prefix + "_changedescription", org.getString("changedescription"));
                // The organization id comes from the returned object, unlike the parent grid
                // update, which takes it from the bill.
                entryEntityDyn.set(prefix + "_org", HRDyObjectPropUtil.getIdLongObject(org.getDynamicObject("org")));
                DataEntityPropertyCollection properties = entryEntityDyn.getDataEntityType().getProperties();
                for (IDataEntityProperty property : properties) {
                    if (PatternUtil.isExProperty(property.getName())) {
                        // substring(prefix.length() + 1) strips "info_" to find the property on
                        // the returned object.
                        entryEntityDyn.set(property.getName(), org.get(property.getName().substring(prefix.length() + 1)));
                    }
                }
            } else {
                // These 22 values follow getTableVsByPrefix("info"); oriparentorg_name is the
                // parent's plain name, and no extension values are added.
                vs.addRow(new Object[]{
                        org.getLong("id"),
                        HRDyObjectPropUtil.getIdLongObject(org.getDynamicObject("adminorg")),
                        org.getString("number"),
                        org.get("name"),
                        HRDyObjectPropUtil.getName(org.getDynamicObject("parentorg")),
                        HRDyObjectPropUtil.getIdLongObject(org.getDynamicObject("parentorg")),
                        org.get("simplename"),
                        HRDyObjectPropUtil.getIdLongObject(org.getDynamicObject("adminorgtype")),
                        org.getDate("establishmentdate"),
                        HRDyObjectPropUtil.getIdLongObject(org.getDynamicObject("corporateorg")),
                        org.getString("tobedisableflag"),
                        HRDyObjectPropUtil.getIdLongObject(org.getDynamicObject("changescene")),
                        HRDyObjectPropUtil.getIdLongObject(org.getDynamicObject("changereason")),
                        org.get("changedescription"),
                        HRDyObjectPropUtil.getIdLongObject(org.getDynamicObject("adminorglayer")),
                        HRDyObjectPropUtil.getIdLongObject(org.getDynamicObject("adminorgfunction")),
                        HRDyObjectPropUtil.getIdLongObject(org.getDynamicObject("companyarea")),
                        HRDyObjectPropUtil.getIdLongObject(org.getDynamicObject("city")),
                        HRDyObjectPropUtil.getIdLongObject(org.getDynamicObject("workplace")),
                        HRDyObjectPropUtil.getIdLongObject(org.getDynamicObject("org")),
                        HRDyObjectPropUtil.getIdLongObject(org.getDynamicObject("safelevel")),
                        HRDyObjectPropUtil.getIdLongObject(org.getDynamicObject("safetype")),
                });
            }
        }
        // 批量创建数据
        batchCreateNewEntryRow(vs, prefix);
    }

    /**
     * 信息变更-关闭回调
     */
    private void addOrgInfoEntity(ClosedCallBackEvent closedCallBackEvent) {
        Object returnData = closedCallBackEvent.getReturnData();
        // Updates a matching info row or appends one; closedCallBack has already returned when the
        // data is null.
        saveReturn(returnData, "entryentity_info");
        // 设置页签显示和文字
        AdminOrgBatchChgHelper.setTabPageTextAndVisible("info", getView());
        // 更新新增页签
        updateAddEntryEntity();
        if (returnData != null) {
            // The id is turned into text and then parsed, so a Long or a numeric string both work;
            // for example 2048L becomes "2048" and then 2048.
            AdminOrgMagicHelper.refreshPartOfView(getView(), Collections.singletonList(Long.valueOf(((Map) returnData).get("id").toString())), "info_chg", "update");
        }
    }

    /**
     * 删除异动类型已改变的分录：转为上级变更的从信息变更页签删除，转为信息变更的从上级变更页签删除
     *
     * @param dynamicObjects
     */
    private void deleteHisEntryEntity(DynamicObjectCollection dynamicObjects) {
        // Maps each info row's id to its row index so rows can be deleted by index below.
        DynamicObjectCollection infoDys = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity_info");
        Map<Long, Integer> infoMap = new HashMap<>(infoDys.size());

        for (int i = 0; i < infoDys.size(); i++) {
            // id ， 行数
            infoMap.put(((DynamicObject) infoDys.get(i)).getLong("id"), i);
        }

        DynamicObjectCollection parentDys = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity_parent");
        // Maps each parent-grid row's id to its row index.
        Map<Long, Integer> parentMap = new HashMap<>(infoDys.size());
        for (int i = 0; i < parentDys.size(); i++) {
            parentMap.put(((DynamicObject) parentDys.get(i)).getLong("id"), i);
        }
        // Indices are collected before any delete, so the deletes below work from positions taken
        // beforehand.
        List<Integer> infoDelRows = new ArrayList<>();
        List<Integer> parentDelRows = new ArrayList<>();
        for (DynamicObject orgDy : dynamicObjects) {
            // An info row whose object is now tagged as a parent change is queued for deletion
            // from the info grid.
            if (infoMap.containsKey(orgDy.getLong("id")) && OrgBatchChgBillConstants.CHANGE_TYPE_PARENT.equals(orgDy.getLong("changetype.id"))) {
                infoDelRows.add(infoMap.get(orgDy.getLong("id")));
            }
            // A parent row whose object is now tagged as info is queued for deletion from the
            // parent grid; for example, an id at parent row 2 retagged as info queues index 2.
            if (parentMap.containsKey(orgDy.getLong("id")) && OrgBatchChgBillConstants.CHANGE_TYPE_INFO.equals(orgDy.getLong("changetype.id"))) {
                parentDelRows.add(parentMap.get(orgDy.getLong("id")));
            }
        }
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        // Both deletions run inside one init bracket, and each grid is only touched when it has
        // rows to remove.
        if (infoDelRows.size() > 0) {
            // 删除分录
            int[] infoArr = infoDelRows.stream().mapToInt(Integer::valueOf).toArray();
            model.deleteEntryRows("entryentity_info", infoArr);
        }
        if (parentDelRows.size() > 0) {
            // 删除分录
            int[] parentArr = parentDelRows.stream().mapToInt(Integer::valueOf).toArray();
            model.deleteEntryRows("entryentity_parent", parentArr);
        }
        model.endInit();
        // 刷新视图
        this.getView().updateView("entryentity_info");
        // Both grids are redrawn even when nothing was deleted.
        this.getView().updateView("entryentity_parent");
    }

}
