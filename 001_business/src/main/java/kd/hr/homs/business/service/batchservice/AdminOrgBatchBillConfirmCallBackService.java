/*
 * Handles the user's answer to confirmation boxes on a batch administrative-organization change
 * bill form. It branches on the callback id: save then submit-and-effect, delete one or several
 * entry rows, clear the bill on close, undo an adjustment, restore an org type, or restore
 * merge/split target orgs. Most branches change the form's data model and the homs_batchorgentity
 * store together, then refresh tab captions and views. State written before the box opened is read
 * back from the page cache (orgOld, isList, undo_adjustment_* keys) or from the event's custom
 * value. After the branch, the change-org and disable-org handlers run, unless the branch returned
 * early.
 */
package kd.hr.homs.business.service.batchservice;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.operation.OperationServiceImpl;
import kd.hr.haos.business.servicehelper.OrgBatchBillHelper;
import kd.hr.haos.business.util.BaseDataHelper;
import kd.hr.haos.common.constants.structproject.StructProjectConstants;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.helper.AdminOrgBatchChartBaseHelper;
import kd.hr.homs.business.service.helper.AdminOrgBatchChgHelper;
import kd.hr.homs.business.service.helper.AdminOrgMagicHelper;
import kd.hr.homs.business.service.utils.OrgChgUtil;
import kd.hr.homs.business.service.validcommon.BillEntryHelperEnum;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;

/**
 * 确认框回调
 *
 */
public class AdminOrgBatchBillConfirmCallBackService extends AdminOrgBatchBillBaseService {

    /**
     * Logger used by the undo-adjustment transaction to record the ids it deletes and any failure.
     */
    private static final Log LOGGER = LogFactory.getLog(AdminOrgBatchBillConfirmCallBackService.class);

    /**
     * Links each disable-with-person confirmation id to the operation key that is invoked again
     * once the user answers Yes; see disableOrgConfirm.
     */
    private static final Map<String, String> ALLOW_DISABLE_OPERATE_MAP = new HashMap<String, String>() {{
        put("allowDisableSaveWithPerson", "save");
        put("allowDisableSubmitWithPerson", "donothing_submit");
        put("allowDisableSubmitEffectWithPerson", "donothing_submiteffect");
    }};
    
    /**
     * The view is handed to the base service, which supplies getView() and getModel() for every
     * method here.
     */
    public AdminOrgBatchBillConfirmCallBackService(IFormView view) {
        super(view);
    }

    /**
     * Single entry point for closed message boxes. Branches that return (row deletes, close_bill
     * cancel, del_unit_org, rows failing validation) skip the trailing changeOrgConfirm and
     * disableOrgConfirm calls; all other paths reach them.
     */
    public void confirmCallBack(MessageBoxClosedEvent event) {
        String callBackId = event.getCallBackId();
        // Only a Yes on effect_confirm continues; any other result skips every branch and goes to
        // the trailing handlers.
        if ("effect_confirm".equals(callBackId) && event.getResult() == MessageBoxResult.Yes) {

            OperationServiceImpl opImpl = new OperationServiceImpl();
            OperateOption operateOption = OperateOption.create();
            // 忽略校验
            operateOption.setVariableValue("ignoreValidation", "true");
            // The operation API takes an array; the same one-element array is passed to both
            // save_new and submiteffect, so the effect step works on the entity just saved.
            DynamicObject[] dyns = new DynamicObject[1];
            dyns[0] = getView().getModel().getDataEntity(true);
            getModel().getDataEntity().getDynamicObjectCollection("entryentity_all");
            // The save carries donothing_submiteffect as its operateKey variable; the submiteffect
            // call below gets its own option with only ignoreValidation set.
            operateOption.setVariableValue("operateKey", "donothing_submiteffect");
            OperationResult saveOperationResult = opImpl.localInvokeOperation("save_new", dyns, operateOption);
            // Attachments are saved and submiteffect is run only after save_new succeeds; a
            // failure at either step shows its operation result and stops the chain.
            if (saveOperationResult.isSuccess()) {
                AdminOrgBatchChgHelper.saveAttachment(getView());
                OperateOption effectOperateOption = OperateOption.create();
                effectOperateOption.setVariableValue("ignoreValidation", "true");
                OperationResult submitEffctOperationResult = opImpl.localInvokeOperation("submiteffect", dyns, effectOperateOption);
                if (submitEffctOperationResult.isSuccess()) {
                    getView().showSuccessNotification(ResManager.loadKDString("提交并生效成功。", "AdminOrgBatchBillConfirmCallBackService_0", "odc-homs-business", new Object[0]));
                    // On success both this view and its parent are refreshed and the model is
                    // marked unchanged.
                    getView().updateView();
                    getView().getParentView().updateView();
                    getModel().setDataChanged(false);
                } else {
                    getView().showOperationResult(submitEffctOperationResult);
                }
            } else {
                getView().showOperationResult(saveOperationResult);
            }
        } else if (callBackId.startsWith("del_row_")) {

            // Only Cancel aborts; any other result deletes the row.
            if (event.getResult() == MessageBoxResult.Cancel) {
                return;
            }
            String postFix = callBackId.substring(8);

            String entryEntityName = this.spliceTwoStringByUnderLine("entryentity", postFix);
            EntryGrid strategyEntryGrid = getView().getControl(entryEntityName);
            // The row removed is the grid's focus row, not its selection.
            int row = strategyEntryGrid.getEntryState().getFocusRow();
            DynamicObject entryEntityDyn = getModel().getDataEntity(true).getDynamicObjectCollection(entryEntityName).get(row);
            Object value = getModel().getValue("id");
            // The bill-id condition is added only when the id is a nonzero Long; otherwise the
            // filter below matches on the org field alone.
            QFilter idQFilter = null;
            if (value instanceof Long && (Long) value != 0L) {
                idQFilter = new QFilter("billid", "=", (Long) value);
            }
            HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("homs_batchorgentity");
            // Merge and split rows are removed from the store by their origin org (aftermergeorgid
            // / beforesplitorgid), so all stored rows sharing that org go together; rows of other
            // tabs are deleted by their own id.
            if ("del_row_merge".equals(callBackId)) {
                QFilter qFilter = new QFilter("aftermergeorgid", "=", entryEntityDyn.getLong("merge_origin_id"));
                hrBaseServiceHelper.deleteByFilter(new QFilter[]{idQFilter == null ? qFilter : qFilter.and(idQFilter)});
            } else if ("del_row_split".equals(callBackId)) {
                QFilter qFilter = new QFilter("beforesplitorgid", "=", entryEntityDyn.getLong("split_origin_id"));
                hrBaseServiceHelper.deleteByFilter(new QFilter[]{idQFilter == null ? qFilter : qFilter.and(idQFilter)});
            } else {
                Long addDyId = entryEntityDyn.getLong("id");
                hrBaseServiceHelper.deleteOne(addDyId);
            }

            // The model row is removed after the store rows, then the tab's caption and visibility
            // are recomputed for the same suffix.
            getModel().deleteEntryRow(entryEntityName, row);
            AdminOrgBatchChgHelper.setTabPageTextAndVisible(postFix, getView());
            // Deleting an added org also removes its master records and drops it wherever it was
            // chosen as a merge or split target in this bill.
            if (entryEntityName.equals("entryentity_add")){
                Long orgId = entryEntityDyn.getLong("add_adminorg");
                //删除负责人
                List<Long> orgIds = Lists.newArrayListWithCapacity(1);
                orgIds.add(orgId);
                AdminOrgBatchChgHelper.delAddMaster(orgIds);
                //删除资料选择
                AdminOrgBatchChartBaseHelper.removeSplitAndMergeTargetOrg(getView(), new HashSet<>(orgIds));
            }

            getView().showSuccessNotification(ResManager.loadKDString("删除成功", "AdminorgBatchBillPlugin_19", "odc-homs-formplugin", new Object[0]));
            AdminOrgBatchChgHelper.activeHasDataEntryAfterDelete(postFix, getView());
            return;
        } else if ("del_rows".equals(callBackId)){
            if (event.getResult() == MessageBoxResult.Cancel) {
                return;
            }
            // The entry prefix is the text after the first underscore of the current tab key, e.g.
            // a key "x_merge" yields "merge", which BillEntryHelperEnum maps to an entry name.
            String currentTab = ((Tab) getView().getControl("tabapentry")).getCurrentTab();
            int index = currentTab.indexOf('_');
            String prefix = currentTab.substring(index + 1);
            String entryName = BillEntryHelperEnum.getEntryNameByPrefix(prefix);
            EntryGrid coopRelEntryGrid = getView().getControl(entryName);
            int[] selectRows = coopRelEntryGrid.getSelectRows();
            HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("homs_batchorgentity");
            // Store ids are collected here and deleted after the branch. The merge/split branch
            // leaves the list empty because it deletes its store rows by filter instead.
            List<Long> entryIdList = Lists.newArrayListWithExpectedSize(selectRows.length);
            if ("add".equals(prefix)){

                // add页签下的组织行，删除，需校验两类：
                // 1、当前组织下级是否有组织【当前单据】  2、当前组织下级是否有组织【本次未被删除】
                List<Long> orgIds = Lists.newArrayListWithExpectedSize(selectRows.length);
                // Rows whose org still has lower orgs are filtered out, and their errors are
                // shown, inside validateHasChildOrgAndDelete; if no row passes, nothing is deleted
                // and the method returns.
                int[] deleteRows = validateHasChildOrgAndDelete();
                if (deleteRows.length == 0) {
                    return;
                }
                //删除负责人
                for (int i = 0; i < deleteRows.length; i++) {
                    int row = deleteRows[i];
                    // Ids and orgs are read by index before deleteEntryRows, because indexes shift
                    // once rows are removed.
                    entryIdList.add(((DynamicObject) getModel().getEntryEntity(entryName).get(row)).getLong("id"));
                    orgIds.add(((DynamicObject) getModel().getEntryEntity(entryName).get(row)).getLong("add_adminorg"));
                }
                getModel().deleteEntryRows(entryName, deleteRows);
                AdminOrgBatchChgHelper.delAddMaster(orgIds);
                //删除资料选择
                AdminOrgBatchChartBaseHelper.removeSplitAndMergeTargetOrg(getView(), new HashSet<>(orgIds));

            } else if ("merge".equals(prefix) || "split".equals(prefix)){
                // Selected rows are captured before any deletion, so their origin org ids are
                // still readable.
                List<DynamicObject> mergeEntry = Lists.newArrayListWithExpectedSize(16);
                for (int rowIndex : selectRows) {
                    mergeEntry.add(getModel().getDataEntity(true).getDynamicObjectCollection("entryentity_" + prefix).get(rowIndex));
                }
                Object value = getModel().getValue("id");
                QFilter idQFilter = null;
                if (value instanceof Long && (Long) value != 0L) {
                    idQFilter = new QFilter("billid", "=", (Long) value);
                }
                // One condition is built per selected row, on aftermergeorgid for merge or
                // beforesplitorgid for split, and the conditions after the first are joined with
                // or.
                QFilter qFilter = null;
                for (DynamicObject dyn : mergeEntry) {
                    if (qFilter == null) {
                        qFilter = new QFilter("merge".equals(prefix) ? "aftermergeorgid" : "beforesplitorgid", "=", dyn.getLong(("merge".equals(prefix) ? "merge_origin_id" : "split_origin_id")));
                    } else {
                        qFilter.or(new QFilter("merge".equals(prefix) ? "aftermergeorgid" : "beforesplitorgid", "=", dyn.getLong(("merge".equals(prefix) ? "merge_origin_id" : "split_origin_id"))));
                    }
                }
                // When the bill has an id, its filter is passed as a second array element
                // alongside the org condition.
                hrBaseServiceHelper.deleteByFilter(idQFilter != null ? new QFilter[]{qFilter, idQFilter} : new QFilter[]{qFilter});
                getModel().deleteEntryRows(entryName, selectRows);
            } else {
                // Other tabs: the stored row id of each selected row is read before the rows leave
                // the model.
                DynamicObjectCollection selectEntryEntity = getModel().getEntryEntity(entryName);
                entryIdList = Arrays.stream(selectRows).mapToObj(selectRow -> ((DynamicObject) selectEntryEntity.get(selectRow)).getLong("id")).collect(Collectors.toList());
                getModel().deleteEntryRows(entryName, selectRows);
            }
                // For merge/split the id list is empty, so this delete has nothing to remove
                // there; the tab refresh runs for every prefix.
                getView().showSuccessNotification(ResManager.loadKDString("删除成功", "AdminorgBatchBillPlugin_19", "odc-homs-formplugin", new Object[0]));
                hrBaseServiceHelper.delete(entryIdList.toArray(new Long[0]));
                AdminOrgBatchChgHelper.setTabPageTextAndVisible(prefix, getView());
                AdminOrgBatchChgHelper.activeHasDataEntryAfterDelete(prefix, getView());
        } else if ("close_bill".equals(callBackId) || "del_unit_org".equals(callBackId)) {
            // 当取消选中单位时
            if ("close_bill".equals(callBackId) && event.getResult() == MessageBoxResult.Cancel) {
                return;
            }
            // Cancel on del_unit_org puts back the previous org. The custom value holds it after
            // "@", and the literal "null" means there was none to restore. beginInit/endInit wrap
            // the set so it counts as initialization rather than a user edit.
            if ("del_unit_org".equals(callBackId) && event.getResult() == MessageBoxResult.Cancel) {
                String customVaule = event.getCustomVaule();
                String[] split = customVaule.split("@");
                String oldValue = split[1];
                if (!"null".equals(oldValue)) {
                    getModel().beginInit();
                    getModel().setValue("org", oldValue);
                    getView().updateView("org");
                    getModel().endInit();
                }
                return;
            }
            // When the cached isList flag is "0", the form first returns to the list.
            if ("0".equals(getView().getPageCache().get("isList"))) {
                AdminOrgMagicHelper.returnToList(getView());
            }
            // Only the add, info, parent and disable entries are emptied here; the merge and split
            // entries are left in the model.
            getModel().deleteEntryData("entryentity_add");
            getModel().deleteEntryData("entryentity_info");
            getModel().deleteEntryData("entryentity_parent");
            getModel().deleteEntryData("entryentity_disable");

            // The bill's stored rows are queried before they are deleted, so the orgs added by
            // this bill can still be found for master removal.
            long billId = getModel().getDataEntity().getLong("id");
            HRBaseServiceHelper orgChgBillEntryHelper = new HRBaseServiceHelper("homs_batchorgentity");
            QFilter billIdFilter = new QFilter("billid", "=", billId);
            DynamicObject[] orgChgBillEntryDynArr = orgChgBillEntryHelper.query("id, number, changetype,adminorg", new QFilter[]{billIdFilter});
            orgChgBillEntryHelper.deleteByFilter(new QFilter[]{billIdFilter});
            // Only rows whose change type equals CHANGE_TYPE_ADD contribute their admin org to the
            // master clean-up.
            List<Long> addOrgIdList = Arrays.stream(orgChgBillEntryDynArr)
                    .filter(dyn -> dyn.getLong("changetype.id") == OrgBatchChgBillConstants.CHANGE_TYPE_ADD)
                    .map(dyn -> dyn.getLong("adminorg.id"))
                    .collect(Collectors.toList());
            AdminOrgBatchChgHelper.delAddMaster(addOrgIdList);
            // del_unit_org stops after clearing; close_bill also sets isCancelOver in the page
            // cache and then invokes close.
            if ("del_unit_org".equals(callBackId)) {
                return;
            }

            getView().getPageCache().put("isCancelOver", "true");
            getView().invokeOperation("close");
        } else if ("undo_adjustment".equals(callBackId)) {

            // Results are compared by their numeric value; anything other than Yes does nothing.
            if (MessageBoxResult.Yes.getValue() == event.getResult().getValue()) {

                IPageCache pageCache = getView().getPageCache();
                // The page cache holds JSON arrays of ids written before the box opened; each list
                // is used only when it is non-empty.
                String adjustmentAdd = pageCache.get("undo_adjustment_add_id");
                List<Long> addIdList = JSONObject.parseArray(adjustmentAdd, Long.class);
                String adjustmentChange = pageCache.get("undo_adjustment_change_id");
                List<Long> changeIds = JSONObject.parseArray(adjustmentChange, Long.class);

                HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("homs_batchorgentity");
                // Both store deletions run in a new transaction. Any exception is logged and rolls
                // that transaction back, but the model and view steps below still run.
                TXHandle txHandle = TX.requiresNew();
                try {
                    if (!CollectionUtils.isEmpty(addIdList)) {
                        LOGGER.info(String.format("==UNDO_ADJUSTMENT==addNumberList:%s", addIdList));
                        AdminOrgBatchChgHelper.delAddMaster(addIdList);
                    }
                    if (!CollectionUtils.isEmpty(changeIds)) {
                        LOGGER.info(String.format("==UNDO_ADJUSTMENT==changeIds:%s", changeIds));
                        hrBaseServiceHelper.deleteByFilter(new QFilter[]{new QFilter("id", "in", changeIds)});
                    }
                } catch (Exception exception) {
                    LOGGER.error(exception);
                    txHandle.markRollback();
                } finally {
                    txHandle.close();
                }

                // The matching model rows are removed after the store rows, using the cached
                // 1-based indexes.
                deleteEntryRows(pageCache);

                // Orgs listed under undo_adjustment_merge_split are removed as targets from both
                // the merge and the split entries.
                String mergeSplitOrgId = pageCache.get("undo_adjustment_merge_split");
                List<Long> mergeSplitOrgIdList = JSONObject.parseArray(mergeSplitOrgId, Long.class);
                if (!CollectionUtils.isEmpty(mergeSplitOrgIdList)) {
                    List<String> prefixList = Arrays.asList("merge", "split");
                    prefixList.forEach(prefix -> undoMergeSplit(mergeSplitOrgIdList, prefix));
                }

                AdminOrgMagicHelper.refreshOrgCubeView(getView(), callBackId, "update");
                AdminOrgBatchChgHelper.setTabPageTextAndVisible("add", getView());
                AdminOrgBatchChgHelper.activeHasDataEntryAfterDelete("add", getView());
            }
        } else if ("adminOrgType".equals(callBackId)) {
            // Yes keeps the newly chosen org type; other results restore the old one.
            if (event.getResult() == MessageBoxResult.Yes) {
                return;
            }
            // The custom value is '#'-separated: token 0 is the id of the type to restore, token 2
            // is the tab suffix, e.g. "add" gives entry entryentity_add and field
            // add_adminorgtype.
            String[] customValue = event.getCustomVaule().split("#");
            String tag = customValue[2];

            EntryGrid strategyEntryGrid = getView().getControl("entryentity_" + tag);
            int row = strategyEntryGrid.getEntryState().getFocusRow();
            DynamicObject entryEntityDyn = getModel().getDataEntity(true).getDynamicObjectCollection(
                "entryentity_" + tag).get(row);
            HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_adminorgtype");
            entryEntityDyn.set(tag + "_" + "adminorgtype", helper.queryOne(customValue[0]));
            getView().updateView("entryentity_" + tag);
        } else if ("to_merge_org".equals(callBackId) ||
            "merge_target_org".equals(callBackId) ||
            "split_target_org".equals(callBackId) ||
            "to_split_org".equals(callBackId)) {

            // For the four merge/split target fields, any answer other than Yes puts back the
            // previous org selection.
            if (event.getResult() != MessageBoxResult.Yes) {
                this.rollBackOrgToMergeOrSplit(callBackId, event);
            }
        }

        // 选择变更组织的确认回调
        changeOrgConfirm(event, callBackId);
        // 停用组织确认单据是否含有人员
        disableOrgConfirm(event, callBackId);
    }

    /**
     * Removes the given org ids from both target fields of every row in one entry. For merge the
     * multi-select field is to_merge_org and the single field is merge_target_org; for split they
     * are split_target_org and to_split_org.
     */
    private void undoMergeSplit(List<Long> mergeSplitOrgIdList, String prefix) {
        Set<Long> mergeSplitOrgIdSet = new HashSet<>(mergeSplitOrgIdList);
        DynamicObjectCollection entities = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity_" + prefix);
        boolean isMerge = HRStringUtils.equals("merge", prefix);
        String mulOrgFiledName = isMerge ? "to_merge_org" : "split_target_org";
        String singleOrgFiledName = isMerge ? "merge_target_org" : "to_split_org";

        for (DynamicObject entry : entities) {
            DynamicObjectCollection orgs = entry.getDynamicObjectCollection(mulOrgFiledName);
            // Multi-select rows wrap the org under fbasedataid, so the id is read through it.
            orgs.removeIf(org -> mergeSplitOrgIdSet.contains(org.getDynamicObject("fbasedataid").getLong("id")));
            DynamicObject singleOrg = entry.getDynamicObject(singleOrgFiledName);
            // The single field is cleared only when it holds one of the listed orgs; other values
            // are kept.
            if (singleOrg != null && mergeSplitOrgIdSet.contains(singleOrg.getLong("id"))) {
                entry.set(singleOrgFiledName, null);
            }
        }
        getView().updateView("entryentity_" + prefix);
    }

    private void disableOrgConfirm(MessageBoxClosedEvent messageBoxClosedEvent, String callBackId) {
        // Only a Yes with one of the three mapped ids does anything. The callback id is stored as
        // "true" in the page cache before its mapped operation is invoked.
        if (messageBoxClosedEvent.getResult() != MessageBoxResult.Yes) {
            return;
        }
        if (ALLOW_DISABLE_OPERATE_MAP.containsKey(callBackId)) {
            getView().getPageCache().put(callBackId, "true");
            String callKey = ALLOW_DISABLE_OPERATE_MAP.get(callBackId);
            if (callKey != null) {
                getView().invokeOperation(ALLOW_DISABLE_OPERATE_MAP.get(callBackId));
            }
        }
    }

    /**
     * Decides which selected rows of the add entry may be deleted and returns their indexes. A
     * selected org is kept if its structnumber occurs inside the struct long number of a new
     * parent org named in the parent entry, or of an unselected added org. For example, a selected
     * org with structnumber "A01" is kept when an unselected added org's long number is "…A01…".
     * Kept orgs are reported together in one operation result.
     */
    private int[] validateHasChildOrgAndDelete(){
        EntryGrid strategyEntryGrid = getView().getControl("entryentity_add");
        int[] rows = strategyEntryGrid.getSelectRows();
        // 待删除组织id列表
        List<Long> toBeDeleteAdminOrgIdList = Lists.newArrayListWithExpectedSize(rows.length);
        List<DynamicObject> toBeDeleteAdminOrgDynList = Lists.newArrayListWithExpectedSize(rows.length);
        List<Long> otherAdminOrgIdList = Lists.newArrayListWithExpectedSize(rows.length);
        int count = getModel().getEntryEntity("entryentity_add").getRowCount();
        // The selected indexes are boxed into a list so each row can be tested with contains.
        List<Integer> rowList = Arrays.stream(rows).boxed().collect(Collectors.toList());
        for (int i = 0; i < count; i++) {
            DynamicObject dynamicObject =(DynamicObject)getModel().getEntryEntity("entryentity_add").get(i);
            long adminOrgId =  dynamicObject.getLong("add_adminorg");
            if (rowList.contains(i)){
                // 被勾选的待删除的组织
                toBeDeleteAdminOrgIdList.add(adminOrgId);
                toBeDeleteAdminOrgDynList.add(dynamicObject);
            } else {
                otherAdminOrgIdList.add(adminOrgId);
            }
        }

        HRBaseServiceHelper adminDetailHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        QFilter toBeDeleteAdminOrgIdFilter = new QFilter("id", "in", toBeDeleteAdminOrgIdList);
        DynamicObject[] toBeDeleteOrgDyns = adminDetailHelper.query("id, structnumber", new QFilter[]{toBeDeleteAdminOrgIdFilter});
        // Map from structnumber to org id for the selected orgs; if two orgs share a structnumber,
        // the later one wins.
        Map<String, Long> structNumber2IdMap = Maps.newHashMapWithExpectedSize(toBeDeleteOrgDyns.length);
        Arrays.stream(toBeDeleteOrgDyns).forEach(dyn ->{
            long id = dyn.getLong("id");
            if (toBeDeleteAdminOrgIdList.contains(id)) {
                structNumber2IdMap.put(dyn.getString("structnumber"), id);
            }
        });

        // 查询被删除组织的下级组织，判断下级组织是否被删除
        DynamicObjectCollection parentEntryEntity = getModel().getEntryEntity("entryentity_parent");
        // New parent orgs chosen in the parent entry; their boid values, not their ids, are used
        // for the struct lookup.
        List<Long> parentOrgIdList = parentEntryEntity.stream().map(entryEntity -> entryEntity.getLong("parent_parentorg.id")).collect(Collectors.toList());
        QFilter idFilter = new QFilter("id", "in", parentOrgIdList);



        DynamicObject[] adminOrgDetailDyns = adminDetailHelper.query("id, boid", new QFilter[]{idFilter});
        Set<Long> parentOrgBoIdList = Arrays.stream(adminOrgDetailDyns).map(dyn -> dyn.getLong("boid")).collect(Collectors.toSet());

        HRBaseServiceHelper adminOrgStructHelper = new HRBaseServiceHelper("haos_adminorgstruct");
        // Ids of unselected added orgs go into the same set and are matched on the adminorg field
        // together with the parent boids.
        parentOrgBoIdList.addAll(otherAdminOrgIdList);
        QFilter adminOrgIdFilter = new QFilter("adminorg", "in", parentOrgBoIdList);
        DynamicObject[] adminOrgStructDyns = adminOrgStructHelper.query("structlongnumber", new QFilter[]{adminOrgIdFilter,
            StructProjectConstants.ORG_STRUCT_FILTER.get()});
        // Only struct rows that pass ORG_STRUCT_FILTER are considered, and their long numbers are
        // collected without duplicates.
        Set<String> structLongnNumberSet = Arrays.stream(adminOrgStructDyns).map(dyn -> dyn.getString("structlongnumber")).collect(Collectors.toSet());

        Set<Long> doNotdeleteAdminOrgIdSet = Sets.newHashSetWithExpectedSize(toBeDeleteAdminOrgIdList.size());
        for (Map.Entry<String, Long> stringLongEntry : structNumber2IdMap.entrySet()) {
            String key = stringLongEntry.getKey();
            for (String structLongNumber : structLongnNumberSet) {
                // The test is plain substring containment of the structnumber in the long number.
                if (structLongNumber.contains(key)) {
                    doNotdeleteAdminOrgIdSet.add(stringLongEntry.getValue());
                }
            }
        }

        // The result is built only to show errors. Its success flag turns false once any org is
        // kept, and the deletable rows are returned separately.
        OperationResult operationResult = new OperationResult();
        operationResult.setSuccess(true);
        operationResult.setBillCount(rows.length);
        for (DynamicObject toBeDeleteAdminOrgDyn : toBeDeleteAdminOrgDynList) {
            long toBeDeleteAdminOrgId = toBeDeleteAdminOrgDyn.getLong("add_adminorg");
            if (doNotdeleteAdminOrgIdSet.contains(toBeDeleteAdminOrgId)) {
                OperateErrorInfo operateInfo = new OperateErrorInfo("100000", ErrorLevel.Error, toBeDeleteAdminOrgId);
                operateInfo.setErrorLevel(ErrorLevel.FatalError.name());
                operateInfo.setMessage(String.format(Locale.ROOT,ResManager.loadResFormat("%s在本单有下层组织，不允许删除", "AdminorgBatchBillPlugin_5", "odc-homs-formplugin", new Object[0]), toBeDeleteAdminOrgDyn.getString("add_name")));
                operationResult.setSuccess(false);
                operationResult.addErrorInfo(operateInfo);
            } else {
                operationResult.addSuccessPkId(toBeDeleteAdminOrgId);
            }
        }
        if (!operationResult.isSuccess()) {
            getView().showOperationResult(operationResult,
                    ResManager.loadResFormat("删除", "AdminorgBatchBillPlugin_46", "odc-homs-formplugin", new Object[0]));
        }

        // Indexes are recomputed by scanning the whole entry, so every row holding a deletable org
        // is returned, even when the same org appears more than once.
        List<Integer> deleteRowIndexList = Lists.newArrayListWithExpectedSize(toBeDeleteAdminOrgDynList.size());
        DynamicObjectCollection addEntryEntity = getModel().getEntryEntity("entryentity_add");
        for (int i = 0; i < addEntryEntity.size(); i++) {
            long adminOrgId =  ((DynamicObject) addEntryEntity.get(i)).getLong("add_adminorg");
            if (toBeDeleteAdminOrgIdList.contains(adminOrgId) && !doNotdeleteAdminOrgIdSet.contains(adminOrgId)) {
                deleteRowIndexList.add(i);
            }
        }
        return deleteRowIndexList.stream().mapToInt(Integer::intValue).toArray();
    }

    private void changeOrgConfirm(MessageBoxClosedEvent messageBoxClosedEvent, String callBackId) {
        // Handles "select_org_<suffix>" confirmations; characters 0–10 are the prefix, so
        // select_org_info gives suffix "info" and field prefix "info_".
        if (callBackId.startsWith("select_org_")) {
            String prefix = callBackId.substring(11);
            String prefixLine = prefix + "_";
            HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_adminorgf7");
            EntryGrid entryGrid = getView().getControl("entryentity_" + prefix);
            int row = entryGrid.getEntryState().getFocusRow();

            // A non-Yes answer reverts the focus row's org to the id cached under orgOld, or
            // clears it when none is cached.
            if (messageBoxClosedEvent.getResult() != MessageBoxResult.Yes) {
                DynamicObject entryEntityDyn = getModel().getDataEntity(true).getDynamicObjectCollection(
                    "entryentity_" + prefix).get(row);
                String orgOld = getView().getPageCache().get("orgOld");
                if (HRStringUtils.isNotEmpty(orgOld)) {
                    QFilter filter = new QFilter("id", "=", Long.parseLong(orgOld));
                    DynamicObject org = helper.queryOne("id,name,number", filter.toArray());
                    entryEntityDyn.set(prefixLine + "adminorg", org);
                } else {
                    entryEntityDyn.set(prefixLine + "adminorg", null);
                }
                getView().updateView("entryentity_" + prefix);
                return;
            }

            // On Yes, the row's org fields are filled from the org just chosen, read through the
            // haos_adminorgf7 entity.
            DynamicObject entryEntityDyn = AdminOrgBatchChgHelper.getFocusEntry(prefix, getView());

            long orgId = entryEntityDyn.getLong(prefixLine + "adminorg.id");
            QFilter filter = new QFilter("id", "=", orgId);
            DynamicObject org = helper.queryOne("id,name,number,parentorg,simplename,adminorgtype,establishmentdate,corporateorg,tobedisableflag,"
                + "adminorglayer,adminorgfunction,companyarea,city,workplace", filter.toArray());
            // A fresh store id is generated for the row each time an org is confirmed.
            long entryId = ORM.create().genLongId("homs_batchorgentity");
            entryEntityDyn.set("id", entryId);
            entryEntityDyn.set(prefixLine + "number", org.getString("number"));
            entryEntityDyn.set(prefixLine + "name", org.getLocaleString("name"));
            // 设置上级组织
            Date modifyTime = OrgChgUtil.getView(getView()).getModel().getDataEntity().getDate("modifytime");
            entryEntityDyn.set(prefixLine + "oriparentorg_name", OrgBatchBillHelper.getOrgLongName(org.getLong("parentorg.id"), modifyTime, null));
            entryEntityDyn.set(prefixLine + "simplename", org.getLocaleString("simplename"));
            entryEntityDyn.set(prefixLine + "establishmentdate", org.getDate("establishmentdate"));
            entryEntityDyn.set(prefixLine + "corporateorg", org.getDynamicObject("corporateorg"));
            entryEntityDyn.set(prefixLine + "adminorglayer", org.getDynamicObject("adminorglayer"));
            entryEntityDyn.set(prefixLine + "adminorgfunction", org.getDynamicObject("adminorgfunction"));
            entryEntityDyn.set(prefixLine + "companyarea", org.getDynamicObject("companyarea"));
            entryEntityDyn.set(prefixLine + "city", org.getDynamicObject("city"));
            entryEntityDyn.set(prefixLine + "workplace", org.getDynamicObject("workplace"));
            // The parent tab clears its parent org and parent name; other tabs set the parent org
            // from getHisDynamicObject for the org's current parent.
            if (HRStringUtils.equals("parent", prefix)) {
                entryEntityDyn.set(prefixLine + "parentorg", null);
                entryEntityDyn.set("parent_parentorg_name", null);
            } else {
                entryEntityDyn.set(prefixLine + "parentorg",
                    AdminOrgBatchChgHelper.getHisDynamicObject(org.getLong("parentorg.id")));
            }
            entryEntityDyn.set(prefixLine + "adminorgtype", org.getDynamicObject("adminorgtype"));
            entryEntityDyn.set(prefixLine + "tobedisableflag", org.getString("tobedisableflag"));
            entryEntityDyn.set(prefixLine + "changescene", AdminOrgBatchChgHelper.getChangeSceneObj(prefix));
            // Reason and description are cleared, then setChangeSence may set a default scene and
            // reason.
            entryEntityDyn.set(prefixLine + "changereason", null);
            entryEntityDyn.set(prefixLine + "changedescription", null);
            setChangeSence(prefixLine, entryEntityDyn, row);
            getView().updateView("entryentity_" + prefix);
        }
    }

   /**
    * Loads change scenes that have status C, are enabled, match the row's change type and pass the
    * base-data filter of the bill's org, and drops id 1070. Exactly one match sets the scene, sets
    * the reason too when that scene has exactly one reason, and enables the reason cell. Zero or
    * several matches disable the reason cell and leave the scene from getChangeSceneObj.
    */
   private void setChangeSence(String prefixLine, DynamicObject entryEntityDyn, int index) {

           Long changeTypeId = entryEntityDyn.getLong(prefixLine + "changetype.id");
           HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_changescene");
           QFilter statusFilter = new QFilter("status", "=", "C");
           QFilter enableFilter = new QFilter("enable", "=", '1');
           QFilter changeTyeFilter = new QFilter("orgchangetype.id", "=", changeTypeId);
           QFilter baseDataFilter = BaseDataHelper.getBaseDataFilter("haos_changescene", ((DynamicObject) getModel().getValue("org")).getLong("id"));
           // 排除id为1070的变更场景
           DynamicObject[] changeSceneDyns = Arrays.stream(serviceHelper.loadDynamicObjectArray(new QFilter[]{statusFilter, enableFilter, changeTyeFilter, baseDataFilter}))
                   .filter(dyn -> dyn.getLong("id") != 1070)
                   .collect(Collectors.toList())
                   .toArray(new DynamicObject[0]);

           if (changeSceneDyns != null && changeSceneDyns.length == 1) {
               entryEntityDyn.set(prefixLine + "changescene", changeSceneDyns[0]);

               DynamicObjectCollection dynamicObjectCollection = changeSceneDyns[0].getDynamicObjectCollection("changereason");
               if (dynamicObjectCollection.size() == 1) {
                   entryEntityDyn.set(prefixLine + "changereason", dynamicObjectCollection.get(0).getDynamicObject("fbasedataid"));
               }

               // index is the focus row, so only that row's reason cell is enabled or disabled.
               getView().setEnable(Boolean.TRUE, index, new String[]{prefixLine + "changereason"});
           } else {
               getView().setEnable(Boolean.FALSE, index, new String[]{prefixLine + "changereason"});
           }

   }

    /**
     * The cached add indexes are 1-based, so each is reduced by one, e.g. [3, 5] deletes rows 2
     * and 4.
     */
    private void deleteEntryRows(IPageCache pageCache){
        // 删除撤销调整涉及的分录行
        String indexAdd = pageCache.get("undo_adjustment_add_index");
        List<Integer> indexAdds = JSONObject.parseArray(indexAdd, Integer.class);
        if (!CollectionUtils.isEmpty(indexAdds)) {
            int[] indexArray = new int[indexAdds.size()];
            int index = 0;
            for (Integer add : indexAdds) {
                indexArray[index++] = add - 1;
            }
            getModel().deleteEntryRows("entryentity_add", indexArray);
            AdminOrgBatchChgHelper.setTabPageTextAndVisible("add", getView());
            getView().updateView("entryentity_add");
        }

        // Each cached change string is routed to an entry by the marker it contains ("1020;"
        // parent, "1030;" info, "1040;" disable).
        String indexChange = pageCache.get("undo_adjustment_change_scene");
        List<String> indexChanges = JSONObject.parseArray(indexChange, String.class);
        List<String> parent = indexChanges.stream().filter(ch -> ch.contains("1020;")).collect(Collectors.toList());
        List<String> info = indexChanges.stream().filter(ch -> ch.contains("1030;")).collect(Collectors.toList());
        List<String> delete = indexChanges.stream().filter(ch -> ch.contains("1040;")).collect(Collectors.toList());

        deleteRows(parent, "entryentity_parent", "parent");
        deleteRows(info, "entryentity_info", "info");
        deleteRows(delete, "entryentity_disable", "disable");

    }

    /**
     * The second ';'-separated token is a 1-based row index, e.g. "1020;4" deletes row 3 of the
     * given entry.
     */
    private void deleteRows(List<String> parent, String entryName, String opKeyPrefix) {
        if (!CollectionUtils.isEmpty(parent)) {
            int[] indexArray = new int[parent.size()];
            int index = 0;
            for (String pa : parent) {
                String[] split = pa.split(";");
                indexArray[index++] = Integer.parseInt(split[1]) - 1;
            }
            getModel().deleteEntryRows(entryName, indexArray);
            AdminOrgBatchChgHelper.setTabPageTextAndVisible(opKeyPrefix, getView());
            getView().updateView(entryName);
        }
    }

    /**
     * Joins the two parts with an underscore, e.g. ("entryentity", "add") gives "entryentity_add".
     */
    private String spliceTwoStringByUnderLine(String oneString, String otherString) {
        return oneString + "_" + otherString;
    }

    /**
     * Restores a merge/split target field from the custom value "old#…#entryName#rowIndex". Token
     * 0 holds the old org ids joined by "-", e.g. "101-102#x#entryentity_merge#0" restores orgs
     * 101 and 102 on row 0.
     */
    public void rollBackOrgToMergeOrSplit(String opKey, MessageBoxClosedEvent event) {
        String[] customValue = event.getCustomVaule().split("#");
        if (customValue.length == 0) {
            return ;
        }
        int index = Integer.parseInt(customValue[3]);

        DynamicObject entryEntityDyn = getModel().getDataEntity(true).getDynamicObjectCollection(
                customValue[2]).get(index);

        String oldValue = customValue[0];
        String[] orgIdArr = oldValue.split("-");
        // The multi-select fields (to_merge_org, split_target_org) are rebuilt from every id; the
        // single-org fields take only the first id.
        if (HRStringUtils.equals(opKey, "to_merge_org") ||
                HRStringUtils.equals(opKey, "split_target_org")) {
            Long[] orgIds = new Long[orgIdArr.length];
            for (int i = 0; i < orgIdArr.length; i++) {
                orgIds[i] = Long.valueOf(orgIdArr[i]);
            }
            HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_adminorgf7");
            DynamicObject[] dynamicObjectArr = helper.query(new QFilter[]{new QFilter("id", "in", orgIds)});
            DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();
            for (DynamicObject dynamicObject : dynamicObjectArr) {
                // Each queried org is wrapped under fbasedataid, and the collection built here is
                // then set as the field value.
                DynamicObject orgDy = entryEntityDyn.getDynamicObjectCollection(opKey).addNew();
                orgDy.set("fbasedataid", dynamicObject);
                dynamicObjects.add(orgDy);
            }
            entryEntityDyn.set(opKey, dynamicObjects);
        } else {
            Long orgId = Long.valueOf(orgIdArr[0]);
            // The single-org field is reloaded from haos_adminorgbatch, not from the f7 entity
            // used for the multi-select fields.
            HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_adminorgbatch");
            entryEntityDyn.set(opKey, helper.queryOne(orgId));
        }

        getView().updateView(customValue[2]);
    }
}
