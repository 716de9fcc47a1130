/*
 * Supplies static helpers for the batch admin-org change bill and the dialogs opened from it. It
 * opens the org pickers for add, parent, info-change and disable, and builds the QFilter lists
 * that admin-org F7 lookups apply, drawn from remote permission results, the bill's own entry
 * collections, today's date window, and version and status fields. It also reacts to field changes
 * (country, city, workplace, parent org, corporate org, matrix parent org) by writing derived
 * values back to the data model. It reads admin org detail, company, group, department, coop and
 * structure records to build homs_batchorgentity objects and matrix-structure entry rows. Many
 * methods read the bill's entry collections from the view passed in or from its parent or
 * grandparent view, so results depend on which form calls them; setStructProjectEntry stores
 * "visibleStruct" in the page cache and anchorCtlByType reads it, so the former must run first for
 * the matrix anchor to appear.
 */
package kd.hr.homs.business.service.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AnchorItems;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.ext.form.control.AnchorControl;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.haos.business.domain.repository.adorg.AdOrgRepository;
import kd.hr.haos.business.domain.repository.adorg.AdminOrgStructRepository;
import kd.hr.haos.business.domain.repository.structproject.StructProjectRepository;
import kd.hr.haos.business.rpc.HRCSRPCServiceHelper;
import kd.hr.haos.business.service.adminorg.util.AdminOrgFindBelongCompanyHelper;
import kd.hr.haos.business.servicehelper.OrgBatchBillHelper;
import kd.hr.haos.business.util.BaseDataHelper;
import kd.hr.haos.business.util.HAOSPermUtils;
import kd.hr.haos.business.util.OrgPermHelper;
import kd.hr.haos.common.constants.structproject.StructProjectConstants;
import kd.hr.haos.common.model.adminorg.FindBelongCompanyModel;
import kd.hr.haos.common.util.DyCollectors;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.constants.HRBaseConstants;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.model.AuthorizedOrgTeamResult;
import kd.hr.hbp.common.model.AuthorizedStructResult;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.utils.OrgChgUtil;
import kd.hr.homs.business.service.validcommon.BillEntryHelperEnum;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckDto;
import kd.hr.homs.common.constants.batchchg.ChangeTypeEnum;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;
import kd.sdk.odc.homs.model.SetFilterEvent;
import kd.sdk.odc.homs.service.IBatchBillFilterService;

import org.apache.commons.lang3.time.DateUtils;

/**
 * Every field and method here is static, so callers use the class without creating an instance.
 */
@SuppressWarnings("unchecked")
public class AdminOrgBatchChgHelper implements HRBaseConstants {

    /**
     * Logger for the info traces written when F7 filters are built and when non-full permission
     * filters are added.
     */
    private static final Log log = LogFactory.getLog(AdminOrgBatchChgHelper.class);

    private static final String ORG_DETAIL_PROPERTIES = "id,boid,adminorgtype.id,parentorg.id,name,simplename,number,establishmentdate,corporateorg,adminorgfunction,companyarea,city,detailaddress,index,description,positioning,mainduty,safelevel,safetype,safedescription,workplace,tobedisableflag,tobedisabledate,adminorglayer";

    /**
     * Names of the merge and split org fields. filterF7Org looks up the F7 property name here and,
     * on a match, skips the filter that hides orgs already used in this bill's info, parent and
     * disable entries. The anonymous HashSet subclass leaves the set mutable after class load.
     */
    public static Set<String> mergeAndSplitFields = new HashSet<String>() {
        {
            this.add("merge_target_org");
            this.add("to_split_org");
            this.add("to_merge_org");
            this.add("split_target_org");
        }
    };

    /**
     * Maps each merge or split field to the entry of the opposite operation: the two merge fields
     * point to entryentity_split and the two split fields to entryentity_merge.
     */
    public static Map<String, String> mergeAndSplitFieldsExcludeMap = new HashMap<String, String>() {
        {
            this.put("merge_target_org", "entryentity_split");
            this.put("to_merge_org", "entryentity_split");
            this.put("to_split_org", "entryentity_merge");
            this.put("split_target_org", "entryentity_merge");
        }
    };

    /**
     * The two entry names that hold merge and split rows, merge first.
     */
    public static String[] entryEntityName =
        new String[] {"entryentity_merge", "entryentity_split"};

    /**
     * Turns an operation key into the localized verb used in openViewForm's status error; null,
     * and any key other than add, parent, infochg or disable, gives null.
     */
    private static String getOperateLocaleName(String operation) {
        if (operation == null) {
            return null;
        }
        switch (operation) {
            case "add":
                return ResManager.loadResFormat("新增组织", "AdminOrgBatchChgHelper_1", "odc-homs-business");
            case "parent":
                return ResManager.loadResFormat("调整上级", "AdminOrgBatchChgHelper_2", "odc-homs-business");
            case "infochg":
                return ResManager.loadResFormat("变更信息", "AdminOrgBatchChgHelper_3", "odc-homs-business");
            case "disable":
                return ResManager.loadResFormat("停用组织", "AdminOrgBatchChgHelper_4", "odc-homs-business");
            default:
                return null;
        }
    }

    /**
     * Maps a bill status code to its localized label; the codes handled are B, D, C, E, F, G and
     * LD, and any other code yields the empty string. A null status throws NullPointerException,
     * because a switch on a String dereferences it.
     */
    public static String getAuditstatusName(String status) {
        String statusName = "";
        switch (status) {
            case "B":
                statusName = ResManager.loadKDString("已提交", "BillAUDITSTATUS_1", "odc-homs-business");
                break;
            case "D":
                statusName = ResManager.loadKDString("审批中", "BillAUDITSTATUS_2", "odc-homs-business");
                break;
            case "C":
                statusName = ResManager.loadKDString("审批通过", "BillAUDITSTATUS_3", "odc-homs-business");
                break;
            case "E":
                statusName = ResManager.loadKDString("审批不通过", "BillAUDITSTATUS_4", "odc-homs-business");
                break;
            case "F":
                statusName = ResManager.loadKDString("已废弃", "BillAUDITSTATUS_5", "odc-homs-business");
                break;
            case "G":
                statusName = ResManager.loadKDString("待重新提交", "BillAUDITSTATUS_6", "odc-homs-business");
                break;
            case "LD":
                statusName = ResManager.loadKDString("已删除", "BillAUDITSTATUS_7", "odc-homs-business");
                break;
            default:break;
        }
        return statusName;
    }

    /**
     * 新增/调整上级/变更信息/停用
     * 公共方法
     *
     * @param operation
     */
    public static void openViewForm(IFormView iFormView, String operation, String pluginName, QFilter filter) {
        // Shared entry for the add, parent, infochg and disable buttons. It first requires the
        // bill's org, then rejects bills whose stored status forbids editing, then opens either
        // the new-org form (add) or a filtered admin-org tree picker (the other three); each
        // dialog closes back into pluginName with a callback action the caller can branch on.
        if (iFormView.getModel().getValue("org") == null) {
            iFormView.showTipNotification(
                ResManager.loadKDString("请先填写组织体系管理组织", "MainDutyUnitTip", "odc-homs-business"));
            return;
        }
        // The status is read from the database rather than the form model, so it reflects the
        // saved bill; when no stored row matches the id, the check is skipped and the dialog
        // opens.
        HRBaseServiceHelper orgBatchChgBillHelper = new HRBaseServiceHelper("homs_orgbatchchgbill");
        QFilter idFilter = new QFilter("id", QCP.equals, iFormView.getModel().getDataEntity().getLong("id"));
        DynamicObject dynamicObject = orgBatchChgBillHelper.queryOne("id, billstatus", idFilter.toArray());
        if (dynamicObject != null) {
            String billStatus = dynamicObject.getString("billstatus");
            // Editable statuses are A, G and D, plus B only when the form was opened under app id
            // "wftask". Anything else shows the error and stops; for example status C with
            // operation "disable" fills the message with the C label and the disable label.
            if (!billStatus.equals("A") && !billStatus.equals("G")
                && !billStatus.equals("D") && !(billStatus.equals("B") && HRStringUtils
                .equals(iFormView.getFormShowParameter().getAppId(), "wftask"))) {
                // An operation not named in getOperateLocaleName gives null here, and a status not in
                // getAuditstatusName gives "", so the message then has blank parts.
                String operateLocaleName = getOperateLocaleName(operation);
                String auditstatusName = AdminOrgBatchChgHelper.getAuditstatusName(dynamicObject.getString("billstatus"));
                //[操作预期结果]%1的单据不能%2
                iFormView.showErrorNotification(
                    ResManager.loadKDString("%1$s的单据不能%2$s", "AdminorgBatchChgPlugin_1", "odc-homs-business",
                        new Object[] {auditstatusName, operateLocaleName}));
                return;
            }
        }

        // Built before the switch but shown only by the parent, infochg and disable branches; in
        // the add branch the caller's filter is not used.
        ListShowParameter listShowParameter = new ListShowParameter();
        if (filter != null) {
            listShowParameter.getListFilterParameter().getQFilters().add(filter);
        }
        // A null operation that passed the status check throws NullPointerException here; an
        // unknown key falls to default and nothing opens.
        switch (operation) {
            case "add":
                // New-org dialog: it receives the bill id, the bill's effdt under billBsed, the
                // bill's org id and the next ADD sequence, and closes with action "add_org".
                BillShowParameter formShowParameter = new BillShowParameter();
                formShowParameter.setFormId("homs_batchorgentityadd");
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                formShowParameter.setCustomParam("billid", iFormView.getModel().getDataEntity().getLong("id"));
                formShowParameter.setCustomParam("billBsed", iFormView.getModel().getDataEntity().getDate("effdt"));
                formShowParameter.setCloseCallBack(new CloseCallBack(pluginName, "add_org"));
                // parentId and adminOrgTypeStdId are forwarded only when the page cache flag
                // isList is "0"; both values must already be in this page's cache.
                if (HRStringUtils.equals("0", iFormView.getPageCache().get("isList"))) {
                    formShowParameter.setCustomParam("parentId", iFormView.getPageCache().get("parentId"));
                    formShowParameter.setCustomParam("adminOrgTypeStdId",
                        iFormView.getPageCache().get("adminOrgTypeStdId"));
                }
                formShowParameter.setCustomParam("org", iFormView.getModel().getDataEntity().getLong("org.id"));
                // getEntrySeq returns the highest stored sequence among this bill's ADD rows plus
                // one, or 1 when none exist; stored sequences 1 and 4 give 5.
                int sequence = getEntrySeq(iFormView.getModel(), OrgBatchChgBillConstants.CHANGE_TYPE_ADD);
                formShowParameter.setCustomParam("sequence", sequence);
                iFormView.showForm(formShowParameter);
                break;
            case "parent":
            case "infochg":
            case "disable":
                // Limits the picker to admin orgs under the base-data rule of the bill's org;
                // getValue("org") is non-null here because the method returned earlier otherwise.
                QFilter baseDataFilter = BaseDataHelper.getAdminOrgBaseDataFilter("haos_adminorgdetail",
                    Collections
                    .singletonList(((DynamicObject)iFormView.getModel().getValue("org")).getLong("id")));
                listShowParameter.getListFilterParameter().getQFilters().add(baseDataFilter);
                // Sets the tree list form, modal size, lookup mode and today's search date, and
                // appends enable=1 plus the exclusion of orgs already in this bill's info, parent
                // and disable entries.
                getAdminorgList(iFormView, operation, listShowParameter);
                //待停用组织过滤合并/拆分目标组织
                if (HRStringUtils.equals(operation, "disable")) {
                    excludeMergeSplitTargetOrg(iFormView, listShowParameter.getListFilterParameter().getQFilters());
                }
                // Virtual orgs (isvirtualorg '1') are never offered.
                listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("isvirtualorg", QCP.not_equals, Character.valueOf('1')));
                // Adds the current user's data rule for adminorgboid on homs_orgbatchchgbill, as
                // returned by the remote HR permission service.
                listShowParameter.getListFilterParameter().getQFilters().add(getHomsCurUserPermFilter("homs_orgbatchchgbill", "adminorgboid", "47150e89000000ac"));
                // Runs after every built-in filter is in the list, so extension plugins receive
                // the complete list and can add to it or remove from it before the picker opens.
                bachBillAddRowFilterExtend(operation, listShowParameter.getListFilterParameter().getQFilters());
                // The callback action is the operation key itself, so the caller's close handler
                // tells parent, infochg and disable selections apart.
                listShowParameter.setCloseCallBack(new CloseCallBack(pluginName, operation));
                listShowParameter.setHasRight(true);
                iFormView.showForm(listShowParameter);
                break;
            default:
        }
    }

    private static QFilter getHomsCurUserPermFilter(String entity, String propKey, String permItem) {
        // Asks the remote hrcs service (getDataRuleForBdProp) for the current user's
        // data-permission rule on the given entity property and permission item; the result is
        // cast straight to QFilter and returned unchanged.
        QFilter commonF7Filter = (QFilter) HRMServiceHelper.invokeHRMPService(
                "hrcs",
                "IHRCSDataPermissionService",
                "getDataRuleForBdProp",
                new Object[] {
                        RequestContext.get().getCurrUserId(),
                        "217WYC/L9U7E",
                        entity,
                        propKey,
                        permItem,
                        null
                }
        );
        return commonF7Filter;
    }

    /**
     * Wraps the operation name and the live filter list in a SetFilterEvent and hands it to the
     * extension service through PluginProxy. Extensions change the list in place and the lambda's
     * null return is ignored, so nothing comes back to the caller.
     */
    private static void bachBillAddRowFilterExtend(String operation, List<QFilter> filterList) {
        SetFilterEvent setFilterEvent = new SetFilterEvent();
        setFilterEvent.setEventName(operation);
        setFilterEvent.setFilterList(filterList);
        PluginProxy<IBatchBillFilterService> batchBillFilterServicePluginProxy =
                                            PluginProxy.create(
                                                    IBatchBillFilterService.class,
                                                    "kd.sdk.odc.homs.service.IBatchBillFilterService"
                                            );
        // When the proxy is null, no extension runs and the list stays as built.
        if ( batchBillFilterServicePluginProxy != null ) {
            batchBillFilterServicePluginProxy.callReplace(
                    plugin -> {
                        plugin.setFilter(setFilterEvent);
                        return null;
                    }
            );
        }
    }

    /**
     * Keeps orgs that are merge targets or split targets in this bill out of a picker by adding id
     * not_in for their ids. The filter is added only when at least one target exists, so an empty
     * not_in never reaches the query.
     */
    public static void excludeMergeSplitTargetOrg(IFormView iFormView, List<QFilter> list) {
        //待停用、停用过滤 合并/拆分目标组织
        DynamicObject dataEntity = iFormView.getModel().getDataEntity(true);
        DynamicObjectCollection merge = dataEntity.getDynamicObjectCollection("entryentity_merge");
        // Merge rows without a target org are skipped rather than contributing a zero id.
        Set<Long> mergeSplitTargetOrgIdSet = merge.stream().filter(entry -> entry.getDynamicObject("merge_target_org") != null)
            .map(entry -> entry.getDynamicObject("merge_target_org").getLong("id")).collect(Collectors.toSet());
        mergeSplitTargetOrgIdSet.addAll(getSplitTargetOrgIdSet(dataEntity));
        if (!CollectionUtils.isEmpty(mergeSplitTargetOrgIdSet)) {
            list.add(new QFilter("id", QCP.not_in, mergeSplitTargetOrgIdSet));
        }
    }

    /**
     * Gathers the target org ids of every split row from the multi-basedata field split_target_org
     * (read through fbasedataid), dropping the row's own source org. Example: to_split_org 5 with
     * targets 5, 7 and 8 contributes 7 and 8.
     */
    public static Set<Long> getSplitTargetOrgIdSet(DynamicObject dataEntity) {
        Set<Long> splitTargetOrgIdSet = new HashSet<>();
        DynamicObjectCollection split = dataEntity.getDynamicObjectCollection("entryentity_split");
        split.forEach(entry -> {
            DynamicObjectCollection splitTargetOrg = entry.getDynamicObjectCollection("split_target_org");
            long toSplitOrgId = entry.getLong("to_split_org.id");
            // A row whose target collection is null contributes nothing.
            if (splitTargetOrg != null) {
                splitTargetOrgIdSet.addAll(splitTargetOrg.stream()
                    .filter(org -> toSplitOrgId != org.getDynamicObject("fbasedataid").getLong("id"))
                    .map(org -> org.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet()));
            }
        });
        return splitTargetOrgIdSet;
    }

    /**
     * Configures a ListShowParameter for the admin-org tree picker: form haos_orgbatchtreelistf7
     * over haos_adminorgf7, a modal 960x620 dialog in lookup mode with rights checking on, and a
     * searchdate custom param. It then appends the setOrgAuth filter; openViewForm adds its own
     * filters to the same list afterward.
     */
    public static void getAdminorgList(IFormView iFormView, String operation, ListShowParameter listShowParameter) {
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        listShowParameter.setFormId("haos_orgbatchtreelistf7");
        listShowParameter.setBillFormId("haos_adminorgf7");
        listShowParameter
            .setCaption(ResManager.loadKDString("行政组织", "AdminorgFastChgPlugin_9", "odc-homs-formplugin"));
        StyleCss cssValue = new StyleCss();
        cssValue.setWidth("960px");
        cssValue.setHeight("620px");
        listShowParameter.getOpenStyle().setInlineStyleCss(cssValue);
        listShowParameter.setLookUp(true);
        listShowParameter.setHasRight(true);
        listShowParameter.setShowTitle(false);
        // Truncating to Calendar.DATE drops the time part, so the picker searches as of today's
        // midnight.
        Date date = DateUtils.truncate(new Date(), Calendar.DATE);
        listShowParameter.getCustomParams().put("searchdate", date);
        listShowParameter.getListFilterParameter().getQFilters().add(setOrgAuth(iFormView));
    }

    /**
     * Builds the picker for choosing orgs to exchange: enabled orgs of the bill's org within the
     * user's admin-org permission, valid now and fully initialized. Version, data status and
     * approval status are each relaxed with "OR id in this bill's added orgs", so orgs created by
     * this bill's ADD rows appear before approval; the date window and initstatus apply to them
     * without that exception.
     */
    public static ListShowParameter getExchangeOrgList(IFormView iFormView) {
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        listShowParameter.setFormId("bos_listf7");
        listShowParameter.setBillFormId("haos_adminorgbatch");
        listShowParameter
            .setCaption(ResManager.loadKDString("行政组织", "AdminorgFastChgPlugin_9", "odc-homs-formplugin"));
        StyleCss cssValue = new StyleCss();
        cssValue.setWidth("1000px");
        cssValue.setHeight("580px");
        listShowParameter.getOpenStyle().setInlineStyleCss(cssValue);
        listShowParameter.setLookUp(true);
        listShowParameter.setShowTitle(false);
        listShowParameter.setHasRight(true);
        List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
        QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
        enableFilter.and(new QFilter("org", QCP.equals, iFormView.getModel().getDataEntity().getLong("org.id")));
        AuthorizedOrgResult permResult = getOrgAuth(iFormView);
        // A null permission result is treated like full permission and adds no boid restriction.
        if (permResult != null && !permResult.isHasAllOrgPerm()) {
            QFilter authFilter = new QFilter("boid", QCP.in, permResult.getHasPermOrgs());
            enableFilter.and(authFilter);
        }
        qFilters.add(enableFilter);
        // 条件 当前版本 =0
        QFilter isCurrentVersion = new QFilter("iscurrentversion", QCP.equals, "0");
        //有效期过滤
        Date effDate = new Date();
        // Uses the current instant with its time part, so a version that starts later today stays
        // excluded until that moment.
        qFilters.add(new QFilter("bsed", QCP.less_than_or_equals, effDate));
        qFilters.add(new QFilter("bsled", QCP.large_than_or_equals, effDate));
        // 条件 数据状态 生效中或已失效
        QFilter dataStatusFilter =
            new QFilter("datastatus", QCP.in, Arrays.asList(EnumHisDataVersionStatus.EFFECTING.getStatus(),
                EnumHisDataVersionStatus.INVALIDED.getStatus()));
        // 条件 单据状态 =C
        QFilter statusFilter = new QFilter("status", QCP.equals, "C");
        // 本单据使用的组织取出
        DynamicObjectCollection addCollection =
            iFormView.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity_add");
        // Added orgs are read from add_adminorg as longs, and the relaxation exists only when the
        // bill has at least one ADD row.
        if (!CollectionUtils.isEmpty(addCollection)) {
            Set<Long> longSet = addCollection.stream().map(s -> s.getLong("add_adminorg")).collect(Collectors.toSet());
            QFilter currentOrderFilter = new QFilter("id", QCP.in, longSet);
            // Each of the three filters is replaced by its OR with currentOrderFilter, and the
            // replaced values are the ones added to the list below.
            isCurrentVersion = isCurrentVersion.or(currentOrderFilter);
            dataStatusFilter = dataStatusFilter.or(currentOrderFilter);
            statusFilter = statusFilter.or(currentOrderFilter);
        }
        // 条件 组织初始化状态 =2
        QFilter initStatusFilter = new QFilter("initstatus", QCP.equals, "2");
        // initstatus 2 is required of every row, including orgs added by this bill.
        qFilters.add(initStatusFilter);
        qFilters.add(isCurrentVersion);
        qFilters.add(dataStatusFilter);
        qFilters.add(statusFilter);
        listShowParameter.setShowApproved(false);
        return listShowParameter;
    }

    /**
     * 设置组织过滤条件
     *
     * @param iFormView
     * @return
     */
    public static QFilter setOrgAuth(IFormView iFormView) {
        // No permission is read here: the filter is enable=1 combined with filterCurrentBillOrg,
        // which hides orgs already listed in this bill's info, parent or disable entries.
        QFilter qFilter = new QFilter("enable", QCP.equals, "1");

        QFilter currentBillOrgFilter = filterCurrentBillOrg(iFormView);
        qFilter.and(currentBillOrgFilter);
        return qFilter;
    }

    /**
     * 过滤F7对应的组织
     *
     * @param iFormView
     */
    public static void filterF7Org(IFormView iFormView, BeforeF7SelectEvent event, QFilter filter) {
        // Prepares an admin-org F7: it reroutes the lookup to the tree form, adds the caller's
        // filter, hides the org already in the field, hides orgs used elsewhere in the bill except
        // for merge and split fields, and limits rows to current, initialized versions valid today
        // within the bill org's base-data scope.
        FormShowParameter formShowParameter = event.getFormShowParameter();
        formShowParameter.setFormId("haos_orgbatchtreelistf7");
        log.info("[行政组织F7过滤条件]");
        event.getCustomQFilters().add(filter);
        Object originalValue = event.getOriginalValue();
        // 排除当前已选的组织(id为主键)
        if (originalValue instanceof DynamicObject) {
            DynamicObject originalVal = (DynamicObject) originalValue;
            long currentOrgId = originalVal.getLong("id");
            QFilter orgIdFilter = new QFilter("id", QCP.not_equals, currentOrgId);
            event.getCustomQFilters().add(orgIdFilter);
        }

		// Merge and split fields skip the current-bill exclusion, so orgs that also appear in this
		// bill's info, parent or disable entries can still be chosen as merge or split orgs.
		if (!mergeAndSplitFields.contains(event.getProperty().getName())) {
			// 本单据使用的组织取出
			QFilter currentBillOrgFilter = filterCurrentBillOrg(iFormView);
			event.getCustomQFilters().add(currentBillOrgFilter);
		}

        Date date = DateUtils.truncate(new Date(), Calendar.DATE);
        // The bill's org field must already be set, since its value is cast and read without a
        // null check.
        QFilter baseDataFilter = BaseDataHelper.getAdminOrgBaseDataFilter("haos_adminorgdetail",
            Collections.singletonList(((DynamicObject)iFormView.getModel().getValue("org")).getLong("id")));

        // 数据状态在有效、历史
        QFilter dataStatusFilter = new QFilter("datastatus", QCP.in, Arrays.asList("1", "2"));
        // 当前日期在开始结束日期之内
        QFilter dateFilter = new QFilter("bsed", QCP.less_than_or_equals, date)
            .and("bsled", QCP.large_than_or_equals, date);
        // iscurrentversion "0" is combined with the date window, and datastatus 1 or 2 with
        // initstatus 2; the two combined filters are added separately.
        dateFilter.and(new QFilter("iscurrentversion", QCP.equals, "0"));
        event.getCustomQFilters().add(dateFilter);
        // 组织初始化状态是初始化完成的
        dataStatusFilter.and(new QFilter("initstatus", QCP.in, "2"));
        event.getCustomQFilters().add(dataStatusFilter);
        // 管理组织基础数据过滤
        event.getCustomQFilters().add(baseDataFilter);

        event.getFormShowParameter().setCaption(
            ResManager.loadKDString("行政组织", "AdminorgFastChgPlugin_9", "odc-homs-formplugin"));
    }

    /**
     * 当前单据中那些组织不可以选择过滤
     *
     * @param iFormView
     * @return
     */
    public static QFilter filterCurrentBillOrg(IFormView iFormView) {
        // Lists the admin org ids in this bill's info, parent and disable entries and returns id
        // not_in that list. The entries come from the view itself on the bill form, from the
        // parent view on homs_chartparentlist, and are empty for any other form.
        List<Long> longList = new ArrayList<>();
        DynamicObjectCollection info = new DynamicObjectCollection();
        DynamicObjectCollection parent = new DynamicObjectCollection();
        DynamicObjectCollection disable = new DynamicObjectCollection();
        if (iFormView.getEntityId().equals("homs_orgbatchchgbill")){
            info = iFormView.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity_info");
            parent = iFormView.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity_parent");
            disable = iFormView.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity_disable");
        } else if(iFormView.getEntityId().equals("homs_chartparentlist")){
            //从父页面的批量组织调整单据取分录
            info = iFormView.getParentView().getModel().getDataEntity(true).getDynamicObjectCollection("entryentity_info");
            parent = iFormView.getParentView().getModel().getDataEntity(true).getDynamicObjectCollection("entryentity_parent");
            disable = iFormView.getParentView().getModel().getDataEntity(true).getDynamicObjectCollection("entryentity_disable");
        }
        if (info != null) {
            longList.addAll(info.stream().map(org -> org.getLong("info_adminorg.id")).collect(Collectors.toList()));
        }
        if (parent != null) {
            longList.addAll(parent.stream().map(org -> org.getLong("parent_adminorg.id")).collect(Collectors.toList()));
        }
        if (disable != null) {
            longList.addAll(disable.stream().map(org -> org.getLong("disable_adminorg.id")).collect(Collectors.toList()));
        }
        if (longList.isEmpty()) {
            // With no ids, a not_equals filter on a fixed id is returned instead of an empty
            // not_in, so callers always get a non-null filter to combine.
            return new QFilter("id", QCP.not_equals, 20000L);
        }
        return new QFilter("id", QCP.not_in, longList);
    }

    /**
     * 获取当前人的数据权限
     *
     * @param iFormView
     * @return
     */
    public static AuthorizedOrgResult getOrgAuth(IFormView iFormView, Long structId) {
        // Fetches the user's admin-org permission for the struct_parent_org property of the
        // calling form, scoped by structure id through
        // HAOSPermUtils.getStructProjectCustomInParam; showStructParentOrgF7 uses it to limit
        // parent choices per matrix structure.
        Long userId = RequestContext.get().getCurrUserId();
        String permItemId = "47150e89000000ac";
        String appId = "homs";
        String propKey = "struct_parent_org";
        Map<String, Object> map = HAOSPermUtils.getStructProjectCustomInParam(propKey, structId);
        AuthorizedOrgResult permResult = (AuthorizedOrgResult) HRMServiceHelper
                .invokeHRMPService("hrcs", "IHRCSBizDataPermissionService",
                        "getUserAdminOrgsF7",
                        new Object[] {userId, appId, iFormView.getEntityId(), permItemId, propKey, map});
        return permResult;
    }

    /**
     * 获取当前用户在批量组织调整单上的行政组织权限
     **/
    public static AuthorizedOrgResult getOrgAuth(IFormView iFormView) {
        // Fetches the current user's admin-org permission on homs_orgbatchchgbill for property
        // adminorgboid under the fixed permission item used throughout this class. Callers check
        // isHasAllOrgPerm and otherwise filter boid in getHasPermOrgs.
        Long userId = RequestContext.get().getCurrUserId();
        String permItemId = "47150e89000000ac";
        String appId = "homs";
        AuthorizedOrgResult permResult = (AuthorizedOrgResult) HRMServiceHelper
            .invokeHRMPService("hrcs", "IHRCSBizDataPermissionService",
                "getAuthorizedAdminOrgsF7",
                new Object[] {userId, appId, "homs_orgbatchchgbill", permItemId, "adminorgboid", Boolean.FALSE});
        return permResult;
    }


    /**
     * 按权限项获取当前用户在批量组织调整单上的行政组织权限
     **/
    public static AuthorizedOrgResult getOrgAuthByPermItemId(String permItemId) {
        // Same query as getOrgAuth(IFormView) with a caller-chosen permission item;
        // setMergeAndSplitOrgFilter passes an item different from the other pickers'.
        Long userId = RequestContext.get().getCurrUserId();
        AuthorizedOrgResult permResult = (AuthorizedOrgResult) HRMServiceHelper
            .invokeHRMPService("hrcs", "IHRCSBizDataPermissionService",
                "getAuthorizedAdminOrgsF7",
                new Object[] {userId, "homs", "homs_orgbatchchgbill", permItemId, "adminorgboid", Boolean.FALSE});
        return permResult;
    }


    /**
     * 按实体和属性获取当前用户的行政组织权限
     **/
    public static AuthorizedOrgResult getOrgAuth(String entityName, String propKey) {
        // Same query as getOrgAuth(IFormView), with the entity and property supplied by the caller
        // instead of the batch bill's adminorgboid.
        Long userId = RequestContext.get().getCurrUserId();
        String permItemId = "47150e89000000ac";
        String appId = "homs";
        AuthorizedOrgResult permResult = (AuthorizedOrgResult) HRMServiceHelper
            .invokeHRMPService("hrcs", "IHRCSBizDataPermissionService",
                "getAuthorizedAdminOrgsF7",
                new Object[] {userId, appId, entityName, permItemId, propKey, Boolean.FALSE});
        return permResult;
    }

    /**
     * Loads full haos_adminorgdetail objects by primary id; ids with no row are simply missing
     * from the array, and getEntityByOrgIds reads boid and sourcevid from these objects.
     */
    public static DynamicObject[] getOrgDyCollectionByIds(List<Long> orgIds) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        QFilter qFilter = new QFilter("id", QCP.in, orgIds);
        return serviceHelper.loadDynamicObjectArray(qFilter.toArray());
    }

    /**
     * Same load as getOrgDyCollectionByIds, keyed by id; ids are primary keys so toMap sees no
     * duplicates, and missing ids have no key.
     */
    public static Map<Long, DynamicObject> getOrgId2BasicInfoDynMapByIds(List<Long> orgIdList) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        QFilter qFilter = new QFilter("id", QCP.in, orgIdList);
        DynamicObject[] dynamicObjects = serviceHelper.loadDynamicObjectArray(qFilter.toArray());
        Map<Long, DynamicObject> orgId2DynMap =
            Arrays.stream(dynamicObjects).collect(Collectors.toMap(dyn -> dyn.getLong("id"), dyn -> dyn));
        return orgId2DynMap;
    }

    /**
     * Loads one full detail object by id; the result is null when the id does not exist.
     */
    public static DynamicObject getOrgDyById(Long orgId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        QFilter qFilter = new QFilter("id", QCP.equals, orgId);
        return serviceHelper.loadDynamicObject(qFilter.toArray());
    }

    /**
     * Array overload that loads the same rows as getOrgDyCollectionByIds.
     */
    public static DynamicObject[] getOrgDyById(List<Long> orgIds) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        QFilter qFilter = new QFilter("id", QCP.in, orgIds);
        return serviceHelper.loadDynamicObjectArray(qFilter.toArray());
    }

    /**
     * Queries only the listed properties instead of loading full objects.
     */
    public static DynamicObject[] getOrgDyById(String selectedProperties, List<Long> orgIds) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        QFilter qFilter = new QFilter("id", QCP.in, orgIds);
        return serviceHelper.query(selectedProperties, qFilter.toArray());
    }



    /**
     * 根据行政组织id 取出是否待停用 数据集Map
     * @param orgIdList
     * @return
     */
    public static Map<Long, Boolean> getAdminOrg2FlagMap(List<Long> orgIdList) {
        // Reads only id and tobedisableflag; orgs that are not found have no key, so get returns
        // null for them rather than false.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        QFilter qFilter = new QFilter("id", QCP.in, orgIdList);
        DynamicObject[] adminOrgDetails = serviceHelper.query("id, tobedisableflag", qFilter.toArray());
        Map<Long, Boolean> adminOrg2FlagMap =
            Arrays.stream(adminOrgDetails).collect(Collectors.toMap(dyn -> dyn.getLong("id"), dyn -> dyn.getBoolean("tobedisableflag")));
        return adminOrg2FlagMap;
    }
    /**
     * 根据组织找到当前版本的协作关系
     *
     * @param orgId
     * @return
     */
    public static DynamicObject[] getOldOrgCoopArr(Long orgId) {
        // Returns the org's current, enabled coop relations with data status 1, sorted by index
        // ascending, carrying type, coop org team with its classification, and bsed.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_orgteamcooprel");
        QFilter filter = new QFilter("org", QCP.equals, orgId);
        filter.and("iscurrentversion", QCP.equals, "1");
        filter.and("datastatus", QCP.equals, "1");
        filter.and("enable", QCP.equals, "1");
        DynamicObject[] dynamicObjects =
            serviceHelper.query("id,coopreltype,cooporgteam,cooporgteam.otclassify,bsed", new QFilter[] {filter},
                "index asc");
        return dynamicObjects;
    }

    /**
     * 根据组织BOID查询协作关系Map
     * @param orgIdList
     * @return
     */
    public static Map<Long, List<DynamicObject>> getOrgId2CoopDynsMap(List<Long> orgIdList) {
        // Bulk coop lookup: current, enabled, data-status-1 rows for all given orgs, excluding
        // coop type 1010, loaded as full objects and grouped by org id. Orgs without rows have no
        // key, not an empty list.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_orgteamcooprel");
        QFilter filter = new QFilter("org", QCP.in, orgIdList);
        // 排除协作关系类型1010
        filter.and("coopreltype", QCP.not_equals, 1010L);
        filter.and("iscurrentversion", QCP.equals, "1");
        filter.and("datastatus", QCP.equals, "1");
        filter.and("enable", QCP.equals, "1");
        DynamicObject[] dynamicObjects = serviceHelper.loadDynamicObjectArray(new QFilter[] {filter});
        Map<Long, List<DynamicObject>> orgId2OrgCoopListMap =
            Arrays.stream(dynamicObjects).collect(Collectors.groupingBy(dyn -> dyn.getLong("org.id")));
        return orgId2OrgCoopListMap;
    }

    /**
     * 根据组织BOID查询协作关系Map(不区分启用状态)
     * @param orgIdList
     * @return
     */
    public static Map<Long, List<DynamicObject>> getOrgId2CoopDynsMapIngnoreEnabled(Set<Long> orgIdList) {
        // Same as getOrgId2CoopDynsMap without the enable condition, so disabled coop relations
        // are included.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_orgteamcooprel");
        QFilter filter = new QFilter("org", QCP.in, orgIdList);
        // 排除协作关系类型1010
        filter.and("coopreltype", QCP.not_equals, 1010L);
        filter.and("iscurrentversion", QCP.equals, "1");
        filter.and("datastatus", QCP.equals, "1");
        DynamicObject[] dynamicObjects = serviceHelper.loadDynamicObjectArray(new QFilter[] {filter});
        Map<Long, List<DynamicObject>> orgId2OrgCoopListMap =
            Arrays.stream(dynamicObjects).collect(Collectors.groupingBy(dyn -> dyn.getLong("org.id")));
        return orgId2OrgCoopListMap;
    }

    /**
     * 根据行政组织BoId查询所属公司
     * @param orgId
     * @return
     */
    public static DynamicObject getCompany(Long orgId) {
        // Returns one current, enabled company row for the org with its company and industry
        // types, or null when the org has none.
        HRBaseServiceHelper companyServiceHelper = new HRBaseServiceHelper("haos_adminorgcompany");
        QFilter companyFilter = new QFilter("adminorg", "=", orgId).and("iscurrentversion", QCP.equals, "1")
            .and("enable", QCP.equals, "1");
        DynamicObject dynamicObject = companyServiceHelper.queryOne("id,adminorg,companytype,industrytype",
            companyFilter.toArray());
        return dynamicObject;
    }

    /**
     * 根据行政组织BoId查询所属公司Map
     * @param orgIdList
     * @return
     */
    public static Map<Long, DynamicObject> getOrgId2CompanyDynMap(List<Long> orgIdList) {
        // Keys each company row by its adminorg id; if two current enabled rows shared an
        // adminorg, Collectors.toMap would throw IllegalStateException.
        HRBaseServiceHelper companyServiceHelper = new HRBaseServiceHelper("haos_adminorgcompany");
        QFilter companyFilter = new QFilter("adminorg", QCP.in, orgIdList).and("iscurrentversion", QCP.equals, "1")
            .and("enable", QCP.equals, "1");
        DynamicObject[] dynamicObjects =
            companyServiceHelper.query("id,adminorg,companytype,industrytype", companyFilter.toArray());
        Map<Long, DynamicObject> orgId2CompanyDynMap =
            Arrays.stream(dynamicObjects).collect(Collectors.toMap(dyn -> dyn.getLong("adminorg.id"), dyn -> dyn));
        return orgId2CompanyDynMap;
    }

    /**
     * 根据行政组织BoId查询所属集团
     * @param orgId
     * @return
     */
    public static DynamicObject getGroup(Long orgId) {
        // Returns the org's current, enabled group row with vision, leader and mission, or null.
        HRBaseServiceHelper groupServiceHelper = new HRBaseServiceHelper("haos_adminorggroup");
        QFilter groupFilter = new QFilter("adminorg", "=", orgId).and("iscurrentversion", QCP.equals, "1")
            .and("enable", QCP.equals, "1");
        DynamicObject dynamicObject =
            groupServiceHelper.queryOne("id,adminorg,groupvision,groupleader,groupmission", groupFilter.toArray());
        return dynamicObject;
    }

    /**
     * 根据行政组织BoId查询所属集团Map
     * @param orgIdList
     * @return
     */
    public static Map<Long, DynamicObject> getOrgId2GroupDynMap(List<Long> orgIdList) {
        // Group rows keyed by adminorg id, with the same duplicate-key rule as
        // getOrgId2CompanyDynMap.
        HRBaseServiceHelper companyServiceHelper = new HRBaseServiceHelper("haos_adminorggroup");
        QFilter groupFilter = new QFilter("adminorg", QCP.in, orgIdList).and("iscurrentversion", QCP.equals, "1")
            .and("enable", QCP.equals, "1");
        DynamicObject[] dynamicObjects =
            companyServiceHelper.query("id,adminorg,groupvision,groupleader,groupmission", groupFilter.toArray());
        Map<Long, DynamicObject> orgId2GroupDynMap =
            Arrays.stream(dynamicObjects).collect(Collectors.toMap(dyn -> dyn.getLong("adminorg.id"), dyn -> dyn));
        return orgId2GroupDynMap;
    }

    /**
     * 根据行政组织BoId查询所属部门
     * @param orgId
     * @return
     */
    public static DynamicObject getDepartment(Long orgId) {
        // Returns the org's current, enabled department row with its department type, or null.
        HRBaseServiceHelper departmentServiceHelper = new HRBaseServiceHelper("haos_adminorgdepartment");
        QFilter departmentFilter = new QFilter("adminorg", "=", orgId).and("iscurrentversion", QCP.equals, "1")
            .and("enable", QCP.equals, "1");
        DynamicObject dynamicObject =
            departmentServiceHelper.queryOne("id,adminorg,departmenttype", departmentFilter.toArray());
        return dynamicObject;
    }

    /**
     * 根据行政组织BoId查询所属部门Map
     * @param orgIdList
     * @return
     */
    public static Map<Long, DynamicObject> getOrgId2DepartmentDynMap(List<Long> orgIdList) {
        // Department rows keyed by adminorg id, with the same duplicate-key rule.
        HRBaseServiceHelper companyServiceHelper = new HRBaseServiceHelper("haos_adminorgdepartment");
        QFilter departmentFilter = new QFilter("adminorg", QCP.in, orgIdList).and("iscurrentversion", QCP.equals, "1")
            .and("enable", QCP.equals, "1");
        DynamicObject[] dynamicObjects =
            companyServiceHelper.query("id,adminorg,departmenttype", departmentFilter.toArray());
        Map<Long, DynamicObject> orgId2GroupDynMap =
            Arrays.stream(dynamicObjects).collect(Collectors.toMap(dyn -> dyn.getLong("adminorg.id"), dyn -> dyn));
        return orgId2GroupDynMap;
    }

    /**
     * Shows all three type panels, then hides those not relevant: group hides department; company
     * hides department and group; area hides all three; department hides group and company. Any
     * other type leaves all three visible, and adminOrgTypeId must be non-null.
     */
    public static void setOrgInfoViewByType(Long adminOrgTypeId, IFormView iFormView) {
        // 按组织类型显示集团、公司、部门面板
        iFormView.setVisible(Boolean.TRUE, "group_flex", "company_flex", "dept_flex");
        if (adminOrgTypeId.equals(OrgBatchChgBillConstants.ADMINORGORGTYPE_GROUP)) {
            iFormView.setVisible(Boolean.FALSE, "dept_flex");
        } else if (adminOrgTypeId.equals(OrgBatchChgBillConstants.ADMINORGORGTYPE_COMPANY)) {
            iFormView.setVisible(Boolean.FALSE, "dept_flex", "group_flex");
        } else if (adminOrgTypeId.equals(OrgBatchChgBillConstants.ADMINORGORGTYPE_AREA)) {
            iFormView.setVisible(Boolean.FALSE, "dept_flex", "group_flex", "company_flex");
        } else if (adminOrgTypeId.equals(OrgBatchChgBillConstants.ADMINORGORGTYPE_DEPARTMENT)) {
            iFormView.setVisible(Boolean.FALSE, "group_flex", "company_flex");
        }
    }

    /**
     * 获取该组织及其所有下级组织(正常版本)
     *
     * @param orgId
     * @return
     */
    public static List<Long> getOrgAndChildren(Long orgId) {
        // Collects the org and every descendant in the admin-org structure. The org's own current
        // structure row supplies its structlongnumber path, and the second query matches that path
        // and every deeper one; an org without a current structure row yields an empty list.
        List<Long> orgIds = new ArrayList<>();
        // Both queries add the shared ORG_STRUCT_FILTER from StructProjectConstants, so only rows
        // passing that condition are considered.
        HRBaseServiceHelper departmentServiceHelper = new HRBaseServiceHelper("haos_adminorgstruct");
        QFilter departmentFilter = new QFilter("adminorg", "=", orgId)
            .and("iscurrentversion", QCP.equals, "1");
        departmentFilter.and((QFilter) StructProjectConstants.ORG_STRUCT_FILTER.get());
        DynamicObject dynamicObject =
            departmentServiceHelper.queryOne("id,adminorg,structlongnumber", departmentFilter.toArray());
        if (dynamicObject != null) {
            // The org itself and every struct row whose path starts with its path followed by
            // "!" are returned. Example: "01!0102" also matches "01!0102!010201".
            String structLongNumber = dynamicObject.getString("structlongnumber");
            QFilter pathFilter = new QFilter("structlongnumber", QCP.equals, structLongNumber)
                .or(new QFilter("structlongnumber", QCP.like, structLongNumber + "!%"));
            // The descendant query also requires enable "1" while the first lookup does not, so a
            // disabled org still finds its subtree but is itself left out of the result.
            QFilter allFilter = new QFilter("iscurrentversion", QCP.equals, "1")
                .and("enable", QCP.equals, "1")
                .and(StructProjectConstants.ORG_STRUCT_FILTER.get());
            DynamicObjectCollection dynamicObjects = departmentServiceHelper
                .queryOriginalCollection("id,adminorg", new QFilter[] {pathFilter, allFilter});
            // The raw adminorg column is read as a long id.
            dynamicObjects.forEach(dy -> orgIds.add(dy.getLong("adminorg")));
        }
        return orgIds;
    }

    /**
     * 锚点控件锚点
     *
     * @param orgTypeId
     * @param iFormView
     */
    public static void anchorCtlByType(int orgTypeId, IFormView iFormView) {
        // Fills the anchor control in a fixed order: org panel, change info, basic info,
        // type-specific panels, then status, duty, matrix info when shown, coop and security. The
        // type switch also hides the same detail panels as setOrgInfoViewByType.
        AnchorControl anchorCtl = iFormView.getControl("anchorcontrolap");
        List<AnchorItems> anchorItems = new ArrayList<>();
        String org = ResManager.loadKDString("组织体系管理组织", "AdminOrgBatchChgHelper_5", "odc-homs-business");
        // 创建锚点项,并将其加入锚点项集合
        AnchorItems orgItem = new AnchorItems("flexpanelap", org, null);
        anchorItems.add(orgItem);
        // 变更信息
        String changeCaption = ResManager.loadKDString("变动信息", "orgBatch_anchor_1", "odc-homs-business");
        AnchorItems changeItem = new AnchorItems("change_flex", changeCaption, null);
        anchorItems.add(changeItem);
        //基本信息
        String baseCaption = ResManager.loadKDString("基本信息", "orgBatch_anchor_12", "odc-homs-business");
        AnchorItems baseItem = new AnchorItems("info_flex", baseCaption, null);
        anchorItems.add(baseItem);
        String companyCaption = ResManager.loadKDString("公司信息", "orgBatch_anchor_2", "odc-homs-business");
        AnchorItems companyItem = new AnchorItems("company_flex", companyCaption, null);
        // Type 1010 adds company then group and hides department; 1020 adds company and hides
        // department and group; 1030 adds none and hides all three; 1040 adds department and hides
        // group and company; other values add and hide nothing.
        switch (orgTypeId) {
            case 1010:
                String groupCaption = ResManager.loadKDString("集团信息", "orgBatch_anchor_3", "odc-homs-business");
                AnchorItems groupItem = new AnchorItems("group_flex", groupCaption, null);
                anchorItems.add(companyItem);
                anchorItems.add(groupItem);
                iFormView.setVisible(Boolean.FALSE, "dept_flex");
                break;
            case 1020:
                anchorItems.add(companyItem);
                iFormView.setVisible(Boolean.FALSE, "dept_flex", "group_flex");
                break;
            case 1030:
                iFormView.setVisible(Boolean.FALSE, "dept_flex", "group_flex", "company_flex");
                break;
            case 1040:
                String deptCaption = ResManager.loadKDString("部门信息", "orgBatch_anchor_4", "odc-homs-business");
                AnchorItems deptItem = new AnchorItems("dept_flex", deptCaption, null);
                anchorItems.add(deptItem);
                iFormView.setVisible(Boolean.FALSE, "group_flex", "company_flex");
                break;
            default:
        }
        String orgStatusCaption = ResManager.loadKDString("组织状态", "orgBatch_anchor_8", "odc-homs-business");
        AnchorItems orgStatusItem = new AnchorItems("status_flex", orgStatusCaption, null);
        String orgDutyCaption = ResManager.loadKDString("组织职责", "orgBatch_anchor_5", "odc-homs-business");
        AnchorItems orgDutyItem = new AnchorItems("duty_flex", orgDutyCaption, null);
        String collaCaption = ResManager.loadKDString("协作关系", "orgBatch_anchor_6", "odc-homs-business");
        AnchorItems collaItem = new AnchorItems("coop_flex", collaCaption, null);
        String safeCaption = ResManager.loadKDString("保密信息", "orgBatch_anchor_7", "odc-homs-business");
        AnchorItems safeItem = new AnchorItems("safe_flex", safeCaption, null);
        anchorItems.add(orgStatusItem);
        anchorItems.add(orgDutyItem);
        // The matrix anchor appears only when setStructProjectEntry has already put "true" under
        // visibleStruct in this page's cache.
        if (HRStringUtils.equals(iFormView.getPageCache().get("visibleStruct"), "true")) {
            String structCaption = ResManager.loadKDString("矩阵组织信息", "orgBatch_anchor_9", "odc-homs-business");
            AnchorItems structItem = new AnchorItems("structproject_flex", structCaption, null);
            anchorItems.add(structItem);
        }
        anchorItems.add(collaItem);
        anchorItems.add(safeItem);
        // 将锚点项集合加入锚点控件中
        anchorCtl.addItems(anchorItems);
        // 开启高亮
        anchorCtl.setHighlight(true);
    }

    /**
     * 变更原因过滤
     *
     * @param beforeF7SelectEvent f7事件
     * @param model               model
     * @param prefix
     * @param isEntry             变更场景是单据体为true 反之为false
     **/
    public static void setChangeReasonF7Filter(BeforeF7SelectEvent beforeF7SelectEvent, IDataModel model, String prefix,
        Boolean isEntry) {
        // Limits the change-reason F7 to the reasons attached to the chosen change scene. With no
        // scene chosen, no filter is added and all reasons stay selectable.
        DynamicObject changeSceneDyn = null;
        // For an entry the scene is read from field prefix_changescene at the F7's row in the
        // entry that BillEntryHelperEnum resolves from the prefix; otherwise from header field
        // changeScene.
        if (isEntry) {
            int row = beforeF7SelectEvent.getRow();
            String changeSceneFieldName = prefix + "_" + "changescene";
            String entryName = BillEntryHelperEnum.getEntryNameByPrefix(prefix);
            DynamicObjectCollection entryEityColl = model.getDataEntity().getDynamicObjectCollection(entryName);
            changeSceneDyn = entryEityColl.get(row).getDynamicObject(changeSceneFieldName);
        } else {
            String changeSceneFieldName = "changeScene";
            changeSceneDyn = (DynamicObject) model.getValue(changeSceneFieldName);
        }

        if (Objects.nonNull(changeSceneDyn)) {
            // changereason is a multi-basedata collection, and each element's fbasedataid.id is
            // one reason id.
            Set<Long> changeReasonSet = changeSceneDyn.getDynamicObjectCollection("changereason").stream()
                .map(dyn -> dyn.getLong("fbasedataid.id")).collect(Collectors.toSet());
            QFilter changeReasonFilter = new QFilter("id", QCP.in, changeReasonSet);
            beforeF7SelectEvent.getCustomQFilters().add(changeReasonFilter);
        }
    }

    /**
     * 所在城市过滤
     *
     * @param beforeF7SelectEvent f7事件
     * @param model               data model
     * @param countryAreaFieldName 国家地区字段名
     **/
    public static void setCityF7Filter(BeforeF7SelectEvent beforeF7SelectEvent, IDataModel model,
        String countryAreaFieldName) {
        // Sets the city F7 caption and, when a country or area with a non-zero id is chosen,
        // restricts cities to that country.
        beforeF7SelectEvent.getFormShowParameter().setCaption(
            ResManager.loadKDString("所在城市", "AdminorgFastChgPlugin_10", "odc-homs-formplugin"));
        DynamicObject compantarea = model.getDataEntity().getDynamicObject(countryAreaFieldName);
        if (compantarea != null && compantarea.getLong("id") != 0) {
            QFilter countryFilter = new QFilter("country", QCP.equals, compantarea.getLong("id"));
            beforeF7SelectEvent.getCustomQFilters().add(countryFilter);
        }
    }
    /**
     * 所在国家和地区变动
     *
     * @param e             propertyChangedArgs
     * @param workplace     工作地
     * @param prefix
     **/
    public static void propChgForCountryArea(PropertyChangedArgs e, IDataModel model, DynamicObject workplace,
        String prefix) {
        // Only the first element of the change set is read.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        if (Objects.nonNull(e.getChangeSet()[0].getOldValue())) {    // 所在国家地区原有值被修改时清空城市
            if (HRStringUtils.isNotEmpty(prefix)) {                 //单据体
                String cityEntryfieldName = "";
                // The new-org entry (prefix "entryentity") uses the plain field name city; other
                // entries prefix it, so prefix "info" clears info_city.
                if (!"entryentity".equals(prefix)) {                //单据体除新增组织页签
                    cityEntryfieldName = prefix + "_" + "city";
                } else {                                            //新增组织页签
                    cityEntryfieldName = "city";
                }
                model.setValue(cityEntryfieldName, null, rowIndex);
            } else {                                                //单据头
                model.setValue("city", null);
            }
        }
        // 获取所在国家地区的值, 用于后续获取工作地
        DynamicObject compantarea = (DynamicObject)e.getChangeSet()[0].getNewValue();
        if (Objects.isNull(workplace) && Objects.nonNull(compantarea)) { // 工作地为null才去匹配
            setWorkplace(model, compantarea.getLong("id"), null, prefix, rowIndex);
        }
    }

    /**
     * 所在城市变动
     *
     * @param e             propertyChangedArgs
     * @param workplace     工作地
     * @param prefix
     **/
    public static void propChgForCity(PropertyChangedArgs e, IDataModel model, DynamicObject workplace, String prefix){
        // 获取所在城市的值
        DynamicObject city = (DynamicObject)e.getChangeSet()[0].getNewValue();
        // 如果编辑为null 不匹配工作地并且结束
        if (Objects.isNull(city)) {
            // Clearing the city returns here, leaving country and workplace as they were.
            return;
        }
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        // Copies the city's country into the matching country field: companyarea on the header and
        // the new-org entry, prefix_companyarea on other entries.
        if (HRStringUtils.isNotEmpty(prefix)) {                 //单据体
            if ("entryentity".equals(prefix)) {                  //新增组织页签
                model.setValue("companyarea", city.getLong("country.id"), rowIndex);
            } else {                                            //单据体除新增组织页签
                model.setValue(prefix + "_" + "companyarea", city.getLong("country.id"), rowIndex);
            }
        } else {                                                //单据头
            model.setValue("companyarea", city.getLong("country.id"));
        }

        // The workplace is derived only when the field is empty, so one the user chose is never
        // overwritten; the search covers the city and its child divisions.
        if (Objects.isNull(workplace)) { // 工作地为null才去匹配
            DynamicObject countryObj = city.getDynamicObject("country");
            // 获取城市id以及所有的子城市id
            List<Long> curCityAndChildCityIds = queryCityIdList(city.getLong("id"));
            setWorkplace(model, countryObj.getLong("id"), curCityAndChildCityIds, prefix, rowIndex);
        }
    }

    /**
     * 设置工作地
     *
     * @param model         datamodel
     * @param countryId     所在国家地区id
     * @param cityIds       查询使用的所在城市，可以为null
     * @param prefix
     */
    private static void setWorkplace(IDataModel model, long countryId, List<Long> cityIds, String prefix, int rowIndex) {
        QFilter statusFilter = new QFilter("status", QCP.equals, "C");
        QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
        QFilter countryFilter = new QFilter("country", QCP.equals, countryId);
        List<QFilter> list = new ArrayList<>();
        list.add(statusFilter);
        list.add(enableFilter);
        list.add(countryFilter);
        // A null or empty city list keeps the search at country level, which is how
        // propChgForCountryArea calls it.
        if (!CollectionUtils.isEmpty(cityIds)) {
            list.add(new QFilter("city", QCP.in, cityIds));
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hbss_workplace");
        DynamicObjectCollection cityColl = helper.queryOriginalCollection("id", list.toArray(new QFilter[list.size()]));
        // 匹配工作地只有一个才需要设置，不唯一则不设置
        if (!CollectionUtils.isEmpty(cityColl) && cityColl.size() == 1) { // 工作地唯一
            // The target field follows the city and country naming: workplace on the header and
            // the new-org entry, prefix_workplace elsewhere.
            if (HRStringUtils.isEmpty(prefix)) {            //单据头
                model.setValue("workplace", cityColl.get(0).get("id"));
            } else if ("entryentity".equals(prefix)) {      //新增组织页签
                model.setValue("workplace", cityColl.get(0).get("id"), rowIndex);
            } else {                                        //单据体
                model.setValue(prefix + "_" + "workplace", cityColl.get(0).get("id"), rowIndex);
            }
        }
    }

    /**
     * 根据当前城市查找它以及它的子城市
     *
     * @param id 当前城市id
     * @return 匹配的城市id
     **/
    private static List<Long> queryCityIdList(Long id) {
        // Finds the division's longnumber, then all enabled divisions matching it through the
        // ftlike operator, and returns their ids.
        HRBaseServiceHelper adminDivisionHelper = new HRBaseServiceHelper("bd_admindivision");
        QFilter idFilter = new QFilter("id", QCP.equals, id);
        DynamicObject longnumberObj = adminDivisionHelper.queryOriginalOne("longnumber", idFilter);
        QFilter qFilter = new QFilter("longnumber", "ftlike", longnumberObj.getString("longnumber"))
            .and(new QFilter("enable", QCP.equals, "1"));
        DynamicObjectCollection collection = adminDivisionHelper.queryOriginalCollection("id", new QFilter[] {qFilter});
        if (!CollectionUtils.isEmpty(collection)) {
            return collection.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
        }
        // When the second query finds nothing, only the given id is returned, so setWorkplace
        // still filters by this city.
        return Lists.newArrayList(id);
    }

    /**
     * 设置上级行政组织F7过滤条件
     *
     * @param view
     * @param orgObject
     */
    public static void setParentFilter(IFormView view, DynamicObject orgObject, BeforeF7SelectEvent event) {
        // Builds the parent-org F7 filters. Rows must be initialized, not disabled by this bill,
        // not the org being changed, valid today, and inside the user's admin-org and HR base-data
        // permissions. The permission, data status, approval status and version conditions each
        // also admit orgs added by this bill, so a new org can be chosen as a parent before
        // approval.
        DynamicObject dataEntityParent = view.getModel().getDataEntity(true);
        // 条件 组织初始化状态 =2
        QFilter initStatusFilter = new QFilter("initstatus", QCP.equals, "2");
        event.addCustomQFilter(initStatusFilter);
        // 条件 当前版本 =0
        QFilter isCurrentVersion = new QFilter("iscurrentversion", QCP.equals, "0");
        //获取本单据新增的组织
        DynamicObjectCollection addCollection = dataEntityParent.getDynamicObjectCollection("entryentity_add");
        // add_adminorg is read as a string and parsed, so the set holds the new orgs' ids as
        // longs.
        Set<String> adminOrgSet = addCollection.stream().map(s -> s.getString("add_adminorg")).collect(Collectors.toSet());
        Set<Long> addOrgIdSet = adminOrgSet.stream().map(Long::valueOf).collect(Collectors.toSet());
        //获取本单据停用的组织
        DynamicObjectCollection disableObj = dataEntityParent.getDynamicObjectCollection("entryentity_disable");
        Set<Long> disableOrgIdSet = disableObj.stream().map(obj -> obj.getLong("disable_adminorg.id")).collect(Collectors.toSet());
        // Both sets are adjusted for rows that are not yet saved or are pending deletion before
        // any filter is built from them.
        setAddAndDisableOrgSet(dataEntityParent, addOrgIdSet, disableOrgIdSet);
        QFilter currentOrderFilter = new QFilter("id", QCP.in, addOrgIdSet);
        // Orgs being disabled in this bill cannot become parents; the filter is skipped when the
        // set is empty.
        if (!CollectionUtils.isEmpty(disableOrgIdSet)) {
            QFilter disableOrgFilter = new QFilter("id", QCP.not_in, disableOrgIdSet);
            event.getCustomQFilters().add(disableOrgFilter);
        }
        // 当前人管辖范围内的组织取出
        AuthorizedOrgResult permResult = AdminOrgBatchChgHelper.getOrgAuth(view);
        // Skipped when the result is null or grants all orgs; otherwise either the user's
        // permitted boids or this bill's added orgs pass.
        if (permResult != null && !permResult.isHasAllOrgPerm()) {
            log.info("[非全功能用户过滤条件]");
            QFilter authFilter = new QFilter("boid", QCP.in, permResult.getHasPermOrgs());
            event.getCustomQFilters().add(authFilter.or(currentOrderFilter));
        }
        // Excludes the org being re-parented so it cannot become its own parent.
        if (orgObject != null) {
            event.getCustomQFilters().add(new QFilter("id", QCP.not_equals, orgObject.getLong("id")));

        }
        // Validity is checked at today's midnight and, unlike the conditions below, is not relaxed
        // for added orgs.
        Date effDate = DateUtils.truncate(new Date(), Calendar.DATE);
        event.getCustomQFilters().add(new QFilter("bsed", QCP.less_than_or_equals, effDate));
        event.getCustomQFilters().add(new QFilter("bsled", QCP.large_than_or_equals, effDate));
        // 条件 数据状态 生效中或已失效
        QFilter dataStatusFilter = new QFilter("datastatus", QCP.in,
            Arrays.asList(EnumHisDataVersionStatus.EFFECTING.getStatus(), EnumHisDataVersionStatus.INVALIDED.getStatus()));
        event.getCustomQFilters().add(dataStatusFilter.or(currentOrderFilter));
        // 条件 单据状态 =C
        QFilter statusFilter = new QFilter("status", QCP.equals, "C");
        event.getCustomQFilters().add(statusFilter.or(currentOrderFilter));
        event.getCustomQFilters().add(isCurrentVersion.or(currentOrderFilter));
        // Without full HR org permission, rows are further limited to admin-org base data of the
        // permitted orgs.
        HasPermOrgResult hrPermOrg = OrgPermHelper.getHRPermOrg();
        if (!hrPermOrg.hasAllOrgPerm()) {
            QFilter baseDataFilter =
                    BaseDataHelper.getAdminOrgBaseDataFilter("haos_adminorgdetail", hrPermOrg.getHasPermOrgs());
            event.getCustomQFilters().add(baseDataFilter);
        }
        ListShowParameter formShowParameter = (ListShowParameter)event.getFormShowParameter();
        formShowParameter.setShowApproved(false);
    }

    /**
     * 合并/拆分组织F7过滤条件设置
     * @param view
     * @param event
     * @param  currentOrderFilter
     */
    public static void setMergeAndSplitOrgFilter(IFormView view, BeforeF7SelectEvent event, QFilter currentOrderFilter) {
        // 条件 组织初始化状态 =2
        QFilter initStatusFilter = new QFilter("initstatus", QCP.equals, "2");
        // Merge and split variant of setParentFilter. It takes the "orgs in this bill" filter from
        // the caller and uses a different permission item, and it has no disabled-org exclusion,
        // no self exclusion and no version condition.
        event.addCustomQFilter(initStatusFilter);
        AuthorizedOrgResult permResult = AdminOrgBatchChgHelper.getOrgAuthByPermItemId("47156aff000000ac");
        if (permResult != null && !permResult.isHasAllOrgPerm()) {
            log.info("[非全功能用户过滤条件]");
            QFilter authFilter = new QFilter("boid", QCP.in, permResult.getHasPermOrgs());
            event.getCustomQFilters().add(authFilter.or(currentOrderFilter));
        }
        Date effDate = DateUtils.truncate(new Date(), Calendar.DATE);
        event.getCustomQFilters().add(new QFilter("bsed", QCP.less_than_or_equals, effDate));
        event.getCustomQFilters().add(new QFilter("bsled", QCP.large_than_or_equals, effDate));
        // 条件 数据状态 生效中或已失效
        QFilter dataStatusFilter = new QFilter("datastatus", QCP.in,
                Arrays.asList(EnumHisDataVersionStatus.EFFECTING.getStatus(), EnumHisDataVersionStatus.INVALIDED.getStatus()));
        // As in setParentFilter, data status and approval status also admit rows matched by
        // currentOrderFilter.
        event.getCustomQFilters().add(dataStatusFilter.or(currentOrderFilter));
        // 条件 单据状态 =C
        QFilter statusFilter = new QFilter("status", QCP.equals, "C");
        event.getCustomQFilters().add(statusFilter.or(currentOrderFilter));
        HasPermOrgResult hrPermOrg = OrgPermHelper.getHRPermOrg();
        if (!hrPermOrg.hasAllOrgPerm()) {
            QFilter baseDataFilter =
                    BaseDataHelper.getAdminOrgBaseDataFilter("haos_adminorgdetail", hrPermOrg.getHasPermOrgs());
            event.getCustomQFilters().add(baseDataFilter);
        }
        ListShowParameter formShowParameter = (ListShowParameter)event.getFormShowParameter();
        formShowParameter.setShowApproved(false);
    }
    /**
     * Reconciles the add and disable id sets with rows that are not yet saved or are pending
     * deletion, grouped by mergesplitstatus. Under "0", an ADD row joins the add set, a DISABLE
     * row joins the disable set, and any other change type removes its org from the disable set.
     * Example: org 9 saved as disabled, with a "0" parent-change row, leaves the disable set.
     */
    private static void setAddAndDisableOrgSet(DynamicObject dataEntityParent,
        Set<Long> addOrgIdSet, Set<Long> disableOrgIdSet) {
        // 获取未保存和待删除的数据，修正新增、停用组织集合
        DynamicObject[] unSaveAndDeleteData = AdminOrgBatchChartBaseHelper
            .getUnSaveAndDeleteData((Long.valueOf(dataEntityParent.getLong("id"))), "adminorg,changetype,mergesplitstatus");
        Map<String, List<DynamicObject>> unSaveAndDeleteDataMap = Arrays.stream(unSaveAndDeleteData).collect(
            Collectors.groupingBy(data -> data.getString("mergesplitstatus"), Collectors.toList()));
        // groupingBy creates no key for a status with no rows, so the lookup can be null and is
        // checked.
        List<DynamicObject> toSaveOrgIdList = unSaveAndDeleteDataMap.get("0");
        if (!CollectionUtils.isEmpty(toSaveOrgIdList)) {
            for (DynamicObject data : toSaveOrgIdList) {
                long changeTypeId = data.getLong("changetype.id");
                long orgId = data.getLong("adminorg.id");
                if (changeTypeId == ChangeTypeEnum.ADD.getId()) {
                    addOrgIdSet.add(orgId);
                } else if (changeTypeId == ChangeTypeEnum.DISABLE.getId()) {
                    disableOrgIdSet.add(orgId);
                } else {
                    disableOrgIdSet.remove(orgId);
                }
            }
        }
        // Rows under "1" remove their org from both sets, whatever their change type.
        List<DynamicObject> toDeleteOrgIdList = unSaveAndDeleteDataMap.get("1");
        if (!CollectionUtils.isEmpty(toDeleteOrgIdList)) {
            toDeleteOrgIdList.stream().map(data -> data.getLong("adminorg.id")).forEach(orgId -> {
                addOrgIdSet.remove(orgId);
                disableOrgIdSet.remove(orgId);
            });
        }
    }

    /**
     * 组织类型过滤(高级过滤方式)
     * 组织类型标准是集团-->集团和地区
     * 组织类型标准是公司-->集团、公司和地区
     * 其他组织类型标准不做过滤
     *
     * @param beforeF7SelectEvent
     */
    public static void setOrgTypeFilter(BeforeF7SelectEvent beforeF7SelectEvent, DynamicObject adminOrgType) {
        // Restricts parent candidates by the child's org-type standard: a group may sit under a
        // group or an area, and a company under a group, a company or an area. Other standards, or
        // no type at all, add no filter.
        if(adminOrgType==null){
            return;
        }
        List<Long> orgTypeStdIdList = new ArrayList<>();
        Long orgTypeStdId = adminOrgType.getLong("adminorgtypestd.id");
        if (orgTypeStdId.equals(OrgBatchChgBillConstants.ADMINORGORGTYPE_GROUP)) {
            orgTypeStdIdList.add(OrgBatchChgBillConstants.ADMINORGORGTYPE_GROUP);
            orgTypeStdIdList.add(OrgBatchChgBillConstants.ADMINORGORGTYPE_AREA);
        } else if (orgTypeStdId.equals(OrgBatchChgBillConstants.ADMINORGORGTYPE_COMPANY)) {
            orgTypeStdIdList.add(OrgBatchChgBillConstants.ADMINORGORGTYPE_GROUP);
            orgTypeStdIdList.add(OrgBatchChgBillConstants.ADMINORGORGTYPE_COMPANY);
            orgTypeStdIdList.add(OrgBatchChgBillConstants.ADMINORGORGTYPE_AREA);
        }
        if (orgTypeStdIdList.size() > 0) {
            QFilter qFilter = new QFilter("adminorgtype.adminorgtypestd", QCP.in, orgTypeStdIdList);
            beforeF7SelectEvent.getCustomQFilters().add(qFilter);
        }
    }

    /**
     * 上级组织变动处理
     *
     * @param view
     * @param newValue
     * @param prefix
     * @param rowIndex
     */
    public static void propChgForParentOrg(IFormView view, DynamicObject newValue, String prefix, int rowIndex) {
        // Reacts to a new parent org. Clearing it blanks the parent long-name field; a parent
        // rejected by validateParentOrg is cleared again and processing stops; otherwise the
        // corporate org is derived and the parent's long name is written.
        IDataModel model = view.getModel();
        if (newValue == null) {
            // The name field is prefix_parentorg_name in an entry and parentorg_name on the
            // header, and it is set without a row index.
            String tag = HRStringUtils.isNotEmpty(prefix) ? prefix + "_" : prefix;
            model.setValue(tag + "parentorg_name", null);
            return;
        }
        // Validation runs before setCorporateOrg, so a rejected parent never changes the corporate
        // org.
        if (validateParentOrg(view, newValue)) {
            if (HRStringUtils.isNotEmpty(prefix) && "parent".equals(prefix)){                //变更上级单据体
                model.setValue("parent_parentorg", null, rowIndex);
            } else {
                model.setValue("parentorg", null, rowIndex);
            }
            return;
        }
        // 设置所属公司信息
        setCorporateOrg(model, newValue, prefix, rowIndex);
        Long adminOrgId = newValue.getLong("id");
        // The long name is resolved as of the modifytime read from the view that
        // OrgChgUtil.getView returns.
        Date modifyTime = OrgChgUtil.getView(view).getModel().getDataEntity().getDate("modifytime");
        String orgLongName = OrgBatchBillHelper.getOrgLongName(adminOrgId, modifyTime, null);
        if (HRStringUtils.isNotEmpty(prefix)) {                 //单据体
            if ("entryentity".equals(prefix)) {
                model.setValue("parentorg_name", orgLongName, rowIndex);
            } else {
                model.setValue("parent_parentorg_name", orgLongName, rowIndex);
            }
        } else {
            model.setValue("parentorg_name", orgLongName);
        }
    }

    /**
     * 上级组织校验
     *
     * @param view
     * @param newValue
     * @return
     */
    private static boolean validateParentOrg(IFormView view, DynamicObject newValue) {
        // Returns true after showing a tip when the parent may not be used. Checks run in order
        // and the first failure wins: the parent's current version is disabled; it is flagged to
        // be disabled while the system parameter disallows that and the form is not
        // homs_batchorgentityinfo; an in-flight disable bill contains it; another in-flight bill
        // flags it; this bill's own entries flag it.
        HRBaseServiceHelper orgHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        // 行政组织BoId
        long parentOrgBoid = newValue.getLong("boid");
        long parentOrgId = newValue.getLong("id");
        QFilter qFilter = new QFilter("boid", QCP.equals, parentOrgBoid);
        qFilter.and("iscurrentversion", QCP.equals, '1');
        // The current version is loaded by boid; when none exists, both the enable check and the
        // to-be-disabled check are skipped.
        DynamicObject parent = orgHelper.loadDynamicObject(qFilter);
        boolean fromBill = "homs_orgbatchchgbill".equals(view.getEntityId());
        String entityId = view.getEntityId();
        // When the form has no org value, a fixed fallback id is passed to the system parameter
        // lookups.
        Long buOrgId = view.getModel().getValue("org") != null ? ((DynamicObject)view.getModel().getValue("org")).getLong("id") : 100000L;
        boolean isNewOrg = HRStringUtils.equals(entityId, "homs_batchorgentityadd");
        if (parent != null && HRStringUtils.equals(parent.getString("enable"), "0")) {
            view.showTipNotification(ResManager.loadKDString("上级行政组织已停用，请修改", "AdminorgBatchBillPlugin_20",
                "odc-homs-formplugin", newValue.getString("name")));
            return true;
        } else if (parent != null && parent.getBoolean("tobedisableflag") && !"homs_batchorgentityinfo".equals(view.getEntityId())
            && !SystemParamHelper.getAllowTobeDisableChg(buOrgId)) {
            // 待停用组织使用范围查询
            String controlName = isNewOrg ? "promptadd" : "promptparent";
            // The tip text comes from the HRCS prompt configuration of homs_adminorgdetail,
            // promptadd on the new-org form and promptparent otherwise; its first entry is
            // formatted with the parent's name.
            List<String> tipList =  HRCSRPCServiceHelper.queryPromptForString(view, "homs_adminorgdetail",
                controlName);
            view.showTipNotification(String.format(tipList.get(0), newValue.getString("name")));
            return true;
        }
        // 在途单据中的停用
        if (inBillStop(view, newValue, parentOrgBoid, isNewOrg)) {
            return true;
        }
        // 其他待停用单据
        if (inBillTobeDistable(view, newValue, parentOrgId, isNewOrg, buOrgId)) {
            return true;
        }
        // The own-bill check runs only with a parent view, because inThisBillCheck reads entries
        // from the parent or grandparent when the form is not the bill itself.
        if (view.getParentView() != null) {
            if (inThisBillCheck(view, newValue, parentOrgBoid, fromBill, isNewOrg)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 本单据新增或调整明细，上级组织不能在此单据中新增和调整
     *
     * @param view
     * @param newValue
     * @param parentOrgBoid
     * @param fromBill
     * @param isNewOrg
     * @return
     */
    private static boolean inThisBillCheck(IFormView view, DynamicObject newValue, long parentOrgBoid, boolean fromBill,
        boolean isNewOrg) {
        // Rejects a parent whose boid appears with the to-be-disabled flag in this bill's info or
        // parent entries. Entries come from the view itself on the bill form, else from the parent
        // view when it is the bill, else from the grandparent when it is the bill, and otherwise
        // from an empty collection.
        IFormView billView;
        if (fromBill) {
            billView = view;
        } else {
            String entityId = view.getParentView().getEntityId();
            // Merge and split forms sit one level deeper, so their bill view is the grandparent.
            if (HRStringUtils.equals(entityId, "homs_batchorgentitymerge") || HRStringUtils.equals(entityId,
                "homs_batchorgentitysplit")) {
                billView = view.getParentView().getParentView();
            } else {
                billView = view.getParentView();
            }

        }

        // 在新增和调整明细中设置为待停用的组织上面添加 不允许
        DynamicObjectCollection entryentityInfo;
        if (fromBill) {
            entryentityInfo = view.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity_info");
        } else if ("homs_orgbatchchgbill".equals(view.getParentView().getEntityId())) {
            entryentityInfo = view.getParentView().getModel().getDataEntity(true)
                .getDynamicObjectCollection("entryentity_info");
        } else if (view.getParentView().getParentView() != null
            && "homs_orgbatchchgbill".equals(view.getParentView().getParentView().getEntityId())) {
            if (view.getParentView().getParentView() != null) {
                entryentityInfo = view.getParentView().getParentView().getModel().getDataEntity(true)
                    .getDynamicObjectCollection("entryentity_info");
            } else {
                entryentityInfo = new DynamicObjectCollection();
            }
        } else {
            entryentityInfo = new DynamicObjectCollection();
        }
        for (DynamicObject dyn : entryentityInfo) {
            // Only a row for this parent boid that is also flagged to be disabled rejects; the tip
            // wording differs for a new org and for an adjustment.
            if ((dyn.getLong("info_adminorg.boid") == parentOrgBoid) && dyn.getBoolean("info_tobedisableflag")) {
                if (isNewOrg) {
                    view.showTipNotification(String.format(Locale.ROOT,
                        ResManager.loadKDString("上级行政组织[%s]在本单中已设置为待停用组织，不能在该组织下新增组织!",
                            "AdminorgBatchBillPlugin_31", "odc-homs-formplugin"), newValue.getString("name")));
                } else {
                    view.showTipNotification(String.format(Locale.ROOT,
                        ResManager.loadKDString("上级行政组织[%s]在本单中已设置为待停用组织，不能调整到该组织下!",
                            "AdminorgBatchBillPlugin_32", "odc-homs-formplugin"), newValue.getString("name")));
                }
                return true;
            }
        }

        // 在新增和调整明细 中设置为待停用的组织上面添加 不允许
        DynamicObjectCollection entryentityParent;
        if (fromBill) {
            entryentityParent = view.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity_parent");
        } else if ("homs_orgbatchchgbill".equals(view.getParentView().getEntityId())) {
            entryentityParent = view.getParentView().getModel().getDataEntity(true)
                .getDynamicObjectCollection("entryentity_parent");
        } else if (view.getParentView().getParentView() != null
            && "homs_orgbatchchgbill".equals(view.getParentView().getParentView().getEntityId())) {
            if (view.getParentView().getParentView() != null) {
                entryentityParent = view.getParentView().getParentView().getModel().getDataEntity(true)
                    .getDynamicObjectCollection("entryentity_parent");
            } else {
                entryentityParent = new DynamicObjectCollection();
            }
        } else {
            entryentityParent = new DynamicObjectCollection();
        }
        // Same scan over the parent-change entries, using their own flag field.
        for (DynamicObject dyn : entryentityParent) {
            if ((dyn.getLong("parent_adminorg.boid") == parentOrgBoid) && dyn.getBoolean("parent_tobedisableflag")) {
                if (isNewOrg) {
                    view.showTipNotification(String.format(Locale.ROOT,
                        ResManager.loadKDString("上级行政组织[%s]在本单中已设置为待停用组织，不能在该组织下新增组织!",
                            "AdminorgBatchBillPlugin_31", "odc-homs-formplugin"), newValue.getString("name")));
                } else {
                    view.showTipNotification(String.format(Locale.ROOT,
                        ResManager.loadKDString("上级行政组织[%s]在本单中已设置为待停用组织，不能调整到该组织下!",
                            "AdminorgBatchBillPlugin_32", "odc-homs-formplugin"), newValue.getString("name")));
                }
                return true;
            }
        }
        return false;
    }

    /**
     * 其他调整单据，若上级组织在其中被设为待停用，不能增加到该组织下
     *
     * @param view
     * @param newValue
     * @param parentOrgId
     * @param isNewOrg
     * @return
     */
    private static boolean inBillTobeDistable(IFormView view, DynamicObject newValue, long parentOrgId, boolean isNewOrg, Long buOrgId) {
        // Scans the org list from OrgBatchBillCheckHelper.queryBillOrgList and rejects when an
        // entry matches the parent by id (not boid) with the to-be-disabled flag while the system
        // parameter disallows such changes. When the parameter allows them, no entry can reject.
        List<OrgBatchCheckDto> orgBatchCheckDtos = OrgBatchBillCheckHelper.queryBillOrgList();
        for (OrgBatchCheckDto dto : orgBatchCheckDtos) {
            // The system parameter is read again for every entry in the list.
            if(!SystemParamHelper.getAllowTobeDisableChg(buOrgId) && dto.getOrgId() == parentOrgId && dto.isTobeDisableFlag()){
                if(isNewOrg){
                    view.showTipNotification(String.format(Locale.ROOT,
                            ResManager.loadKDString("上级行政组织[%1$s]在在途单据[%2$s]中已设置为待停用组织，不能在该组织下新增组织!",
                                    "AdminorgBatchBillPlugin_29", "odc-homs-formplugin"),
                            newValue.getString("name"),dto.getBillNo()));
                }else {
                    view.showTipNotification(String.format(Locale.ROOT,
                            ResManager.loadKDString("上级行政组织[%1$s]在在途单据[%2$s]中已设置为待停用组织，不能调整到该组织下!",
                                    "AdminorgBatchBillPlugin_30", "odc-homs-formplugin"),
                            newValue.getString("name"),dto.getBillNo()));
                }
                return true;
            }
        }
        return false;
    }

    /**
     * 从在途单据中查找上级组织是否停用
     *
     * @param view
     * @param newValue
     * @param parentOrgBoid
     * @param isNewOrg
     * @return
     */
    private static boolean inBillStop(IFormView view, DynamicObject newValue, long parentOrgBoid, boolean isNewOrg) {
        // 在途的停用单据中是否包含上级行政组织
        HRBaseServiceHelper billHelper = new HRBaseServiceHelper("homs_orgfastchgdisable");
        // Looks for an in-flight quick-disable bill (audit status B or D) with an entry of change
        // type DISABLE for the parent boid; the bill number found is shown in the tip and the
        // parent is rejected.
        String[] auditStausArr = {"B", "D"};
        QFilter billQf =
            new QFilter("auditstatus", "in", auditStausArr).and(new QFilter("entryentity.adminorg.boid", "=", parentOrgBoid))
                .and(new QFilter("entryentity.changetype", "=", OrgBatchChgBillConstants.CHANGE_TYPE_DISABLE));
        DynamicObject billDy = billHelper.queryOne("id,billno", billQf.toArray());
        if (billDy != null) {
            if (isNewOrg) {
                view.showTipNotification(String.format(Locale.ROOT,
                    ResManager.loadKDString("上级行政组织在在途单据[%s]中做了停用操作，不能在该组织下新增组织，请修改",
                        "AdminorgBatchBillPlugin_23", "odc-homs-formplugin"), billDy.getString("billno")));
            } else {
                view.showTipNotification(String.format(Locale.ROOT,
                    ResManager.loadKDString("上级行政组织在在途单据[%s]中做了停用操作，不能调整到该组织下，请修改",
                        "AdminorgBatchBillPlugin_28", "odc-homs-formplugin"), billDy.getString("billno")));
            }
            return true;
        }
        return false;
    }

    /**
     * Fills the corporate org of a department from its parent. The type is read from the entry row
     * (entryentity directly, other prefixes through BillEntryHelperEnum) or from the header;
     * non-department types and a missing type leave the field alone.
     */
    private static void setCorporateOrg(IDataModel model, DynamicObject parentOrg, String prefix, int rowIndex) {
        String adminOrgTypeFieldName = "adminorgtype";
        String corporateOrgFieldName = "corporateorg";
        DynamicObject adminOrgTypeDyn = null;
        if (HRStringUtils.isNotEmpty(prefix)) {                 //单据体
            if ("entryentity".equals(prefix)) {
                adminOrgTypeDyn = model.getDataEntity(true).getDynamicObjectCollection(prefix).get(rowIndex)
                    .getDynamicObject(adminOrgTypeFieldName);
            } else {
                // For entries other than entryentity both field names take the prefix, so prefix
                // "parent" gives parent_adminorgtype and parent_corporateorg.
                adminOrgTypeFieldName = prefix + "_" + adminOrgTypeFieldName;
                corporateOrgFieldName = prefix + "_" + corporateOrgFieldName;
                String entryName = BillEntryHelperEnum.getEntryNameByPrefix(prefix);
                adminOrgTypeDyn = model.getDataEntity(true).getDynamicObjectCollection(entryName).get(rowIndex)
                    .getDynamicObject(adminOrgTypeFieldName);
            }
        } else {                                                //单据头
            adminOrgTypeDyn = model.getDataEntity().getDynamicObject(adminOrgTypeFieldName);
        }

        if (adminOrgTypeDyn != null) {
            Long adminOrgTypeStdId = adminOrgTypeDyn.getLong("adminorgtypestd.id");
            if (adminOrgTypeStdId.equals(OrgBatchChgBillConstants.ADMINORGORGTYPE_DEPARTMENT)) {// 只有部门查询公司
                // With no parent, or a parent id of 0, the corporate org is set to 0.
                if (parentOrg != null && parentOrg.getLong("id") != 0) {
                    String selectLongStruct = "id,structlongnumber";
                    HRBaseServiceHelper structServiceHelper = new HRBaseServiceHelper("haos_adminorgstruct");
                    QFilter structQFilter = new QFilter("adminorg", QCP.equals, parentOrg.getLong("boid")).and("enable",
                        QCP.equals, "1").and("iscurrentversion", QCP.equals, "1").and((QFilter) StructProjectConstants.ORG_STRUCT_FILTER.get());
                    DynamicObject longStructDy = structServiceHelper.queryOne(selectLongStruct, structQFilter);
                    // When the parent boid has no current enabled structure row, the corporate org
                    // keeps its previous value.
                    if (Objects.isNull(longStructDy)) { //未查询到上级组织在行政组织中的结构
                        return;
                    }
                    String longStruct = longStructDy.getString("structlongnumber");
                    // The structure path splits into segment numbers, each the structnumber of one
                    // ancestor, ending with the parent itself.
                    String[] adminstructArr = longStruct.split("!");
                    //根据段查询最近
                    String selectAdminStarut = "id,name,corporateorg,structnumber";
                    HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
                    QFilter qFilter =
                        new QFilter("structnumber", QCP.in, adminstructArr).and("iscurrentversion", QCP.equals, "1");
                    DynamicObjectCollection dynamicObjects =
                        serviceHelper.queryOriginalCollection(selectAdminStarut, qFilter.toArray());
                    // Each structnumber maps to that org's corporateorg; Collectors.toMap throws
                    // IllegalStateException if two current rows share a structnumber.
                    Map<String, Long> map = dynamicObjects.stream().collect(
                        Collectors.toMap(org -> org.getString("structnumber"), org -> org.getLong("corporateorg")));
                    //按行政段的逆序排序，找到第一个公司的结构就是其所在公司
                    for (int i = adminstructArr.length - 1; i >= 0; i--) {
                        // The walk goes from the deepest segment toward the root, so the nearest
                        // ancestor with a non-zero corporate org wins. Example: path
                        // 01!0102!010203 checks 010203, then 0102, then 01; if none has one, the
                        // field is left unchanged.
                        if (map.containsKey(adminstructArr[i])) {
                            Long corporateorg = map.get(adminstructArr[i]);
                            if (corporateorg != null && !corporateorg.equals(0L)) {
                                setValue(model, corporateOrgFieldName, corporateorg, prefix, rowIndex);
                                return;
                            }
                        }
                    }
                } else {
                    setValue(model, corporateOrgFieldName, 0L, prefix, rowIndex);
                }
            }
        }
    }
    /**
     * Writes a header field when prefix is empty, otherwise the entry field at rowIndex.
     */
    private static void setValue(IDataModel model, String corporateOrgFieldName, Long value, String prefix, int rowIndex) {
        if (HRStringUtils.isEmpty(prefix)) {
            model.setValue(corporateOrgFieldName, value);
        } else {
            model.setValue(corporateOrgFieldName, value, rowIndex);
        }
    }
    /**
     * Returns the id of the unique change scene for the prefix, or 0 when there is none or more
     * than one.
     */
    public static Long getChangeScene(String prefix) {
        DynamicObject dynamicObject = getChangeSceneObj(prefix);
        if (dynamicObject != null) {
            return dynamicObject.getLong("id");
        }
        return 0L;
    }
    /**
     *  获取当前操作类型中唯一的变更场景
     * @param prefix
     * @return
     */
    public static DynamicObject getChangeSceneObj(String prefix) {
        // Queries approved, enabled change scenes whose org change type is the one
        // BillEntryHelperEnum maps to the prefix; exactly one match is returned, and zero or
        // several give null.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_changescene");
        QFilter statusFilter = new QFilter("status", QCP.equals, "C");
        QFilter enableFilter = new QFilter("enable", QCP.equals, Character.valueOf('1'));
        Long changeTypeId =  BillEntryHelperEnum.getChangeTypeIdByPrefix(prefix);
        QFilter changeTyeFilter = new QFilter("orgchangetype.id", QCP.equals, changeTypeId);
        DynamicObject[] changeSceneDyns = serviceHelper.query(new QFilter[] {statusFilter, enableFilter, changeTyeFilter});
        if (changeSceneDyns.length == 1) {
            return changeSceneDyns[0];
        }
        return null;
    }

    /**
     * 根据批量组织调整单据，获取各单据体组织ID到分录的map集合
     * @param iFormView
     * @return
     */
    public static Map<Long, DynamicObject> getEntryInfoMap(IFormView iFormView) {
        //批量组织调整单据 的四个单据体
        DynamicObject bill = AdminOrgBatchChgHelper.getOrgBatchBillDynamicObject(iFormView);
        // Maps each org to its entry row across the add, parent, info and disable entries of the
        // bill that getOrgBatchBillDynamicObject finds through billPageId or the parent view. Add
        // rows are keyed by add_adminorg and the others by org boid; entries are applied in that
        // order, so for the same key a disable row replaces an info row, which replaces a parent
        // row, which replaces an add row.
        DynamicObjectCollection addDys = bill.getDynamicObjectCollection("entryentity_add");
        DynamicObjectCollection parentDys = bill.getDynamicObjectCollection("entryentity_parent");
        DynamicObjectCollection infoDys = bill.getDynamicObjectCollection("entryentity_info");
        DynamicObjectCollection disableDys = bill.getDynamicObjectCollection("entryentity_disable");
        //结果集合
        Map<Long, DynamicObject> map = new HashMap<>();
        if (!CollectionUtils.isEmpty(addDys)) {
            addDys.stream().forEach(dynamicObject -> {
                map.put(dynamicObject.getLong("add_adminorg"), dynamicObject);
            });
        }
        if (!CollectionUtils.isEmpty(parentDys)) {
            parentDys.stream().forEach(dynamicObject -> {
                map.put(dynamicObject.getLong("parent_adminorg.boid"), dynamicObject);
            });
        }
        if (!CollectionUtils.isEmpty(infoDys)) {
            infoDys.stream().forEach(dynamicObject -> {
                map.put(dynamicObject.getLong("info_adminorg.boid"), dynamicObject);
            });
        }
        if (!CollectionUtils.isEmpty(disableDys)) {
            disableDys.stream().forEach(dynamicObject -> {
                map.put(dynamicObject.getLong("disable_adminorg.boid"), dynamicObject);
            });
        }
        return map;
    }

    /**
     * 根据批量组织调整单据 parent info 获取 分录id => 分录的map集合
     * @param iFormView
     * @return
     */
    public static Map<Long, DynamicObject> getEntryInfoMap(IFormView iFormView, String prefix) {
        // Maps entry row id to row for this view's parent or info entry; any other prefix gives an
        // empty map, and a null prefix throws NullPointerException.
        DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();
        if (prefix.equals("parent")) {
            dynamicObjects = iFormView.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity_parent");
        } else if (prefix.equals("info")) {
            dynamicObjects = iFormView.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity_info");
        }

        //结果集合
        Map<Long, DynamicObject> map = new HashMap<>();
        if (!CollectionUtils.isEmpty(dynamicObjects)) {
            dynamicObjects.stream().forEach(dynamicObject -> {
                map.put(dynamicObject.getLong("id"), dynamicObject);
            });
        }
        return map;
    }

    /**
     * Deletes newly added orgs with their related data: detail rows by id, then company, group,
     * department, structure and sort-code rows whose adminorg is in the list, and coop relations
     * whose org is in the list. One adminorg filter is reused for all six adminorg-keyed entities.
     */
    public static void delAddMaster(List<Long> orgIdList) {
        //删除行政组织及其公司、集团、部门信息
        HRBaseServiceHelper detailHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        detailHelper.deleteByFilter(new QFilter("id", QCP.in, orgIdList).toArray());
        HRBaseServiceHelper companyHelper = new HRBaseServiceHelper("haos_adminorgcompany");
        QFilter companyQF = new QFilter("adminorg", QCP.in, orgIdList);
        companyHelper.deleteByFilter(companyQF.toArray());
        HRBaseServiceHelper groupHelper = new HRBaseServiceHelper("haos_adminorggroup");
        groupHelper.deleteByFilter(companyQF.toArray());
        HRBaseServiceHelper departmentHelper = new HRBaseServiceHelper("haos_adminorgdepartment");
        departmentHelper.deleteByFilter(companyQF.toArray());
        //删除结构、排序码和协作关系数据
        HRBaseServiceHelper structHelper = new HRBaseServiceHelper("haos_adminorgstruct");
        structHelper.deleteByFilter(companyQF.toArray());
        HRBaseServiceHelper sortCodeHelper = new HRBaseServiceHelper("haos_orgsortcode");
        sortCodeHelper.deleteByFilter(companyQF.toArray());
        HRBaseServiceHelper coopRelHelper = new HRBaseServiceHelper("haos_orgteamcooprel");
        QFilter coopRel = new QFilter("org", QCP.in, orgIdList);
        coopRelHelper.deleteByFilter(coopRel.toArray());
    }

    /**
     * Shows one entry's tab with its row count, or hides the tab when the entry is empty. The
     * label is a format template from BillEntryHelperEnum filled with the count, so three rows
     * fill it with 3.
     */
    public static void setTabPageTextAndVisible(String opKeyPrefix, IFormView view) {
        //获取当前对应的dynamic object
        DynamicObjectCollection org = view.getModel().getDataEntity(true)
            .getDynamicObjectCollection(spliceTwoStringByUnderLine("entryentity", opKeyPrefix));
        String opKeyTabPageName = "tabpageap" + "_" + opKeyPrefix;
        TabPage tabPageInfo = view.getControl(opKeyTabPageName);
        if (org.size() == 0) {
            view.setVisible(Boolean.FALSE, opKeyTabPageName);
        } else {
            tabPageInfo
                .setText(new LocaleString(String.format(Locale.ROOT, BillEntryHelperEnum.getOperateLocaleNameByPrefix(opKeyPrefix), org.size())));
            view.setVisible(Boolean.TRUE, opKeyTabPageName);
        }
    }

    public static void activeTabByPrefix(String prefix, IFormView view) {
        // An empty prefix shows the no-data placeholder, and the tab key then becomes "tabpageap_"
        // with no suffix.
        if (HRStringUtils.isEmpty(prefix)) {
            view.setVisible(Boolean.TRUE, "noentrydata_flex");
        } else {
            view.setVisible(Boolean.FALSE, "noentrydata_flex");
        }
        // 激活页签
        Tab tabAp = view.getControl("tabapentry");
        // When the form has no tab container, activation is skipped.
        if (null != tabAp) {
            tabAp.activeTab("tabpageap_" + prefix);
        }
    }

    /**
     * 删除分录数据后，当前分录为空时激活有数据的分录页签
     *
     * @param postFix
     */
    public static void activeHasDataEntryAfterDelete(String postFix, IFormView view) {
        // After a delete, keeps the current entry's tab active while it still has rows. Otherwise
        // every BillEntryHelperEnum entry is scanned and the last non-empty one in enum order is
        // activated; if all are empty, the empty prefix shows the placeholder.
        String currentEntryName = BillEntryHelperEnum.getEntryNameByPrefix(postFix);
        DynamicObjectCollection currentEntryEntity = view.getModel().getEntryEntity(currentEntryName);
        if (CollectionUtils.isEmpty(currentEntryEntity)) {
            String hasDataEntryPrefix = "";
            for (BillEntryHelperEnum billEnum : BillEntryHelperEnum.values()) {
                DynamicObjectCollection entryEntity = view.getModel().getEntryEntity(billEnum.getEntryName());
                if (!CollectionUtils.isEmpty(entryEntity)) {
                    hasDataEntryPrefix = billEnum.getOperateKey();
                }
            }
            AdminOrgBatchChgHelper.activeTabByPrefix(hasDataEntryPrefix, view);
        } else {
            AdminOrgBatchChgHelper.activeTabByPrefix(postFix, view);
        }
    }

    private static String spliceTwoStringByUnderLine(String oneString, String otherString) {
        return oneString + "_" + otherString;
    }

    /**
     * Returns the focused row of entryentity_prefix. If the row is already stored, its
     * homs_batchorgentity record is deleted at once and the row's id reset to 0, so the row stays
     * in the model but no longer refers to a stored record.
     */
    public static DynamicObject getFocusEntry(String prefix, IFormView view) {
        EntryGrid entryGrid = view.getControl("entryentity_" + prefix);
        // 获取焦点行
        int row = entryGrid.getEntryState().getFocusRow();
        DynamicObject entryEntityDyn =
            view.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity_" + prefix).get(row);
        long entityId = entryEntityDyn.getLong("id");
        if (entityId != 0L) {
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("homs_batchorgentity");
            serviceHelper.deleteOne(entityId);
            entryEntityDyn.set("id", 0L);
        }
        return entryEntityDyn;
    }

    /**
     * Converts a boid to the id of its historical version effective now; when no such version
     * exists the boid itself is returned, and null stays null.
     */
    public static Long getHisId(Long boId) {
        DynamicObject dynamicObject = getHisDynamicObject(boId);
        if (dynamicObject != null) {
            return dynamicObject.getLong("id");
        }
        return boId;
    }

    /**
     * Bulk form of getHisId; null or empty input returns an empty map. Boids without a matching
     * version get no key, unlike the single form, which falls back to the boid, and two matching
     * versions for one boid would make toMap throw.
     */
    public static Map<Long, Long> getHisId(Set<Long> boIds) {
        Map<Long, Long> result = new HashMap<>();
        if (boIds == null || boIds.isEmpty()) {
            return result;
        }
        HRBaseServiceHelper adminOrgHelper = new HRBaseServiceHelper("haos_adminorgdetail");

        QFilter idFilter = new QFilter("boid", QCP.in, boIds);
        Date effDate = new Date();
        QFilter hisVersionFilter =
            new QFilter("iscurrentversion", QCP.equals, "0").and(new QFilter("bsed", QCP.less_than_or_equals, effDate).and(
                new QFilter("bsled", QCP.large_than_or_equals, effDate)))
                .and(new QFilter("datastatus", QCP.in,
                    Arrays.asList(EnumHisDataVersionStatus.EFFECTING.getStatus(), EnumHisDataVersionStatus.INVALIDED.getStatus())));

        DynamicObject[] query = adminOrgHelper.query("id,boid", new QFilter[] {idFilter, hisVersionFilter});

        result = Arrays.stream(query).collect(Collectors.toMap(dy -> dy.getLong("boid"), dy -> dy.getLong("id")));

        return result;
    }

    /**
     * 给一个组织boId返回一个唯一有效的HisVersion版本的组织
     *
     * @param boId boId
     * @return DynamicObject
     * @see AdminOrgBatchChgHelper#getHisId
     */
    public static DynamicObject getHisDynamicObject(Long boId) {
        // Finds a version with iscurrentversion "0", the current time between bsed and bsled, and
        // data status effecting or invalided; null or 0 boids return null without querying.
        if (boId == null || boId == 0L) {
            return null;
        }
        HRBaseServiceHelper adminOrgHelper = new HRBaseServiceHelper("haos_adminorgdetail");

        QFilter idFilter = new QFilter("boid", QCP.equals, boId);
        Date effDate = new Date();
        QFilter hisVersionFilter =
            new QFilter("iscurrentversion", QCP.equals, "0").and(new QFilter("bsed", QCP.less_than_or_equals, effDate).and(
                new QFilter("bsled", QCP.large_than_or_equals, effDate)))
                .and(new QFilter("datastatus", QCP.in,
                    Arrays.asList(EnumHisDataVersionStatus.EFFECTING.getStatus(), EnumHisDataVersionStatus.INVALIDED.getStatus())));

        return adminOrgHelper.queryOne("id", new QFilter[] {idFilter, hisVersionFilter});
    }

    /**
     * True when the current user holds the fixed permission item on the given entity in app homs.
     */
    public static boolean getIsHasModifyPerm(String entityName) {
        Long userId = RequestContext.get().getCurrUserId();
        boolean viewPerm =
            PermissionServiceHelper.hasSpecificPerm(userId.longValue(), "homs", entityName, "4715a0df000000ac");
        return viewPerm;
    }

    /**
     * True when a row with this id exists in the given entity.
     */
    public static boolean dataExistFromDB(Long id, String entityName) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityName);
        QFilter idFilter = new QFilter("id", QCP.equals, id);
        return helper.isExists(idFilter);
    }

    /**
     * Next sequence for a change type in this bill from stored homs_batchorgentity rows: the
     * highest sequence plus one, or 1 when none. Example: stored sequences 1, 2 and 5 give 6;
     * unsaved rows are not counted.
     */
    public static int getEntrySeq(IDataModel iDataModel, Long changeType) {
        Long billId = iDataModel.getDataEntity().getLong("id");
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("homs_batchorgentity");
        QFilter qFilter = new QFilter("billid", QCP.equals, billId);
        qFilter.and("changetype", QCP.equals, changeType);
        String order = "sequence desc";
        // Sorting by sequence descending makes queryOne return the row with the highest sequence.
        DynamicObject dynamicObject = hrBaseServiceHelper.queryOne("id,sequence", qFilter.toArray(), order);
        if (dynamicObject == null) {
            return 1;
        } else {
            return dynamicObject.getInt("sequence") + 1;
        }
    }

    /**
     * Saves attachments held in the page cache against the data entity's pk value at call time,
     * under homs_orgbatchchgbill and the form's app.
     */
    public static void saveAttachment(IFormView view) {
        Object pkId = view.getModel().getDataEntity().getPkValue();
        // 获取缓存
        IPageCache cache = (IPageCache) view.getService(IPageCache.class);
        // The key combines a fixed prefix with this page's id, so each page keeps its own pending
        // attachments.
        String attachmentCacheKey = "TampAttCache" + view.getPageId();
        String cacheJsonString = cache.get(attachmentCacheKey);
        // Saves only when JSON is cached, then resets the key to the empty string so a second call
        // saves nothing.
        if (!StringUtils.isEmpty(cacheJsonString)) {
            String appId = view.getFormShowParameter().getFormConfig().getAppId();
            Map<String, Object> attachmentInfo = SerializationUtils.fromJsonString(cacheJsonString, Map.class);
            AttachmentServiceHelper.saveTempAttachments("homs_orgbatchchgbill", pkId, appId, attachmentInfo);
            cache.put(attachmentCacheKey, "");
        }
    }

    /**
     * Filters the coop org team F7. Without a bill org nothing happens. When the org's system
     * parameter allows all orgs, the F7 switches to haos_emptyorgteam and only an exact name or
     * number match from the search text is added; otherwise choices are limited by coop-team
     * permission, org classification, current enabled versions and HR org permission.
     */
    public static void setCoopOrgTeamFilter(BeforeF7SelectEvent beforeF7SelectEvent, IFormView iFormView, String metaData, String filed) {
        // 协作关系的协作组织字段过滤

        Object org = iFormView.getModel().getValue("org");
        // 未选择组织时不处理
        if (Objects.isNull(org)) {
            return;
        }
        // 系统参数是否启用全量组织
        boolean chooseAllOrg = SystemParamHelper.getOrgParameter(((DynamicObject)org).getLong("id"));
        if (chooseAllOrg) {
            beforeF7SelectEvent.getFormShowParameter().setFormId("haos_emptyorgteam");
            // 处理过滤条件
            QFilter searchFilter = ((BasedataEdit) beforeF7SelectEvent.getSource()).getSearchFilter();
            if (searchFilter == null) {
                return;
            }
            Object searchValue = searchFilter.getValue();
            if (searchValue instanceof String && !HRStringUtils.isEmpty((String)searchValue)) {
                String searchValueString = (String)searchValue;
                // 搜索值按“#”分隔，取最后一段按名称或编码匹配
                String[] split = searchValueString.split("#");
                // A search text made only of "#" characters splits into an empty array and adds no
                // filter.
                if (split == null || split.length == 0) {
                    return;
                }
                // Only the text after the last "#" is matched, so "Group#Sales" matches name or
                // number "Sales".
                String nameOrNumber = split[split.length - 1];
                QFilter qFilter = new QFilter("name", QCP.equals, nameOrNumber);
                qFilter.or(new QFilter("number", QCP.equals, nameOrNumber));
                beforeF7SelectEvent.getCustomQFilters().add(qFilter);
            }
            return;
        }
        // Only the quick-change bill switches to its own org-team F7 form; other entities keep the
        // default form.
        if ("homs_orgfastchgbill".equals(metaData)) {
            beforeF7SelectEvent.getFormShowParameter().setFormId("haos_orgfast_orgteamf7");
        }

        // 根据协作组织权限过滤，无全部权限时只能选择有权限的组织
        AuthorizedOrgTeamResult authorizedOrgResult =
                                                    (AuthorizedOrgTeamResult)HRMServiceHelper
                                                    .invokeHRMPService("hrcs", "IHRCSBizDataPermissionService",
                                                        "getAuthorizedOrgTeamsF7", new Object[] {RequestContext.get().getCurrUserId(),
                                                            PermCommonUtil.getAppIdFromSuspectedAppNum("homs"), metaData,
                                                            "47150e89000000ac", filed});
        // Without full permission, choices are limited to the union of all boid lists in the
        // permission map, restricted to current, enabled, approved rows.
        if (!authorizedOrgResult.isHasAllOrgPerm()) {
            Map<Long, List<Long>> hasPermOrgTeamMap = authorizedOrgResult.getHasPermOrgTeamMap();
            List<Long> allBoids = Lists.newArrayListWithCapacity(10);
            hasPermOrgTeamMap.forEach((key, val) -> allBoids.addAll(val));
            QFilter allFilter = new QFilter("boid", QCP.in, allBoids);
            allFilter.and(new QFilter("iscurrentversion", QCP.equals, "1"));
            allFilter.and(new QFilter("enable", QCP.equals, "1"));
            allFilter.and(new QFilter("status", QCP.equals, "C").and("enable", QCP.equals, "1"));
            beforeF7SelectEvent.getCustomQFilters().add(allFilter);
        }

        // 将是否全量组织传给f7
        beforeF7SelectEvent.getFormShowParameter().setCustomParam("chooseAllOrg", chooseAllOrg);

        // 组织分类条件过滤
        List<Long> otClassifyIdList = Arrays.asList(OrgBatchChgBillConstants.OTCLASSIFY_1010,
            OrgBatchChgBillConstants.OTCLASSIFY_1020, OrgBatchChgBillConstants.OTCLASSIFY_1030);
        // Only the three org-team classifications listed are offered.
        QFilter otClassfyIdFilter = new QFilter("otclassify.id", QCP.in, otClassifyIdList);
        beforeF7SelectEvent.addCustomQFilter(otClassfyIdFilter);
        // 基础的过滤条件
        QFilter baseFilter = new QFilter("iscurrentversion", QCP.equals, "1");
        baseFilter.and(new QFilter("enable", QCP.equals, "1"));
        beforeF7SelectEvent.getCustomQFilters().add(baseFilter);
        // 数据范围管控
        HasPermOrgResult hasHrOrgResult = OrgPermHelper.getHRPermOrg(RequestContext.get().getCurrUserId(), "homs", metaData,
            "47150e89000000ac");
        // Without full HR org permission, rows must belong to one of the permitted orgs, and that
        // list is logged.
        if (!hasHrOrgResult.hasAllOrgPerm()) {
            List<Long> permOrgs = hasHrOrgResult.getHasPermOrgs();
            QFilter baseDataFilter = new QFilter("org", QCP.in, permOrgs);
            beforeF7SelectEvent.getCustomQFilters().add(baseDataFilter);
            log.info("permOrgs:{}", permOrgs.toString());
        }
    }

    /**
     * Asks the code-rule service whether a code rule exists for the entity and object under the
     * org id, passed as a string.
     */
    public static Boolean codeRuleExistFlag(String entityId, long orgId, DynamicObject dynamicObject) {
        //获取当前实体有没有编码规则
        return CodeRuleServiceHelper.isExist(entityId, dynamicObject, String.valueOf(orgId));
    }

    /**
     * Writes an app log entry for the given form under the current user and the form's app, with a
     * fixed operation name and a fixed failure description taken from resources.
     */
    public static void addOperateLog(String formId) {
        // 记录日志所需参数
        String appId = BizAppServiceHelp.getAppIdByFormNum(formId);
        ILogService service = (ILogService) ServiceFactory.getService(ILogService.class);
        AppLogInfo appLogInfo = new AppLogInfo();
        appLogInfo.setUserID(RequestContext.get().getCurrUserId());
        appLogInfo.setBizAppID(appId);
        // 实体标识
        appLogInfo.setBizObjID(formId);
        // 业务日志操作名称
        appLogInfo.setOpName(ResManager.loadKDString("废弃", "AdminOrgBatchChgHelper_6", "odc-homs-business"));
        // 描述详细信息
        appLogInfo.setOpDescription(ResManager.loadKDString("废弃失败", "AdminOrgBatchChgHelper_7", "odc-homs-business"));
        service.addLog(appLogInfo);
    }


    /**
     * Collects every org referenced by the bill's add, parent, info, disable, merge and split
     * entries and appends a row to entryentity_all for each one not yet listed, then refreshes
     * that grid. Add rows contribute their parent org's boid, and parent, info and disable rows
     * their org boid.
     */
    public static void setAdminorgBoIdToEntryEntity(IFormView formView) {
        IDataModel model = formView.getModel();
        DynamicObjectCollection addCollection = model.getDataEntity().getDynamicObjectCollection("entryentity_add");
        DynamicObjectCollection parentCollection = model.getDataEntity().getDynamicObjectCollection("entryentity_parent");
        DynamicObjectCollection infoCollection = model.getDataEntity().getDynamicObjectCollection("entryentity_info");
        DynamicObjectCollection disableCollection = model.getDataEntity().getDynamicObjectCollection("entryentity_disable");
        DynamicObjectCollection mergeCollection = model.getDataEntity().getDynamicObjectCollection("entryentity_merge");
        DynamicObjectCollection splitCollection = model.getDataEntity().getDynamicObjectCollection("entryentity_split");
        List<Long> orgBoIds = new ArrayList<>(addCollection.size() + parentCollection.size() + infoCollection.size() + disableCollection.size());
        addCollection.stream().forEach(dynamicObject -> {
            orgBoIds.add(dynamicObject.getLong("add_parentorg.boid"));
        });
        parentCollection.stream().forEach(dynamicObject -> {
            orgBoIds.add(dynamicObject.getLong("parent_adminorg.boid"));
        });
        infoCollection.stream().forEach(dynamicObject -> {
            orgBoIds.add(dynamicObject.getLong("info_adminorg.boid"));
        });
        disableCollection.stream().forEach(dynamicObject -> {
            orgBoIds.add(dynamicObject.getLong("disable_adminorg.boid"));
        });
        // Merge rows contribute every source org in to_merge_org plus the target when set, and
        // split rows every target plus the source when set, all read as ids.
        mergeCollection.stream().forEach(dynamicObject -> {
            DynamicObjectCollection beforeMerges = dynamicObject.getDynamicObjectCollection("to_merge_org");
            DynamicObject afterMerge = dynamicObject.getDynamicObject("merge_target_org");
            beforeMerges.stream().forEach(beforeMerge -> {
                orgBoIds.add(beforeMerge.getLong("fbasedataid.id"));
            });
            if (afterMerge != null) {
                orgBoIds.add(afterMerge.getLong("id"));
            }
        });
        splitCollection.stream().forEach(dynamicObject -> {
            DynamicObjectCollection afterSplits = dynamicObject.getDynamicObjectCollection("split_target_org");
            DynamicObject beforeSplit = dynamicObject.getDynamicObject("to_split_org");
            afterSplits.stream().forEach(afterSplit -> {
                orgBoIds.add(afterSplit.getLong("fbasedataid.id"));
            });
            if (beforeSplit != null) {
                orgBoIds.add(beforeSplit.getLong("id"));
            }
        });
        //取出已经在allOrg对应的分录的行政组织
        DynamicObjectCollection allDyCollection = model.getEntryEntity("entryentity_all");
        // Seeded with the boids already in entryentity_all; rows without an adminorgboid are
        // skipped.
        Set<Long> allOrgIdSet = new HashSet<>(allDyCollection.size());
        allDyCollection.stream().forEach(dy -> {
            DynamicObject adminBoIdDy = dy.getDynamicObject("adminorgboid");
            if (adminBoIdDy != null) {
                allOrgIdSet.add(adminBoIdDy.getLong("boid"));
            }
        });
        // Rows are created in one batch between beginInit and endInit and the view is updated
        // afterward; nothing happens when no org was collected.
        if (!CollectionUtils.isEmpty(orgBoIds)) {
            AbstractFormDataModel createAllModel = (AbstractFormDataModel)formView.getModel();
            createAllModel.beginInit();
            TableValueSetter vs = new TableValueSetter();
            vs.addField("adminorgboid");
            for (Long orgBoId : orgBoIds) {
                // Boids already present in entryentity_all, or already queued here, are not added again.
                if (allOrgIdSet.add(orgBoId)) {
                    vs.addRow(new Object[] {orgBoId});
                }
            }
            createAllModel.batchCreateNewEntryRow("entryentity_all", vs);
            createAllModel.endInit();
            formView.updateView("entryentity_all");
        }
    }


    /**
     * 根据行政组织查询组织相关信息
     *
     * @param orgIds 行政组织idList
     * @return key 组织id 值组织信息
     */
    public static Map<Long, DynamicObject> getEntityByOrgIds(List<Long> orgIds, Long billId, Long buId) {
        // Builds one unsaved homs_batchorgentity per found org, keyed by detail id, copying the
        // org's basic fields plus the company, group and department fields found by boid; a
        // missing related row sets its fields to null. Ids with no detail row get no key.
        DynamicObject[] orgMasterInfoArr = getOrgDyCollectionByIds(orgIds);
        //查询基本信息
        List<Long> boIdList =
            Arrays.asList(orgMasterInfoArr).stream().map(dyn -> dyn.getLong("boid")).collect(Collectors.toList());
        //查询所属公司信息
        Map<Long, DynamicObject> orgBoId2CompanyDynMap = getOrgId2CompanyDynMap(boIdList);
        //查询所属集团信息
        Map<Long, DynamicObject> orgBoId2GroupDynMap = getOrgId2GroupDynMap(boIdList);
        //查询所属部门信息
        Map<Long, DynamicObject> orgBoId2DepartmentDynMapDynMap = getOrgId2DepartmentDynMap(boIdList);
        Map<Long, DynamicObject> orgChgEntityMap = new HashMap<>(orgIds.size());
        for (DynamicObject orgMasterInfo : orgMasterInfoArr) {
            //查询当前组织所在的数据
            Long orgBoId = orgMasterInfo.getLong("boid");
            DynamicObject orgDeptInfo = orgBoId2DepartmentDynMapDynMap.get(orgBoId);
            DynamicObject orgCompanyInfo = orgBoId2CompanyDynMap.get(orgBoId);
            DynamicObject orgGroupInfo = orgBoId2GroupDynMap.get(orgBoId);
            // 组织创建持久化实体，用于批量修改直接持久化
            DynamicObject orgEntityDy = new DynamicObject(MetadataServiceHelper.getDataEntityType("homs_batchorgentity"));
            // adminorg takes the detail row's sourcevid, while adminorgboid takes its boid.
            orgEntityDy.set("adminorg", orgMasterInfo.get("sourcevid"));
            orgEntityDy.set("adminorgboid", orgBoId);
            orgEntityDy.set("adminorgtype", orgMasterInfo.getLong("adminorgtype.id"));
            orgEntityDy.set("parentorg", AdminOrgBatchChgHelper.getHisId(orgMasterInfo.getLong("parentorg.id")));
            orgEntityDy.set("orgoriname", orgMasterInfo.get("name"));
            orgEntityDy.set("number", orgMasterInfo.get("number"));
            orgEntityDy.set("simplename", orgMasterInfo.getLocaleString("simplename"));
            orgEntityDy.set("parentorg", orgMasterInfo.getLong("parentorg.id"));
            orgEntityDy.set("establishmentdate", orgMasterInfo.get("establishmentdate"));
            orgEntityDy.set("corporateorg", orgMasterInfo.get("corporateorg"));
            orgEntityDy.set("tobedisableflag", orgMasterInfo.get("tobedisableflag"));
            orgEntityDy.set("adminorglayer", orgMasterInfo.get("adminorglayer"));
            orgEntityDy.set("adminorgfunction", orgMasterInfo.get("adminorgfunction"));
            orgEntityDy.set("companyarea", orgMasterInfo.get("companyarea"));
            orgEntityDy.set("city", orgMasterInfo.get("city"));
            orgEntityDy.set("workplace", orgMasterInfo.get("workplace"));
            orgEntityDy.set("detailaddress", orgMasterInfo.get("detailaddress"));
            orgEntityDy.set("index", orgMasterInfo.getInt("index"));
            orgEntityDy.set("description", orgMasterInfo.get("description"));
            orgEntityDy.set("positioning", orgMasterInfo.get("positioning"));
            orgEntityDy.set("mainduty", orgMasterInfo.get("mainduty"));
            orgEntityDy.set("safelevel", orgMasterInfo.get("safelevel"));
            orgEntityDy.set("safetype", orgMasterInfo.get("safetype"));
            orgEntityDy.set("safedescription", orgMasterInfo.get("safedescription"));
            // 设置公司信息
            if (orgCompanyInfo != null) {
                orgEntityDy.set("companytype", orgCompanyInfo.get("companytype"));
                orgEntityDy.set("industrytype", orgCompanyInfo.get("industrytype"));
            } else {
                orgEntityDy.set("companytype", null);
                orgEntityDy.set("industrytype", null);
            }
            // 设置集团信息
            if (orgGroupInfo != null) {
                orgEntityDy.set("groupvision", orgGroupInfo.get("groupvision"));
                orgEntityDy.set("groupmission", orgGroupInfo.get("groupmission"));
            } else {
                orgEntityDy.set("groupvision", null);
                orgEntityDy.set("groupmission", null);
            }
            // 设置部门信息
            if (orgDeptInfo != null) {
                orgEntityDy.set("departmenttype", orgDeptInfo.get("departmenttype"));
            } else {
                orgEntityDy.set("departmenttype", null);
            }
            // Every object gets the same org and bill id from the arguments.
            orgEntityDy.set("org", buId);
            orgEntityDy.set("billid", billId);
            orgChgEntityMap.put(orgMasterInfo.getLong("id"), orgEntityDy);
        }
        return orgChgEntityMap;
    }

    /**
     * 将批量组织分录数据复制为haos_adminorghr对象
     *
     * @param addDy homs_batchorgentity
     * @return haos_adminorghr
     */
    public static DynamicObject getAdminorgHrDy(DynamicObject addDy) {
        // Copies a homs_batchorgentity into a new haos_adminorghr object with
        // HRDynamicObjectUtils.copy, then sets the id and the fields whose names differ: parent
        // from parentorg, orgtype from adminorgtype, and company from belongcompany when that
        // property exists.
        DynamicObject adminorgHrDy = new DynamicObject(MetadataServiceHelper.getDataEntityType("haos_adminorghr"));
        HRDynamicObjectUtils.copy(addDy, adminorgHrDy);
        adminorgHrDy.set("id", addDy.getLong("id"));
        adminorgHrDy.set("parent", addDy.get("parentorg"));
        adminorgHrDy.set("orgtype", addDy.get("adminorgtype"));
        if (addDy.containsProperty("belongcompany")) {
            adminorgHrDy.set("company", addDy.get("belongcompany"));
        }
        return adminorgHrDy;
    }

    /**
     * 根据组织变更类型，获取矩阵组织信息
     *
     * @param iFormView
     */
    public static void setStructProjectEntry(IFormView iFormView, boolean orgChg, boolean isBatchChg) {
        // Rebuilds the matrix-structure entry of an org change form. It stops when no change type
        // is set or the form is in view status, and on a batch change when the entry is already
        // stored and the org did not change. Otherwise it creates one row per permitted structure,
        // filling parent and long name from the org's current structure rows, and records in the
        // page cache whether the matrix panel is shown.
        DynamicObject changeTypeDy = iFormView.getModel().getDataEntity().getDynamicObject("changetype");
        if (changeTypeDy == null) {
            return;
        }
        if (OperationStatus.VIEW.equals(iFormView.getFormShowParameter().getStatus())) {
            return;
        }
        Long changeTypeId = changeTypeDy.getLong("id");
        // 单据保存过一次，并且在页面中组织没有发生变更，则不进行重新获取行政组织的操作
        if (isBatchChg) {
            long billEntryId = iFormView.getModel().getDataEntity().getLong("id");
            HRBaseServiceHelper billEntryHelper = new HRBaseServiceHelper("homs_batchorgentity");
            boolean exists = billEntryHelper.isExists(billEntryId);
            // For a stored entry whose org is unchanged, the rows loaded with it are kept rather
            // than rebuilt.
            if (!orgChg && exists) {
                return;
            }
        }
        Long userId = RequestContext.get().getCurrUserId();
        //获取有权限的矩阵组织结构
        AuthorizedStructResult permResult = (AuthorizedStructResult)HRMServiceHelper.invokeHRMPService("hrcs",
            "IHRCSBizDataPermissionService", "getUserStructProjectsF7",
            new Object[] {userId, "homs", iFormView.getEntityId(), "47150e89000000ac", "struct_parent_org", null});
        DynamicObject[] structArr;
        // With full structure permission every structure from queryAllStructArrBySyncorg is used;
        // otherwise only the authorized ones.
        if (permResult.isHasAllStruct()) {
            //查询所有结构
            structArr = StructProjectRepository.getInstance().queryAllStructArrBySyncorg();
        } else {
            structArr = StructProjectRepository.getInstance().queryAllStructArrBySyncorg(permResult.getAuthorizedStructs(),
                "id,parentorg.id,parentorg.structnumber,parentorg.sourcevid");
        }
        if (structArr.length > 0) {
            //准备已有父级组织
            Map<Long, DynamicObject> orgStructMap = Maps.newHashMap();
            Set<String> orgStructNumberSet = Sets.newHashSet();
            //非新增组织时，获取对应行政组织所在矩阵组织及信息
            if (changeTypeId != 1010L) {
                // For change types other than 1010 the org's effective structure rows are loaded
                // by boid; each row is kept by structure id, and every path segment is collected
                // so ancestor names can be fetched in one query.
                DynamicObject adminorgDy = iFormView.getModel().getDataEntity().getDynamicObject("adminorg");
                DynamicObject[] orgStructDyArr =
                    AdminOrgStructRepository.getInstance().queryEffStructInfoByOrgId("id,parentorg,structproject,structlongnumber",
                        adminorgDy.getLong("boid"));
                for (DynamicObject orgStructDy : orgStructDyArr) {
                    orgStructMap.put(orgStructDy.getLong("structproject.id"), orgStructDy);
                    String structLongNumber = orgStructDy.getString("structlongnumber");
                    if (HRStringUtils.isNotEmpty(structLongNumber)) {
                        String[] structNumberArr = structLongNumber.split("!");
                        Arrays.asList(structNumberArr).stream().forEach(structNumber -> {
                            orgStructNumberSet.add(structNumber);
                        });
                    }
                }
            }
            String selectField = "id, name, number, boid, enable, structnumber,isvirtualorg";
            DynamicObject[] adminOrgInfoArr =
                AdOrgRepository.getInstance().queryOriginalByStructNumber(selectField, orgStructNumberSet);
            Map<String, DynamicObject> adminOrgDynMap = Arrays.stream(adminOrgInfoArr)
                .collect(Collectors.toMap(adminOrgInfo -> adminOrgInfo.getString("structnumber"), adminOrgInfo -> adminOrgInfo));
            AbstractFormDataModel model = (AbstractFormDataModel)iFormView.getModel();
            model.beginInit();
            TableValueSetter vs = new TableValueSetter();
            // One id is generated per structure and indexed like structArr, so skipped structures
            // leave their ids unused.
            long[] entryIds = ORM.create().genLongIds("homs_orgchgstructentry", structArr.length);
            vs.addField("id");
            vs.addField("struct_project");
            vs.addField("struct_parent_org");
            vs.addField("struct_long_name");
            for (int i = 0; i < structArr.length; i++) {
                DynamicObject structDy = structArr[i];
                // Structures with ids 1010, 1020 and 1030 never get a row here.
                if (structDy.getLong("id") == 1010L || structDy.getLong("id") == 1020L
                    || structDy.getLong("id") == 1030L) {
                    continue;
                }
                // For change type 1010 the parent is null and the long name empty; otherwise both
                // come from the org's row in that structure, or null and "" when it has none.
                vs.addRow(new Object[] {entryIds[i], structDy.getLong("id"),
                    changeTypeId == 1010L ? null : getParentIdByStruct(structDy.getLong("id"), orgStructMap),
                    changeTypeId == 1010L ? "" : getStructLongNameByStruct(structDy.getLong("id"), orgStructMap,
                        adminOrgDynMap)});
            }
            model.batchCreateNewEntryRow("struct_project_entry", vs);
            model.endInit();
            iFormView.updateView("struct_project_entry");
            //标记显示矩阵组织信息
            iFormView.getPageCache().put("visibleStruct", "true");
        } else {
            // With no structures, the panel is hidden and visibleStruct becomes "false", which
            // keeps the matrix anchor out of anchorCtlByType.
            iFormView.setVisible(false, "structproject_flex");
            iFormView.getPageCache().put("visibleStruct", "false");
        }
    }

    /**
     * Parent org id of the org in the given structure, or null when the org has no row there.
     */
    private static Long getParentIdByStruct(Long structId, Map<Long, DynamicObject> orgStructMap) {
        if (orgStructMap.containsKey(structId)) {
            DynamicObject structInfoDy = orgStructMap.get(structId);
            return HRDyObjectPropUtil.getId(structInfoDy.getDynamicObject("parentorg"));
        }
        return null;
    }

    /**
     * Joins the names of the ancestors on the org's path in the given structure with "_", leaving
     * out the last segment, which is the org itself; segments without a known org are skipped.
     * Example: path 01!0102!010203 with name A for 01 and B for 0102 gives "A_B".
     */
    private static String getStructLongNameByStruct(Long structId, Map<Long, DynamicObject> orgStructMap,
        Map<String, DynamicObject> adminOrgDynMap) {
        if (orgStructMap.containsKey(structId)) {
            DynamicObject structInfoDy = orgStructMap.get(structId);
            String structLongNumber = structInfoDy.getString("structlongnumber");
            if (HRStringUtils.isEmpty(structLongNumber)) {
                return "";
            }
            String[] structnumberArr = structLongNumber.split("!");
            StringBuilder structLongNameBuilder = new StringBuilder();
            for (int i = 0; i < structnumberArr.length - 1; i++) {
                String structnumber = structnumberArr[i];
                DynamicObject adminorgDy = adminOrgDynMap.get(structnumber);
                if (adminorgDy != null) {
                    structLongNameBuilder.append("_").append(adminorgDy.getString("name"));
                }
            }
            if (HRStringUtils.isNotEmpty(structLongNameBuilder.toString())) {
                // Drops the leading "_" added before the first name.
                return structLongNameBuilder.substring(1);
            }
        }
        return "";
    }

    /**
     * 矩阵组织上级组织F7
     *
     * @param event
     * @param iFormView
     */
    public static void showStructParentOrgF7(BeforeF7SelectEvent event, IFormView iFormView) {
        // Builds the F7 for a matrix-structure parent org on the F7's row. After the first preset
        // list filter is removed, rows are limited to orgs in that structure or already in this
        // bill with a parent there, to the structure-scoped permission, to today's validity and to
        // current initialized versions; the org itself and orgs disabled in this bill are
        // excluded.
        DynamicObject orgObject = (DynamicObject)iFormView.getModel().getValue("adminorg");
        int rowIndex = event.getRow();
        ListShowParameter formShowParameter = (ListShowParameter)event.getFormShowParameter();
        List<QFilter> qFilters = formShowParameter.getListFilterParameter().getQFilters();
        // Only index 0 is removed; the other preset filters stay.
        if (!CollectionUtils.isEmpty(qFilters) && qFilters.size() > 0) {
            qFilters.remove(0);
        }
        //矩阵单据体组织id
        DynamicObjectCollection entryDynColl =
            iFormView.getModel().getDataEntity(true).getDynamicObjectCollection("struct_project_entry");
        DynamicObject focusEntryDyn = entryDynColl.get(rowIndex);
        long structId = focusEntryDyn.getLong("struct_project.id");
        DynamicObject dataEntityParent = AdminOrgBatchChgHelper.getOrgBatchBillDynamicObject(iFormView);
        // 条件 组织初始化状态 =2
        QFilter initStatusFilter = new QFilter("initstatus", QCP.equals, "2");
        event.addCustomQFilter(initStatusFilter);
        // 条件 当前版本 =0
        QFilter isCurrentVersion = new QFilter("iscurrentversion", QCP.equals, "0");
        DynamicObjectCollection disableObj = dataEntityParent.getDynamicObjectCollection("entryentity_disable");
        Set<Long> disableOrgIdSet = disableObj.stream().map(obj -> obj.getLong("disable_adminorg.id")).collect(Collectors.toSet());
        // Orgs of this bill's stored entries that already have a parent in this structure; several
        // conditions below are ORed with this filter so those orgs remain selectable.
        QFilter currentOrderFilter = getCurrStructQf(dataEntityParent, structId);
        if (!CollectionUtils.isEmpty(disableOrgIdSet)) {
            QFilter disableOrgFilter = new QFilter("id", QCP.not_in, disableOrgIdSet);
            event.getCustomQFilters().add(disableOrgFilter);
        }
        //查询该矩阵结构下的组织
        DynamicObject[] structOrgArr = AdminOrgStructRepository.getInstance().queryStructInfoByStruct("id,adminorg", structId, null);
        Set<Long> orgIds = Arrays.asList(structOrgArr).stream().map(dynamicObject -> {
            return dynamicObject.getLong("adminorg.id");
        }).collect(Collectors.toSet());
        event.getCustomQFilters().add(new QFilter("boid", QCP.in, orgIds).or(currentOrderFilter));
        // 当前人管辖范围内的组织取出
        AuthorizedOrgResult permResult = AdminOrgBatchChgHelper.getOrgAuth(iFormView, structId);
        // Rights checking of the list is turned off; the user restriction comes from the filters
        // added below.
        event.getFormShowParameter().setHasRight(false);
        if (permResult != null && !permResult.isHasAllOrgPerm()) {
            log.info("[非全功能用户过滤条件]");
            QFilter authFilter = new QFilter("boid", QCP.in, permResult.getHasPermOrgs());
            event.getCustomQFilters().add(authFilter.or(currentOrderFilter));
        }
        if (orgObject != null) {
            event.getCustomQFilters().add(new QFilter("id", QCP.not_equals, orgObject.getLong("id")));
        }
        Date effDate = DateUtils.truncate(new Date(), Calendar.DATE);
        event.getCustomQFilters().add(new QFilter("bsed", QCP.less_than_or_equals, effDate));
        event.getCustomQFilters().add(new QFilter("bsled", QCP.large_than_or_equals, effDate));
        // 条件 数据状态 生效中或已失效
        QFilter dataStatusFilter = new QFilter("datastatus", QCP.in,
            Arrays.asList(EnumHisDataVersionStatus.EFFECTING.getStatus(), EnumHisDataVersionStatus.INVALIDED.getStatus()));
        event.getCustomQFilters().add(dataStatusFilter.or(currentOrderFilter));
        // 条件 单据状态 =C
        QFilter statusFilter = new QFilter("status", QCP.equals, "C");
        event.getCustomQFilters().add(statusFilter.or(currentOrderFilter));
        event.getCustomQFilters().add(isCurrentVersion.or(currentOrderFilter));
        HasPermOrgResult hrPermOrg = OrgPermHelper.getHRPermOrg();
        if (!hrPermOrg.hasAllOrgPerm()) {
            QFilter baseDataFilter =
                BaseDataHelper.getAdminOrgBaseDataFilter("haos_adminorgdetail", hrPermOrg.getHasPermOrgs());
            event.getCustomQFilters().add(baseDataFilter);
        }
        formShowParameter.setShowApproved(false);
        formShowParameter.setCaption(
            ResManager.loadKDString("上级组织", "VirtualOrgDetailPlugin_0", "hrmp-haos-formplugin"));
    }

    /**
     * Finds the bill's data entity: through the page id in custom param billPageId when present,
     * using SessionManager after marking the request thread, otherwise through the parent view.
     */
    private static DynamicObject getOrgBatchBillDynamicObject(IFormView view) {
        String billPageId = (String)view.getFormShowParameter().getCustomParam("billPageId");
        IFormView billView = null;
        if (StringUtils.isNotBlank(billPageId)) {
            SessionManager sm = SessionManager.getCurrent();
            sm.setRequestThread(true);
            billView = sm.getView(billPageId);
        } else {
            billView = view.getParentView();
        }
        return billView.getModel().getDataEntity(true);
    }

    /**
     * Returns id in the orgs of this bill's stored add, parent and info rows that have a parent
     * org in the given structure; rows with id 0 are unsaved and never count. Example: a stored
     * info row for org 7 with a homs_orgchgstructentry row for this structure and a parent set
     * puts 7 in the filter.
     */
    private static QFilter getCurrStructQf(DynamicObject dataEntityParent, Long structId) {
        DynamicObjectCollection addCollection = dataEntityParent.getDynamicObjectCollection("entryentity_add");
        DynamicObjectCollection parentCollection = dataEntityParent.getDynamicObjectCollection("entryentity_parent");
        DynamicObjectCollection infoCollection = dataEntityParent.getDynamicObjectCollection("entryentity_info");
        Set<Long> entryIds = Sets.newHashSet();
        Set<Long> entryStructIds = Sets.newHashSet();
        Map<Long, Long> entryOrgMap = Maps.newHashMap();
        Set<Long> currOrgIdSet = Sets.newHashSet();

        addCollection.forEach(addEntry -> {
            if (addEntry.getLong("id") != 0L) {
                entryIds.add(addEntry.getLong("id"));
                // Add rows hold the org id as a string, which is parsed here.
                entryOrgMap.put(addEntry.getLong("id"), Long.valueOf(addEntry.getString("add_adminorg")));
            }
        });
        parentCollection.forEach(parentEntry -> {
            if (parentEntry.getLong("id") != 0L) {
                entryIds.add(parentEntry.getLong("id"));
                entryOrgMap.put(parentEntry.getLong("id"),
                    HRDyObjectPropUtil.getId(parentEntry.getDynamicObject("parent_adminorg")));
            }
        });
        infoCollection.forEach(infoEntry -> {
            if (infoEntry.getLong("id") != 0L) {
                entryIds.add(infoEntry.getLong("id"));
                entryOrgMap.put(infoEntry.getLong("id"),
                    HRDyObjectPropUtil.getId(infoEntry.getDynamicObject("info_adminorg")));
            }
        });
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("homs_orgchgstructentry");
        QFilter entryQf = new QFilter("entryid", QCP.in, entryIds);
        DynamicObject[] entryArr = hrBaseServiceHelper.query("id,entryid,struct_project,struct_parent_org",
            entryQf.toArray());
        for (DynamicObject structEntry : entryArr) {
            long entryid = structEntry.getLong("entryid");
            // Only structure rows for this structure with a parent org set mark their entry.
            if (entryOrgMap.containsKey(entryid)) {
                if (structId.equals(HRDyObjectPropUtil.getId(structEntry.getDynamicObject("struct_project")))
                    && structEntry.getDynamicObject("struct_parent_org") != null) {
                    entryStructIds.add(entryid);
                }
            }
        }
        Iterator<Long> iterator = entryStructIds.iterator();
        while (iterator.hasNext()) {
            Long next = iterator.next();
            if (entryOrgMap.containsKey(next)) {
                currOrgIdSet.add(entryOrgMap.get(next));
            }
        }
        // When no entry qualifies, the filter is id in an empty set.
        return new QFilter("id", QCP.in, currOrgIdSet);
    }

    /**
     * 矩阵活动信息-上级组织变更
     *
     * @param iFormView
     * @param e
     */
    public static void structProjectChg(IFormView iFormView, PropertyChangedArgs e) {
        // Updates the long name after a matrix parent org changes on a row. A cleared parent
        // clears the name; a parent that is itself an org in this bill takes the stored long name
        // of that entry for the same structure plus "_" and the parent's name; otherwise
        // OrgBatchBillHelper resolves the name for the structure as of now.
        ChangeData changeData = e.getChangeSet()[0];
        DynamicObject newValue = (DynamicObject)changeData.getNewValue();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        if (newValue != null) {
            Map<Long, DynamicObject> entryInfoMap = getEntryInfoMap(iFormView);
            Long parentBoId = (Long)newValue.get("boid");
            DynamicObjectCollection entryDynColl = iFormView.getModel().getDataEntity(true).getDynamicObjectCollection(
                "struct_project_entry");
            DynamicObject focusEntryDyn = entryDynColl.get(rowIndex);
            long structId = focusEntryDyn.getLong("struct_project.id");
            //在本单据中追加父级组织的名称
            if (entryInfoMap.containsKey(parentBoId)) {
                // The entry row used is the one getEntryInfoMap keeps for the parent boid, so a
                // later entry type replaces an earlier one for the same org.
                DynamicObject dynamicObject = entryInfoMap.get(parentBoId);
                long entryid = dynamicObject.getLong("id");
                HRBaseServiceHelper structEntryHelper = new HRBaseServiceHelper("homs_orgchgstructentry");
                QFilter qFilter = new QFilter("entryid", QCP.equals, entryid);
                qFilter.and("struct_project", QCP.equals, structId);
                DynamicObject structEntryDy = structEntryHelper.queryOriginalOne("id,struct_long_name", qFilter);
                // With no stored structure row for that entry and structure, the name field is
                // left unchanged.
                if (structEntryDy != null) {
                    String parentName = structEntryDy.getString("struct_long_name");
                    // An empty stored name clears the field rather than starting a name with the
                    // new parent alone.
                    if (StringUtils.isNotEmpty(parentName)) {
                        String name = newValue.getString("name");
                        parentName = parentName + "_" + name;
                        iFormView.getModel().setValue("struct_long_name", parentName, rowIndex);
                    } else {
                        iFormView.getModel().setValue("struct_long_name", "", rowIndex);
                    }
                }
            } else {
                //本单据外的组织
                String orgLongName =
                    OrgBatchBillHelper.getOrgLongName(newValue.getLong("boid"), new Date(), String.valueOf(structId));
                // The structure id is passed as a string to scope the long name to this structure.
                iFormView.getModel().setValue("struct_long_name", orgLongName, rowIndex);
            }
        } else {
            iFormView.getModel().setValue("struct_long_name", "", rowIndex);
        }
    }

    /**
     * 查看矩阵信息时，删除没有上级结构的信息
     *
     * @param iFormView
     */
    public static void delNoneStructParent(IFormView iFormView) {
        //查看状态才需要
        OperationStatus status = iFormView.getFormShowParameter().getStatus();
        // In view status only, removes matrix rows without a parent org; row indexes are collected
        // in ascending order and deleted in a single call.
        if (OperationStatus.VIEW.equals(status)) {
            DynamicObjectCollection dynamicObjectCollection =
                iFormView.getModel().getDataEntity(true).getDynamicObjectCollection("struct_project_entry");
            if (!CollectionUtils.isEmpty(dynamicObjectCollection)) {
                //得到要删除的行
                List<Integer> ids = Lists.newArrayList();
                for (int i = 0; i < dynamicObjectCollection.size(); i++) {
                    if (dynamicObjectCollection.get(i).getDynamicObject("struct_parent_org") == null) {
                        ids.add(i);
                    }
                }
                if (!CollectionUtils.isEmpty(ids)) {
                    int[] idArr = new int[ids.size()];
                    for (int i = 0; i < ids.size(); i++) {
                        idArr[i] = ids.get(i);
                    }
                    iFormView.getModel().deleteEntryRows("struct_project_entry", idArr);
                }
            }
        }
    }


    /**
     * 单据批量添加结构矩阵数据
     * @param dataEntities
     */
    public static void saveStructToEntry(DynamicObject[] dataEntities) {
        // Adds matrix-structure rows to each given entity for every structure the user may see,
        // with parent and long name where the entity's org has a row with a parent in that
        // structure. The entity type name of dataEntities[0] is used for the permission query, so
        // the array must be non-empty, and existing structure rows are not removed first.
        List<Long> orgIds =
            Arrays.asList(dataEntities).stream().map(dynamicObject -> dynamicObject.getLong("adminorg.boid")).collect(Collectors.toList());
        Long userId = RequestContext.get().getCurrUserId();
        AuthorizedStructResult permResult = (AuthorizedStructResult)HRMServiceHelper.invokeHRMPService("hrcs",
            "IHRCSBizDataPermissionService", "getUserStructProjectsF7",
            new Object[] {userId, "homs", dataEntities[0].getDataEntityType().getName(),
                "47150e89000000ac", "struct_parent_org", null});
        DynamicObject[] structArr;
        if (permResult.isHasAllStruct()) {
            //查询所有结构
            structArr = StructProjectRepository.getInstance().queryAllStructArrBySyncorg();
        } else {
            structArr = StructProjectRepository.getInstance().queryAllStructArrBySyncorg(permResult.getAuthorizedStructs(),
                "id,parentorg.id,parentorg.structnumber,parentorg.sourcevid");
        }
        if (structArr.length > 0) {
            Map<Long, Map<Long, DynamicObject>> orgStructMap = Maps.newHashMap();
            Set<String> orgStructNumberSet = Sets.newHashSet();
            DynamicObject[] orgStructDyArr =
                AdminOrgStructRepository.getInstance().queryEffStructInfoByOrgIds("id,adminorg,parentorg,structproject,structlongnumber", orgIds);
            for (DynamicObject orgStructDy : orgStructDyArr) {
                Long orgId = orgStructDy.getLong("adminorg.id");
                // Builds org boid to structure id to structure row, creating the inner map on
                // first use.
                if (orgStructMap.containsKey(orgId)) {
                    Map<Long, DynamicObject> structMap = orgStructMap.get(orgId);
                    structMap.put(orgStructDy.getLong("structproject.id"), orgStructDy);
                } else {
                    Map<Long, DynamicObject> structMap = Maps.newHashMap();
                    structMap.put(orgStructDy.getLong("structproject.id"), orgStructDy);
                    orgStructMap.put(orgId, structMap);
                }
                String structLongNumber = orgStructDy.getString("structlongnumber");
                if (HRStringUtils.isNotEmpty(structLongNumber)) {
                    String[] structNumberArr = structLongNumber.split("!");
                    Arrays.asList(structNumberArr).stream().forEach(structNumber -> {
                        orgStructNumberSet.add(structNumber);
                    });
                }
            }
            String selectField = "id, name, number, boid, enable, structnumber,isvirtualorg";
            DynamicObject[] adminOrgInfoArr =
                AdOrgRepository.getInstance().queryOriginalByStructNumber(selectField, orgStructNumberSet);
            Map<String, DynamicObject> adminOrgDynMap = Arrays.stream(adminOrgInfoArr)
                .collect(Collectors.toMap(adminOrgInfo -> adminOrgInfo.getString("structnumber"), adminOrgInfo -> adminOrgInfo));
            for (DynamicObject entryDy : dataEntities) {
                long orgBoId = entryDy.getLong("adminorg.boid");
                DynamicObjectCollection structEntryCollection = entryDy.getDynamicObjectCollection("struct_project_entry");
                // Unlike setStructProjectEntry, no structure id is skipped here.
                for (DynamicObject structDy : structArr) {
                    DynamicObject structEntryDy = structEntryCollection.addNew();
                    Long structId = structDy.getLong("id");
                    structEntryDy.set("struct_project", structId);
                    if (orgStructMap.containsKey(orgBoId) && orgStructMap.get(orgBoId).containsKey(structId)
                        && HRDyObjectPropUtil.getIdLongObject(orgStructMap.get(orgBoId).get(structId).getDynamicObject("parentorg"))
                        != null) {
                        Long parentId = HRDyObjectPropUtil.getIdLongObject(orgStructMap.get(orgBoId).get(structId).getDynamicObject("parentorg"));
                        structEntryDy.set("struct_parent_org", parentId);
                        structEntryDy.set("struct_long_name",
                            getStructLongNameByStruct(structId, orgStructMap.get(orgBoId), adminOrgDynMap));
                    }
                }
            }
        }
    }

    /**
     * Resolves the belonging company of each entry's org and returns org key to the loaded company
     * object. ADD rows without a number are keyed by adminorg.id and PARENT or INFO rows by
     * adminorg.boid; other change types and numbered ADD rows are ignored. The company type comes
     * from the belongcompany property of entryOrgs[0], so the array must be non-empty.
     */
    public static Map<Long, DynamicObject> findBelongCompanyMap(DynamicObject[] entryOrgs) {
        //承载新增数据需要的包含字段
        List<FindBelongCompanyModel> addDys =
            Arrays.stream(entryOrgs).filter(dynamicObject -> (dynamicObject.getLong("changetype.id") == OrgBatchChgBillConstants.CHANGE_TYPE_ADD)
                && StringUtils.isEmpty(dynamicObject.getString("number"))).map(org -> {
                FindBelongCompanyModel findBelongCompanyModel = new FindBelongCompanyModel();
                findBelongCompanyModel.setId(org.getLong("adminorg.id"));
                findBelongCompanyModel.setParentId(org.getLong("parentorg.boid"));
                findBelongCompanyModel.setTypeStdId(org.getLong("adminorgtype.adminorgtypestd.id"));
                return findBelongCompanyModel;
            }).collect(Collectors.toList());
        //承载原有数据需要的包含字段
        List<FindBelongCompanyModel> changeDys = Arrays.stream(entryOrgs).filter(dynamicObject -> {
            long changeTypeId = dynamicObject.getLong("changetype.id");
            return changeTypeId == OrgBatchChgBillConstants.CHANGE_TYPE_PARENT
                || changeTypeId == OrgBatchChgBillConstants.CHANGE_TYPE_INFO;
        }).map(org -> {
            FindBelongCompanyModel findBelongCompanyModel = new FindBelongCompanyModel();
            findBelongCompanyModel.setId(org.getLong("adminorg.boid"));
            findBelongCompanyModel.setParentId(org.getLong("parentorg.boid"));
            findBelongCompanyModel.setTypeStdId(org.getLong("adminorgtype.adminorgtypestd.id"));
            return findBelongCompanyModel;
        }).collect(Collectors.toList());
        DynamicObject entryOrg = entryOrgs[0];
        DynamicObjectType belongCompanyComplexType =
            (DynamicObjectType) ((BasedataProp)entryOrg.getDataEntityType().getProperties().get("belongcompany")).getComplexType();
        // AdminOrgFindBelongCompanyHelper returns org key to company id, and the ids are then
        // loaded in one call.
        Map<Long, Long> belongCompanyMap = AdminOrgFindBelongCompanyHelper.findBelongCompanyMap(addDys, changeDys);
        DynamicObject[] belongCompanys =
            BusinessDataServiceHelper.load(belongCompanyMap.values().toArray(), belongCompanyComplexType);
        Map<Long, DynamicObject> idVsCompany =
            (Map) Arrays.stream(belongCompanys).collect(DyCollectors.toIdVsDy());
        // Collectors.toMap rejects null values, so every company id in belongCompanyMap must load.
        return belongCompanyMap.entrySet().stream()
            .collect(Collectors.toMap(Map.Entry::getKey, entry -> idVsCompany.get(entry.getValue())));
    }

}
