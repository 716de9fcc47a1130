/*
 * Handles custom events from an org chart control on a batch admin-org change bill. Each event's
 * JSON request of selected orgs is parsed and routed by event name to a backend check, and if the
 * check passes, the matching add, disable, parent-change, info, merge or split form is opened. The
 * undo path builds one flat list of change records from the bill's six entry collections. It works
 * out which selected orgs, and which already-changed descendants, must be undone, writes the ids
 * to delete into the page cache as JSON and then asks for confirmation. The plugin name and the
 * close-callback plugin are set on the instance beforehand and passed along to the forms and
 * confirmations opened here.
 */
package kd.hr.homs.business.service.batchservice;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.domain.repository.adorg.AdOrgRepository;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.helper.AdminOrgBatchChartBaseHelper;
import kd.hr.homs.business.service.helper.AdminOrgBatchChartHelper;
import kd.hr.homs.business.service.helper.AdminOrgBatchChgHelper;
import kd.hr.homs.business.service.helper.OrgBatchValidateHelper;
import kd.hr.homs.common.constants.batchchg.ChangeTypeEnum;
import kd.hr.homs.common.model.ChgOrgInfoDto;
import kd.hr.homs.common.model.ChgOrgInfoUndoDto;
import kd.hr.homs.common.model.OrgChartCheckVO;
import kd.hr.homs.common.model.OrgChartChgRequest;
import kd.hr.homs.common.model.OrgChartChgUndoRequest;
import kd.hr.homs.common.model.OrgCubeTreeNode;

/**
 * Service bound to one form view; the two fields below are set by the caller after construction
 * and read whenever a form or confirmation is opened.
 */
public class AdminOrgBatchBillCustomEventService extends AdminOrgBatchBillBaseService{

    /**
     * Plugin name passed to the helpers that open the add, disable, parent-change and info-change
     * forms, so their results return to it.
     */
    private String pluginName;

    /**
     * Plugin that receives the close and confirm callbacks for the merge, split and undo paths.
     */
    private IFormPlugin closeCallBackPlugin;

    public void setPluginName(String pluginName) {
        this.pluginName = pluginName;
    }

    public String getPluginName() {
        return this.pluginName;
    }

    public IFormPlugin getCloseCallBackPlugin() {
        return this.closeCallBackPlugin;
    }

    public void setCloseCallBackPlugin(IFormPlugin closeCallBackPlugin) {
        this.closeCallBackPlugin = closeCallBackPlugin;
    }

    public AdminOrgBatchBillCustomEventService(IFormView view) {
        super(view);
    }

    /**
     * Reacts only to events whose key is "customcontrolap"; any other key, an unknown event name,
     * or a request with an empty org list does nothing.
     */
    public void customEvent(CustomEventArgs evt) {
        String key = evt.getKey();
        if ("customcontrolap".equals(key)) {
            String eventName = evt.getEventName();
            OrgChartChgRequest request = JSONObject.parseObject(evt.getEventArgs(), OrgChartChgRequest.class);
            if (CollectionUtils.isEmpty(request.getOrgList())) {
                return;
            }
            List<ChgOrgInfoDto> orgList = request.getOrgList();
            // Ids of all selected orgs, passed to the backend checks as a set, so duplicate
            // selections count once.
            Set<Long> orgIdSet = orgList.stream()
                    .map(ChgOrgInfoDto::getOrgId)
                    .collect(Collectors.toSet());
            // 父组织
            Long parentId  = orgList.get(0).getParentId();
            DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);
            switch (eventName) {
                case "add_org":
                    // The add form reads the parent id and the type standard derived from that
                    // parent from the page cache, so both are written before it opens.
                    this.getView().getPageCache().put("parentId",String.valueOf(parentId));
                    this.getView().getPageCache().put("adminOrgTypeStdId",this.getAdminOrgTypeStd(parentId));
                    AdminOrgBatchChgHelper.openViewForm(this.getView(), "add", this.getPluginName(),null);
                    break;
                case "disable_org":
                    // 后台校验下是否可以停用
                    String checkMsgStr = AdminOrgBatchChartHelper.checkDisableOrg(orgIdSet, dataEntity);
                    if (HRStringUtils.isEmpty(checkMsgStr)) {
                        AdminOrgBatchChartBaseHelper.openChartList4Disable("homs_chartdisablelist",
                                "add_orgDisable", orgList,this.getModel().getDataEntity(),
                                this.getPluginName(), this.getView());
                    } else {
                        this.getView().showTipNotification(checkMsgStr);
                    }
                    break;
                case "parent_chg":
                    // 后台校验父组织变更
                    String checkParentMsgStr = AdminOrgBatchChartHelper.checkParentOrg(orgIdSet, dataEntity);
                    if (HRStringUtils.isEmpty(checkParentMsgStr)) {
                        AdminOrgBatchChartBaseHelper.openChartList("homs_chartparentlist",
                                "add_orgParent", orgList, this.getModel().getDataEntity(),
                                this.getPluginName(), this.getView());
                    } else {
                        this.getView().showTipNotification(checkParentMsgStr);
                    }
                    break;
                case "info_chg":
                    // 后台校验信息变更
                    String checkInfoMsgStr = AdminOrgBatchChartHelper.checkInfoOrg(orgIdSet, dataEntity);
                    // The parent id is cached before the check result is known, so it is written
                    // even when the info change is rejected.
                    this.getView().getPageCache().put("parentId",String.valueOf(parentId));
                    if (HRStringUtils.isEmpty(checkInfoMsgStr)) {
                        openChartEditInfo(orgList);
                    } else {
                        this.getView().showTipNotification(checkInfoMsgStr);
                    }
                    break;
                // Both event names lead to the same undo flow, which parses the raw event
                // arguments again as an undo request that also carries child orgs.
                case "cancel_operation":
                case "undo_adjustment":
                    this.undoAdjustment(evt.getEventArgs());
                    break;
                case "exchange_root":
                    ListShowParameter listShowParameter = AdminOrgBatchChgHelper.getExchangeOrgList(this.getView());
                    // The org exchange list reports back to the plugin class named here rather
                    // than to pluginName or closeCallBackPlugin, and lets the user pick only one
                    // org.
                    listShowParameter.setCloseCallBack(new CloseCallBack("kd.hr.homs.formplugin.web.orgbatch.AdminorgCubeViewPlugin", "exchange_root"));
                    listShowParameter.setMultiSelect(false);
                    this.getView().showForm(listShowParameter);
                    break;
                case "edit_detail":

                    // Unlike info_chg, editing the details runs no backend check before the edit
                    // page for the first org opens.
                    this.getView().getPageCache().put("parentId",String.valueOf(parentId));
                    openChartEditInfo(orgList);
                    break;
                case "edit_merge_detail":
                    this.editMergeDetail(orgList,dataEntity);
                    break;
                case "org_merge":
                    // An empty result list means the merge is allowed; otherwise each message is
                    // shown as its own tip.
                    List<String> result = AdminOrgBatchChartBaseHelper.checkMergeOrg(dataEntity,orgIdSet,0L,0L);
                    if (CollectionUtils.isEmpty(result)) {
                        AdminOrgBatchChartBaseHelper.openNewMergePage(orgIdSet,this.getView(),closeCallBackPlugin);
                    } else {
                        result.forEach(item-> this.getView().showTipNotification(item));
                    }
                    break;
                case "edit_split_detail":
                    // Reopens the split page for the first org, passing the origin id of the split
                    // entry it already belongs to, or null when no entry matches.
                    AdminOrgBatchChartBaseHelper.openSplit(this.getSplitOriginId(dataEntity,orgList.get(0).getOrgId()),orgList.get(0).getOrgId(),this.getView(),new CloseCallBack(closeCallBackPlugin, "edit_split_detail"));
                    break;
                case "org_split":
                    this.openNewSplit(dataEntity,orgList);
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * Looks up the org's type standard id; a stored value of 1010 maps to 1020 and any other value
     * found maps to 1040. When no row exists for the id, null is returned instead of a string.
     */
    private String getAdminOrgTypeStd(Long orgId){
        Long adminOrgTypeStdId = null;
        HRBaseServiceHelper adminOrgHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        QFilter idFilter = new QFilter("id", "=", orgId);
        DynamicObject orgDy = adminOrgHelper.queryOriginalOne("adminorgtype.adminorgtypestd.id", new QFilter[]{idFilter});
        if(orgDy != null){
            adminOrgTypeStdId = orgDy.getLong("adminorgtype.adminorgtypestd.id")==1010L?1020L:1040L;
        }
        return adminOrgTypeStdId==null?null:String.valueOf(adminOrgTypeStdId);
    }

    /**
     * Only the first selected org is edited; the helper builds a bill page with its entries for
     * that org, and the page is shown on this view.
     */
    private void openChartEditInfo(List<ChgOrgInfoDto> orgList) {
        Long orgId = orgList.get(0).getOrgId();
        BillShowParameter formShowParameter = AdminOrgBatchChartBaseHelper.showPageWithEntry(orgId,this.getView(),
                this.getPluginName(),"0");
        this.getView().showForm(formShowParameter);
    }

    /**
     * Reloads the first selected org's name and enabled flag, returning without any message if the
     * org is not found. It then builds its chart node from the info, parent and disable entries so
     * that the split check sees the node's current text. Only when the check returns no errors
     * does a new split page open, with a null origin id.
     */
    private void openNewSplit(DynamicObject dataEntity,List<ChgOrgInfoDto> orgList) {
        // 判断下所选组织是不是真选的对
        Long orgId = orgList.get(0).getOrgId();
        QFilter qFilter = new QFilter("id", "=", orgId);
        DynamicObjectCollection col = AdminOrgBatchChartBaseHelper.queryOrgDetail("id,name,enable", qFilter.toArray());
        if (CollectionUtils.isEmpty(col)) {
            return;
        }
        DynamicObject dy = col.get(0);
        List<String> propertyNameList = Arrays.asList("entryentity_info",
                "entryentity_parent",
                "entryentity_disable");
        OrgCubeTreeNode node = AdminOrgBatchChartBaseHelper.buildOrgCube(dataEntity, orgId, dy.getString("name"), propertyNameList,false);
        // The list is sized to the whole selection, but only the first org is checked.
        List<OrgChartCheckVO> list = new ArrayList<>(orgList.size());
        list.add(new OrgChartCheckVO(orgId, node.getText(), dy.getString("enable")));
        List<String> errorMsg = AdminOrgBatchChartHelper.checkSplitOrg(dataEntity, list,null);
        if (CollectionUtils.isEmpty(errorMsg)) {
            AdminOrgBatchChartBaseHelper.openSplit(null,orgId,this.getView(),new CloseCallBack(closeCallBackPlugin, "org_split"));
        } else {
            errorMsg.forEach(errMsg -> this.getView().showTipNotification(errMsg));
        }
    }

    /**
     * Finds the first split entry in which the org appears, either as the org being split or among
     * the target orgs, and returns that entry's split_origin_id, or null when none matches.
     */
    private Long getSplitOriginId(DynamicObject dataEntity,Long splitOrgId){

        DynamicObjectCollection splitCol = dataEntity.getDynamicObjectCollection("entryentity_split");

        Optional<DynamicObject> optional;
        String billStatus =  this.getModel().getDataEntity().getString("billstatus");
        // With bill status "C", the org's boid is read through the repository and entries are
        // matched on boid; in every other status they are matched directly on the org id.
        if("C".equals(billStatus)){
            DynamicObject hisOrg = AdOrgRepository.getInstance().queryByPk("boid",splitOrgId);
            long orgBoid = hisOrg.getLong("boid");
            optional = splitCol.stream().filter(item->{
                DynamicObjectCollection toBeSplitOrgs = item.getDynamicObjectCollection("split_target_org");
                boolean toBeSplitOrg = toBeSplitOrgs.stream().anyMatch(org -> org.getDynamicObject("fbasedataid").getLong("boid") == orgBoid);

                if (toBeSplitOrg){
                    return true;
                }

                DynamicObject targetOrg = item.getDynamicObject("to_split_org");


                return targetOrg.getLong("boid") == orgBoid;
            }).findFirst();
        }else{

            optional = splitCol.stream().filter(splitDy -> {
                if(splitDy.getLong("to_split_org.id")==splitOrgId){
                    return true;
                }
                return splitDy.getDynamicObjectCollection("split_target_org").stream().anyMatch(targetDy->targetDy.getLong("fbasedataid.id")==splitOrgId);
            }).findFirst();
        }

         if(!optional.isPresent()){
             return null;
         }

        return optional.get().getLong("split_origin_id");
    }


    /**
     * Same lookup as the split case, over the merge entries: an entry matches when the org is the
     * merge target or one of the orgs being merged, compared by boid in status "C" and by id
     * otherwise.
     */
    private void editMergeDetail(List<ChgOrgInfoDto> orgList,DynamicObject dataEntity){
        DynamicObjectCollection merge = dataEntity.getDynamicObjectCollection("entryentity_merge");
        Long orgId = orgList.get(0).getOrgId();

        Optional<DynamicObject> mergeOrgEntryOptional;
        String billStatus =  this.getModel().getDataEntity().getString("billstatus");
        if("C".equals(billStatus)){
            DynamicObject hisOrg = AdOrgRepository.getInstance().queryByPk("boid",orgId);
            long orgBoid = hisOrg.getLong("boid");
            mergeOrgEntryOptional = merge.stream().filter(item->{
                DynamicObjectCollection toBeMergeOrgs = item.getDynamicObjectCollection("to_merge_org");
                boolean toBeMergeOrg = toBeMergeOrgs.stream().anyMatch(org -> org.getDynamicObject("fbasedataid").getLong("boid") == orgBoid);

                if(toBeMergeOrg){return true;}

                DynamicObject targetOrg = item.getDynamicObject("merge_target_org");


                return targetOrg.getLong("boid") == orgBoid;
            }).findFirst();
        }else{
            mergeOrgEntryOptional = merge.stream().filter(item->{
                DynamicObjectCollection toBeMergeOrgs = item.getDynamicObjectCollection("to_merge_org");
                boolean toBeMergeOrg = toBeMergeOrgs.stream().anyMatch(org -> org.getDynamicObject("fbasedataid").getLong("id") == orgId);

                if(toBeMergeOrg){return true;}

                DynamicObject targetOrg = item.getDynamicObject("merge_target_org");

                return targetOrg.getLong("id") == orgId;
            }).findFirst();
        }


        // With a matching entry, its edit page opens; without one, the user is told the org has
        // changed and must adjust from the latest data.
        if(mergeOrgEntryOptional.isPresent()){
            DynamicObject mergeOrgEntry = mergeOrgEntryOptional.get();
            AdminOrgBatchChartBaseHelper.openEditMergePage(mergeOrgEntry,getView(),getCloseCallBackPlugin());
        }else{
            getView().showTipNotification(ResManager.loadKDString("当前组织已发生变化，请基于最新的信息进行调整", "OrgChgFeasibleCheckServiceImpl_1", "odc-homs-business", new Object[0]));
        }
    }

    /**
     * Undoes the adjustments of the selected orgs. It first collects their unselected descendants
     * from the request tree, then builds change records from every entry collection. It stops when
     * none of the selected orgs has a record; otherwise it caches what to delete and asks for
     * confirmation.
     */
    private void undoAdjustment(String param) {
        // 要撤销调整的组织
        OrgChartChgUndoRequest request = JSONObject.parseObject(param, OrgChartChgUndoRequest.class);
        List<ChgOrgInfoUndoDto> orgList = request.getOrgList();
        // 这些撤销的组织列表
        Set<Long> orgIdSet = Sets.newHashSetWithExpectedSize(orgList.size() << 3);
        // 有可能选中的组织的下级组织一并被选中了
        Set<Long> childOrgIdList = Sets.newHashSetWithExpectedSize(orgList.size() << 3);
        for(ChgOrgInfoUndoDto chgOrgInfoDto:orgList){
            orgIdSet.add(chgOrgInfoDto.getOrgid());
        }
        // Children are collected only after every selected id is in orgIdSet, so a descendant that
        // was itself selected is never counted as a child.
        for(ChgOrgInfoUndoDto chgOrgInfoDto:orgList){
            collectChild(chgOrgInfoDto.getChildren(),childOrgIdList,orgIdSet);
        }

        childOrgIdList.removeAll(orgIdSet);
        // 更改的类型组织及场景都有记录需要删除
        List<DynamicObject> changeDataList = this.getChangeDataList();
        // 获取当前更改的组织
        Set<Long> changeOrgSet = new HashSet<>(changeDataList.size());
        if (checkData(orgIdSet, changeDataList, changeOrgSet)) {
            return;
        }

        // 区分要撤销的数据放在缓存中，并弹框确认
        dataHandle(orgIdSet, changeDataList, changeOrgSet, childOrgIdList);
    }

    /**
     * Reads the entry collections named "entryentity_" plus add, parent, info, disable, merge and
     * split. Merge and split entries give one record per involved org; each of the other entries
     * gives one record read from fields named with the prefix and an underscore.
     */
    private List<DynamicObject> getChangeDataList() {
        DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);
        List<String> prefixList = Arrays.asList("add", "parent", "info", "disable","merge","split");
        List<DynamicObject> changeDataList = Lists.newArrayListWithCapacity(16);
        prefixList.forEach(prefix -> {
            DynamicObjectCollection entities = dataEntity.getDynamicObjectCollection("entryentity_" + prefix);
            if(HRStringUtils.equals(prefix,"merge") || HRStringUtils.equals(prefix,"split")){
                // 合并和拆分的查询组织不是直接获取，而是再形参数据
                this.buildMergeSplit(changeDataList,entities,prefix);
            }else{
                buildSingle(changeDataList,entities,prefix + "_");
            }
        });
        return changeDataList;
    }

    /**
     * Walks the child tree depth first, adding each unselected child and its subtree. A selected
     * child is skipped together with its subtree, because that subtree is collected when the
     * selected child itself is processed. Example: selected A with child B and grandchild C adds B
     * and C; if B is also selected, nothing is added under A.
     */
    private void collectChild(List<ChgOrgInfoUndoDto> children,Set<Long> childOrgIdSet,Set<Long> orgIdSet){
        if(children == null || children.size() == 0){
            return;
        }

        for(ChgOrgInfoUndoDto child:children){
            long orgId = child.getOrgid();
            if(!orgIdSet.contains(orgId)){
                // 去除已选中的组织，剩下可能是孩子节点，符合条件的
                childOrgIdSet.add(orgId);
                collectChild(child.getChildren(),childOrgIdSet,orgIdSet);
            }
        }

    }

    /**
     * For merge, the orgs being merged sit in the multi-valued to_merge_org and the result in
     * merge_target_org. For split, the targets sit in split_target_org and the source in
     * to_split_org. Each entry gives one record per multi-valued org plus one for the single org.
     */
    private void buildMergeSplit(List<DynamicObject> changeDataList,DynamicObjectCollection entities,String prefix){
        boolean isMerge = HRStringUtils.equals("merge",prefix);

        String mulOrgFiledName = isMerge?"to_merge_org":"split_target_org";
        String singleOrgFiledName = isMerge?"merge_target_org":"to_split_org";

        for(DynamicObject entry:entities){
            DynamicObjectCollection orgCols = entry.getDynamicObjectCollection(mulOrgFiledName);
            for(DynamicObject toMergeOrg:orgCols){
                DynamicObject org = toMergeOrg.getDynamicObject("fbasedataid");
                this.addChangeDataList(changeDataList,prefix,entry,org);
            }

            DynamicObject singleOrg = entry.getDynamicObject(singleOrgFiledName);
            this.addChangeDataList(changeDataList,prefix,entry,singleOrg);
        }
    }

    /**
     * The record's id is the org's own id, not an entry id, and no index is set, so these records
     * differ from those built by buildSingle.
     */
    private void addChangeDataList(List<DynamicObject> changeDataList,String prefix,DynamicObject entry,DynamicObject org){
        DynamicObject dy = OrgBatchValidateHelper.BATCHORGENTITY_HELPER.generateEmptyDynamicObject();
        dy.set("changescene",  entry.get(prefix + "_" + "changescene"));
        dy.set("adminorg", org);
        dy.set("parentorg", org.get("parentorg"));
        dy.set("id", org.get("id"));

        changeDataList.add(dy);
    }

    /**
     * Builds one record per entry and returns at once on an empty collection. Only for the add
     * prefix are the orgs queried again in a single call for id and number, and those loaded
     * objects replace the entry's adminorg value.
     */
    private void buildSingle(List<DynamicObject> changeDataList,DynamicObjectCollection add,String prefix){
        if (add.size() == 0) {
            return;
        }

        // 查询一次org的组织编码即可
        // 新增的组织返回时要重新查下编码
        HRBaseServiceHelper adminOrgHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        Map<Long, DynamicObject> newOrgMap = Maps.newHashMapWithExpectedSize(add.size());
        if ("add_".equals(prefix)) {
            List<Long> orgId = Lists.newArrayListWithCapacity(add.size());
            for (DynamicObject dynamicObject : add) {
                orgId.add(dynamicObject.getLong(prefix + "adminorg"));
            }

            DynamicObject[] query = adminOrgHelper.query("id,number", new QFilter[]{new QFilter("id", "in", orgId)});
            // When the query returns the same id twice, the first object is kept.
            newOrgMap = Arrays.stream(query).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy, (k1, k2) -> k1));
        }
        for (DynamicObject dynamicObject : add) {
            DynamicObject dy = OrgBatchValidateHelper.BATCHORGENTITY_HELPER.generateEmptyDynamicObject();
            changeDataList.add(dy);
            dy.set("changescene", dynamicObject.get(prefix  + "changescene"));
            // For every prefix other than add the map stays empty, so the entry's own adminorg
            // value is copied unchanged.
            if ( CollectionUtils.isEmpty(newOrgMap)) {
                dy.set("adminorg", dynamicObject.get(prefix  + "adminorg"));
            } else {
                long adminOrgId = dynamicObject.getLong(prefix  + "adminorg");
                dy.set("adminorg",newOrgMap.get(adminOrgId));
            }
            dy.set("parentorg", dynamicObject.get(prefix  + "parentorg"));
            // Index keeps the entry's seq so the undo step can locate which add row, or which
            // scene row, to remove.
            dy.set("index", dynamicObject.get("seq"));
            dy.set("id", dynamicObject.get("id"));
        }

    }

    /**
     * 校验数据
     */
    private boolean checkData(Set<Long> orgList, List<DynamicObject> deletePlanList, Set<Long> changeOrgSet) {
        for (DynamicObject dy : deletePlanList) {
            long orgId = dy.getLong("adminorg.id");
            // A zero from adminorg.id means the org id has to be read from the adminorg value
            // itself.
            if (orgId == 0L) {
                orgId = dy.getLong("adminorg");
            }
            changeOrgSet.add(orgId);
        }
        // 验证选择的组织有没有做过调整
        boolean containsChange = false;
        for (Long orgId : orgList) {
            if (changeOrgSet.contains(orgId)) {
                containsChange = true;
                break;
            }
        }
        if (!containsChange) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先对选中组织进行调整", "AdminorgBatchBillPlugin_0", "odc-homs-formplugin", new Object[0]));
            return true;
        }
        return false;
    }

    /**
     * 合并需一并撤销的下级组织，区分数据后弹框确认
     */
    private void dataHandle(Set<Long> orgIdList, List<DynamicObject> changeDataList, Set<Long> changeOrgSet, Set<Long> childOrgIdList) {
        // 取交集  如果childOrgIdList也在
        List<Long> childAdjust = childOrgIdList.stream().filter(changeOrgSet::contains).collect(Collectors.toList());
        orgIdList.addAll(childAdjust);

        // 这里的orgIdList全部变成要删除的id(包括孩子节点)
        // 区分新增-正常-要删除的id
        this.distinguishAddAndChange(orgIdList,changeDataList);
        // 弹框提示
        ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("undo_adjustment", this.getCloseCallBackPlugin());
        // The count in the message includes the added descendants, for example 2 selected orgs
        // plus 1 changed child shows 3.
        int size = orgIdList.size();
        // The message that also mentions lower-level orgs is shown only when at least one
        // descendant was added.
        if(childAdjust.size() > 0){
            getView().showConfirm(String.format(ResManager.loadKDString("你已选中%s个组织，将同时撤销本单中这些组织及其下级组织的调整记录并删除列表分录信息；撤销后将不可恢复，是否继续？",
                    "AdminorgBatchBillPlugin_45", "odc-homs-formplugin", new Object[0]), size), MessageBoxOptions.OKCancel, confirmCallBackListener);
        }else{
            getView().showConfirm(String.format(ResManager.loadKDString("你已选中%s个组织，将撤销本单中这些组织的调整记录并删除列表分录信息；撤销后将不可恢复，是否继续？",
                    "AdminorgBatchBillPlugin_44", "odc-homs-formplugin", new Object[0]), size), MessageBoxOptions.OKCancel, confirmCallBackListener);
        }
    }

    /**
     * 新增和正常数据的区分
     */
    private void distinguishAddAndChange(Set<Long> orgIdList, List<DynamicObject> changeDataList) {
        //  变更记录map
        Map<Long, List<DynamicObject>> changeDataMap = changeDataList.stream().collect(Collectors.groupingBy(dyn -> {
            return dyn.getLong("adminorg.id");
        }, Collectors.toList()));

        // 新增列表里的id若在缓存中也删除
        List<Long> addListId = Lists.newArrayListWithCapacity(orgIdList.size());

        // 需要删除的index
        List<Integer> addListIndex = Lists.newArrayListWithCapacity(orgIdList.size());

        // 需要删除的列表的id
        List<Long> changeIdList = Lists.newArrayListWithCapacity(orgIdList.size());

        // 需要删除的 类型+index
        List<String> changeSceneList = Lists.newArrayListWithCapacity(orgIdList.size());

        // 合并拆分id表
        List<Long> mergeSplitOrgId = Lists.newArrayListWithCapacity(orgIdList.size());


        // 区分新增、移动及变化的、变化的数据里的新增
        for (Long orgId : orgIdList) {
            // Orgs with no change record are skipped, which covers selected orgs that were never
            // adjusted.
            List<DynamicObject> list = changeDataMap.get(orgId);
            if (CollectionUtils.isEmpty(list)) {
                continue;
            }
            list.forEach(dynamicObject -> {
                // 类型
                long changeTypeId = dynamicObject.getLong("changescene.orgchangetype.id");
                // 列表里的id
                long id = dynamicObject.getLong("id");
                // Add records contribute the org id, the row index and the entry id, so the added
                // row can be removed both by position and by id.
                if (ChangeTypeEnum.ADD.getId() == changeTypeId) {
                    // 若是新增的则在index列表里删除
                    addListId.add(orgId);
                    addListIndex.add(dynamicObject.getInt("index"));
                    changeIdList.add(id);
                } else if (ChangeTypeEnum.PARENT.getId() == changeTypeId || ChangeTypeEnum.INFO.getId() == changeTypeId || ChangeTypeEnum.DISABLE.getId()==changeTypeId) {
                    // Parent, info and disable records with an id of zero add nothing to the id
                    // list but still get a scene entry.
                    if (id != 0){
                        changeIdList.add(id);
                    }
                    // 只区分是都不是新增的 然后移动的单独区分一个变量
                    changeSceneList.add(dynamicObject.getString("changescene.orgchangetype.id") + ";" + dynamicObject.get("index"));
                } else {
                    // Any other change type, such as a record built from merge or split entries,
                    // contributes its id, which for those records is the org id.
                    mergeSplitOrgId.add(id);
                }
            });
        }

        // The five keys are written in full on each undo request, replacing what an earlier
        // request stored.
        this.getView().getPageCache().put("undo_adjustment_add_id", JSONObject.toJSONString(addListId));
        this.getView().getPageCache().put("undo_adjustment_add_index", JSONObject.toJSONString(addListIndex));
        this.getView().getPageCache().put("undo_adjustment_change_id", JSONObject.toJSONString(changeIdList));
        this.getView().getPageCache().put("undo_adjustment_change_scene", JSONObject.toJSONString(changeSceneList));
        this.getView().getPageCache().put("undo_adjustment_merge_split", JSONObject.toJSONString(mergeSplitOrgId));
    }

}
