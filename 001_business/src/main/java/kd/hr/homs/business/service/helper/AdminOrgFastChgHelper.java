/*
 * Static helpers behind the administrative-organisation quick-change pages: they open the modal or
 * tab forms for each kind of change, passing ids through custom params and naming close callbacks
 * after the calling plugin. Check methods such as checkInfoChgBefore, checkReviseBefore,
 * checkOrgBillStatus, listCheckRevise and checkOrgOperateTask read permissions, in-flight bills
 * and running operate tasks, and show a tip notification and return false when a rule fails. Query
 * helpers read haos_adminorgdetail and its company, group, department and struct entities,
 * filtering either on iscurrentversion or on an inclusive bsed/bsled window with effective data
 * statuses. Form-model helpers fill defaults, build F7 filters and clear basedata values that a
 * newly chosen organisation may not use. The class declares no fields, so any state shared between
 * calls lives in the view's page cache, the data model, the request context or the database.
 */
package kd.hr.homs.business.service.helper;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AnchorItems;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.ext.form.control.AnchorControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.TipsSupport;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.haos.business.domain.repository.adorg.AdOrgRepository;
import kd.hr.haos.business.domain.repository.adorg.AdminOrgStructRepository;
import kd.hr.haos.business.rpc.HRCSRPCServiceHelper;
import kd.hr.haos.business.service.adminorg.AdminOrgHisDynKey;
import kd.hr.haos.business.servicehelper.OrgBatchBillHelper;
import kd.hr.haos.business.util.BaseDataHelper;
import kd.hr.haos.business.util.OrgPermHelper;
import kd.hr.haos.common.constants.structproject.StructProjectConstants;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisEffDateCommonService;
import kd.hr.hbp.business.servicehelper.AppIdServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.hbp.common.model.AuthorizedOrgTeamResult;
import kd.hr.hbp.common.model.OrgSubInfo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.domain.repository.OrgOperateStepsRepository;
import kd.hr.homs.business.domain.repository.OrgOperateTaskRepository;
import kd.hr.homs.business.service.repository.HOMSAdminOrgRepository;
import kd.hr.homs.business.service.validcommon.BillEntryHelperEnum;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckConstants;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckDto;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;
import kd.hr.homs.common.constants.fastchg.OrgFastChgBillConstants;
import kd.hr.homs.common.constants.fastchg.OrgOperateTaskConstants;

import org.apache.commons.lang3.time.DateUtils;

/**
 * The class declares no fields and every method is static, so callers use the methods directly and
 * each call starts from the view, the request context and fresh queries.
 */
public class AdminOrgFastChgHelper {

    /**
     * 打开方案类型界面
     *
     * @param iFormView
     * @param adminorgbillnumber
     * @param pluginName
     * @param orgDy
     */
    public static void openTypeViewForm(IFormView iFormView, String adminorgbillnumber, String pluginName, DynamicObject orgDy) {
        // Opens homs_selectorgtypetpl modally and gets its result back through the selectOrgType
        // close callback, so pluginName must name the plugin that handles that action.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setFormId("homs_selectorgtypetpl");
        // The method expects a focused node in the treeview control: that node's id is parsed with
        // Long.valueOf and used as a haos_adminorgdetail primary key, and the row it names
        // supplies the type, enable flag and boid used below.
        TreeView orgTree = (TreeView) iFormView.getControl("treeview");
        Map<String, Object> focusNode = orgTree.getTreeState().getFocusNode();
        HRBaseServiceHelper orgTypeHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        DynamicObject haosAdminOrgDetail = orgTypeHelper.queryOne(Long.valueOf(focusNode.get("id").toString()));
        DynamicObject parentOrg = haosAdminOrgDetail.getDynamicObject("adminorgtype");
        // Sends the standard type id that sits behind the focused organisation's adminorgtype, as
        // a string, under parentOrgType, together with the bill number and the raw enable value.
        showParameter.setCustomParam("parentOrgType", String.valueOf(parentOrg.getLong("adminorgtypestd.id")));
        showParameter.setCustomParam("adminorgbillnumber", adminorgbillnumber);
        showParameter.setCustomParam("enable", haosAdminOrgDetail.getString("enable"));
        // 是否选中的是可操作的组织
        showParameter.setCustomParam("auth", isOrgAuth(getOrgAuth(iFormView), Long.valueOf(focusNode.get("id").toString())));
        // getOrgAuth runs again here, so the remote permission service is called a second time.
        // This result decides which organisation value is sent as master_org.
        AuthorizedOrgResult orgAuth = getOrgAuth(iFormView);
        HasPermOrgResult hrPermOrg = OrgPermHelper.getHRPermOrg();
        // master_org is chosen in three steps. With full rights in both the admin-org data
        // permission and the HR business-unit permission, it is the org of the passed orgDy.
        // Otherwise it is the focused row's own org, but only when that row's boid is authorised
        // and orgDy's org is in the HR permitted set. If neither applies, the master_org value
        // already held in the page cache is forwarded unchanged.
        if (orgAuth.isHasAllOrgPerm() && hrPermOrg.hasAllOrgPerm()) {
            showParameter.setCustomParam("master_org", String.valueOf(orgDy.getLong("org.id")));
        } else {
            Set<Long> authIdSet = new HashSet<>(orgAuth.getHasPermOrgs());
            Set<Long> hrPermOrgSet = new HashSet<>(hrPermOrg.getHasPermOrgs());
            if (authIdSet.contains(haosAdminOrgDetail.get("boid")) && hrPermOrgSet.contains(orgDy.getLong("org.id"))) {
                showParameter.setCustomParam("master_org", String.valueOf(haosAdminOrgDetail.getLong("org.id")));
            } else {
                showParameter.setCustomParam("master_org", iFormView.getPageCache().get("master_org"));
            }
        }
        showParameter.setCustomParam("orgFilter", Boolean.TRUE);
        showParameter.setCloseCallBack(new CloseCallBack(pluginName, "selectOrgType"));
        iFormView.showForm(showParameter);
    }

    /**
     * 获取当前菜单的操作权限
     *
     * @param iFormView
     */
    public static AuthorizedOrgResult getOrgAuth(IFormView iFormView) {
        // Asks the hrcs IHRCSBizDataPermissionService, through HRMServiceHelper.invokeHRMPService,
        // for the current user's authorised admin organisations on homs_adminorgdetail under the
        // permission item id below. The check uses the boid property, so the result holds
        // business-object ids rather than version ids.
        Long userId = RequestContext.get().getCurrUserId();
        String permItemId = "47150e89000000ac";
        // The app id comes from the form's own app number, mapped by
        // AppIdServiceHelper.getPermAppId for haos_adminorgdetail, so the same page can be checked
        // against different apps depending on how it was opened.
        String appId = getAppIdWithDealThirdApp(iFormView.getFormShowParameter(), "haos_adminorgdetail");
        // invokeHRMPService returns Object, and the cast assumes the remote method answers with an
        // AuthorizedOrgResult.
        AuthorizedOrgResult permResult = (AuthorizedOrgResult) HRMServiceHelper.invokeHRMPService("hrcs",
                "IHRCSBizDataPermissionService",
                "getAuthorizedAdminOrgSet",
                new Object[]{userId, appId, "homs_adminorgdetail", permItemId, "boid"});
        return permResult;
    }

    /**
     * 获取有权限的行政组织及其下级信息
     *
     * @return
     */
    public static AuthorizedOrgResultWithSub getAuthorizedAdminOrgWithSubInfo() {
        // Same service and permission item, but it uses the F7 variant that also returns
        // sub-organisation info. It is checked against homs_orgbatchchgbill on the adminorgboid
        // property and uses the fixed app number homs instead of the form's app.
        Long userId = RequestContext.get().getCurrUserId();
        String permItemId = "47150e89000000ac";
        String appId = "homs";
        AuthorizedOrgResultWithSub dataPermResult = (AuthorizedOrgResultWithSub) HRMServiceHelper.invokeHRMPService(
                "hrcs",
                "IHRCSBizDataPermissionService",
                "getAuthorizedAdminOrgsF7WithSubInfo",
                new Object[]{userId, appId, "homs_orgbatchchgbill", permItemId, "adminorgboid"});
        return dataPermResult;
    }

    /**
     * Resolves the entry app id, which may be null, and lets AppIdServiceHelper choose the app id
     * used for permission checks on entityNumber.
     */
    private static String getAppIdWithDealThirdApp(FormShowParameter showParameter, String entityNumber) {
        String entryAppId = getAppIdFromShowParam(showParameter);
        return AppIdServiceHelper.getPermAppId(entryAppId, entityNumber);
    }

    /**
     * Turns the show parameter's app number into the app metadata id. It returns null when no app
     * number is set or when AppMetadataCache has no such app, so callers may receive a null app
     * id.
     */
    public static String getAppIdFromShowParam(FormShowParameter showParameter) {
        String appNumber = showParameter.getAppId();
        if (HRStringUtils.isEmpty(appNumber)) {
            return null;
        }

        AppInfo appInfo = AppMetadataCache.getAppInfo(appNumber);
        if (appInfo != null) {
            return appInfo.getId();
        }
        return null;
    }

    /**
     * 打开调整上级单据界面
     * @param iFormView
     * @param orgId
     * @param orgName
     */
    public static void openChgParentBillPage(IFormView iFormView, Long orgId, String orgName) {
        // Opens homs_orgfastchgparent in a main new tab. The page id joins the form id, orgId and
        // the main view's page id, so one organisation opened from one main view always gets the
        // same page id. For example, orgId 100 under main page abc gives
        // homs_orgfastchgparent_100_abc, and the suffix is empty when there is no main view.
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setFormId("homs_orgfastchgparent");
        String mainPageId = "";
        if (iFormView.getMainView() != null) {
            mainPageId = iFormView.getMainView().getPageId();
        }
        showParameter.setPageId("homs_orgfastchgparent" + "_" + orgId + "_" + mainPageId);
        showParameter.setCustomParam("orgid", orgId);
        // The parent page id is recorded only when the caller's parent view is a ListView. Other
        // parent types leave the new tab without a parent page id.
        if (iFormView.getParentView() != null && iFormView.getParentView() instanceof ListView) {
            showParameter.setParentPageId(iFormView.getParentView().getPageId());
        }
        String caption = String.format(ResManager.loadKDString("行政组织-%s", "AdminorgDetailListPlugin_24", "odc-homs-formplugin"), orgName);
        showParameter.setCaption(caption);
        iFormView.showForm(showParameter);
    }

    /**
     * Opens homs_orgfastchgdisable modally with the selected ids as selectRowIds. The calling
     * plugin receives the stopuse_callback action when the form closes.
     */
    public static void showDisableInfoPage(AbstractFormPlugin that, List<Long> orgIds) {
        BillShowParameter formShowParameter = new BillShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setFormId("homs_orgfastchgdisable");
        formShowParameter.setCustomParam("selectRowIds", orgIds);
        formShowParameter.setCloseCallBack(new CloseCallBack(that.getPluginName(), "stopuse_callback"));
        that.getView().showForm(formShowParameter);
    }

    /**
     * Mirror of showDisableInfoPage for homs_orgfastchgenable, answering through enable_callback.
     */
    public static void showEnableInfoPage(AbstractFormPlugin that, List<Long> orgIds) {
        BillShowParameter formShowParameter = new BillShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setFormId("homs_orgfastchgenable");
        formShowParameter.setCustomParam("selectRowIds", orgIds);
        formShowParameter.setCloseCallBack(new CloseCallBack(that.getPluginName(), "enable_callback"));
        that.getView().showForm(formShowParameter);
    }

    /**
     * Opens the revision history in a main new tab, keyed by business object rather than by
     * version.
     */
    public static void showRevisePage(AbstractFormPlugin that, Long orgId, String orgName) {
        FormShowParameter formShowParameter = new FormShowParameter();
        String caption = String.format(ResManager.loadKDString("历史记录-%s", "FastAdminOrgInfoChange_2", "odc-homs-business"), orgName);
        formShowParameter.setCaption(caption);
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setFormId("homs_adminorgrevise");
        // Looks up the boid for orgId, so the page id and orgBoId are the same for every version
        // of one organisation. Two versions of organisation 7 therefore both open
        // homs_adminorgrevise_7_<mainPage>.
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        DynamicObject dynamicObject = hrBaseServiceHelper.queryOne("id,boid", orgId);
        String mainPageId = "";
        if (that.getView().getMainView() != null) {
            mainPageId = that.getView().getMainView().getPageId();
        }
        formShowParameter.setPageId("homs_adminorgrevise" + "_" + dynamicObject.getLong("boid") + "_" + mainPageId);
        formShowParameter.setCustomParam("orgBoId", String.valueOf(dynamicObject.getLong("boid")));
        that.getView().showForm(formShowParameter);
    }

    public static void showDeptLeaderSet(AbstractFormPlugin formPlugin, Long orgId) {
        // Loads the original record by primary key. An enable value of "0" stops the setup and
        // shows a tip naming the organisation number, and no form is opened.
        DynamicObject adminOrgInfo = AdOrgRepository.getInstance().queryOriginalOneByPk("id, boid, name, number, enable, establishmentdate, org", orgId);
        if ("0".equals(adminOrgInfo.getString("enable"))) {
            formPlugin.getView().showTipNotification(String.format(ResManager.loadKDString("%1$s：只能对已启用的行政组织进行部门负责人设置。",
                    "AdminorgDetailListPlugin_35", "odc-homs-formplugin"), adminOrgInfo.getString("number")));
            return;
        }

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setCaption(String.format(ResManager.loadKDString("%1$s-部门负责人设置",
                "AdminorgDetailListPlugin_36", "odc-homs-formplugin"), adminOrgInfo.getString("name")));
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setFormId("homs_chargepersonset");
        String mainPageId = "";
        if (formPlugin.getView().getMainView() != null) {
            mainPageId = formPlugin.getView().getMainView().getPageId();
        }
        // The page id uses the version id, while the adminorg custom param carries the boid as a
        // string. The establishment date is passed as a Date.
        formShowParameter.setPageId("homs_chargepersonset" + "_" + adminOrgInfo.getLong("id") + "_" + mainPageId);
        formShowParameter.setCustomParam("adminorg", adminOrgInfo.getString("boid"));
        formShowParameter.setCustomParam("org", adminOrgInfo.getString("org"));
        formShowParameter.setCustomParam("establishmentdate", adminOrgInfo.getDate("establishmentdate"));
        formPlugin.getView().showForm(formShowParameter);
    }


    /**
     * 校验选中的组织是否包含已生效的组织信息变更单
     *
     * @param that
     */
    public static boolean checkInfoChgBefore(IFormView that, Long orgId, boolean checkSourceVid) {

        // Rules are checked in this order: function permission, optional freshness of the version,
        // data scope, enabled state, open batch bills, then running operate tasks. Every rule but
        // the bill check returns false at once; the bill check only records a failure and lets the
        // task check still run.
        boolean hasSpecificPerm = PermissionServiceHelper.hasSpecificPerm(RequestContext.get().getCurrUserId(),
                "homs", "homs_orgfastchginfo", "47150e89000000ac");
        if (!hasSpecificPerm) {
            that.showTipNotification(ResManager.loadKDString("您没有变更信息的权限", "AdminorgDetailListPlugin_15",
                    "odc-homs-formplugin"));
            return false;
        }
        // With checkSourceVid set, the current version of the organisation must have orgId as its
        // sourcevid. For example, if the user clicked version 100 but the current version's
        // sourcevid is 200, the refresh tip is shown and false is returned.
        if (checkSourceVid) {
            DynamicObject orgDy = getNowOrgDyById(orgId);
            if (orgId != orgDy.getLong("sourcevid")) {
                that.showTipNotification(ResManager.loadKDString("对不起，%s已被更改，您需要重新刷新，基于该组织的最新信息操作",
                        "AdminorgDetailListPlugin_25", "odc-homs-formplugin", orgDy.getString("name")));
                return false;
            }
        }

        // The version row for orgId supplies the boid and structlongnumber used by the scope
        // checks that follow.
        DynamicObject org = getOrgDyById(orgId);
        // 数据权限校验，按需分配
        String orgResultString = that.getPageCache().get("perm_org_result_withsub");
        // With no cached with-sub permission result under perm_org_result_withsub, the flat
        // authorised boid list is used. Access is refused only when that list is non-null and
        // lacks the boid, so a null list lets this check pass.
        if (HRStringUtils.isEmpty(orgResultString)) {
            AuthorizedOrgResult orgAuth = getOrgAuth(that);
            if (!orgAuth.isHasAllOrgPerm() && Objects.nonNull(orgAuth.getHasPermOrgs()) && !orgAuth.getHasPermOrgs().contains(org.getLong("boid"))) {
                that.showTipNotification(ResManager.loadKDString("未分配数据范围", "OrgDiffTreeList_1", "odc-homs-formplugin"));
                return false;
            }
        } else {
            // The cached JSON is turned back into AuthorizedOrgResultWithSub. Long structure
            // numbers use "!" between levels: a grant of 01!02 that contains subs admits 01!02!05
            // through the prefix 01!02!, but not 01!020.
            AuthorizedOrgResultWithSub authorizedOrgResultWithSub = SerializationUtils.fromJsonString(orgResultString,
                    AuthorizedOrgResultWithSub.class);
            if (!authorizedOrgResultWithSub.isHasAllOrgPerm()) {
                String curStructLongNumber = org.getString("structlongnumber");
                List<OrgSubInfo> permOrgWithSubList = authorizedOrgResultWithSub.getHasPermOrgsWithSub();
                // The flag is reset on every entry, so without a break it reflects only the last
                // entry examined. An exact long-number match, or a containing entry whose number
                // followed by "!" begins the organisation's number, breaks with access granted. An
                // empty permission list leaves the flag true, which denies access.
                boolean isNotHadPerm = true;
                for (OrgSubInfo orgSubInfo : permOrgWithSubList) {
                    String longStructNumber = orgSubInfo.getLongStructNumber();
                    if (longStructNumber.equals(curStructLongNumber)) {
                        isNotHadPerm = false;
                        break;
                    } else if (orgSubInfo.isContainsSub()) {
                        if (curStructLongNumber.startsWith(longStructNumber + "!")) {
                            isNotHadPerm = false;
                            break;
                        } else {
                            isNotHadPerm = true;
                        }
                    } else {
                        isNotHadPerm = true;
                    }

                }
                if (isNotHadPerm) {
                    that.showTipNotification(ResManager.loadKDString("未分配数据范围", "OrgDiffTreeList_1", "odc-homs-formplugin"));
                    return false;
                }
            }
        }

        // getOrgDyById is given the boid as a primary key, so this reads the row whose id equals
        // the boid. An enable value of "0" on that row blocks the change.
        DynamicObject orgDyById = getOrgDyById(org.getLong("boid"));
        if (HRStringUtils.equals(orgDyById.getString("enable"), "0")) {
            that.showTipNotification(ResManager.loadKDString("组织已停用，不能进行信息项变更", "AdminorgDetailListPlugin_11", "odc-homs-formplugin"));
            return false;
        }
        // Scans every open batch-bill entry returned by OrgBatchBillCheckHelper. Each entry for
        // this orgId that has a bill number calls showTipNotification and clears result, but the
        // loop goes on, so several matching bills each raise a tip.
        List<OrgBatchCheckDto> orgBatchCheckDtos = OrgBatchBillCheckHelper.queryBillOrgList();
        boolean result = true;
        for (OrgBatchCheckDto dto : orgBatchCheckDtos) {
            if (!orgId.equals(dto.getOrgId())) {
                continue;
            }
            if (!HRStringUtils.isEmpty(dto.getBillNo())) {
                that.showTipNotification(String.format(ResManager.loadKDString("[%1$s]已存在单据[%2$s]的[%3$s]中,请先等单据生效后再操作", "AdminorgDetailListPlugin_12", "odc-homs-formplugin"),
                        org.getString("name"), dto.getBillNo(), BillEntryHelperEnum.getEntryDescriptionByChangeType(dto.getChangeTypeId())));
                result = false;
            }
        }

        // isCheckChild is true here, so running tasks on ancestor or descendant organisations also
        // block. This check runs even after the bill loop has already set result to false.
        if (!checkOrgOperateTask(Collections.singletonList(orgId), that, true)) {
            return false;
        }

        return result;
    }


    /**
     * Uses only the first selected row. Its sourcevid, not its own id, keys both the page id and
     * selectRowId, so two rows with the same sourcevid open the same page. The infochg_callback
     * action goes back to the plugin when the page closes.
     */
    public static void showChangeInfoPage(AbstractFormPlugin that, DynamicObject[] dynamicObjects) {
        String orgName = dynamicObjects[0].getString(
                "name");
        BillShowParameter formShowParameter = new BillShowParameter();

        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setFormId("homs_orgfastchginfo");

        String mainPageId = "";
        if (that.getView().getMainView() != null) {
            mainPageId = that.getView().getMainView().getPageId();
        }

        formShowParameter.setPageId("homs_orgfastchginfo" + "_" + dynamicObjects[0].getLong("sourcevid") + "_" + mainPageId);
        formShowParameter.setCustomParam("selectRowId", dynamicObjects[0].getLong("sourcevid"));
        String caption = String.format(ResManager.loadKDString("行政组织-%s", "FastAdminOrgInfoChange_1", "odc-homs-business"), orgName);
        formShowParameter.setCaption(caption);
        formShowParameter.setCloseCallBack(new CloseCallBack(that.getPluginName(), "infochg_callback"));
        that.getView().showForm(formShowParameter);
    }

    public static boolean checkOrgBillStatus(Long orgBoId, IFormView iFormView) {
        // Reads a single homs_orgfastchgdisable bill in status B or D that has an entry for this
        // boid. queryOne hands back one bill, so when several bills match, only the returned one
        // is examined.
        HRBaseServiceHelper billHelper = new HRBaseServiceHelper("homs_orgfastchgdisable");
        final String[] auditStausArr = new String[]{"B", "D"};
        QFilter billQf = new QFilter("billstatus", "in", auditStausArr);
        billQf.and(new QFilter("entryentity.adminorg.boid", "=", orgBoId));
        DynamicObject billDy = billHelper.queryOne("id,billno,entryentity.adminorg,entryentity.changetype", billQf.toArray());
        if (billDy != null) {
            DynamicObjectCollection entryentity = billDy.getDynamicObjectCollection("entryentity");
            // Within that bill only entries for the same boid count. A disable entry blocks with
            // its own message; info, parent, split and merge entries block with the in-flight bill
            // message. Any other change type falls through, and the method returns true.
            for (DynamicObject orgChgDy : entryentity) {
                if (orgChgDy.getLong("adminorg.boid") == orgBoId) {
                    if (orgChgDy.getLong("changetype.id") == OrgBatchChgBillConstants.CHANGE_TYPE_DISABLE) {
                        iFormView.showTipNotification(String.format(Locale.ROOT, ResManager.loadKDString(
                                "在途单据[%s]已停用该组织，不能进行调整上级",
                                "AdminorgFastChgPlugin_24", "odc-homs-formplugin"), billDy.getString("billno")));
                        return false;
                    } else if (orgChgDy.getLong("changetype.id") == OrgBatchChgBillConstants.CHANGE_TYPE_INFO
                            || orgChgDy.getLong("changetype.id") == OrgBatchChgBillConstants.CHANGE_TYPE_PARENT
                            || orgChgDy.getLong("changetype.id") == OrgBatchChgBillConstants.CHANGE_TYPE_SPLIT
                            || orgChgDy.getLong("changetype.id") == OrgBatchChgBillConstants.CHANGE_TYPE_MERGE) {
                        iFormView.showTipNotification(String.format(Locale.ROOT, ResManager.loadKDString(
                                "[%1$s]已存在单据[%2$s] 的[%3$s]中，请先等单据生效后再进行操作", "AdminorgFastChgPlugin_25",
                                "odc-homs-formplugin"), orgChgDy.getString("adminorg.name"), billDy.getString("billno"),
                                orgChgDy.getString("changetype.name")));
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * 打开组织信息变更单据界面
     *
     * @param iFormView
     * @param orgId
     */
    public static void openChgInfoBillPage(IFormView iFormView, Long orgId, String orgName) {
        // Same tab setup as openChgParentBillPage, but for homs_orgfastchginfo. Here orgId keys
        // the page id directly, whereas showChangeInfoPage keys it by sourcevid.
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setFormId("homs_orgfastchginfo");
        String mainPageId = "";
        if (iFormView.getMainView() != null) {
            mainPageId = iFormView.getMainView().getPageId();
        }
        showParameter.setPageId("homs_orgfastchginfo" + "_" + orgId + "_" + mainPageId);
        showParameter.setCustomParam("selectRowId", orgId);
        String caption = String.format(ResManager.loadKDString("行政组织-%s", "FastAdminOrgInfoChange_1", "odc-homs-business"), orgName);
        if (iFormView.getParentView() != null && iFormView.getParentView() instanceof ListView) {
            showParameter.setParentPageId(iFormView.getParentView().getPageId());
        }
        showParameter.setCaption(caption);
        iFormView.showForm(showParameter);

    }

    /**
     * 通过id集合获取dy集合
     *
     * @param orgIds
     * @return
     */
    public static DynamicObjectCollection getOrgDyCollectionByIds(List<Long> orgIds) {
        // Reads only the listed fields for version ids in orgIds, so callers that need another
        // field must add it to the select string. Reference fields are requested by path, for
        // example adminorgtype.id and parentorg.id.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        QFilter qFilter = new QFilter("id", "in", orgIds);
        DynamicObjectCollection collection = serviceHelper.queryOriginalCollection("id,boid,org,adminorgtype.id,parentorg.id,name,simplename,number,"
                        + "tobedisableflag,tobedisabledate,establishmentdate,corporateorg,adminorglayer,"
                        + "adminorgfunction,companyarea,city,detailaddress,index,"
                        + "enable,description,positioning,mainduty,safelevel,"
                        + "safetype,safedescription,workplace",
                qFilter.toArray());
        return collection;
    }

    /**
     * 根据id获取当前组织的单据头
     *
     * @param orgId
     * @return
     */
    public static DynamicObject getOrgDyById(Long orgId) {
        // Unlike getNowOrgDyById, the given id is matched as it is, so the method returns
        // whichever version row that id names, fully loaded by loadDynamicObject.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        QFilter qFilter = new QFilter("id", "=", orgId);
        return serviceHelper.loadDynamicObject(qFilter.toArray());
    }

    /**
     * 获取在该时间段时有效的行政组织集合
     *
     * @param startTime
     * @param endTime
     * @return DynamicObject[]
     */
    public static DynamicObject[] getOverLapAdminArray(Date startTime, Date endTime) {
        // Two periods overlap when bsed <= endTime and bsled >= startTime, and both ends count. A
        // version valid from day 1 to day 10 overlaps a window from day 10 to day 20, but not one
        // from day 11 to day 20. Only enabled rows in the effective status set are returned.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        QFilter qFilter = new QFilter("bsed", "<=", endTime);
        qFilter.and(new QFilter("bsled", ">=", startTime));
        qFilter.and(new QFilter("datastatus", "in", OrgBatchCheckConstants.DATASTATUS_EFFECT_SET));
        qFilter.and(new QFilter("enable", "=", "1"));
        return serviceHelper.query("id,boid,parentorg,adminorgtype,name,number,bsed,bsled", qFilter.toArray());
    }

    /**
     * Same inclusive window test, narrowed to enabled rows under parentBoId. It returns boid and
     * name so sibling names can be compared over the period.
     */
    public static DynamicObject[] getOverNameLapAdminArray(Date startTime, Date endTime, Long parentBoId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        QFilter qFilter = new QFilter("bsed", "<=", endTime);
        qFilter.and(new QFilter("bsled", ">=", startTime));
        qFilter.and(new QFilter("datastatus", "in", OrgBatchCheckConstants.DATASTATUS_EFFECT_SET));
        qFilter.and(new QFilter("enable", "=", "1"));
        qFilter.and(new QFilter("parentorg", "=", parentBoId));
        return serviceHelper.query("id,boid,name,bsed,bsled", qFilter.toArray());
    }

    /**
     * The number check has no enable filter, so disabled versions in the window still match. Raw
     * field values are returned through queryOriginalArray.
     */
    public static DynamicObject[] getOverNumberLapAdminArray(Date startTime, Date endTime, String number) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        QFilter qFilter = new QFilter("bsed", "<=", endTime);
        qFilter.and(new QFilter("bsled", ">=", startTime));
        qFilter.and(new QFilter("datastatus", "in", OrgBatchCheckConstants.DATASTATUS_EFFECT_SET));
        qFilter.and(new QFilter("number", "=", number));
        return serviceHelper.queryOriginalArray("id,boid,number,bsed,bsled", qFilter.toArray());
    }

    /**
     * Returns the standard type id of every enabled row under parentBoId in the window, read
     * through the adminorgtype path.
     */
    public static DynamicObject[] getOverAdminOrgTypeLapAdminArray(Date startTime, Date endTime, Long parentBoId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        QFilter qFilter = new QFilter("bsed", "<=", endTime);
        qFilter.and(new QFilter("bsled", ">=", startTime));
        qFilter.and(new QFilter("datastatus", "in", OrgBatchCheckConstants.DATASTATUS_EFFECT_SET));
        qFilter.and(new QFilter("enable", "=", "1"));
        qFilter.and(new QFilter("parentorg", "=", parentBoId));
        return serviceHelper.queryOriginalArray("id,boid,adminorgtype.adminorgtypestd.id,bsed,bsled", qFilter.toArray());
    }

    /**
     * Keys by the raw adminorg value of current company rows with the given enable flag.
     * Collectors.toMap throws IllegalStateException when two rows share an adminorg, so the query
     * must yield at most one current row per organisation.
     */
    public static Map<Long, DynamicObject> getCompanyMap(List<Long> orgIds, String enable) {

        HRBaseServiceHelper companyServiceHelper = new HRBaseServiceHelper("haos_adminorgcompany");

        QFilter companyFilter = new QFilter("adminorg", "in", orgIds).and("iscurrentversion", "=", "1").and("enable", "="
                , enable);
        DynamicObjectCollection companyDyCollection = companyServiceHelper.queryOriginalCollection(
                "id,sourcevid,adminorg,companytype,industrytype",
                companyFilter.toArray());
        return companyDyCollection.stream().collect(Collectors.toMap(dy -> dy.getLong("adminorg"), dy -> dy));
    }

    /**
     * 结构项信息
     *
     * @param orgIds
     * @param structProjectIdSet
     * @return
     */
    public static Map<Long, List<DynamicObject>> getStructMap(List<Long> orgIds, Set<Long> structProjectIdSet) {
        // Groups enabled struct rows of the given projects by adminorg.id. Organisations without
        // rows are absent from the map rather than mapped to an empty list.
        DynamicObject[] structs = AdminOrgStructRepository.getInstance()
                .queryOriginalEnableOtherStruct("id, structproject.id, parentorg.id, adminorg.id",
                        structProjectIdSet, orgIds);
        return Arrays.stream(structs).collect(Collectors.groupingBy(dy -> dy.getLong("adminorg.id")));
    }

    /**
     * 获取公司信息
     *
     * @param orgIds
     * @return
     */
    public static Map<Long, DynamicObject> getCompanyMap(List<Long> orgIds) {
        // Unlike the overload that takes enable, this one loads full objects with no enable filter
        // and keys them by adminorg.id, so disabled current rows are included. A repeated adminorg
        // would make toMap throw.
        HRBaseServiceHelper companyServiceHelper = new HRBaseServiceHelper("haos_adminorgcompany");

        QFilter companyFilter = new QFilter("adminorg", "in", orgIds).and("iscurrentversion", "=", "1");
        DynamicObject[] companyDyCollection = companyServiceHelper.loadDynamicObjectArray(
                companyFilter.toArray());
        return Arrays.stream(companyDyCollection).collect(Collectors.toMap(dy -> dy.getLong("adminorg.id"), dy -> dy));
    }

    /**
     * 根据组织id获取集团信息
     *
     * @param orgIds
     * @return
     */
    public static Map<Long, DynamicObject> getGroupMap(List<Long> orgIds, String enable) {
        // Group counterpart of getCompanyMap with an enable filter. It returns raw columns keyed
        // by adminorg, and a duplicate adminorg makes toMap throw.
        HRBaseServiceHelper groupServiceHelper = new HRBaseServiceHelper("haos_adminorggroup");

        QFilter groupFilter = new QFilter("adminorg", "in", orgIds).and("iscurrentversion", "=", "1").and("enable", "="
                , enable);
        DynamicObjectCollection groupDyCollection = groupServiceHelper.queryOriginalCollection(
                "id,sourcevid,adminorg,groupvision,groupmission,groupleader",
                groupFilter.toArray());
        return groupDyCollection.stream().collect(Collectors.toMap(dy -> dy.getLong("adminorg"), dy -> dy));
    }

    /**
     * 获取集团信息
     *
     * @param orgIds
     * @return
     */
    public static Map<Long, DynamicObject> getGroupMap(List<Long> orgIds) {
        // Loads full current group objects regardless of enable, keyed by adminorg.id.
        HRBaseServiceHelper groupServiceHelper = new HRBaseServiceHelper("haos_adminorggroup");

        QFilter groupFilter = new QFilter("adminorg", "in", orgIds).and("iscurrentversion", "=", "1");
        DynamicObject[] groupDyCollection = groupServiceHelper.loadDynamicObjectArray(
                groupFilter.toArray());
        return Arrays.stream(groupDyCollection).collect(Collectors.toMap(dy -> dy.getLong("adminorg.id"), dy -> dy));
    }

    /**
     * 根据组织id获取部门信息
     *
     * @param orgIds
     * @return
     */
    public static Map<Long, DynamicObject> getDepartmentMap(List<Long> orgIds, String enable) {

        // Department counterpart of the filtered company map: current rows with the given enable
        // flag, raw columns, keyed by adminorg.
        HRBaseServiceHelper departmentServiceHelper = new HRBaseServiceHelper("haos_adminorgdepartment");

        QFilter departmentFilter = new QFilter("adminorg", "in", orgIds).and("iscurrentversion", "=", "1").and("enable", "="
                , enable);
        DynamicObjectCollection departmentDyCollection = departmentServiceHelper.queryOriginalCollection(
                "id,sourcevid,adminorg,departmenttype",
                departmentFilter.toArray());
        return departmentDyCollection.stream().collect(Collectors.toMap(dy -> dy.getLong("adminorg"), dy -> dy));
    }

    /**
     * 获取部门信息
     *
     * @param orgIds
     * @return
     */
    public static Map<Long, DynamicObject> getDepartmentMap(List<Long> orgIds) {

        // Loads full current department objects regardless of enable, keyed by adminorg.id.
        HRBaseServiceHelper departmentServiceHelper = new HRBaseServiceHelper("haos_adminorgdepartment");

        QFilter departmentFilter = new QFilter("adminorg", "in", orgIds).and("iscurrentversion", "=", "1");
        DynamicObject[] departmentDyCollection = departmentServiceHelper.loadDynamicObjectArray(
                departmentFilter.toArray());
        return Arrays.stream(departmentDyCollection).collect(Collectors.toMap(dy -> dy.getLong("adminorg.id"), dy -> dy));
    }

    /**
     * 获取当前组织的公司信息
     *
     * @param orgId
     * @return
     */
    public static DynamicObject getCompany(Long orgId) {
        // Returns the current, enabled company row for the organisation, or null when there is
        // none.
        HRBaseServiceHelper companyServiceHelper = new HRBaseServiceHelper("haos_adminorgcompany");
        QFilter companyFilter = new QFilter("adminorg", "=", orgId).and("iscurrentversion", "=", "1").and("enable", "=",
                "1");
        DynamicObject dynamicObject = companyServiceHelper.queryOne(
                "id,adminorg,companytype,industrytype",
                companyFilter.toArray());
        return dynamicObject;
    }

    /**
     * 获取组织在指定日期的公司信息
     *
     * @param orgId
     * @return
     */
    public static DynamicObject getCompany(Long orgId, Date bsed) {
        // Lookup by date: it picks the row whose validity window contains bsed, both ends
        // included, among rows with iscurrentversion "0" and datastatus 1 or 2. The no-date
        // overload filters on iscurrentversion "1" instead.
        HRBaseServiceHelper companyServiceHelper = new HRBaseServiceHelper("haos_adminorgcompany");
        // 筛选条件：有效期日期与生效版本
        QFilter filter = new QFilter("adminorg", "=", orgId);
        filter.and(new QFilter("bsed", "<=", bsed).and(new QFilter("bsled", ">=", bsed)));
        QFilter statusFilter = new QFilter("datastatus", "in", new String[]{"1", "2"}).and("iscurrentversion", "=", "0");
        filter.and(statusFilter);
        DynamicObject dynamicObject = companyServiceHelper.queryOne(
                "id,adminorg,companytype,industrytype",
                filter.toArray());
        return dynamicObject;
    }

    /**
     * 获取当前组织的集团信息
     *
     * @param orgId
     * @return
     */
    public static DynamicObject getGroup(Long orgId) {
        // Returns the current, enabled group row, or null, with vision, mission and leader fields.
        HRBaseServiceHelper groupServiceHelper = new HRBaseServiceHelper("haos_adminorggroup");
        QFilter groupFilter = new QFilter("adminorg", "=", orgId).and("iscurrentversion", "=", "1").and("enable", "=",
                "1");
        DynamicObject dynamicObject = groupServiceHelper.queryOne("id,adminorg,groupvision,groupmission,groupleader",
                groupFilter.toArray());
        return dynamicObject;
    }

    /**
     * 获取组织在指定日期的集团信息
     *
     * @param orgId
     * @return
     */
    public static DynamicObject getGroup(Long orgId, Date bsed) {
        // Group row valid on bsed among non-current versions with datastatus 1 or 2, both window
        // ends included.
        HRBaseServiceHelper groupServiceHelper = new HRBaseServiceHelper("haos_adminorggroup");
        QFilter filter = new QFilter("adminorg", "=", orgId);
        filter.and(new QFilter("bsed", "<=", bsed).and(new QFilter("bsled", ">=", bsed)));
        QFilter statusFilter = new QFilter("datastatus", "in", new String[]{"1", "2"}).and("iscurrentversion", "=", "0");
        filter.and(statusFilter);
        DynamicObject dynamicObject = groupServiceHelper.queryOne("id,adminorg,groupvision,groupmission,groupleader",
                filter.toArray());
        return dynamicObject;
    }

    /**
     * 获取当前组织的部门信息
     *
     * @param orgId
     * @return
     */
    public static DynamicObject getDepartment(Long orgId) {
        // Returns the current, enabled department row with its department type, or null.
        HRBaseServiceHelper departmentServiceHelper = new HRBaseServiceHelper("haos_adminorgdepartment");
        QFilter departmentFilter = new QFilter("adminorg", "=", orgId).and("iscurrentversion", "=", "1").and("enable",
                "=", "1");
        DynamicObject dynamicObject = departmentServiceHelper.queryOne(
                "id,adminorg,departmenttype",
                departmentFilter.toArray());
        return dynamicObject;
    }

    /**
     * 获取组织在指定日期的部门信息
     *
     * @param orgId
     * @return
     */
    public static DynamicObject getDepartment(Long orgId, Date bsed) {
        // Department row valid on bsed, chosen the same way as in the dated company and group
        // lookups.
        HRBaseServiceHelper departmentServiceHelper = new HRBaseServiceHelper("haos_adminorgdepartment");
        // 筛选条件：有效期日期与生效版本
        QFilter filter = new QFilter("adminorg", "=", orgId);
        filter.and(new QFilter("bsed", "<=", bsed).and(new QFilter("bsled", ">=", bsed)));
        QFilter statusFilter = new QFilter("datastatus", "in", new String[]{"1", "2"}).and("iscurrentversion", "=", "0");
        filter.and(statusFilter);
        DynamicObject dynamicObject = departmentServiceHelper.queryOne(
                "id,adminorg,departmenttype",
                filter.toArray());
        return dynamicObject;
    }

    /**
     * 从单据体数据内获取结构项分类
     *
     * @param orgEntry
     * @return
     */
    public static Map<Long, List<DynamicObject>> getStructEntryMapFromOrgEntry(DynamicObject[] orgEntry) {
        // Groups bill rows by adminorg.boid and flattens every row's struct_project_entry
        // collection into one list per boid. For example, row A (boid 7, two entries) and row B
        // (boid 7, one entry) give 7 -> three entries.
        return Arrays.stream(orgEntry)
                .collect(Collectors.groupingBy(
                        orgRow -> orgRow.getLong("adminorg.boid")
                        , Collectors.mapping(orgRow -> orgRow.getDynamicObjectCollection("struct_project_entry"),
                                Collectors.collectingAndThen(Collectors.toList(),
                                        dyColList -> dyColList.stream().flatMap(Collection::stream).collect(Collectors.toList())))
                ));
    }

    /**
     * Writes the root org unit id from OrgUnitServiceHelper into the model's org field and returns
     * nothing.
     */
    public static void getBUFieldItemInfo(IFormView iFormView) {
        iFormView.getModel().setValue("org", OrgUnitServiceHelper.getRootOrgId());
    }

    /**
     * 根据单据类型获取锚点信息
     */
    public static void getAnchorItemsByBillType(Long adminOrgTypeId, IFormView iFormView) {
        // 自定义锚点信息
        List<AnchorItems> anchorItems = new ArrayList<>();
        // All three type panels are shown first, and each branch then hides the ones it does not
        // use. A type id that matches no branch leaves all three panels visible but adds no
        // anchors for them.
        iFormView.setVisible(Boolean.TRUE, "group_flex", "company_flex", "dept_flex");
        // 锚点信息 组织体系
        AnchorItems orgItems = new AnchorItems("orgflex", ResManager.loadKDString("组织体系管理组织", "AdminOrgBatchChgHelper_5",
                "odc-homs-business", new Object[0]), null);
        anchorItems.add(orgItems);
        //变动信息
        AnchorItems changeItems = new AnchorItems("change_flex", ResManager.loadKDString("变动信息", "AdminorgFastChgPlugin_11", "odc-homs-formplugin", new Object[0]), null);
        //基本信息
        AnchorItems infoItems = new AnchorItems("info_flex", ResManager.loadKDString("基本信息", "AdminorgFastChgPlugin_12", "odc-homs-formplugin", new Object[0]), null);
        anchorItems.add(changeItems);
        anchorItems.add(infoItems);
        // Anchors are added in display order: org, change and basic info, then the type-specific
        // panels (company and group, company only, none, or department), then status, duty, the
        // optional struct item, coop and safe.
        if (adminOrgTypeId.equals(OrgFastChgBillConstants.ID_ORGTYPE_GROUP)) {
            //公司信息
            AnchorItems companyItems = new AnchorItems("company_flex", ResManager.loadKDString("公司信息", "AdminorgFastChgPlugin_13", "odc-homs-formplugin", new Object[0]), null);
            //集团信息
            AnchorItems groupItems = new AnchorItems("group_flex", ResManager.loadKDString("集团信息", "AdminorgFastChgPlugin_14", "odc-homs-formplugin", new Object[0]), null);
            anchorItems.add(companyItems);
            anchorItems.add(groupItems);
            iFormView.setVisible(Boolean.FALSE, "dept_flex");
        } else if (adminOrgTypeId.equals(OrgFastChgBillConstants.ID_ORGTYPE_COMPANY)) {
            //公司信息
            AnchorItems companyItem = new AnchorItems("company_flex", ResManager.loadKDString("公司信息", "AdminorgFastChgPlugin_13", "odc-homs-formplugin", new Object[0]), null);
            anchorItems.add(companyItem);
            iFormView.setVisible(Boolean.FALSE, "dept_flex", "group_flex");
        } else if (adminOrgTypeId.equals(OrgFastChgBillConstants.ID_ORGTYPE_REGION)) {
            // 不显示公司、集团和部门信息
            iFormView.setVisible(Boolean.FALSE, "dept_flex", "group_flex", "company_flex");
        } else if (adminOrgTypeId.equals(OrgFastChgBillConstants.ID_ORGTYPE_DEPARTMENT)) {
            //部门信息
            AnchorItems deptItems = new AnchorItems("dept_flex", ResManager.loadKDString("部门信息", "AdminorgFastChgPlugin_16", "odc-homs-formplugin", new Object[0]), null);
            anchorItems.add(deptItems);
            // 不显示公司和集团信息
            iFormView.setVisible(Boolean.FALSE, "group_flex", "company_flex");
        }

        String orgStatusCaption = ResManager.loadKDString("组织状态", "orgBatch_anchor_8", "odc-homs-business", new Object[0]);
        AnchorItems orgStatusItem = new AnchorItems("status_flex", orgStatusCaption, null);
        anchorItems.add(orgStatusItem);

        //组织职责
        AnchorItems dutyItems = new AnchorItems("duty_flex", ResManager.loadKDString("组织职责", "AdminorgFastChgPlugin_17", "odc-homs-formplugin", new Object[0]), null);
        anchorItems.add(dutyItems);

        // The struct anchor is added only when the page cache holds visibleStruct as the exact
        // string "true", so that flag must be set before this runs.
        if (HRStringUtils.equals(iFormView.getPageCache().get("visibleStruct"), "true")) {
            //结构项信息
            String structCaption = ResManager.loadKDString("矩阵组织信息", "orgBatch_anchor_9", "odc-homs-business", new Object[0]);
            AnchorItems structItems = new AnchorItems("structproject_flex", structCaption, null);
            anchorItems.add(structItems);
        }

        //协作信息
        AnchorItems coopItems = new AnchorItems("coop_flex", ResManager.loadKDString("协作信息", "AdminorgFastChgPlugin_18", "odc-homs-formplugin", new Object[0]), null);
        anchorItems.add(coopItems);
        //保密信息
        AnchorItems safeItems = new AnchorItems("safe_flex", ResManager.loadKDString("保密信息", "AdminorgFastChgPlugin_19", "odc-homs-formplugin", new Object[0]), null);
        anchorItems.add(safeItems);
        // Items are added to the anchorcontrolap control in one call, and highlighting is switched
        // on afterwards.
        AnchorControl anchorCtl = iFormView.getControl("anchorcontrolap");
        anchorCtl.addItems(anchorItems);
        anchorCtl.setHighlight(Boolean.TRUE);
    }

    /** 获取该组织及其下属可用组织的组织id集合 */
    public static List<Long> getOrgAndChildren(Long orgId) {
        // Finds the current struct row of orgId that passes ORG_STRUCT_FILTER and takes its long
        // number. It then returns the adminorg of every current, enabled struct row whose number
        // equals it or starts with it plus "!". An organisation without a struct row gives an
        // empty list.
        List<Long> orgIds = new ArrayList<>();
        HRBaseServiceHelper departmentServiceHelper = new HRBaseServiceHelper("haos_adminorgstruct");
        QFilter departmentFilter = new QFilter("adminorg", "=", orgId).and("iscurrentversion", "=", "1").and(StructProjectConstants.ORG_STRUCT_FILTER.get());
        DynamicObject dynamicObject = departmentServiceHelper.queryOne(
                "id,adminorg,structlongnumber", departmentFilter.toArray());
        if (dynamicObject != null) {
            //在haos_adminorgstruct获取
            String structLongNumber = dynamicObject.getString("structlongnumber");
            // For 01!02 this matches 01!02 and 01!02!07 but not 01!020, because the "!" comes
            // before the wildcard.
            QFilter pathFilter = new QFilter("structlongnumber", "=", structLongNumber).or(new QFilter("structlongnumber", "like", structLongNumber + "!%"));
            QFilter allFilter = new QFilter("iscurrentversion", "=", "1").and("enable", "=",
                    "1").and(StructProjectConstants.ORG_STRUCT_FILTER.get());
            DynamicObjectCollection dynamicObjects = departmentServiceHelper.queryOriginalCollection("id,adminorg", new QFilter[] {pathFilter, allFilter});
            dynamicObjects.forEach(dy -> orgIds.add(dy.getLong("adminorg")));
        }
        return orgIds;
    }

    /** 获取排除某组织及其下属组织的过滤条件 */
    public static QFilter getOrgAndChildrenFilter(Long orgId) {
        // Negated form of the path test in getOrgAndChildren. It returns null when the
        // organisation has no current struct row, so callers must check for null before adding the
        // result to a filter array.
        HRBaseServiceHelper departmentServiceHelper = new HRBaseServiceHelper("haos_adminorgstruct");
        QFilter departmentFilter = new QFilter("adminorg", "=", orgId).and("iscurrentversion", "=", "1").and(StructProjectConstants.ORG_STRUCT_FILTER.get());
        DynamicObject orgDyn = departmentServiceHelper.queryOne(
                "id,adminorg,structlongnumber", departmentFilter.toArray());
        if (orgDyn != null) {
            //在haos_adminorgstruct获取
            String structLongNumber = orgDyn.getString("structlongnumber");
            // For 01!02 the filter keeps 01!03 and 01!020 and drops 01!02 and 01!02!07.
            return new QFilter("structlongnumber", "!=", structLongNumber).and("structlongnumber", "not like", structLongNumber + "!%");
        }
        return null;
    }

    /**
     * 设置所属公司
     */
    public static void setBelongCompany(IFormView view) {
        // Group and company types are their own belong company. Region and department types take
        // the parent's belongcompany, which may be null. A missing type, or any other type id,
        // leaves the field untouched.
        IDataModel model = view.getModel();
        DynamicObject orgTypeDy = model.getDataEntity().getDynamicObject("adminorgtype");
        DynamicObject parentDy = model.getDataEntity().getDynamicObject("parentorg");
        if (orgTypeDy != null) {
            Long typestd = orgTypeDy.getLong("adminorgtypestd.id");
            if (OrgFastChgBillConstants.ID_ORGTYPE_GROUP.equals(typestd) || OrgFastChgBillConstants.ID_ORGTYPE_COMPANY.equals(typestd)) {
                model.setValue("belongcompany", view.getModel().getDataEntity().getDynamicObject("adminorg"));
                // belongcompany_name exists only on homs_orgfastchgadd, so it is written just for
                // that entity.
                if (view.getEntityId().equals("homs_orgfastchgadd")) {
                    model.setValue("belongcompany_name", model.getDataEntity().getString("name"));
                }
            } else if (OrgFastChgBillConstants.ID_ORGTYPE_REGION.equals(typestd) || OrgFastChgBillConstants.ID_ORGTYPE_DEPARTMENT.equals(typestd)) {
                // With no parent, region and department types keep whatever belongcompany already
                // holds instead of clearing it.
                if (parentDy != null) {
                    DynamicObject parentBelongCompany = parentDy.getDynamicObject("belongcompany");
                    model.setValue("belongcompany", parentBelongCompany);
                    if (view.getEntityId().equals("homs_orgfastchgadd")) {
                        model.setValue("belongcompany_name", parentBelongCompany == null ? null : parentBelongCompany.getString("name"));
                    }
                }
            }
        }
    }

    /**
     * 根据停用组织id获取下属可用组织
     *
     * @param orgIdSet 停用组织ID集合
     * @return Map<Long, Map<Long, String>> 上级组织id -> (下属组织boid -> 名称)
     */
    public static Map<Long, Map<Long, String>> enabledChildren(Set<Long> orgIdSet) {
        // Finds children of the given parents that are enabled, have datastatus 1 and initstatus
        // 2, and are not themselves in orgIdSet, then builds parent -> (boid -> name). For
        // example, disabling {1, 2} where 2 and 3 sit under 1 gives {1: {3: name}}, because 2 is
        // excluded.
        Map<Long, Map<Long, String>> parentOrgIdOrgIdSetMap = Maps.newHashMapWithExpectedSize(16);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        QFilter orgIdFilter = new QFilter("parentorg", "in", orgIdSet);
        orgIdFilter.and(new QFilter("datastatus", "=", "1"));
        orgIdFilter.and(new QFilter("enable", "=", "1"));
        orgIdFilter.and(new QFilter("initstatus", "=", "2"));
        orgIdFilter.and("boid", "not in", orgIdSet);
        DynamicObjectCollection orgColl = serviceHelper.queryOriginalCollection("boid,parentorg,name", new QFilter[]{orgIdFilter});
        if (CollectionUtils.isEmpty(orgColl)) {
            return parentOrgIdOrgIdSetMap;
        }
        // Groups by the raw parentorg value. A boid repeated under one parent keeps the name that
        // was put last.
        Map<Long, List<DynamicObject>> orgIdOrgMap = orgColl.stream().collect(Collectors.groupingBy(dy -> dy.getLong("parentorg")));
        for (Map.Entry<Long, List<DynamicObject>> entry : orgIdOrgMap.entrySet()) {
            List<DynamicObject> dyList = entry.getValue();
            Map<Long, String> boidToName = Maps.newHashMapWithExpectedSize(dyList.size());
            for (DynamicObject dy : dyList) {
                boidToName.put(dy.getLong("boid"), dy.getString("name"));
            }
            parentOrgIdOrgIdSetMap.put(entry.getKey(), boidToName);
        }

        return parentOrgIdOrgIdSetMap;
    }

    /**
     * 判断是否在可操作组织内
     */
    public static boolean isOrgAuth(AuthorizedOrgResult authorizedOrgResult, Long orgId) {

        // Returns true at once when both the data permission and the HR business-unit permission
        // are total. Otherwise it loads the record by orgId and needs both its boid in the
        // authorised list and its org in the HR permitted orgs.
        HasPermOrgResult hrPermOrg = OrgPermHelper.getHRPermOrg();
        if (authorizedOrgResult.isHasAllOrgPerm() && hrPermOrg.hasAllOrgPerm()) {
            return true;
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey());
        DynamicObject adminOrgDynObj = serviceHelper.queryOne(orgId);
        // 判断是否在可操作范围内
        if (authorizedOrgResult.getHasPermOrgs().contains(adminOrgDynObj.getLong("boid"))
                && hrPermOrg.getHasPermOrgs().contains(adminOrgDynObj.getLong("org.id"))) {
            return true;
        }

        return false;
    }


    /**
     * 根据组织id，获取当前版本的所有信息
     */
    public static DynamicObject getNowOrgDyById(Long orgId) {
        // Makes two queries. The first maps the given version id to its boid; the second fetches
        // that boid's row marked iscurrentversion '1'. A historical id therefore resolves to the
        // current version, and callers compare its sourcevid with the id they started from.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        QFilter qFilter = new QFilter("id", "=", orgId);
        DynamicObject orgBoIdDy = serviceHelper.queryOne("id,boid", qFilter.toArray());
        QFilter boIdQF = new QFilter("boid", "=", orgBoIdDy.getLong("boid"));
        boIdQF.and(new QFilter("iscurrentversion", "=", '1'));
        DynamicObject dynamicObject = serviceHelper.queryOne("id,boid,adminorgtype.id,adminorgtype.adminorgtypestd,parentorg.id,name,simplename,number,establishmentdate,corporateorg,"
                        + "enable,adminorglayer,adminorgfunction,companyarea,city,detailaddress,index,"
                        + "description,positioning,mainduty,safelevel,safetype,safedescription,workplace,enable,"
                        + "belongcompany,sourcevid"
                , boIdQF.toArray());
        return dynamicObject;
    }

    /**
     * 根据id获取各团队信息
     */
    public static DynamicObject[] getCoopInfoByIds(List<Long> ids) {
        // Loads full haos_adminorgteam objects for the ids, in whatever order the query returns
        // them.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgteam");
        QFilter qFilter = new QFilter("id", "in", ids);
        return serviceHelper.loadDynamicObjectArray(new QFilter[]{qFilter});
    }

    /**
     * Does nothing without an org or when a change scene is already set, so a chosen value is not
     * overwritten. Otherwise it collects scenes with status C, enable '1' and the bill's change
     * type that pass the org's base-data filter, and fills the field only when exactly one
     * remains.
     */
    public static void setChangeScence(IDataModel model) {
        if (model.getValue("org") == null) {
            return;
        }
        DynamicObject changeSence = model.getDataEntity().getDynamicObject("changescene");
        if (changeSence == null) {
            // 查找已审核、可用、变动类型匹配且当前组织可用的变动场景
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_changescene");
            QFilter statusFilter = new QFilter("status", "=", "C");
            QFilter enableFilter = new QFilter("enable", "=", '1');
            QFilter changeTyeFilter = new QFilter("orgchangetype.id", "=", model.getDataEntity().getLong("changetype.id"));
            // The base-data filter for haos_changescene is built for the id of the org held in the
            // model.
            QFilter buFilter = BaseDataHelper.getBaseDataFilter("haos_changescene", ((DynamicObject) model.getValue("org")).getLong("id"));
            DynamicObject[] changeSceneDyns = serviceHelper.loadDynamicObjectArray(new QFilter[]{statusFilter, enableFilter, changeTyeFilter, buFilter});


            List<DynamicObject> changeLists = Arrays.stream(changeSceneDyns)
                    .filter(dyn -> dyn.getLong("id") != 1070)//排除id为1070的变动场景
                    .collect(Collectors.toList());


            // 满足条件为一条，直接填充为默认值
            if (changeLists != null && changeLists.size() == 1) {
                setDefaultValue(changeLists.get(0), model);
            }
        }
    }

    /**
     * After setting the scene, reads the ids behind its changereason multi-basedata entries. It
     * keeps the enabled ones that pass the org's base-data filter and sets changereason only when
     * exactly one is left.
     */
    private static void setDefaultValue(DynamicObject dynamicObject, IDataModel model) {
        model.setValue("changescene", dynamicObject);
        Set<Long> changeReasonSet = dynamicObject.getDynamicObjectCollection("changereason").stream()
                .map(dyn -> dyn.getLong("fbasedataid.id")).collect(Collectors.toSet());
        HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_orgchangereason");
        DynamicObject[] dynamicObjects = helper.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", changeReasonSet),
                BaseDataHelper.getBaseDataFilter("haos_orgchangereason", ((DynamicObject) model.getValue("org")).getLong("id")),
                new QFilter("enable", "=", "1")});
        if (dynamicObjects.length == 1) {
            model.setValue("changereason", dynamicObjects[0]);
        }
    }

    /**
     * 查询组织团队权限结果，包含团队类型
     *
     * @param entityNumber
     * @param propKey
     * @return
     */
    public static AuthorizedOrgTeamResult getAuthorizedOrgTeams(String entityNumber, String propKey) {
        // Team form of the permission query. The app id comes from the app number homs through
        // PermCommonUtil, and it uses a different permission item id from the admin-org queries.
        return (AuthorizedOrgTeamResult) HRMServiceHelper.invokeHRMPService("hrcs",
                "IHRCSBizDataPermissionService", "getAuthorizedOrgTeams",
                new Object[]{RequestContext.get().getCurrUserId(), PermCommonUtil.getAppIdFromSuspectedAppNum("homs"), entityNumber,
                        "47156aff000000ac", propKey});
    }

    /**
     * 校验列表是否符合组织修订条件
     *
     * @param iFormView
     * @param dynamicObjects
     */
    public static boolean listCheckRevise(IFormView iFormView, DynamicObject[] dynamicObjects) {
        // Refuses multi-selection first. The rest reads dynamicObjects[0], so at least one
        // selected row is expected.
        if (dynamicObjects.length > 1) {
            iFormView.showTipNotification(ResManager.loadKDString("只能选择一条数据", "AdminorgDetailListPlugin_10",
                    "odc-homs-formplugin"));
            return false;
        }
        // The selected row's sourcevid serves as the version id for the data-scope check.
        Long orgId = dynamicObjects[0].getLong("sourcevid");
        // Uses checkPermission with the revise permission item id on homs_adminorgdetail, not the
        // hasSpecificPerm call used for information changes.
        boolean hasSpecificPerm = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "homs",
                "homs_adminorgdetail", "37LU0YWHT9+2");
        if (!hasSpecificPerm) {
            iFormView.showTipNotification(ResManager.loadKDString("您没有组织修订的权限", "AdminorgDetailListPlugin_32", "odc-homs-formplugin"));
            return false;
        }

        // The data-scope rule matches the flat branch of checkInfoChgBefore: only a non-null
        // authorised list that lacks the boid is refused.
        DynamicObject org = getOrgDyById(orgId);
        // 数据权限校验，按需分配
        AuthorizedOrgResult orgAuth = getOrgAuth(iFormView);
        if (!orgAuth.isHasAllOrgPerm() && Objects.nonNull(orgAuth.getHasPermOrgs()) && !orgAuth.getHasPermOrgs().contains(org.getLong("boid"))) {
            iFormView.showTipNotification(ResManager.loadKDString("未分配数据范围", "OrgDiffTreeList_1", "odc-homs-formplugin"));
            return false;
        }
        return true;
    }

    /**
     * 修订前校验
     *
     * @param that
     * @param orgBoId
     * @param orgId
     */
    public static boolean checkReviseBefore(IFormView that, Long orgBoId, Long orgId) {

        // Checks enable on the version row first and then on the row found by boid; "0" on either
        // one blocks revision.
        DynamicObject org = HOMSAdminOrgRepository.getInstance().getOrgDyById(orgId);
        if (HRStringUtils.equals(org.getString("enable"), "0")) {
            that.showTipNotification(ResManager.loadKDString("组织已停用，不能进行组织修订", "AdminorgDetailListPlugin_39", "odc-homs-formplugin"));
            return false;
        }
        DynamicObject orgBoDy = HOMSAdminOrgRepository.getInstance().getOrgDyByBoId(orgBoId);
        if (HRStringUtils.equals(orgBoDy.getString("enable"), "0")) {
            that.showTipNotification(ResManager.loadKDString("组织已停用，不能进行组织修订", "AdminorgDetailListPlugin_39", "odc-homs-formplugin"));
            return false;
        }

        // The in-flight bill check runs only when orgId is the sourcevid of the row read by boid.
        // A bill is reported only when billno is non-empty and a changetype key is present, and
        // the tip uses the adminorg, billno and changetype values from the map.
        DynamicObject orgNowDy = HOMSAdminOrgRepository.getInstance().getOrgDyByBoId(orgBoId);
        if (orgId.equals(orgNowDy.getLong("sourcevid"))) {
            // 去查询当前操作的组织，是否有在单据体内
            Map<String, String> billMap = HOMSAdminOrgRepository.getInstance().queryBillByOrgBoId(orgBoId);
            if (billMap.containsKey("billno") && !HRStringUtils.isEmpty(billMap.get("billno")) && billMap.containsKey("changetype")) {
                that.showTipNotification(String.format(ResManager.loadKDString(
                        "[%1$s]已存在单据[%2$s] 的[%3$s]中，请先等单据生效后再操作。", "AdminorgDetailListPlugin_33", "odc-homs-formplugin"),
                        billMap.get("adminorg"), billMap.get("billno"), billMap.get("changetype")));
                return false;
            }
        }

        // A datastatus of "-2" on the chosen version brings up the refresh message. This test
        // comes last, after the bill check.
        if ("-2".equals(org.getString("datastatus"))) {

            that.showTipNotification(String.format(Locale.ROOT, ResManager.loadKDString("对不起，【%s】已被更改，您需要重新刷新，基于该组织的最新信息操作！",
                    "AdminorgDetailListPlugin_34", "odc-homs-formplugin"), org.getString("name")));
            return false;
        }

        return true;
    }

    /**
     * Restricts parent candidates by the standard type id of the model's adminorgtype. Type 1010
     * allows {1010, 1030}, type 1020 adds 1020, and any other type also adds 1040. A missing type,
     * or one whose id is 0, adds no type filter.
     */
    public static void setParentFilter(DynamicObject orgObject, BeforeF7SelectEvent event, Date qureryDate, IFormView iFormView) {
        // 组织类型不为空时，限制组织类型
        DynamicObject orgtype = iFormView.getModel().getDataEntity().getDynamicObject("adminorgtype");
        if (orgtype != null && orgtype.getLong("id") != 0) {
            List<Long> list = new ArrayList<Long>();
            Long orgtypeId = orgtype.getLong("adminorgtypestd.id");
            if (orgtypeId.equals(1010L)) {
                list.add(1010L);
                list.add(1030L);
            } else if (orgtypeId.equals(1020L)) {
                list.add(1010L);
                list.add(1030L);
                list.add(1020L);
            } else {
                list.add(1010L);
                list.add(1030L);
                list.add(1020L);
                list.add(1040L);
            }
            if (list.size() > 0) {
                QFilter qFilter = new QFilter("adminorgtype.adminorgtypestd", "in", list);
                event.getCustomQFilters().add(qFilter);
            }
        }

        // 排除当前组织
        if (orgObject != null) {
            event.getCustomQFilters().add(new QFilter("id", "!=", orgObject.getLong("id")));
        }

        // The F7 parameter is cast to ListShowParameter, so this method only suits fields that
        // open a list.
        ListShowParameter formShowParameter = (ListShowParameter) event.getFormShowParameter();
        // 是否显示已审核
        formShowParameter.setShowApproved(false);
        event.getCustomQFilters().add(new QFilter("iscurrentversion", "=", "0"));
        event.getCustomQFilters().add(new QFilter("bsed", "<=", qureryDate));
        event.getCustomQFilters().add(new QFilter("bsled", ">=", qureryDate));
        event.getCustomQFilters().add(new QFilter("datastatus", "in", new String[]{
                EnumHisDataVersionStatus.EFFECTING.getStatus(),
                EnumHisDataVersionStatus.INVALIDED.getStatus()}));
        formShowParameter.setCustomParam(
                "custom_list_data_status_bsed_filter",
                "custom_list_data_status_bsed_filter");
        formShowParameter.setCustomParam("searchdate", qureryDate);
    }

    /**
     * 设置提示信息
     *
     * @param tipsName
     * @param iFormView
     */
    public static void setTips(String tipsName,
                               IFormView iFormView,
                               String pageName) {

        // Fetches prompt strings for the page and tip name through HRCSRPCServiceHelper and
        // attaches only the first one as a hover text tip with an icon. With no prompts, or no
        // control keyed tipsName, nothing changes.
        Tips tips = new Tips();
        List<String> tipsStr = HRCSRPCServiceHelper.queryPromptForString(iFormView, pageName, tipsName);
        if (!CollectionUtils.isEmpty(tipsStr)) {
            tips.setContent(new LocaleString(tipsStr.get(0)));
            tips.setType("text");
            tips.setTriggerType("hover");
            tips.setIsConfirm(false);
            tips.setShowIcon(true);

            TipsSupport control = (TipsSupport) iFormView.getControl(tipsName);
            if (control != null) {
                control.addTips(tips);
            }
        }
    }

    /**
     * 引入结果
     */
    public static void showChargePersonImportDetail(AbstractFormPlugin formPlugin) {
        // Opens the bos_importlog list for hrpi_chargeperson, limited to logs the current user
        // created, as a tab in _submaintab_. The view is cast to ListView, so the caller must be a
        // list page.
        IFormView formView = formPlugin.getView();
        FormConfig config = FormMetadataCache.getFormConfig("hrpi_chargeperson");
        String mainEntityDisplayName = config.getCaption().getLocaleValue();
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setCaption(String.format(ResManager.loadKDString("%s引入结果",
                "ImportDetails_1", "bos-import"), mainEntityDisplayName));
        showParameter.setFormId("bos_list");
        showParameter.setBillFormId("bos_importlog");
        showParameter.setListFilterParameter(buildListFilterParameter(config.getEntityTypeId()));
        showParameter.setCustomParam("MainEntityDisplayName", mainEntityDisplayName);
        showParameter.setCustomParam("MainEntityId", config.getEntityTypeId());
        showParameter.setCustomParam("ParentEntityId", ((ListView) formView).getBillFormId());
        showParameter.getOpenStyle().setShowType(ShowType.NewTabPage);
        showParameter.getOpenStyle().setTargetKey("_submaintab_");
        IFormView mainView = formView.getMainView();
        if (mainView != null) {
            // The form opens only when the current page is not the main page itself. It is shown
            // in the view found under the app id plus the main page id, and sendFormAction then
            // pushes the pending action to that view.
            if (!mainView.getPageId().equals(formView.getPageId())) {
                IFormView appView = SessionManager.getCurrent().getViewNoPlugin(formView.getFormShowParameter().getAppId() + mainView.getPageId());
                appView.showForm(showParameter);
                formView.sendFormAction(appView);
            }
        }
    }

    /**
     * 构造引入任务查询过滤条件
     */
    private static ListFilterParameter buildListFilterParameter(String entityId) {
        // The filter matches sourceobj against the entity type id of the hrpi_chargeperson form
        // config and creator against the current user id.
        QFilter f1 = new QFilter("sourceobj", "=", entityId)
                .and("creator", "=", RequestContext.get().getCurrUserId());
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        listFilterParameter.setFilter(f1);
        return listFilterParameter;
    }

    public static void showChargePersonImportPage(AbstractFormPlugin formPlugin) {


        // Starts bos_importstart modally for hrpi_chargeperson. It passes homs_adminorgdetail as
        // the permission entity, the caller's check-right app id, a fixed permission item id, the
        // config's app id and the import plugin class name; BillTypeId is set to null explicitly.
        FormShowParameter currentFormParameter = formPlugin.getView().getFormShowParameter();

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bos_importstart");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);

        formShowParameter.setCustomParam("RealPermissionEntityId", "homs_adminorgdetail");
        formShowParameter.setCustomParam("OperateName", ResManager.loadKDString("引入部门负责人",
                "AdminOrgFastChgHelper_0", "odc-homs-business"));
        formShowParameter.setCustomParam("BillFormId", "hrpi_chargeperson");
        FormConfig config = FormMetadataCache.getFormConfig("hrpi_chargeperson");
        formShowParameter.setCustomParam("ListName", config.getCaption().toString());
        formShowParameter.setCustomParam("BillTypeId", null);
        formShowParameter.setCustomParam("CheckRightAppId", currentFormParameter.getCheckRightAppId());
        formShowParameter.setCustomParam("PermissionItemId", "37LU3EETSVC=");
        formShowParameter.setCustomParam("ServiceAppId", config.getAppId());

        formShowParameter.setCustomParam("ImportPlugin", "kd.hrmp.hrpi.formplugin.web.chargeperson.ChargePersonImportPlugin");
        formPlugin.getView().showForm(formShowParameter);
    }

    /**
     * 查看历史组织调整信息或者停启用变更日志
     *
     * @param billFormId
     * @param formView
     * @param orgLists
     * @param fieldKey
     * @param buFieldKey
     */
    public static void showLogPage(String billFormId, IFormView formView, List<Long> orgLists, String fieldKey, String buFieldKey) {
        // With org ids given, their boids found by queryOrgInfoByBoId are sent to the list as a
        // JSON adminOrgIds param and no QFilter is added. Without ids, the list is filtered by
        // authorised boids on fieldKey and HR-permitted orgs on buFieldKey.
        ListShowParameter formShowParameter = new ListShowParameter();
        formShowParameter.setBillFormId(billFormId);
        formShowParameter.setFormId("bos_list");
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        QFilter filter = null;
        if (!CollectionUtils.isEmpty(orgLists)) {
            DynamicObject[] adminOrgArr = AdOrgRepository.getInstance().queryOrgInfoByBoId("boid", orgLists);
            if (adminOrgArr != null && adminOrgArr.length > 0) {
                // If none of the given ids is found, neither the param nor a filter is set, so the
                // list opens without an org restriction.
                Set<Long> adminOrgIds = Arrays.stream(adminOrgArr).map(adminOrg -> adminOrg.getLong("boid")).collect(Collectors.toSet());
                formShowParameter.setCustomParam("adminOrgIds", JSON.toJSONString(adminOrgIds));
            }
        } else {
            AuthorizedOrgResult orgAuth = getOrgAuth(formView);
            if (!orgAuth.isHasAllOrgPerm()) {
                filter = new QFilter(fieldKey, "in", orgAuth.getHasPermOrgs());
            }
            // 同时校验HR公共组织（BU）的权限，与组织权限条件取并且
            HasPermOrgResult hrPermOrg = OrgPermHelper.getHRPermOrg();
            if (!hrPermOrg.hasAllOrgPerm()) {
                QFilter buFilter = new QFilter(buFieldKey, "in", hrPermOrg.getHasPermOrgs());
                // The two conditions are combined with AND when both permissions are partial. When
                // both are total, filter stays null and the list is not filtered.
                filter = filter == null ? buFilter : filter.and(buFilter);
            }
        }
        if (filter != null) {
            formShowParameter.getListFilterParameter().getQFilters().add(filter);
        }

        formView.showForm(formShowParameter);
    }

    /**
     * 主管责任单位修改后，确认是否切换的提示
     *
     * @param changedArgs
     * @param iFormView
     * @param formPlugin
     */
    public static void orgPropertyChanged(PropertyChangedArgs changedArgs, IFormView iFormView, IFormPlugin formPlugin) {

        // Reads only the first change in the set. It returns when the new value is null or when
        // the bill id already exists in homs_orgbatchchgbill, so the switch prompt appears only
        // for bills that are not yet saved.
        ChangeData changeData = changedArgs.getChangeSet()[0];
        DynamicObject newDy = (DynamicObject) changeData.getNewValue();
        DynamicObject oldDy = (DynamicObject) changeData.getOldValue();
        String masterOrg = iFormView.getPageCache().get("masterOrg");
        if (changedArgs.getChangeSet()[0].getNewValue() == null) {
            return;
        }
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("homs_orgbatchchgbill");
        boolean exists = hrBaseServiceHelper.isExists(Long.valueOf(iFormView.getModel().getDataEntity().getLong("id")));
        if (exists) {
            return;
        }
        Long orgIdNew = newDy.getLong("id");
        // Prompts only when a masterOrg is cached and it differs from the new id. The old id, or 0
        // when there was none, is cached under masterOrg before the chg_org confirmation opens.
        // For example, cache "5" with old 5 and new 6 keeps "5" and asks.
        if (StringUtils.isNotEmpty(masterOrg) && !StringUtils.equals(masterOrg, String.valueOf(orgIdNew))) {
            Long orgIDOld = (oldDy == null) ? 0L : oldDy.getLong("id");
            // 缓存原组织，弹出确认切换提示
            iFormView.getPageCache().put("masterOrg", String.valueOf(orgIDOld));
            ConfirmCallBackListener confirmCallBackListener =
                    new ConfirmCallBackListener("chg_org", formPlugin);

            iFormView.showConfirm(ResManager.loadKDString("切换主管责任单位后，将清除该组织不可使用的基础资料信息，是否确认切换？",
                    "AdminorgFastChgPlugin_35", "odc-homs-formplugin"), MessageBoxOptions.OKCancel,
                    confirmCallBackListener);
        }
    }

    public static void cleanOrgBaseInfo(long orgId, IFormView iFormView) {

        // Goes through every basedata field of the form's entity. Header values are tested
        // directly, while entry values are tested row by row on the fully loaded data entity and
        // cleared with setValue(name, null, row).
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(iFormView.getEntityId());
        IDataModel model = iFormView.getModel();

        for (IDataEntityProperty property : entityType.getAllFields().values()) {
            if (property instanceof BasedataProp) {
                IDataEntityType parent = property.getParent();
                if (parent == null) {
                    continue;
                }
                // 是否为头部
                if (parent.getName().equals(iFormView.getEntityId())) {
                    if (model.getDataEntity().containsProperty(property.getName())) {
                        DynamicObject baseDy = model.getDataEntity().getDynamicObject(property.getName());
                        if (baseDy != null) {
                            // 检查是否需要清空
                            if (cleanBastInfo(baseDy, property, iFormView, orgId)) {
                                model.setValue(property.getName(), null);
                            }
                        }
                    }
                } else {
                    // 查看是否在本表单内，不在的话跳过
                    if (model.getDataEntity().containsProperty(property.getParent().getName())) {
                        DynamicObjectCollection dynamicObjectCollection = model.getDataEntity(true).getDynamicObjectCollection(property.getParent().getName());
                        if (!CollectionUtils.isEmpty(dynamicObjectCollection)) {
                            for (int i = 0; i < dynamicObjectCollection.size(); i++) {
                                DynamicObject entrtyDy = (DynamicObject) dynamicObjectCollection.get(i);
                                DynamicObject baseDy = entrtyDy.getDynamicObject(property.getName());
                                if (baseDy != null) {
                                    // 检查是否需要清空
                                    if (cleanBastInfo(baseDy, property, iFormView, orgId)) {
                                        model.setValue(property.getName(), null, i);
                                    }
                                }
                            }
                        }
                    }

                }
            }
        }
    }

    /**
     * Only base data under base-data control is examined; its ctrlstrategy is read again from the
     * base entity by id. For strategies "2" and "7" the value is cleared when checkAssign finds no
     * use-registration for orgId, and any other strategy keeps it.
     */
    private static boolean cleanBastInfo(DynamicObject baseDy, IDataEntityProperty property, IFormView iFormView, long orgId) {

        Boolean baseDataCtrl = BaseDataServiceHelper.checkBaseDataCtrl(((BasedataProp) property).getBaseEntityId());
        if (baseDataCtrl) {
            HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper(((BasedataProp) property).getBaseEntityId());
            DynamicObject baseInfoDy = baseServiceHelper.queryOne("id,ctrlstrategy", baseDy.get("id"));
            // 控制策略为2或7时，未分配给该组织的需要清空
            String ctrlstrategy = baseInfoDy.getString("ctrlstrategy");

            if (HRStringUtils.equals(ctrlstrategy, "2") || HRStringUtils.equals(ctrlstrategy, "7")) {
                return checkAssign(iFormView, property, baseDy, orgId) ? false : true;
            }
        }
        return false;
    }

    /**
     * 检查是否分配
     *
     * @param iFormView
     * @param property
     * @param baseDy
     * @param orgId
     * @return
     */
    private static boolean checkAssign(IFormView iFormView, IDataEntityProperty property, DynamicObject baseDy, long orgId) {
        // Builds the use-registration table name by appending UseReg to the base entity's table
        // alias, so alias t_x gives t_xUseReg. The query is routed to the entity's database and
        // returns true as soon as ResultSet.next finds a row for that data id and use org id.
        IDataEntityType dataEntityType = baseDy.getDataEntityType();
        String baseDataTableName = dataEntityType.getAlias();
        String dbRouteKey = dataEntityType.getDBRouteKey();
        DBRoute dbRoute = DBRoute.of(dbRouteKey);
        String bsaeDataUseRegTableName = baseDataTableName+"UseReg";
        // The data id and org id are bound as parameters; only the table name is built from
        // metadata.
        String countUseRegSql = "select FDataID from "+bsaeDataUseRegTableName+" where FDataID = ? and fuseorgid = ? ";
        Object[] params = new Object[]{baseDy.get("id"), orgId};
        return DB.query(dbRoute, countUseRegSql, params, ResultSet::next);
    }

    /**
     * 显示框架上级组织F7
     *
     * @param event
     */
    public static void showStructParentOrgF7(BeforeF7SelectEvent event, IFormView iFormView) {

        // Builds the parent F7 for a struct row. Candidates have struct info in the row's struct
        // project, fall within the struct-scoped permission and are not the current organisation.
        // They must also be non-current versions valid today with effecting or invalided status,
        // status C and initstatus 2, and pass the HR business-unit filter when that permission is
        // partial.
        DynamicObject orgObject = (DynamicObject) iFormView.getModel().getValue("adminorg");
        int rowIndex = event.getRow();
        ListShowParameter formShowParameter = (ListShowParameter) event.getFormShowParameter();

        DynamicObjectCollection entryDynColl = iFormView.getModel().getDataEntity(true)
                .getDynamicObjectCollection("struct_project_entry");
        // The F7 row index selects the struct_project_entry row, so the event must come from that
        // entry.
        DynamicObject focusEntryDyn = entryDynColl.get(rowIndex);
        long structId = focusEntryDyn.getLong("struct_project.id");


        // 结构项信息状态为可用的数据
        QFilter initStatusFilter = new QFilter("initstatus", "=", "2");
        event.addCustomQFilter(initStatusFilter);
        // 历史版本数据
        QFilter isCurrentVersion = new QFilter("iscurrentversion", "=", "0");
        //可用数据 包含组织的框架信息
        DynamicObject[] structOrgArr = AdminOrgStructRepository.getInstance()
                .queryStructInfoByStruct("id,adminorg", structId, null);
        // Only organisations that already have struct info in this project can be chosen, matched
        // by boid.
        Set<Long> orgIds = Arrays.asList(structOrgArr).stream().map(dynamicObject -> dynamicObject.getLong("adminorg.id")).collect(Collectors.toSet());
        event.getCustomQFilters().add(new QFilter("boid", "in", orgIds));
        // 数据权限校验，按需分配
        AuthorizedOrgResult permResult = AdminOrgBatchChgHelper.getOrgAuth(iFormView, structId);
        event.getFormShowParameter().setHasRight(false);
        if (permResult != null && !permResult.isHasAllOrgPerm()) {
            QFilter authFilter = new QFilter("boid", "in", permResult.getHasPermOrgs());
            event.getCustomQFilters().add(authFilter);
        }
        if (orgObject != null) {
            event.getCustomQFilters().add(new QFilter("id", "!=", orgObject.getLong("id")));
        }

        // Today is cut to midnight, so a version that starts today still satisfies bsed <=
        // effDate.
        Date effDate = DateUtils.truncate(new Date(), Calendar.DAY_OF_MONTH);
        event.getCustomQFilters().add(new QFilter("bsed", "<=", effDate));
        event.getCustomQFilters().add(new QFilter("bsled", ">=", effDate));
        QFilter dataStatusFilter = new QFilter("datastatus", "in", Arrays.asList(new String[]{
                EnumHisDataVersionStatus.EFFECTING.getStatus(),
                EnumHisDataVersionStatus.INVALIDED.getStatus()}));
        event.getCustomQFilters().add(dataStatusFilter);
        QFilter statusFilter = new QFilter("status", "=", "C");
        event.getCustomQFilters().add(statusFilter);
        event.getCustomQFilters().add(isCurrentVersion);
        //事业部数据权限
        HasPermOrgResult hrPermOrg = OrgPermHelper.getHRPermOrg();
        if (!hrPermOrg.hasAllOrgPerm()) {
            QFilter baseDataFilter = BaseDataHelper.getAdminOrgBaseDataFilter(
                    "haos_adminorgdetail",
                    hrPermOrg.getHasPermOrgs());
            event.getCustomQFilters().add(baseDataFilter);
        }

        formShowParameter.setCaption(ResManager.loadKDString("上级组织", "VirtualOrgDetailPlugin_0", "hrmp-haos-formplugin"));
    }


    public static void structProjectChg(IFormView iFormView, PropertyChangedArgs e) {

        // Recomputes the changed row's struct_long_name from the new parent's boid, today's date
        // and the row's struct project id. Clearing the parent sets the name to an empty string
        // instead.
        ChangeData changeData = e.getChangeSet()[0];
        DynamicObject newValue = (DynamicObject) changeData.getNewValue();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        if (newValue != null) {
            // 获得当前选中的框架项
            DynamicObjectCollection entryDynColl = iFormView.getModel().getDataEntity(true)
                    .getDynamicObjectCollection("struct_project_entry");
            DynamicObject focusEntryDyn = entryDynColl.get(rowIndex);
            long structId = focusEntryDyn.getLong("struct_project.id");
            String orgLongName = OrgBatchBillHelper.getOrgLongName(newValue.getLong("boid"), new Date(), String.valueOf(structId));
            iFormView.getModel().setValue("struct_long_name", orgLongName, rowIndex);
        } else {
            iFormView.getModel().setValue("struct_long_name", "", rowIndex);
        }
    }

    /**
     * Opens the homs_orgoperatetask list in a main new tab with no filter.
     */
    public static void showOperateStepsPage(IFormView formView) {

        ListShowParameter formShowParameter = new ListShowParameter();
        formShowParameter.setBillFormId("homs_orgoperatetask");
        formShowParameter.setFormId("bos_list");
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formView.showForm(formShowParameter);
    }

    /**
     * 从任务表中判断组织是否在执行具体操作，并根据不同组织项给出提示
     *
     * @param orgIds       需要操作的组织id集合
     * @param view         前端视图
     * @param isCheckChild 是否检查上下级组织的执行中任务
     * @return 是否允许操作
     */
    public static boolean checkOrgOperateTask(List<Long> orgIds, IFormView view, boolean isCheckChild) {
        // 从任务表中判断组织是否在执行具体操作
        DynamicObject[] operateTaskIng = OrgOperateTaskRepository.getInstance().getAllOrgTaskByIng();
        // When no task is running, every organisation passes and the organisations are not even
        // queried.
        if (operateTaskIng.length == 0) {
            // 没有任务在执行具体操作,允许操作
            return true;
        }

        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        // Loads the selected versions by id. Each one's boid is compared with every running task's
        // adminorgid.id.
        DynamicObject[] adminorgDyArr = hrBaseServiceHelper.query("id,boid,name,structlongnumber",
                new QFilter[]{new QFilter("id", "in", orgIds)});

        // The loops stop at the first conflict with a single tip and return false, so at most one
        // message appears for the whole selection.
        for (DynamicObject adminorgDy : adminorgDyArr) {
            String orgStructLongNumber = adminorgDy.getString("structlongnumber");
            Long orgId = adminorgDy.getLong("boid");
            for (DynamicObject orgOperateTask : operateTaskIng) {
                if (orgId.equals(orgOperateTask.getLong("adminorgid.id"))) {
                    // 任务执行的是本组织,直接返回false
                    view.showTipNotification(ResManager.loadKDString(
                            "该组织正在执行变更，请稍后进行操作。可通过【组织发展云】-【组织管理】-【组织快速维护】点击“查看组织变动异步处理结果”进行处理进度的查看。"
                            , "AdminorgDetailListPlugin_37", "odc-homs-formplugin"));
                    return false;
                } else {
                    String operateTaskStructLongNumber = orgOperateTask.getString("structlongnumber");
                    DynamicObject adminorg = orgOperateTask.getDynamicObject("adminorgid");
                    // With isCheckChild, string prefixes of the long numbers decide the
                    // relationship both ways. If the task's number prefixes the organisation's, an
                    // ancestor is running; if the organisation's prefixes the task's, a descendant
                    // is running. For example, task 01!02 against organisation 01!02!05 hits the
                    // first case.
                    if (isCheckChild) {
                        // 任务不是操作本组织, 判断任务组织是否是本组织的上级组织
                        if (orgStructLongNumber.startsWith(operateTaskStructLongNumber)) {
                            // 本组织的上级组织操作中，不允许操作本组织
                            view.showTipNotification(String.format(Locale.ROOT,
                                    ResManager.loadKDString("因上级组织[%1$s/%2$s]变更同步更新本组织的信息，该动作尚未完成，请稍后进行操作。可通过【组织发展云】-【组织管理】-【组织快速维护】点击“查看组织变动异步处理结果”进行处理进度的查看。"
                                            , "AdminorgDetailListPlugin_38", "odc-homs-formplugin"),
                                    adminorg.getString("name"), adminorg.getString("number")));
                            return false;
                        }
                        // 任务不是操作本组织, 判断任务组织是否是本组织的下级组织
                        if (operateTaskStructLongNumber.startsWith(orgStructLongNumber)) {
                            // 本组织操作中，须提前检查下级组织是否还在变更
                            view.showTipNotification(String.format(Locale.ROOT,
                                    ResManager.loadKDString("因本组织变更需要同步处理下级组织的信息，但是这些下级组织在组织[%1$s/%2$s]变更事务中尚未完成，请稍后进行操作。可通过【组织发展云】-【组织管理】-【组织快速维护】点击“查看组织变动异步处理结果”进行处理进度的查看。"
                                            , "AdminorgDetailListPlugin_40", "odc-homs-formplugin"),
                                    adminorg.getString("name"), adminorg.getString("number")));
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * 创建任务实体表的dy
     *
     * @param orgDy    组织dy
     * @param changeopid 操作情形id
     */
    public static DynamicObject createNewOperateTaskDy(DynamicObject orgDy, long changeopid) {
        // Builds a homs_orgoperatetask object in memory with a newly generated id. It copies org,
        // number, name, id and structlongnumber from orgDy, sets savestatus "1" and retrycount 0,
        // and records the current user as creator. Nothing is saved here, so the caller must
        // persist it.
        DynamicObject operateTaskDy = new DynamicObject(MetadataServiceHelper
                .getDataEntityType("homs_orgoperatetask"));
        long id = ORM.create().genLongId("homs_orgoperatetask");
        operateTaskDy.set("id", id);
        operateTaskDy.set("org", orgDy.get("org"));
        operateTaskDy.set("number", orgDy.get("number"));
        operateTaskDy.set("name", orgDy.get("name"));
        operateTaskDy.set("changeopid", changeopid);
        operateTaskDy.set("savestatus", "1");
        operateTaskDy.set("adminorgid", orgDy.get("id"));
        operateTaskDy.set("structlongnumber", orgDy.get("structlongnumber"));
        operateTaskDy.set("structlongnumber", orgDy.get("structlongnumber"));
        operateTaskDy.set("retrycount", 0);
        operateTaskDy.set("creator", RequestContext.get().getUserId());
        operateTaskDy.set("org", orgDy.get("org"));
        // 创建单据体
        DynamicObjectCollection dynamicObjectCollection = operateTaskDy.getDynamicObjectCollection("entryentity");
        // Exactly five step rows are created and keyed by the five SETPS constants, before any
        // step record is read.
        DynamicObject firstDy = dynamicObjectCollection.addNew();
        DynamicObject secondDy = dynamicObjectCollection.addNew();
        DynamicObject thirdDy = dynamicObjectCollection.addNew();
        DynamicObject fourthDy = dynamicObjectCollection.addNew();
        DynamicObject fifthDy = dynamicObjectCollection.addNew();
        Map<Long, DynamicObject> stepsMap = new HashMap<>(5);
        stepsMap.put(OrgOperateTaskConstants.SETPS_FIRST, firstDy);
        stepsMap.put(OrgOperateTaskConstants.SETPS_SECOND, secondDy);
        stepsMap.put(OrgOperateTaskConstants.SETPS_THIRD, thirdDy);
        stepsMap.put(OrgOperateTaskConstants.SETPS_FOURTH, fourthDy);
        stepsMap.put(OrgOperateTaskConstants.SETPS_FIFTH, fifthDy);
        DynamicObject[] allOrgOperateSteps = OrgOperateStepsRepository.getInstance().getAllOrgOperateSteps();
        // Every step record whose id matches a key fills its row with id, name, status "0" and the
        // getDate2999 start and end times. A key with no matching record leaves its row blank, and
        // records with other ids are ignored.
        for (DynamicObject orgOperateSteps : allOrgOperateSteps) {
            if (stepsMap.containsKey(orgOperateSteps.getLong("id"))) {
                // 如果主键id匹配上了，就放入对应的值
                DynamicObject stepsEntityDy = stepsMap.get(orgOperateSteps.getLong("id"));
                stepsEntityDy.set("opstepsid", orgOperateSteps.getLong("id"));
                stepsEntityDy.set("opstepsname", orgOperateSteps.get("name"));
                stepsEntityDy.set("stepsstatus", "0");
                stepsEntityDy.set("starttime", HisEffDateCommonService.getInstance().getDate2999(null));
                stepsEntityDy.set("endtime", HisEffDateCommonService.getInstance().getDate2999(null));
            }
        }
        return operateTaskDy;
    }

}
