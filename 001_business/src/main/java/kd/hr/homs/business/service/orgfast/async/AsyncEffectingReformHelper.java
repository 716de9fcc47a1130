/*
 * Decides whether an organization change made on a quick-maintenance form is large enough to be
 * saved in the background, and runs the save either way. getAffectSubordinate finds the org's
 * current structure long number and collects its descendants by prefix match. It then narrows them
 * by form entity and by whether the belong company changes, and extension plugins may replace that
 * last step. isRatherThreshHold compares the count with a configured threshold. showConfirm either
 * prompts the user or saves at once through cancelConfirm, and yesConfirm saves with the
 * async_save flag set.
 */
package kd.hr.homs.business.service.orgfast.async;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.hr.haos.business.domain.repository.adorg.AdOrgRepository;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.orgfast.async.ext.DefaultAsyncEffectingAffectSubService;
import kd.sdk.odc.homs.service.IAsyncEffectingAffectSubService;

public class AsyncEffectingReformHelper {

    private static final Log LOG = LogFactory.getLog(AsyncEffectingReformHelper.class);

    public static final ThreadPool SUBMIT_TASK_THREAD_POOL =
        ThreadPools.newCachedThreadPool("AsyncEffectingReformHelper_submit", 1, 4);
    public static final ThreadPool EVENT_HANDLE_THREAD_POOL =
        ThreadPools.newCachedThreadPool("AsyncEffectingReformHelper_eventHandle", 1, 4);
    public static final String STRUCT_PROJECT = "structproject";
    public static final String ADMIN_STD_TYPE = "adminorgtype.adminorgtypestd.id";
    public static final String ASYNC_SAVE = "async_save";
    public static final String HOMS_ORG_OPERATE_TASK = "homs_orgoperatetask";

    public static final HRBaseServiceHelper ORG_OPERATE_TASK = new HRBaseServiceHelper(HOMS_ORG_OPERATE_TASK);
    private static final HRBaseServiceHelper PARAM_HELPER = new HRBaseServiceHelper("haos_odcconfigparam");
    public static final HRBaseServiceHelper ADMIN_HELPER = new HRBaseServiceHelper("haos_adminorgdetail");
    private static final HRBaseServiceHelper ADMIN_STRUCT_HELPER = new HRBaseServiceHelper("haos_adminorgstruct");
    private static final HRBaseServiceHelper ADMIN_SORT_CODE_HELPER = new HRBaseServiceHelper("haos_orgsortcode");

    /**
     * Property list of a blank structure object, used only to check whether the structure entity
     * has a structproject field before filtering on it.
     */
    private static final DataEntityPropertyCollection EMPTY_STRUCT_DYN_PROPERTIES =
        ADMIN_STRUCT_HELPER.generateEmptyDynamicObject().getDynamicObjectType().getProperties();

    /**
     * Added to structure queries only when EMPTY_STRUCT_DYN_PROPERTIES contains STRUCT_PROJECT.
     */
    private static final QFilter STRUCT_Q_FILTER = new QFilter(STRUCT_PROJECT, QCP.equals, 1010L);

    /**
     * Admin org type standard ids, used only to build the keys of BELONG_COMPANY_CHANGED.
     */
    private static final long GROUP = 1010L;
    private static final long COMPANY = 1020L;
    private static final long AREA = 1030L;
    private static final long DEPARTMENT = 1040L;

    private static final Map<String, Boolean> BELONG_COMPANY_CHANGED = new HashMap<>();

    static {
        BELONG_COMPANY_CHANGED.put(GROUP + "->" + GROUP, Boolean.FALSE);
        BELONG_COMPANY_CHANGED.put(GROUP + "->" + COMPANY, Boolean.FALSE);
        BELONG_COMPANY_CHANGED.put(GROUP + "->" + AREA, Boolean.TRUE);
        BELONG_COMPANY_CHANGED.put(GROUP + "->" + DEPARTMENT, Boolean.TRUE);

        BELONG_COMPANY_CHANGED.put(COMPANY + "->" + GROUP, Boolean.FALSE);
        BELONG_COMPANY_CHANGED.put(COMPANY + "->" + COMPANY, Boolean.FALSE);
        BELONG_COMPANY_CHANGED.put(COMPANY + "->" + AREA, Boolean.TRUE);
        BELONG_COMPANY_CHANGED.put(COMPANY + "->" + DEPARTMENT, Boolean.TRUE);

        BELONG_COMPANY_CHANGED.put(AREA + "->" + GROUP, Boolean.TRUE);
        BELONG_COMPANY_CHANGED.put(AREA + "->" + COMPANY, Boolean.TRUE);
        BELONG_COMPANY_CHANGED.put(AREA + "->" + AREA, Boolean.FALSE);
        BELONG_COMPANY_CHANGED.put(AREA + "->" + DEPARTMENT, Boolean.FALSE);

        BELONG_COMPANY_CHANGED.put(DEPARTMENT + "->" + GROUP, Boolean.TRUE);
        BELONG_COMPANY_CHANGED.put(DEPARTMENT + "->" + COMPANY, Boolean.TRUE);
        BELONG_COMPANY_CHANGED.put(DEPARTMENT + "->" + AREA, Boolean.FALSE);
        BELONG_COMPANY_CHANGED.put(DEPARTMENT + "->" + DEPARTMENT, Boolean.FALSE);

    }

    private static final QFilter IS_CURRENT_VERSION = new QFilter("iscurrentversion", QCP.equals, "1");

    /**
     * 获取异步影响下级的阈值
     */
    public static int getThreshHold() {
        // A missing config row yields Integer.MAX_VALUE, so the async path is never chosen; a
        // non-numeric value makes parseInt throw NumberFormatException.
        DynamicObject dynamicObject = PARAM_HELPER.queryOne("value",
            new QFilter[] {new QFilter("number", QCP.equals, "effectSubordinateThreshHold")});
        return dynamicObject == null ? Integer.MAX_VALUE : Integer.parseInt(dynamicObject.getString("value"));
    }

    /**
     * 判断是否超过阈值
     */
    public static boolean isRatherThreshHold(DynamicObject entity) {
        // Strictly greater: with a threshold of 100, exactly 100 affected subordinates still saves
        // synchronously.
        return getAffectSubordinate(entity) > getThreshHold();
    }

    /**
     * 获取影响下级数量
     */
    public static int getAffectSubordinate(DynamicObject entity) {

        // A null entity, a zero boid, a missing structure row or no subordinates each yield 0,
        // which never exceeds the threshold.
        if (entity == null) {
            return 0;
        }

        long adminOrgBoId = entity.getLong("adminorg.boid");
        if (adminOrgBoId == 0L) {
            LOG.info("can not get adminorg boid");
            return 0;
        }

        QFilter qFilter = new QFilter("adminorg", QCP.equals, adminOrgBoId);

        qFilter.and(IS_CURRENT_VERSION);

        // Both structure queries add STRUCT_Q_FILTER only when the field exists, so entities
        // without it are not filtered on an unknown column.
        if (EMPTY_STRUCT_DYN_PROPERTIES.containsKey(STRUCT_PROJECT)) {
            qFilter.and(STRUCT_Q_FILTER);
        }

        DynamicObject[] structLongNumbers = ADMIN_STRUCT_HELPER.query(
            "structlongnumber", new QFilter[] {qFilter});
        // 获取组织的结构长编码，取第一条
        if (structLongNumbers == null || structLongNumbers.length <= 0) {
            LOG.info("can not get struct data , adminorg boid : {}", adminOrgBoId);
            return 0;
        }

        // Only the first matching structure row is used; other rows for the same org are ignored.
        String structLongNumber = structLongNumbers[0].getString("structlongnumber");
        // 按长编码前缀匹配所有下级
        QFilter likeQFilter = new QFilter("structlongnumber", QCP.like, structLongNumber + "!%");

        if (EMPTY_STRUCT_DYN_PROPERTIES.containsKey(STRUCT_PROJECT)) {
            likeQFilter.and(STRUCT_Q_FILTER);
        }
        likeQFilter.and(IS_CURRENT_VERSION);

        // The pattern is the long number plus "!" and a wildcard, so it matches every descendant
        // at any depth and excludes the org itself.
        DynamicObject[] subOgrArray = ADMIN_STRUCT_HELPER.query("structlongnumber,adminorg.id",
            new QFilter[] {likeQFilter});
        if (subOgrArray == null || subOgrArray.length <= 0) {
            LOG.info("this adminorg ha no subordinate");
            return 0;
        }
        // 获取所有下级的boid idSet
        Set<Long> allSubBoIdSet =
            Arrays.stream(subOgrArray).map(sub -> sub.getLong("adminorg.id")).collect(Collectors.toSet());
        // 定义实际被影响到的set
        Set<Long> effectedSubBoIdSet = new HashSet<>(allSubBoIdSet.size());

        // 获取主行政组织
        QFilter adminQFilter = new QFilter("id", QCP.equals, adminOrgBoId);
        // The org is loaded by id equal to its boid; its stored index, type and belong company are
        // the "before" values compared with the page.
        DynamicObject masterAdmin = ADMIN_HELPER.loadDynamicObject(new QFilter[] {adminQFilter});

        // 先判断数据实体，不同的数据实体，判断的逻辑不同
        boolean effectAll = false;

        String name = entity.getDataEntityType().getName();
        // On the change-info form, a changed index affects every subordinate. Otherwise, only a
        // type change that moves the belong company counts, and then only subordinates sharing the
        // master org's current belong company.
        if ("homs_orgfastchginfo".equals(name)) {

            // 根据页面数据判断，如果index属性变更，则影响所有下级
            int indexFromPage = entity.getInt("index");
            int indexFromDB = masterAdmin.getInt("index");
            if (indexFromPage != indexFromDB) {
                // 影响所有下级
                effectAll = true;
            } else {
                // 组织类型变更导致所属公司变化时，影响所属公司与主组织相同的下级
                long adminOrgStdIdFromPage = entity.getLong(ADMIN_STD_TYPE);
                long adminOrgStdIdFromDB = masterAdmin.getLong(ADMIN_STD_TYPE);

                // Example: DB type 1040 and page type 1010 build the key "1040->1010", which maps
                // to TRUE. An unchanged type such as "1040->1040" maps to FALSE and leaves the set
                // empty.
                boolean belongCompanyChanged = Boolean.TRUE.equals(BELONG_COMPANY_CHANGED.get(adminOrgStdIdFromDB + "->" + adminOrgStdIdFromPage));
                if (belongCompanyChanged) {
                    List<Long> allSubOrgBoId =
                        Arrays.stream(subOgrArray).map(sub -> sub.getLong("adminorg.id")).collect(Collectors.toList());
                    QFilter belongCompanyQFilter =
                        new QFilter("belongcompany", QCP.equals, masterAdmin.getLong("belongcompany.id"));
                    belongCompanyQFilter.and(new QFilter("id", QCP.in, allSubOrgBoId));
                    // Subordinate ids come from the structure rows' adminorg.id and are matched
                    // against detail ids; the returned boids fill the affected set.
                    DynamicObject[] query = ADMIN_HELPER.query("boid", new QFilter[] {belongCompanyQFilter});
                    Set<Long> subBoIdSet =
                        Arrays.stream(query).map(admin -> admin.getLong("boid")).collect(Collectors.toSet());
                    effectedSubBoIdSet.addAll(subBoIdSet);
                }
            }
        } else if ("homs_orgfastchgparent".equals(name)) {
            // 调整父组织
            effectAll = true;
        }

        // When effectAll is true, the plugins below are skipped and the full descendant count is
        // returned.
        if (effectAll) {
            return allSubBoIdSet.size();
        }

        // 扩展插件可重写影响下级的计算
        PluginProxy<IAsyncEffectingAffectSubService> iAsyncEffectingAffectSubServicePluginProxy =
            PluginProxy.create(new DefaultAsyncEffectingAffectSubService(), IAsyncEffectingAffectSubService.class,
                "kd.hr.homs.business.service.orgfast.async.ext.affectsub");

        // Plugins run only when at least one is registered. They receive the entity, the master
        // org and the mutable affected set, and the count is the set's size after they return.
        boolean hasExtendPlugins = iAsyncEffectingAffectSubServicePluginProxy.getPlugins().size() != 0;

        if (hasExtendPlugins) {
            iAsyncEffectingAffectSubServicePluginProxy.callReplace(plugin -> {
                LOG.info(String.format("proxy plugin: %s", plugin.getClass()));
                LOG.info("before callReplace calculateAffectSub");
                plugin.calculateAffectSub(entity, masterAdmin, effectedSubBoIdSet);
                LOG.info("after callReplace calculateAffectSub");
                return null;
            });
        }

        // For entity names other than the two handled above, and with no plugins, the set stays
        // empty and the result is 0.
        return effectedSubBoIdSet.size();
    }

    /**
     * 保存影响下级提示操作
     *
     * @param operateKey 操作键
     */
    @SuppressWarnings("AlibabaUndefineMagicConstant")
    public static void showConfirm(String operateKey, IFormView thatView, IDataModel thatModel, IFormPlugin iFormPlugin,
        DynamicObject dataEntity) {
        // Only the save_donothing key is handled; any other key does nothing.
        if ("save_donothing".equals(operateKey)) {
            // 超过阈值时提示将进行后台异步处理
            if (isRatherThreshHold(dataEntity)) {
                // The user's OK or Cancel answer goes back to iFormPlugin under the callback key
                // save_confirm.
                ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("save_confirm", iFormPlugin);
                thatView.showConfirm(String.format(ResManager.loadKDString(
                        "检测到本次变更需处理组织数量过大，耗时较长，为避免您等待较长时间，系统将进行后台异步处理。后台异步处理过程中，该组织及其下级组织不能再次进行变更。",
                        "AsyncEffectingReformHelper_0", "odc-homs-business",
                        new Object[0])), String.format(
                    ResManager.loadKDString("后台执行过程中，您可通过【组织发展云】-【组织管理】-【组织快速维护】点击“查看组织变动异步处理结果”进行处理进度的查看。",
                        "AsyncEffectingReformHelper_1", "odc-homs-business",
                        new Object[0])), MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBackListener);
            } else {
                // At or under the threshold the save runs immediately, with no prompt.
                cancelConfirm(thatView, thatModel);
            }
        }
    }

    /**
     * 保存影响下级 取消选择之后执行业务
     */
    @SuppressWarnings("AlibabaUndefineMagicConstant")
    public static void cancelConfirm(IFormView thisView, IDataModel thisModel) {
        // 无需再二次校验
        OperateOption operateOption = OperateOption.create();
        // Validation is skipped on this second save, as the comment above notes.
        operateOption.setVariableValue("ignoreValidation", "true");
        OperationServiceImpl opImpl = new OperationServiceImpl();
        DynamicObject[] dyns = new DynamicObject[] {thisView.getModel().getDataEntity()};
        // The save runs in the current thread on the view's own data entity.
        OperationResult operationResult = opImpl.localInvokeOperation("save", dyns, operateOption);
        if (operationResult.isSuccess()) {
            thisView.showSuccessNotification(
                ResManager.loadKDString("保存成功。", "AdminorgBatchBillPlugin_14", "odc-homs-formplugin", new Object[0]));

            BillShowParameter formShowParameter = new BillShowParameter();
            formShowParameter.setFormId("homs_adminorgdetail");
            // 解析参数
            long entryid = thisModel.getDataEntity().getLong("entryid");
            HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("homs_batchorgentity");
            // The org boid is read from the batch entry row whose id is the model's entryid, and
            // the detail form is opened on that boid.
            DynamicObject entryDy = hrBaseServiceHelper.queryOne("adminorg", new QFilter("id", QCP.equals, entryid));
            DynamicObject[] dynamicObjects = AdOrgRepository.getInstance()
                .queryOrgInfoByBoId("id,boid,sourcevid,name,enable",
                    Collections.singletonList(entryDy.getLong("adminorg.boid")));
            // Only the first org returned is used, and only for the tab caption.
            DynamicObject dynamicObject = dynamicObjects[0];
            formShowParameter.setPkId(((entryDy.getLong("adminorg.boid"))));
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // 页签标题使用组织名称
            String orgName = dynamicObject.getString("name");
            String caption = String.format(ResManager.loadKDString("行政组织-%s",
                "AdminorgDetailListPlugin_24", "odc-homs-formplugin", new Object[0]), orgName);
            formShowParameter.setCaption(caption);
            thisView.showForm(formShowParameter);
            // Clearing the changed flag stops the closing form from asking to save again;
            // saveResult records the success in the page cache.
            thisView.getModel().setDataChanged(false);
            thisView.getPageCache().put("saveResult", "true");
            // 如果由组织快速维护树列表打开，刷新父页面的节点
            if (thisView.getParentView() != null
                && HRStringUtils.equals(thisView.getParentView().getEntityId(), "homs_fastorgtreelist")) {
                // From the change-info form the tree searches for the org itself. From the other
                // form it searches for the org's parent taken from parentorg.boid, and in both
                // cases the org's node is marked for deletion.
                if (HRStringUtils.equals("homs_orgfastchginfo", thisView.getEntityId())) {
                    long adminorgid = thisView.getModel().getDataEntity().getLong("adminorg.boid");
                    thisView.getParentView().getPageCache().put("searchnode", String.valueOf(adminorgid));
                } else {
                    long parentorgid = thisView.getModel().getDataEntity().getLong("parentorg.boid");
                    thisView.getParentView().getPageCache().put("searchnode", String.valueOf(parentorgid));
                }
                thisView.getParentView().getPageCache()
                    .put("delnode", String.valueOf(thisView.getModel().getDataEntity().getLong("adminorg.boid")));
                thisView.getParentView().invokeOperation("searchnode");
                // sendFormAction pushes the parent view's cache-driven refresh to the client
                // before this view closes.
                thisView.sendFormAction(thisView.getParentView());
            }
            thisView.close();
        } else {
            // On failure the form stays open and shows the operation's errors.
            thisView.showOperationResult(operationResult);
        }
    }

    /**
     * 确认异步保存时的逻辑
     */
    public static void yesConfirm(IFormView thisView) {
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ignoreValidation", "true");
        // The async_save variable is passed to the save operation. On success the form just
        // closes, with no notification and no detail page.
        operateOption.setVariableValue(ASYNC_SAVE, "true");

        OperationServiceImpl opImpl = new OperationServiceImpl();
        DynamicObject[] dyns = new DynamicObject[] {thisView.getModel().getDataEntity()};
        OperationResult operationResult = opImpl.localInvokeOperation("save", dyns, operateOption);
        if (operationResult.isSuccess()) {
            thisView.close();
        } else {
            thisView.showOperationResult(operationResult);
        }

    }
}
