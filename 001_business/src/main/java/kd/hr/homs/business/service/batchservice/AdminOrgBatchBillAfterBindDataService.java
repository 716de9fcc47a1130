/*
 * After the form binds a batch administrative-organization change bill, rebuilds the form from
 * that bill's saved homs_batchorgentity rows. It makes sure the bill has an id, applies
 * status-based view rules, empties every entry grid, and refills each grid by change type through
 * TableValueSetter batches. In each batch the field list and the value list must name the same
 * prefixed fields. Merge and split rows are also folded into one grid row per target or source
 * organization, and parent-organization long names are fetched once and shared by the value
 * setters. A page-cache value remembers the reference organization, so a later bind with a
 * different one deletes the saved rows and the organizations they added.
 */
package kd.hr.homs.business.service.batchservice;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.FieldTip;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.servicehelper.OrgBatchBillHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.enums.EntryEntityEnum;
import kd.hr.homs.business.service.helper.AdminOrgBatchChgHelper;
import kd.hr.homs.business.service.orgbatch.strategy.AdminOrgBatchViewStrategyContext;
import kd.hr.homs.business.service.utils.OrgChgUtil;
import kd.hr.homs.business.service.utils.PatternUtil;
import kd.hr.homs.business.service.validcommon.BillEntryHelperEnum;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;

public class AdminOrgBatchBillAfterBindDataService extends AdminOrgBatchBillBaseService {

    public AdminOrgBatchBillAfterBindDataService(IFormView view) {
        super(view);
    }

    private static String SELECT_ENTRY_FIELDE = "id, number, adminorg, name, simplename, adminorgtype, parentorg, oriparentorg, " +
            "establishmentdate, changescene, changetype, changereason, corporateorg, changedescription, adminorglayer," +
            " adminorgfunction, companyarea, city, workplace, tobedisableflag,org, safetype,safelevel, " +
            "beforemergeorgid, aftermergeorgid , beforesplitorgid, aftersplitorgid, mergesplitstatus";

    @SuppressWarnings("serial")
    private static Map<String, String> entryType2PropertyNameOlyKeyCombine = new HashMap<String, String>() {
        {
            put("entryentity_merge", "aftermergeorgid");
            put("entryentity_split", "beforesplitorgid");
        }
    };

    @SuppressWarnings("serial")
    private static Map<String, String> entryType2PropertyName = new HashMap<String, String>() {
        {
            put("entryentity_merge", "beforemergeorgid");
            put("entryentity_split", "aftersplitorgid");
        }
    };

    @SuppressWarnings("serial")
    private static Map<String, String> entryType2MultiProperty = new HashMap<String, String>() {
        {
            put("entryentity_merge", "to_merge_org");
            put("entryentity_split", "split_target_org");
        }
    };

    /**
     * merge分录字段
     */
    @SuppressWarnings("serial")
    private static List<String> mergeFiled = new ArrayList<String>() {
        {
            // Order must match the value list built in showEntry: collected ids, grouping org id,
            // scene, reason, description, then the grouping org id again as the origin id.
            add("to_merge_org");
            add("merge_target_org");
            add("merge_changescene");
            add("merge_changereason");
            add("merge_changedescription");
            add("merge_origin_id");
        }
    };

    /**
     * split分录字段
     */
    @SuppressWarnings("serial")
    private static List<String> splitFiled = new ArrayList<String>() {
        {
            // Same positional rule as the merge list: the collected ids go to split_target_org and
            // the grouping (source) org id goes to to_split_org and split_origin_id.
            add("split_target_org");
            add("to_split_org");
            add("split_changescene");
            add("split_changereason");
            add("split_changedescription");
            add("split_origin_id");
        }
    };

    /**
     * 合并和拆分分录对应的字段
     */
    @SuppressWarnings("serial")
    private static Map<String, List<String>> entryType2FiledName = new HashMap<String, List<String>>() {
        {
            // Lets showEntry pick the positional field list by grid key.
            put("entryentity_merge", mergeFiled);
            put("entryentity_split", splitFiled);
        }
    };

    /**
     * Step order matters: the id must exist before status and rows are queried by it, and grids
     * are emptied before refilling so rows are not doubled. setDataChanged(false) runs last, so
     * everything the steps wrote into the model counts as no user change.
     */
    public void afterBindData(EventObject e) {
        //bill的id不作为界面显示，但为了做数据控制，需要生成一个billId
        genBillIdIfNotExist();
        //根据单据状态控制表单界面元素的可见或可以编辑：1.流程界面的控制 2.有处理操作界面的控制 3.正常流转界面的控制
        handleViewElement();
        //初始化前，先清空分录
        deleteAllEntryData();
        //更新表格view
        updateAllChangeSceneEntry();
        //更新表格的名称
        updateAllTabPageText();
        fixColumn();
        pageShowDetail();
        deleteAddEntryIfChangeOrg();
        changeOrgFiledTip();
        // Clears the changed flag after all the model writes above.
        getModel().setDataChanged(false);
    }

    /**
     * 修改机构后，提示
     */
    private void changeOrgFiledTip() {
        // Marks the org field with a success tip on every bind.
        FieldTip orgTip = new FieldTip();
        orgTip.setFieldKey("org");
        orgTip.setSuccess(true);
        this.getView().showFieldTip(orgTip);
    }

    /**
     * 触发机构改变，删除所有的数据
     */
    private void deleteAddEntryIfChangeOrg() {
        // orgCache holds the reference org id seen at an earlier bind, as a string, and is kept in
        // the page cache between binds.
        String orgCache = this.getView().getPageCache().get("orgCache");
        Object org = this.getModel().getValue("org");
        //判断是否改变基准组织
        if (Objects.isNull(orgCache)){
            if (Objects.nonNull(org)){
                DynamicObject dy = (DynamicObject) org;
                this.getView().getPageCache().put("orgCache",dy.getLong("id")+"");
            }
        } else {
            //判断有数据才需要判断
            if (Objects.nonNull(org)){
                DynamicObject dy = (DynamicObject) org;
                String newId = dy.getLong("id")+"";
                // Both sides are string forms of the long id, so equal ids mean the org did not
                // change.
                if (orgCache.equals(newId)){
                    //没有改变
                }else {
                    long billId = this.getModel().getDataEntity().getLong("id");
                    HRBaseServiceHelper orgChgBillEntryHelper = new HRBaseServiceHelper(
                            "homs_batchorgentity");
                    QFilter billIdFilter = new QFilter("billid", "=", billId);
                    // The query must run before the delete, because the ADD rows' org ids are
                    // still needed once the rows are gone.
                    DynamicObject[] orgChgBillEntryDynArr = orgChgBillEntryHelper
                            .query("id, number, changetype,adminorg", new QFilter[]{billIdFilter});
                    orgChgBillEntryHelper.deleteByFilter(new QFilter[]{billIdFilter});
                    // Only rows whose change type is ADD carry organizations to remove through
                    // delAddMaster.
                    List<Long> addOrgIdList = Arrays.stream(orgChgBillEntryDynArr)
                            .filter(dyn -> (dyn.getLong("changetype.id") == OrgBatchChgBillConstants.CHANGE_TYPE_ADD))
                            .map(dyn -> (dyn.getLong("adminorg.id"))).collect(Collectors.toList());
                    // The cache is updated before the early return, so a switch with no ADD rows
                    // is still recorded.
                    this.getView().getPageCache().put("orgCache",newId);
                    AdminOrgBatchBillAfterBindDataService.this.getView()
                            .setVisible(Boolean.TRUE, "noentrydata_flex");
                    if(addOrgIdList.size()==0){
                        return;
                    }
                    AdminOrgBatchChgHelper.delAddMaster(addOrgIdList);
                }
            }
        }
    }

    /**
     * 如果billId未生成，则重新生成一个billId
     */
    private void genBillIdIfNotExist() {
        long billId = this.getModel().getDataEntity().getLong("id");
        // 0 means the bill has never had an id; a new long id is written into the model so later
        // queries by billid and the saved rows share one key.
        if (billId == 0L) {
            billId = ORM.create().genLongId("homs_orgbatchchgbill");
            this.getModel().setValue("id", billId);
        }
    }

    /**
     * 根据单据状态控制表单界面元素的可见或可以编辑：1.流程界面的控制 2.有处理操作界面的控制 3.正常流转界面的控制
     */
    private void handleViewElement() {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(
                "homs_orgbatchchgbill");
        DynamicObject dynamicObject = serviceHelper.queryOne("billstatus", new QFilter("id", "=",
                this.getModel().getDataEntity().getLong("id")));
        // A saved bill's stored status wins; an unsaved bill has no stored row, so the status held
        // in the model is used.
        String billStatus = dynamicObject != null ? dynamicObject.getString("billstatus")
                : this.getModel().getDataEntity().getString("billstatus");
        AdminOrgBatchViewStrategyContext.handleViewElementByAuditStatus(billStatus, this.getView());
    }

    /**
     * 删除所有分录，在repaint前，先将分录的数据都删除
     */
    private void deleteAllEntryData() {
        // Empties every grid listed in BillEntryHelperEnum, whether or not the bill has rows for
        // it.
        Arrays.stream(BillEntryHelperEnum.values())
                .forEach(entryEum -> this.getModel().deleteEntryData(entryEum.getEntryName()));
    }

    /**
     * 更新表格，根据单据中分录的类型：将数据批量插入页面数据模型，更新单据视图
     */
    private void updateAllChangeSceneEntry() {
        //1、获取单据Id
        Long billId = this.getModel().getDataEntity().getLong("id");

        //2、基于单据id，查询所有的homs_batchorgentity数据
        HRBaseServiceHelper batchOrgEntityHelper = new HRBaseServiceHelper(
                "homs_batchorgentity");
        QFilter billIdFilter = new QFilter("billid", "=", billId);
        DynamicObject[] batchOrgEntryEntityDynArr = batchOrgEntityHelper.loadDynamicObjectArray(new QFilter[]{billIdFilter});

        // Sorting by sequence matters because groupingBy keeps encounter order within each list,
        // so rows of one change type reach their grid in sequence order.
        Arrays.sort(batchOrgEntryEntityDynArr, Comparator.comparingLong(dyn -> dyn.getLong("sequence")));
        // Merge and split grids are filled from these rows, and the same rows are also passed on
        // to the per-change-type grids below.
        showMergeAndSplitEntry(batchOrgEntryEntityDynArr);

        //3、查询所有批量变更单的机构的id-->longname,数据缓存
        Map<Long, String> orgId4LongNameMap = getOrgBoId4LongNameMap(batchOrgEntryEntityDynArr);

        //4、根据实体的类型，判断需要显示的单据内哪些页签(tabpage)
        Map<Long, List<DynamicObject>> changeTypeForBillDynMap = setTabApVisibleAndReturnChangeSceneColl(batchOrgEntryEntityDynArr);

        //5、遍历单据实体数据，批量插入基础entryEntity
        for (Map.Entry<Long, List<DynamicObject>> longListEntry : changeTypeForBillDynMap.entrySet()) {
            //5.1、基于变更类型，获取单据entryeneity分录名称
            Long changeTypeId = longListEntry.getKey();
            List<DynamicObject> entryEntityDynList = longListEntry.getValue();
            // The change type id decides the target grid, its field prefix and its base field
            // list.
            String entryEntity = EntryEntityEnum.getEntryKeyByChangeTypeIdWithExt(changeTypeId);
            //5.2、基于变更类型，获取单据分录的前缀
            String prefix = BillEntryHelperEnum.getPrefixByChangeTypeIdWithExt(changeTypeId);
            //5.3、基于变更类型，获取单据分录的字段
            List<String> entryFields = BillEntryHelperEnum.getEntryListByChangeTypeWithExt(changeTypeId);

            // The grid's row type supplies the property list used to find extension fields.
            DynamicObjectCollection dynamicObjectCollection = this.getModel().getDataEntity(true)
                    .getDynamicObjectCollection(entryEntity);
            DynamicObjectType dynamicObjectType = dynamicObjectCollection.getDynamicObjectType();
            DataEntityPropertyCollection properties = dynamicObjectType.getProperties();
            TableValueSetter tableValueSetter = new TableValueSetter();

            //插入分录之前，set批量field
            setTableValueSetterField(prefix, entryFields, tableValueSetter, properties);
            //插入分录之前，set批量value
            setTableValueSetterValue(prefix, entryFields, tableValueSetter, properties, entryEntityDynList, orgId4LongNameMap);

            //删除所有的分录之后，将所有的数据都添加到单据中
            batchCreateNewEntryRow(tableValueSetter, entryEntity);
        }
        // The empty-data panel is hidden only when the bill has at least one row.
        if (batchOrgEntryEntityDynArr.length > 0) {
            this.getView().setVisible(Boolean.FALSE, "noentrydata_flex");
        }
    }

    private void showMergeAndSplitEntry(DynamicObject[] batchOrgEntryEntityDynArr) {
        // Rows of other change types are ignored here; a missing group gives null, which showEntry
        // treats as nothing to show.
        Map<Long, List<DynamicObject>> byChangeType = Arrays.stream(batchOrgEntryEntityDynArr)
                .collect(Collectors.groupingBy(entry -> entry.getLong("changetype.id")));
        List<DynamicObject> mergeDynamicObjects = byChangeType.get(OrgBatchChgBillConstants.CHANGE_TYPE_MERGE);
        List<DynamicObject> splitDynamicObjects = byChangeType.get(OrgBatchChgBillConstants.CHANGE_TYPE_SPLIT);
        showEntry(mergeDynamicObjects,"entryentity_merge");
        showEntry(splitDynamicObjects,"entryentity_split");
    }

    /**
     * 合并和拆分的浏览展示
     */
    private void showEntry(List<DynamicObject> mergeDynamicObjects, String entryType) {
        // A null or empty list leaves the grid untouched.
        if (mergeDynamicObjects != null && mergeDynamicObjects.size() > 0) {
            // 批量插入
            TableValueSetter tableSetter = getTableValueSetter(entryType.substring(entryType.indexOf("_") + 1));
            // The key is the change type id, an underscore, then the grouping org id; e.g. type 5
            // with aftermergeorgid 1001 gives 5_1001. Grid rows follow the map's iteration order,
            // not the sequence.
            Map<String, List<DynamicObject>> aftermergeorgid = mergeDynamicObjects.stream().collect(
                    Collectors.groupingBy(dy -> dy.getLong("changetype.id") + "_" + dy.getLong(entryType2PropertyNameOlyKeyCombine.get(entryType))));
            // index counts grid rows actually built; skipped groups do not use one.
            int index = 0;
            for (Map.Entry<String, List<DynamicObject>> entry : aftermergeorgid.entrySet()) {
                List<DynamicObject> value = entry.getValue();
                String key = entry.getKey();
                // 过滤出target_org id 不为0的数据
                List<DynamicObject> beforemergeorgid = value.stream().filter(dy -> dy.getLong(entryType2PropertyName.get(entryType)) != 0).collect(Collectors.toList());
                if (beforemergeorgid.size() <= 0) {
                    continue;
                }
                // 多选基础资料类型字段，需要手动收集target_org id
                MulBasedataProp basedataProp = (MulBasedataProp) ((EntryProp) this.getModel().getDataEntityType().getProperty(entryType))
                        .getDynamicCollectionItemPropertyType().getProperty(entryType2MultiProperty.get(entryType));
                DynamicObjectCollection entireProcessCollection = new DynamicObjectCollection();
                beforemergeorgid.forEach(cooOrgId -> {
                    DynamicObject dy = new DynamicObject(basedataProp.getDynamicCollectionItemPropertyType());
                    // Each item holds one referenced org id in fbasedataid_id; in the example the
                    // collection holds 11 and 12.
                    dy.set("fbasedataid_id", cooOrgId.getLong(entryType2PropertyName.get(entryType)));
                    entireProcessCollection.add(dy);
                });
                // Text after the first underscore is the grouping org id, e.g. 5_1001 gives 1001,
                // which fills both the target and origin fields.
                Long targetOrgId = Long.valueOf(key.substring(key.indexOf("_") + 1));
                // Scene, reason and description come only from the first kept row of the group.
                // Position i here must line up with position i of the field list.
                List<Object> valueList = Arrays.asList(entireProcessCollection, targetOrgId, beforemergeorgid.get(0).getLong("changescene.id"),
                        beforemergeorgid.get(0).getLong("changereason.id"), beforemergeorgid.get(0).get("changedescription"), targetOrgId);
                List<String> fields = entryType2FiledName.get(entryType);
                for (int idx = 0; idx < fields.size(); idx++) {
                    // Each value is set by field name at the current grid row index.
                    tableSetter.set(fields.get(idx), valueList.get(idx), index);
                }
                index++;
            }
            // Writes to the grid only when at least one grid row was built.
            if (index != 0) {
                //通过端插数据进行初始化，取消视图监听，目的是不触发脏标
                AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
                model.beginInit();
                model.batchCreateNewEntryRow(entryType, tableSetter);
                //启用视图监听和触发模型数据变更事件。endInit方法会自动设置random。
                model.endInit();
                this.getView().updateView(entryType);
            }
        }
    }

    /**
     * 获取合并和拆分的批量导入
     */
    private TableValueSetter getTableValueSetter(String setterType) {
        TableValueSetter tableSetter = new TableValueSetter();
        // Registers the six grid fields for merge or split; any other type returns a setter with
        // no fields.
        switch (setterType){
            case "merge":
                tableSetter.addField("to_merge_org");
                tableSetter.addField("merge_target_org");
                tableSetter.addField("merge_changescene");
                tableSetter.addField("merge_changereason");
                tableSetter.addField("merge_changedescription");
                tableSetter.addField("merge_origin_id");
                break;
            case "split":
                tableSetter.addField("to_split_org");
                tableSetter.addField("split_target_org");
                tableSetter.addField("split_changescene");
                tableSetter.addField("split_changereason");
                tableSetter.addField("split_changedescription");
                tableSetter.addField("split_origin_id");
                break;
            default:
                break;
        }
        return tableSetter;
    }

    /**
     * 如果单据中实体中无数据，所有的页签都不可见,否则：1.设置页签可见 2.返回不同变更页签的数据
     */
    private Map<Long, List<DynamicObject>> setTabApVisibleAndReturnChangeSceneColl(DynamicObject[] batchOrgEntryEntityDynArr) {
        // Without rows, all six change tabs are hidden so no empty tab is shown.
        if (HRArrayUtils.isEmpty(batchOrgEntryEntityDynArr)) {
            this.getView().setVisible(Boolean.FALSE, "tabpageap_add");
            this.getView().setVisible(Boolean.FALSE, "tabpageap_parent");
            this.getView().setVisible(Boolean.FALSE, "tabpageap_info");
            this.getView().setVisible(Boolean.FALSE, "tabpageap_disable");
            this.getView().setVisible(Boolean.FALSE, "tabpageap_merge");
            this.getView().setVisible(Boolean.FALSE, "tabpageap_split");
            return Maps.newHashMap();
        }

        // With rows, only the tabs of change types present are touched.
        return setVisibleByChangeScene(batchOrgEntryEntityDynArr);

    }

    /**
     * 批量插入分录之前，必须填入所有分录的字段：所有的基础字段+扩展字段
     */
    private void setTableValueSetterField(String prefix, List<String> entryFields, TableValueSetter tableValueSetter,
                                          DataEntityPropertyCollection properties) {
        //如果没有界面分录的前缀，无法set批量
        if (HRStringUtils.isEmpty(prefix)) {
            // With an empty prefix no field is registered, and batchCreateNewEntryRow then skips
            // this grid.
            return;
        }

        //设置基础字段
        if (!CollectionUtils.isEmpty(entryFields)) {
            entryFields.forEach(entryField -> {
                //需要考虑基础字段和扩展字段的字段拼接：基础字段肯定是单据以变更类型前缀_控件id，但是扩展字段不用
                if ("id".equals(entryField)) {
                    tableValueSetter.addField(entryField);
                } else {
                    tableValueSetter.addField(spliceTwoStringByUnderLine(prefix, entryField));
                }
            });
        }
        //新增页签的add_adminorg需要单独设置
        if (prefix.equals("add")) {
            // add_adminorg is registered here in addition to the field list; the value method uses
            // the same prefix check to fill it.
            tableValueSetter.addField(spliceTwoStringByUnderLine(prefix, "adminorg"));
        }

        //设置扩展字段
        for (IDataEntityProperty property : properties) {
            // Extension properties of the row type are registered under their own full name, with
            // no prefix added here.
            if (PatternUtil.isExProperty(property.getName())) {
                tableValueSetter.addField(property.getName());
            }
        }
    }

    /**
     * 批量插入分录之前，必须填入所有分录的value：所有的基础字段+扩展字段
     */
    private void setTableValueSetterValue(String prefix, List<String> entryFields, TableValueSetter tableValueSetter,
                                          DataEntityPropertyCollection properties, List<DynamicObject> entryEntityDynList
            , Map<Long, String> orgId4LongNameMap) {
        //如果没有界面分录的前缀，无法set批量
        if (HRStringUtils.isEmpty(prefix)) {
            return;
        }

        // Index i is both the source row and the grid row, so grid rows keep the list's sequence
        // order.
        for (int i = 0; i < entryEntityDynList.size(); i++) {
            //设置基础字段
            if (!CollectionUtils.isEmpty(entryFields)) {
                for (String entryField : entryFields) {
                    switch (entryField) {
                        case "id":
                            tableValueSetter.set("id", entryEntityDynList.get(i).get("id"), i);
                            break;
                        // Shows the current parent's long name from the shared map, looked up by
                        // the parent org id.
                        case "parentorg_name":
                            //单据表示：现上级
                            tableValueSetter.set(spliceTwoStringByUnderLine(prefix, entryField),
                                    orgId4LongNameMap.get(HRDyObjectPropUtil.getIdLongObject(entryEntityDynList.get(i).getDynamicObject("parentorg"))), i);
                            break;
                        case "oriparentorg_name":
                            //单据表示：原上级
                            if ("parent".equals(prefix)) {
                                tableValueSetter.set(spliceTwoStringByUnderLine(prefix, entryField),
                                        orgId4LongNameMap.get(HRDyObjectPropUtil.getIdLongObject(entryEntityDynList.get(i).getDynamicObject("oriparentorg"))), i);
                            } else {
                                tableValueSetter.set(spliceTwoStringByUnderLine(prefix, entryField),
                                        orgId4LongNameMap.get(HRDyObjectPropUtil.getIdLongObject(entryEntityDynList.get(i).getDynamicObject("parentorg"))), i);
                            }
                            break;
                        default:
                            // Other fields are read from the row by their unprefixed name;
                            // referenced objects are reduced to their id by getValue.
                            tableValueSetter.set(spliceTwoStringByUnderLine(prefix, entryField),
                                    getValue(entryEntityDynList.get(i).get(entryField)), i);
                    }
                }
            }

            //新增页签的add_adminorg需要单独设置
            if (prefix.equals("add")) {
                // The add grid gets the organization id of the row itself.
                tableValueSetter.set(spliceTwoStringByUnderLine(prefix, "adminorg"),
                        entryEntityDynList.get(i).getLong("adminorg.id"), i);
            }
            //设置扩展字段
            for (IDataEntityProperty property : properties) {
                if (PatternUtil.isExProperty(property.getName())) {
                    // The source field is the property name with its first prefix.length()+1
                    // characters cut, e.g. prefix add and property add_exfield read exfield.
                    tableValueSetter.set(property.getName(),
                            getValue(entryEntityDynList.get(i).get(property.getName().substring(prefix.length() + 1))), i);
                }
            }

        }
    }

    /**
     * 基于所有变更类型的数据，查询新旧上级组织，缓存
     */
    private Map<Long, String> getOrgBoId4LongNameMap(DynamicObject[] batchOrgEntryEntityDynArr) {
        //将旧、新上级的id存在set中
        Set<Long> idSet = getId2BoIdForParentOrgMap(batchOrgEntryEntityDynArr);
        //按单据修改时间查询长名称
        Date modifyTime = OrgChgUtil.getView(this.getView()).getModel().getDataEntity().getDate("modifytime");
        return OrgBatchBillHelper.getOrgLongNameByFid(idSet, modifyTime, null);
    }

    /**
     * 将旧、新上级的id存在set中
     */
    private Set<Long> getId2BoIdForParentOrgMap(DynamicObject[] batchOrgEntryEntityDynList) {
        // Each row adds at most two ids, hence the expected size; the set drops duplicates, e.g.
        // ten rows under one parent give one id.
        Set<Long> idSet = Sets.newHashSetWithExpectedSize(2 * batchOrgEntryEntityDynList.length);
        for (DynamicObject batchOrgEntryEntityDyn : batchOrgEntryEntityDynList) {
            // Missing parents are skipped so no id is looked up for them.
            if (Objects.nonNull(batchOrgEntryEntityDyn.getDynamicObject("parentorg"))) {
                idSet.add(batchOrgEntryEntityDyn.getLong("parentorg.id"));
            }
            if (Objects.nonNull(batchOrgEntryEntityDyn.getDynamicObject("oriparentorg"))) {
                idSet.add(batchOrgEntryEntityDyn.getLong("oriparentorg.id"));
            }
        }
        return idSet;
    }

    /**
     * 单据分录字段的拼接
     */
    private String spliceTwoStringByUnderLine(String oneString, String otherString) {
        // e.g. add and adminorg give add_adminorg.
        return oneString + "_" + otherString;
    }

    private Object getValue(Object object) {
        // Reference values become their id, the form the grid fields are filled with; any other
        // value passes unchanged.
        if (object instanceof DynamicObject) {
            return ((DynamicObject) object).get("id");
        }
        return object;
    }

    /**
     * 根据变更类型控制变更页签是否可见，并返回以changetype分组的Map
     */
    private Map<Long, List<DynamicObject>> setVisibleByChangeScene(DynamicObject[] batchOrgEntryEntityDyns) {
        //1.将homs_batchorgentity实体中数据以changetype字段分组
        Map<Long, List<DynamicObject>> changeTypeForBillDynMap = Arrays.stream(batchOrgEntryEntityDyns)
                .collect(Collectors.groupingBy(dyn -> dyn.getLong("changetype.id")));

        //2.根据变更类型，设置单据界面中不同变更类型的可见
        for (Map.Entry<Long, List<DynamicObject>> entry : changeTypeForBillDynMap.entrySet()) {
            Long changeScene = entry.getKey();
            List<DynamicObject> entryEntityList = entry.getValue();
            boolean visibleFlag = entryEntityList != null && entryEntityList.size() > 0;
            this.getView().setVisible(visibleFlag, getTabPageApFlagByChangeScene(changeScene));
        }

        return changeTypeForBillDynMap;
    }

    /**
     * 不同变更类型，根据不同变更页签值的控制
     */
    private String getTabPageApFlagByChangeScene(long changeScene) {
        // The long is compared with each constant by equals; a value matching none of the first
        // five falls through to the split tab.
        if (OrgBatchChgBillConstants.CHANGE_SCENE_ADD.equals(changeScene)) {
            return "tabpageap_add";
        } else if (OrgBatchChgBillConstants.CHANGE_SCENE_PARENT.equals(changeScene)) {
            return "tabpageap_parent";
        } else if (OrgBatchChgBillConstants.CHANGE_SCENE_INFO.equals(changeScene)) {
            return "tabpageap_info";
        } else if (OrgBatchChgBillConstants.CHANGE_SCENE_DISABLE.equals(changeScene)) {
            return "tabpageap_disable";
        } else if (OrgBatchChgBillConstants.CHANGE_SCENE_MERGE.equals(changeScene)) {
            return "tabpageap_merge";
        } else {
            return "tabpageap_split";
        }
    }

    /**
     * 更新表格view
     */
    private void batchCreateNewEntryRow(TableValueSetter tableValueSetter, String entryEntity) {
        // Skipped when no field was registered, e.g. for an empty prefix.
        if (CollectionUtils.isEmpty(tableValueSetter.getFields())) {
            return;
        }
        //通过端插数据进行初始化，取消视图监听，目的是不触发脏标
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        model.batchCreateNewEntryRow(entryEntity, tableValueSetter);
        //启用视图监听和触发模型数据变更事件。endInit方法会自动设置random。
        model.endInit();

        // Refreshes only the grid that was written.
        this.getView().updateView(entryEntity);
    }

    /**
     * 更新所有页签的名称
     */
    private void updateAllTabPageText() {
        //enum的operateKey
        Set<String> operateKeySet = Arrays.stream(BillEntryHelperEnum.values()).map(BillEntryHelperEnum::getOperateKey).collect(Collectors.toSet());
        //设置页签的名称和可见性
        operateKeySet.forEach(opKey -> AdminOrgBatchChgHelper.setTabPageTextAndVisible(opKey, this.getView()));
    }

    // 固定行操作列
    private void fixColumn() {
        // The second part of the entry name is the prefix, e.g. entryentity_add gives add. Both
        // operation columns are frozen in every grid; the add grid also freezes number and name,
        // and the others freeze prefix_adminorg, e.g. parent_adminorg.
        BillEntryHelperEnum.getAllEntryName().forEach(entry -> {
            EntryGrid entryGrid = (EntryGrid) this.getView().getControl(entry);
            String prefix = entry.split("_")[1];
            entryGrid.setColumnProperty("operationcolumnap_" + prefix, "isFixed", true);
            entryGrid.setColumnProperty("operationdetail_" + prefix, "isFixed", true);
            if (HRStringUtils.equals(prefix, "add")) {
                entryGrid.setColumnProperty("add_number", "isFixed", true);
                entryGrid.setColumnProperty("add_name", "isFixed", true);
            } else {
                entryGrid.setColumnProperty(prefix + "_adminorg", "isFixed", true);
            }
        });
    }

    private void pageShowDetail() {
        String billStatus = this.getModel().getDataEntity().getString("billstatus");
        IFormView parentView = this.getView().getParentView();
        // Status A, or a parent view whose entity id contains wf_, switches the view to edit and
        // collapses the right panel of splitcontainerap.
        if("A".equals(billStatus)
                || (parentView != null && parentView.getEntityId().contains("wf_"))){
            this.getView().setStatus(OperationStatus.EDIT);
            SplitContainer splitContainer = (SplitContainer)this.getView().getControl("splitcontainerap");
            splitContainer.hidePanel(SplitDirection.right, true);
        }

    }
}
