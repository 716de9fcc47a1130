/*
 * Static helpers for the batch-effect code. They stamp standard fields on DynamicObject records:
 * effective range, enable flag, create time, creator and init fields. They also convert between
 * Date and LocalDate in the JVM default zone, read ids from loosely typed values, and supply
 * pieces for stream collectors. convert2ChgPjtOrgModel keeps the bill entries whose scene list
 * contains the sub-org scene and maps each one to a ProjectTeamOrgChangeModel. The only shared
 * state is one creator object with id 1, built once when the class loads.
 */
package kd.hr.homs.business.service.batcheffect;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.haos.business.util.LocalDateRangeUtils;
import kd.hr.haos.common.constants.changetransaction.ChangeTransactionConstants;
import kd.hr.haos.common.model.prj.ProjectTeamOrgChangeModel;
import kd.hr.haos.common.util.LocalDateRange;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisEffDateCommonService;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;

/**
 * 辅助方法集合
 */
public class MethodHelper {

    /**
     * Built once in the static block and set by setCreatorAdministrator on every record it is
     * given, so all those records point at this same instance.
     */
    private static final DynamicObject ADMINISTRATOR;

    static {
        ADMINISTRATOR = BusinessDataServiceHelper.newDynamicObject("bos_user");
        ADMINISTRATOR.set("id",1);
    }

    public static Map<Long, DynamicObject> toLongVsDyMap(List<DynamicObject> dynamicObjectList,String key){
        return toMap(dynamicObjectList,dy -> dy.getLong(key));
    }


    public static <T> Map<T, DynamicObject> toMap(List<DynamicObject> dynamicObjectList, Function<DynamicObject, T> mapper){
        // Collectors.toMap is used without a merge function, so two records with the same key
        // throw IllegalStateException; the value is the record itself.
        return dynamicObjectList.stream().collect(Collectors.toMap(mapper,dy -> dy));
    }

    /**
     * The record becomes effective from effectDate up to the far-future date returned by
     * getDate2999.
     */
    public static void setEffectingRange(DynamicObject dynamicObject, Date  effectDate){
        dynamicObject.set("bsed",effectDate);
        dynamicObject.set("bsled", getDate2999());
    }

    public static void setEnabled(DynamicObject dynamicObject){
        dynamicObject.set("enable","1");
    }

    public static void setCreateTime(DynamicObject dynamicObject){
        dynamicObject.set("createtime", new Date());
    }

    public static void setDisable(DynamicObject dynamicObject){
        dynamicObject.set("enable","0");
    }

    public static void setCreatorAdministrator(DynamicObject dynamicObject){
        dynamicObject.set("creator",ADMINISTRATOR);
    }

    public static void setInitFields(DynamicObject dynamicObject){
        // An existing data source value is kept and only a missing one becomes "0", while batch
        // and status are always overwritten.
        if (dynamicObject.get("initdatasource") == null){
            dynamicObject.set("initdatasource","0");
        }
        dynamicObject.set("initbatch", 0L);
        dynamicObject.set("initstatus", "2");
    }

    public static void copyInitFields(DynamicObject from,DynamicObject to){
        to.set("initdatasource",from.get("initdatasource"));
        to.set("initbatch",from.get("initbatch"));
        to.set("initstatus",from.get("initstatus"));
    }

    public static LocalDateRange getEffectDateRangeFromHisDy(DynamicObject hisDy){
        return LocalDateRange.ofClosed(hisDy.getDate("bsed"), hisDy.getDate("bsled"));
    }

    public static Date toDate(LocalDate localDate){
        // Takes the start of the day in the JVM default zone, so toLocalDate gives back the same
        // day as long as the default zone does not change in between.
        return Date.from(ZonedDateTime.of(localDate, LocalTime.MIN, ZoneId.systemDefault()).toInstant());
    }

    public static LocalDate toLocalDate(Date date){
        return ZonedDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault()).toLocalDate();
    }

    public static Date getDate2999(){
        // Delegates to HisEffDateCommonService, passing null as its argument.
        return HisEffDateCommonService.getInstance().getDate2999(null);
    }

    public static LocalDate getLocalDate2999(){
        // Uses the same default-zone conversion as toLocalDate.
        return ZonedDateTime.ofInstant(getDate2999().toInstant(), ZoneId.systemDefault()).toLocalDate();
    }

    public static DynamicObject copy(DynamicObject from){
        // Returns a separate object of the same type, with its fields filled by
        // HRDynamicObjectUtils.copy.
        DynamicObject toDy = new DynamicObject(from.getDynamicObjectType());
        HRDynamicObjectUtils.copy(from, toDy);
        return toDy;
    }

    public static long smartGetId(DynamicObject dynamicObject,String key){
        Object obj = dynamicObject.get(key);
        return smartGetId(obj);
    }

    /**
     * A referenced DynamicObject yields its "id", a String is parsed, and a Long is unboxed. Any
     * other value, including null or an Integer, gives 0. For example "42" gives 42, and a
     * non-numeric string throws NumberFormatException.
     */
    public static long smartGetId(Object obj){
        if (obj instanceof DynamicObject){
            return ((DynamicObject) obj).getLong("id");
        }else if (obj instanceof String){
            return Long.parseLong((String) obj);
        }else if (obj instanceof Long){
            return (Long) obj;
        }else {
            return 0L;
        }
    }

    /**
     * Used as the value mapper in Collectors.toMap, it wraps each value in a new mutable
     * one-element list, so that listAddAllMerger can append to it.
     */
    public static <T> Function<T, List<T>> listMapper(){
        return obj -> {
            List<T> objects = new ArrayList<>();
            objects.add(obj);
            return objects;
        };
    }

    public static <T>BinaryOperator<List<T>> listAddAllMerger(){
        // Appends the second list to the first and returns the first. For example, [a] and [b]
        // under the same key become [a, b].
        return (list,list2) -> {
            list.addAll(list2);
            return list;
        };
    }

    public static <T>BinaryOperator<T> overlapMerger(){
        // On a key collision the value seen first is kept and the later one is dropped.
        return (obj, obj2) -> obj;
    }

    public static List<ProjectTeamOrgChangeModel> convert2ChgPjtOrgModel(Map<Long, List<Long>> sceneMap, List<DynamicObject> entryEntityList) {
        // Keeps the ids of entries whose scene list includes the sub-org scene; entries whose id
        // is not in this set produce no model.
        Set<Long> billEntryIdSet = filterSceneSub(sceneMap,ChangeTransactionConstants.SCENE_SUB_ORG);
        return entryEntityList.stream()
                .filter(entryEntity ->billEntryIdSet.contains(entryEntity.getLong("id")))
                .map(entryEntity -> {
                    ProjectTeamOrgChangeModel projectTeamOrgChangeModel = new ProjectTeamOrgChangeModel();
                    // Reads boid through the adminorg reference of the entry.
                    projectTeamOrgChangeModel.setAdminOrgBo(entryEntity.getLong("adminorg.boid"));
                    projectTeamOrgChangeModel.setEffectDate(entryEntity.getDate("bsed"));
                    projectTeamOrgChangeModel.setBuId(entryEntity.getLong("org.id"));
                    projectTeamOrgChangeModel.setEffectRange(LocalDateRangeUtils.getEffectRange(entryEntity));
                    return projectTeamOrgChangeModel;
                }).collect(Collectors.toList());
    }

    /**
     * 过滤出具有特定子场景的数据
     */
    private static Set<Long> filterSceneSub(Map<Long, List<Long>> sceneSubMap,long subSceneId){
        // Returns every key whose list contains subSceneId; an empty map gives an empty set.
        return sceneSubMap.entrySet().stream()
                .filter(entry -> entry.getValue().contains(subSceneId))
                .map(Map.Entry::getKey)
                .collect(Collectors.toSet());
    }

}
