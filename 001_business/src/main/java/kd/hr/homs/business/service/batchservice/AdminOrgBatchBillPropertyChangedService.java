/*
 * Reacts to field edits on the administrative-organisation batch change bill. propertyChanged
 * reads the first entry of the change set, takes the field prefix (the text before the first
 * underscore) and the matching entry entity name, then branches on the full field key.
 * Change-scene edits reset the change reason and pre-fill it when possible. Organisation,
 * organisation-type and merge/split edits raise OK/Cancel confirmations whose callback id and
 * custom parameter carry the old and new ids to the plugin held in closeCallBackPlugin.
 * Disable-organisation edits fill the focused disable entry, while area, city and
 * parent-organisation edits go to AdminOrgBatchChgHelper.
 */
package kd.hr.homs.business.service.batchservice;

import com.google.common.collect.Sets;

import java.util.Date;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.servicehelper.OrgBatchBillHelper;
import kd.hr.haos.business.util.BaseDataHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.helper.AdminOrgBatchChartBaseHelper;
import kd.hr.homs.business.service.helper.AdminOrgBatchChgHelper;
import kd.hr.homs.business.service.utils.OrgChgUtil;
import kd.hr.homs.business.service.validcommon.BillEntryHelperEnum;

/**
 * 行政组织批量变动  属性字段数据改变
 */
public class AdminOrgBatchBillPropertyChangedService extends AdminOrgBatchBillBaseService {

    /**
     * Plugin handed to every ConfirmCallBackListener built here. The listener takes whatever value
     * this field holds when the dialog is raised, so the plugin should be set before property
     * changes arrive.
     */
    private IFormPlugin closeCallBackPlugin;

    public IFormPlugin getCloseCallBackPlugin() {
        return closeCallBackPlugin;
    }

    public void setCloseCallBackPlugin(IFormPlugin closeCallBackPlugin) {
        this.closeCallBackPlugin = closeCallBackPlugin;
    }

    /**
     * View, and through it the model, is kept by AdminOrgBatchBillBaseService and read through
     * getView() and getModel().
     */
    public AdminOrgBatchBillPropertyChangedService(IFormView view) {
        super(view);
    }

    /**
     * Reads only element 0 of the change set, so for a multi-row change only the first row's index
     * and values drive the handling.
     */
    public void propertyChanged(PropertyChangedArgs changedArgs) {
        // Row index is used to address the same row of the entry entity named by entryName.
        int rowIndex = changedArgs.getChangeSet()[0].getRowIndex();
        // 修改字段的key
        String fieldKey = changedArgs.getProperty().getName();
        //获取前缀名称
        String prefix = this.getPrefixByFieldKey(fieldKey);
        //获取业务实体名称
        String entryName = BillEntryHelperEnum.getEntryNameByPrefix(prefix);
        // 新值  旧值
        Object objectNew = changedArgs.getChangeSet()[0].getNewValue();
        Object objectOld = changedArgs.getChangeSet()[0].getOldValue();
        // Keys not listed fall through with no action.
        switch (fieldKey) {
            case "parent_changescene":
            case "info_changescene":
            case "disable_changescene":
            case "merge_changescene":
            case "split_changescene":
                this.showChangeReasonIfNeed(changedArgs, rowIndex, prefix, objectNew);
                break;
            // A cleared organisation raises no dialog; only a newly chosen one asks whether to
            // discard the row's edits.
            case "parent_adminorg":
            case "info_adminorg":
                if(objectNew == null) break;
                this.showConfirmByOldValue(changedArgs, prefix);
                break;
            case "disable_adminorg":
                // Runs before the null check because modifySplitTargetOrg returns on null itself.
                this.modifySplitTargetOrg((DynamicObject) objectNew);
                if(objectNew == null) break;
                this.setOrgLongNameOrgTypeAndDisableFlag(prefix, objectNew);
                break;
            case "parent_parentorg":
                DynamicObject newParentOrg = (DynamicObject) objectNew;
                AdminOrgBatchChgHelper.propChgForParentOrg(getView(), newParentOrg, prefix, rowIndex);
                break;
            // Cleared type raises nothing; otherwise the dialog carries old and new type ids.
            case "parent_adminorgtype":
            case "info_adminorgtype":
                if(objectNew == null) break;
                this.showConfirmByChangeValue(fieldKey, objectNew, objectOld);
                break;
            case "parent_companyarea":
            case "info_companyarea":
                // Reads the row's current workplace from the full data entity so the helper can
                // adjust it against the new country area.
                DynamicObject workplace = getModel().getDataEntity(true)
                        .getDynamicObjectCollection(entryName).get(rowIndex).getDynamicObject(prefix + "_workplace");
                AdminOrgBatchChgHelper.propChgForCountryArea(changedArgs, getModel(), workplace, prefix);
                break;
            case "parent_city":
            case "info_city":
                DynamicObject workplaceCity = getModel().getDataEntity(true)
                        .getDynamicObjectCollection(entryName).get(rowIndex).getDynamicObject(prefix + "_workplace");
                AdminOrgBatchChgHelper.propChgForCity(changedArgs, getModel(), workplaceCity, prefix);
                break;
            // Fields to_merge_org and split_target_org hold collections; merge_target_org and
            // to_split_org hold single organisations.
            case "to_merge_org":
            case "merge_target_org":
            case "split_target_org":
            case "to_split_org":
                this.checkMergeOrSplitOrgChg(fieldKey, rowIndex, objectNew, objectOld);
                break;
        }
    }

    /**
     * 将选中的组织从分立目标组织中移除
     * @param newOrgDy 新的组织动态对象
     */
    private void modifySplitTargetOrg(DynamicObject newOrgDy) {
        if (newOrgDy == null) {
            return;
        }
        // The single chosen organisation id is wrapped in a set because the helper removes a set
        // of ids from the split targets.
        long newOrgId = newOrgDy.getLong("id");
        AdminOrgBatchChartBaseHelper.removeSplitTargetOrg(getView(), Sets.newHashSet(newOrgId));
    }

    /**
     * 设置变动原因字段的显示隐藏
     *
     * @param changedArgs 属性改变事件的参数
     * @param rowIndex    此行索引
     * @param prefix      实体前缀
     * @param objectNew   新的值
     */
    private void showChangeReasonIfNeed(PropertyChangedArgs changedArgs, int rowIndex,
                                        String prefix, Object objectNew) {
        //将变动原因字段变成可编辑状态
        getView().setEnable(Boolean.TRUE, rowIndex, new String[]{this.spliceTwoStringByUnderLine(prefix, "changereason")});
        //清空变动原因字段
        getModel().setValue(this.spliceTwoStringByUnderLine(prefix, "changereason"), null, rowIndex);
        //判断变动场景是否为空
        if (Objects.isNull(objectNew)) {
            //设置变动原因字段的不可编辑状态
            getView().setEnable(Boolean.FALSE, rowIndex, new String[]{this.spliceTwoStringByUnderLine(prefix, "changereason")});
        } else {
            //将变动原因字段变成可编辑状态
            getView().setEnable(Boolean.TRUE, rowIndex, new String[]{this.spliceTwoStringByUnderLine(prefix, "changereason")});
            //获取改变到的变动场景，获取其对应的变动原因集合
            Set<Long> changeReasonSet = ((DynamicObject) changedArgs.getChangeSet()[0].getNewValue())
                    .getDynamicObjectCollection("changereason")
                    .stream().map(dyn -> dyn.getLong("fbasedataid.id"))
                    .collect(Collectors.toSet());
            //获取变动原因集合
            HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_orgchangereason");
            // Keeps only reasons listed on the chosen scene that are enabled and visible to the
            // bill's organisation under the base-data filter for haos_orgchangereason.
            DynamicObject[] dynamicObjects = helper.loadDynamicObjectArray(new QFilter[]{
                    new QFilter("id", "in", changeReasonSet),
                    BaseDataHelper.getBaseDataFilter("haos_orgchangereason", ((DynamicObject) getModel().getValue("org")).getLong("id")),
                    new QFilter("enable", "=", "1")});
            //如果只有一个可用的变动原因，则默认将其选中
            if (dynamicObjects.length == 1) {
                // Example: a scene lists three reasons and two are disabled, so one record loads
                // and is selected. With zero or several matches the field stays empty for the
                // user.
                getModel().setValue(this.spliceTwoStringByUnderLine(prefix, "changereason"), dynamicObjects[0], rowIndex);
            }
        }
    }

    /**
     * 切换行政组织 弹窗
     */
    private void showConfirmByOldValue(PropertyChangedArgs e, String prefix) {
        // Old organisation is stored so the confirm callback can restore it if the user cancels.
        DynamicObject org = (DynamicObject) e.getChangeSet()[0].getOldValue();
        Long orgOld = org != null ? org.getLong("id") : null;
        // An empty string in page key orgOld marks a row that had no organisation before.
        getView().getPageCache().put("orgOld", orgOld == null ? "" : String.valueOf(orgOld));
        // Callback id varies by entry, e.g. prefix "info" gives "select_org_info".
        ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("select_org_" + prefix, this.getCloseCallBackPlugin());
        getView().showConfirm(ResManager.loadKDString("切换行政组织后，当前已修改的内容将会丢失，是否继续？", "AdminorgFastChgPlugin_5", "odc-homs-formplugin")
                , MessageBoxOptions.OKCancel, confirmCallBackListener);
    }


    /**
     * 设置组织长名称、 组织类型 和 拟禁用标识
     * @param prefix 字段前缀
     * @param objectNew 新组织
     */
    private void setOrgLongNameOrgTypeAndDisableFlag(String prefix, Object objectNew) {
        //获取单据修改时间
        Date modifyTime = OrgChgUtil.getView(getView()).getModel().getDataEntity().getDate("modifytime");
        //获取当前禁用的组织
        DynamicObject disableOrg = (DynamicObject) objectNew;
        //获取当前分录
        DynamicObject entryEntityDyn = AdminOrgBatchChgHelper.getFocusEntry(prefix, getView());
        //对homs_batchorgentity的主键生成id
        long entryId = ORM.create().genLongId("homs_batchorgentity");
        // A fresh id from ORM is assigned to the focused entry on every change of the disable
        // organisation.
        entryEntityDyn.set("id", entryId);
        //设置原上级组织的长名称
        entryEntityDyn.set("disable_oriparentorg_name", OrgBatchBillHelper.getOrgLongName(disableOrg.getLong("parentorg.id"), modifyTime, null));
        //设置组织的上级组织
        entryEntityDyn.set(prefix + "_parentorg", AdminOrgBatchChgHelper.getHisDynamicObject(disableOrg.getLong("parentorg.id")));
        //设置组织类型
        entryEntityDyn.set(prefix + "_adminorgtype", disableOrg.getDynamicObject("adminorgtype"));
        //设置拟禁用状态
        entryEntityDyn.set(prefix + "_tobedisableflag", disableOrg.getString("tobedisableflag"));
        //刷新视图
        getView().updateView("entryentity_disable");
    }

    /**
     * 换组织类型 弹窗
     */
    private void showConfirmByChangeValue(String fieldKey, Object objectNew, Object objectOld) {
        DynamicObject dynamicObjectNew = (DynamicObject) objectNew;
        DynamicObject dynamicObjectOld = (DynamicObject) objectOld;
        // A missing old type is sent as 0. Example: type 1001 replaced by 1002 on
        // info_adminorgtype gives custom parameter "1001#1002#info".
        long valueOld = dynamicObjectOld == null ? 0 : dynamicObjectOld.getLong("id");
        long valueNew = dynamicObjectNew.getLong("id");
        ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("adminOrgType", this.getCloseCallBackPlugin());
        // 修改行政组织类型后，可能会导致组织的所属公司发生变化，是否确定继续？
        String tip = ResManager.loadKDString("切换行政组织类型后，可能会导致组织的所属公司发生变化，是否确定继续？",
                "AdminOrgBatchBasePlugin_0",
                "odc-homs-formplugin");
        getView().showConfirm(tip, "", MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                confirmCallBackListener, null, valueOld + "#" + valueNew + "#" + fieldKey.split("_")[0]);
    }

    /**
     * 获取字段前缀名称
     *
     * @param fieldKey 属性key值
     * @return 字段前缀名称
     */
    private String getPrefixByFieldKey(String fieldKey) {
        // Example: "parent_city" gives "parent", "to_merge_org" gives "to", and a key with no
        // underscore gives an empty prefix.
        int charIndex = fieldKey.indexOf("_");
        String prefix = "";
        if (charIndex != -1) {
            prefix = fieldKey.substring(0, charIndex);
        }
        return prefix;
    }

    /**
     * 拼接两个字符串
     *
     * @param oneString   第一个字符串
     * @param otherString 第二个字符串
     * @return 拼接后的字符串
     */
    private String spliceTwoStringByUnderLine(String oneString, String otherString) {
        // Example: ("parent", "changereason") gives "parent_changereason".
        return oneString + "_" + otherString;
    }

    /**
     * 检查合并或分立单据中的字段修改
     *
     * @param actionId  操作标识
     * @param rowIndex  行号
     * @param objectNew 新的值
     * @param objectOld 旧的值
     */
    private void checkMergeOrSplitOrgChg(String actionId, int rowIndex, Object objectNew, Object objectOld) {
        // Clearing any of these fields raises no dialog.
        if (objectNew == null) return;

        ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(actionId, this.getCloseCallBackPlugin());
        StringBuilder changStr = new StringBuilder();
        // Both merge keys map to the merge entry; the two split keys map to the split entry.
        String entityName = "to_merge_org".equals(actionId) || "merge_target_org".equals(actionId)
                ? "entryentity_merge" : "entryentity_split";
        StringBuilder oldStr = new StringBuilder();
        StringBuilder newStr = new StringBuilder();
        Boolean change = true;
        // Multi-valued fields are compared as id lists; the single-valued ones always count as a
        // change.
        if ("to_merge_org".equals(actionId) || "split_target_org".equals(actionId)) {
            // 新值  旧值
            DynamicObjectCollection dynamicObjectNews = (DynamicObjectCollection) objectNew;
            DynamicObjectCollection dynamicObjectOlds = (DynamicObjectCollection) objectOld;
            // An empty old selection is written as "0" so the old part of the parameter is never
            // blank.
            if (CollectionUtils.isEmpty(dynamicObjectOlds)) {
                oldStr.append("0");
            } else {
                // Each id is followed by "-". Example: old ids 11 and 12 give "11-12-".
                dynamicObjectOlds.stream().forEach(dynamicObject -> oldStr.append(dynamicObject.getLong("fbasedataid.id")).append("-"));
            }
            // Example: new ids 11, 12 and 13 at row 2 of the split entry give
            // "11-12-#11-12-13-#entryentity_split#2".
            dynamicObjectNews.stream().forEach(dynamicObject -> newStr.append(dynamicObject.getLong("fbasedataid.id")).append("-"));
            changStr.append(oldStr)
                    .append("#")
                    .append(newStr)
                    .append("#")
                    .append(entityName)
                    .append("#")
                    .append(rowIndex);
            // Equal strings need the same ids in the same order; then no dialog is shown.
            if (HRStringUtils.equals(oldStr.toString(), newStr.toString())) {
                change = false;
            }
        } else {
            // 新值  旧值
            DynamicObject dynamicObjectNew = (DynamicObject) objectNew;
            DynamicObject dynamicObjectOld = (DynamicObject) objectOld;
            // Single value example: organisation 5 replaced by 8 at row 0 of the merge entry gives
            // "5#8#entryentity_merge#0", with 0 standing for no old organisation.
            long valueOld = dynamicObjectOld == null ? 0 : dynamicObjectOld.getLong("id");
            long valueNew = dynamicObjectNew.getLong("id");
            changStr.append(valueOld)
                    .append("#")
                    .append(valueNew)
                    .append("#")
                    .append(entityName)
                    .append("#")
                    .append(rowIndex);
        }
        // The callback receives the action id as the dialog id and the built string as its custom
        // parameter, so it can locate the row and the old and new values.
        if (change) {
            // 切换行政组织后，若原来的行政组织在本单存在其他变动，系统将不会自动删除该条变动数据，需用户手动删除，是否继续？
            getView().showConfirm(ResManager.loadKDString("切换行政组织后，若原来的行政组织在本单存在其他变动，系统将不会自动删除该条变动数据，需用户手动删除，是否继续？",
                            "AdminorgBatchBillPlugin_43", "odc-homs-formplugin")
                    , "", MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                    confirmCallBackListener, null, changStr.toString());
        }
    }

}
