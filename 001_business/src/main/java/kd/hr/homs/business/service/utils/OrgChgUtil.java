/*
 * Static helpers for the org change pages: a fixed far-future expiry date, parsing dates in the
 * system zone, deleting org data across every org history entity, and copying or reading typed
 * field values. They also find the batch-change bill view up the parent view chain, check that the
 * root org is initialized, and list the properties that differ between two DynamicObjects. The
 * methods do not call each other except within the view and change-detection paths. The only
 * shared state is the per-thread DateFormat used by parseDate.
 */
package kd.hr.homs.business.service.utils;

import com.google.common.collect.Lists;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.hr.haos.business.service.adminorg.AdminOrgHisDynKey;
import kd.hr.hbp.business.history.util.HistoryEntityUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

public class OrgChgUtil {

    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance; because that
     * instance lives on between calls, parseDate resets its time zone every time.
     */
    public static final ThreadLocal<DateFormat> THREAD_LOCAL = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd"));

    /**
     * 获取默认失效日期：2999-12-31
     *
     * @return 默认失效日期
     */
    public static Date getDefaultBsled() {
        // Uses a fresh local formatter in the JVM default time zone, unlike parseDate, which uses
        // the system time zone from KDDateUtils.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // 获取默认失效日期
        Date date;
        try {
            date = sdf.parse("2999-12-31");
        } catch (ParseException e) {
            throw new KDBizException(e.getMessage());
        }
        return date;
    }

    /**
     * 删除组织以及对应的页面更换信息
     *
     * @param orgIds 组织id集合
     */
    public static void deleteOrgAndRelateInfo(List<Long> orgIds) {
        // 循环组织历史型dykey，根据dykey删除
        String filterField;
        // Each org history entity is purged in turn. The main detail table is filtered on its own
        // id, and every other entity is filtered on its adminorg reference, so orgIds must be ids
        // of haos_adminorgdetail rows.
        for (AdminOrgHisDynKey orgHisDynKey : AdminOrgHisDynKey.getOrgHisDynKeyList()) {
            if (HRStringUtils.equals("haos_adminorgdetail", orgHisDynKey.getDynKey())) {
                // 主表特殊处理
                filterField = "id";
            } else {
                // 其他dy默认为adminorg
                filterField = "adminorg";
            }
            deleteEntityDataFromDB(orgHisDynKey.getDynKey(), filterField, orgIds);
        }
    }

    /**
     * 删除指定实体相应数据
     *
     * @param entityNumber 实体标识
     * @param filterField 过滤字段
     * @param filterFieldValues 过滤字段值
     */
    public static void deleteEntityDataFromDB(String entityNumber, String filterField, List<Long> filterFieldValues) {
        // 创建传入entityNumber的serviceHelper实例
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNumber);
        // 根据过滤条件删除实体数据
        QFilter qFilter = new QFilter(filterField, "in", filterFieldValues);
        serviceHelper.deleteByFilter(new QFilter[]{qFilter});
    }

    synchronized public static void setValue(IDataModel model, DynamicObject source, String prefix, String key) {
        // The model field is prefix plus key, and the source field is key alone; for example,
        // prefix "old_" and key "name" copies source name into model old_name. Property types
        // other than the four listed are skipped without error.
        Class<?> propertyType = model.getProperty(prefix + key).getPropertyType();
        if (propertyType.equals(String.class)) {
            model.setValue(prefix + key, source.getString(key));
        } else if (propertyType.equals(ILocaleString.class)) {
            model.setValue(prefix + key, source.getLocaleString(key));
        } else if (propertyType.equals(Date.class)) {
            model.setValue(prefix + key, source.getDate(key));
        } else if (propertyType.equals(DynamicObject.class)) {
            model.setValue(prefix + key, source.getDynamicObject(key));
        }
    }

    /**
     * 获取签批页面视图
     *
     * @param view 当前视图
     * @return 签批页面
     */
    synchronized public static IFormView getView(IFormView view) {
        return getView(view, "homs_orgbatchchgbill");
    }

    /**
     * 获取表单/动态表单视图
     *
     * @param view 当前视图
     * @return 签批页面
     */
    synchronized public static IFormView getView(IFormView view, String name) {
        // The message is built before the null check, so it is available when the recursion
        // reaches a view with no parent.
        String msg = String.format(Locale.ROOT, ResManager.loadKDString("需要从 %s 页面进入", "BaseDataContainer_10", "odc-homs-business", new Object[0]), name);
        if (view == null) {
            throw new KDBizException(msg);
        }
        // Walks up parentView until the page entity name equals the requested name or "bos_list",
        // so a list page also satisfies the search. Running out of parents throws KDBizException
        // naming the expected page.
        String pageName = view.getModel().getDataEntityType().getName();
        // A new Stream is created on each call because a stream can be consumed only once.
        Stream<String> stream = Stream.of(name, "bos_list");
        if (stream.anyMatch((s) -> {
            return s.equals(pageName);
        })) {
            return view;
        } else {
            return getView(view.getParentView(), name);
        }
    }

    synchronized public static Object getValue(IDataModel model, String key) {
        // Mirrors setValue and also supports boolean. Any other property type returns null, which
        // a caller cannot tell apart from a field that is really null.
        Class<?> propertyType = model.getProperty(key).getPropertyType();
        DynamicObject data = model.getDataEntity();
        if (propertyType.equals(String.class)) {
            return data.getString(key);
        } else if (propertyType.equals(ILocaleString.class)) {
            return data.getLocaleString(key);
        } else if (propertyType.equals(Date.class)) {
            return data.getDate(key);
        } else if (propertyType.equals(DynamicObject.class)) {
            return data.getDynamicObject(key);
        } else if (propertyType.equals(boolean.class)) {
            return data.getBoolean(key);
        } else {
            return null;
        }
    }


    /**
     * 根据系统时区解析日期
     *
     * @param dateStr 日期
     * @return Date
     */
    public static Date parseDate(String dateStr) throws ParseException {
        TimeZone timeZone = KDDateUtils.getSysTimeZone();

        DateFormat dateFormat = THREAD_LOCAL.get();
        dateFormat.setTimeZone(timeZone);
        return dateFormat.parse(dateStr);
    }

    public static boolean checkRootInit(IFormView iFormView) {
        // The root counts as initialized only if its current-version detail row, matched by boid,
        // has initstatus "2". Otherwise an error notification is shown and false is returned, so
        // callers must stop on false.
        long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
        HRBaseServiceHelper rootHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        QFilter qFilter = new QFilter("boid", "=", rootOrgId);
        qFilter.and("iscurrentversion", "=", '1');
        qFilter.and("initstatus", "=", "2");
        boolean exists =  rootHelper.isExists(qFilter);
        if (!exists) {
            iFormView.showErrorNotification(ResManager.loadKDString("无根组织，请先完成根组织初始化！初始化根组织的路径：【HR中台服务云】→【初始化中心】→【初始化任务】", "FastChgAdminOrgRootInit_1", "odc-homs-business", new Object[0]));
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * Treats an ILocaleString whose values are all empty as null, so blank multilingual text
     * counts as absent in getChangeProperties; every other value passes through unchanged.
     */
    private static Object formatObj(Object val){
        if(val instanceof ILocaleString){
            ILocaleString localeString=(ILocaleString) val;
            for(String value:localeString.values()){
                if(!HRStringUtils.isEmpty(value)){
                    return val;
                }
            }
            return null;
        }
        return val;
    }

    /**
     * desc: 获取数据变更的属性列表.
     *
     * @param beforeDy      修改前数据
     * @param afterDy       修改后数据
     * @param propertiesList 查询属性
     * @return 变更项
     */
    public static List<String> getChangeProperties(DynamicObject beforeDy, DynamicObject afterDy, List<String> propertiesList) {
        // If both objects are null the result is empty. If only one is null, every property whose
        // value on the other side is non-empty is reported as changed.
        if (afterDy == null && beforeDy == null) {
            return Lists.newArrayListWithExpectedSize(0);
        }
        List<String> changedList = Lists.newArrayListWithExpectedSize(propertiesList.size());
        for (String property : propertiesList) {
            Object afterVal;
            Object beforeVal;
            afterVal = ((afterDy != null)?formatObj(afterDy.get(property)):null);
            beforeVal = ((beforeDy != null)?formatObj(beforeDy.get(property)):null);

            // For example, a name that is all-blank locale text before and null after counts as
            // unchanged; null before and "A" after counts as changed.
            if(Objects.isNull(afterVal) && Objects.isNull(beforeVal)){
                continue;
            }

            if(Objects.isNull(afterVal) || Objects.isNull(beforeVal)){
                changedList.add(property);
                continue;
            }

            // When both sides are non-null, equality is decided by
            // HistoryEntityUtils.compareValues; a false result records the property.
            if(!HistoryEntityUtils.compareValues(afterVal, beforeVal)){
                changedList.add(property);
            }
        }
        return changedList;
    }
}
