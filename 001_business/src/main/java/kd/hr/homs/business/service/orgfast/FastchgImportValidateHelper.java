/*
 * Checks the rows of an administrative-organization import and records readable errors per row
 * index in errorMap instead of throwing, so one pass can report every problem. The constructor
 * caches the enabled change types, change scenes, org types and operating legal entities. It also
 * caches the user's permitted business units (buids) and organization boids (permOrgs), and groups
 * the rows by effective date (bsedMap). The public checks all read these caches and append to the
 * same map, and the operateKey "save" or "confirmchangenoaudit" decides which rules run. Some
 * checks also write into rows (index, adminorg, companyarea, city, changetype, changescene, effdt
 * and generated numbers), so checkOrgNumberEffectiveness, which sets adminorg, has to run before
 * checkAffiliation, which reads it.
 */
package kd.hr.homs.business.service.orgfast;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.haos.business.domain.repository.adorg.AdOrgRepository;
import kd.hr.haos.business.util.NameSeparatorTipsUtil;
import kd.hr.haos.business.util.OrgPermHelper;
import kd.hr.homs.business.service.utils.PatternUtil;
import kd.hr.haos.common.constants.MultiLangEnum;
import kd.hr.haos.common.constants.masterdata.AdminOrgType;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.domain.repository.OrgOperateTaskRepository;
import kd.hr.homs.business.service.helper.AdminOrgBatchChgHelper;
import kd.hr.homs.business.service.helper.OrgBatchBillCheckHelper;
import kd.hr.homs.business.service.helper.SystemParamHelper;
import kd.hr.homs.business.service.validcommon.CycleOrgBean;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckConstants;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckDto;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;
import kd.hr.homs.common.model.CalibratorBean;

/**
 * 快速组织维护导入的校验辅助类
 */
public class FastchgImportValidateHelper {
    /**
     * Logs the permission boid list in getPermOrgs and the start and end times around each cycle
     * check in checkAffiliation.
     */
    private static final Log LOG = LogFactory.getLog(FastchgImportValidateHelper.class);


    /**
     * k,v:变更类型id, 变更类型名称
     */
    private static Map<Long, String> changeTypeMap;
    /**
     * In-flight bill entries, loaded once per instance through
     * OrgBatchBillCheckHelper.queryBillOrgList. The number, parent and in-flight four-level checks
     * each index this same list by a different key (org boid, parent id or number), always keeping
     * the last entry when keys repeat.
     */
    private List<OrgBatchCheckDto> checkDtoList;
    /**
     * k, v : 第几行, [错误信息]
     */
    private Map<Integer, List<String>> errorMap = new HashMap<>();
    /**
     * k,v:变更场景id, 变更场景
     */
    private Map<Long, DynamicObject> changesceneMap;
    /**
     * k,v:行政组织类型的id, 行政组织类型
     */
    private Map<Long, DynamicObject> adminorgTypeMap;

    /**
     * key: 行政组织类型的id, value: 标准树id
     */
    private Map<Long, Long> orgTypeStdIdMap;
    /**
     * key:法人主体， value：直接使用组织
     */
    private Map<Long, Long> lawentityMap;

    /**
     * Business-unit ids the user may manage, filled by getDefaultOrg. Rows, stored orgs and
     * parents whose org.id is absent here get a permission error. getPermOrgs also filters on this
     * list, so it must be set first.
     */
    private List<Long> buids;
    /**
     * Organization boids the user may access, filled by getPermOrgs. A row's own boid must be in
     * this list, and so must its parent boid unless the parent's number is part of this import.
     */
    private List<Long> permOrgs;

    /**
     * key:生效日期, 数据体行
     */
    private Map<Date, List<ExtendedDataEntity>> bsedMap;
    /**
     * Every imported row in file order, including rows without bsed, which bsedMap leaves out. The
     * per-row checks walk this array, while the date-bound checks walk bsedMap.
     */
    private ExtendedDataEntity[] dataEntities;

    private static final String YYYY_MM_DD = "yyyy-MM-dd";

    /**
     * Multilingual fields that compareOrgBaseInfo compares language by language against the stored
     * base info. Each name must exist as a property on both the row and the stored object.
     */
    private static String[] iLocaleStrings = {"name", "simplename", "detailaddress", "description", "safedescription",
            "positioning", "mainduty"};
    /**
     * Reference-field id paths that compareOrgBaseInfo compares as plain long ids, so any
     * differing id counts as a change of that field.
     */
    private static String[] basedatas = {"adminorgtype.id", "parentorg.id", "corporateorg.id", "belongcompany.id",
            "adminorglayer.id", "adminorgfunction.id", "companyarea.id", "city.id", "workplace.id", "safelevel.id",
            "safetype.id"};

    /**
     * validName4Config is called for each language value in validateNameSpecialChar, and a true
     * result is recorded as a forbidden-separator error. nameSeparatorTipsUtil supplies the
     * separator list shown in that message.
     */
    private PatternUtil patternUtil = new PatternUtil();
    private NameSeparatorTipsUtil nameSeparatorTipsUtil = new NameSeparatorTipsUtil();

    /**
     * Loads every cache with database queries, so one instance serves one import batch.
     * checkOrgNameEffectiveness, checkParentOrgEffectiveness, checkAffiliation, check4Model and
     * checkNewImportOrgNumber walk the array passed here. The other public methods take their rows
     * as arguments.
     */
    public FastchgImportValidateHelper(ExtendedDataEntity[] dataEntities) {
        // changeTypeMap is a static field, yet every constructor call reassigns it, so each
        // instance reads the map built by the most recent one. It only names the change type of an
        // in-flight bill in checkOrgNumberEffectiveness.
        DynamicObject[] changeTypes = getBaseData("haos_orgchangetype");
        changeTypeMap = Arrays.stream(changeTypes)
            .collect(Collectors.toMap(dy -> dy.getLong("id"), changeType -> changeType.getString("name")));

        checkDtoList = OrgBatchBillCheckHelper.queryBillOrgList();
        DynamicObject[] changescenes = getBaseData("haos_changescene");
        changesceneMap = Arrays.stream(changescenes).collect(Collectors.toMap((scene) -> scene.getLong("id"), Function.identity()));
        DynamicObject[] adminorgtypes = getBaseData("haos_adminorgtype");
        adminorgTypeMap = Arrays.stream(adminorgtypes)
            .collect(Collectors.toMap((adminorgtype) -> adminorgtype.getLong("id"), Function.identity()));
        // Maps each enabled org type id to its standard type id. The in-flight four-level checks
        // look type ids up here, and a type missing from the map yields null, which makes them
        // skip that comparison.
        orgTypeStdIdMap = Arrays.stream(adminorgtypes)
            .collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getLong("adminorgtypestd.id")));
        DynamicObject[] lawentitys = getBaseData("hbss_lawentity");
        // Keeps only legal entities whose oprsts is "1", so checkBasedataInBU reports any other
        // entity as missing or disabled. checkBasedataInBU reads only the keys.
        lawentityMap = Arrays.stream(lawentitys).filter(lawentity -> "1".equals(lawentity.getString("oprsts"))).collect(Collectors.toMap((lawentity) -> lawentity.getLong("id"), (lawentity) -> lawentity.getLong("useorg.id")));
        // getDefaultOrg must run before getPermOrgs, because getPermOrgs builds its org filter
        // from buids.
        buids = getDefaultOrg();
        permOrgs = getPermOrgs();

        this.dataEntities = dataEntities;
        // Groups by Date equality, which compares to the millisecond. Two rows on the same day
        // with different times therefore fall into separate groups and are queried separately.
        // Rows with a null bsed drop out of every date-bound check.
        bsedMap = Arrays.stream(dataEntities)
            .filter((ex) -> ex.getDataEntity().getDate("bsed") != null)
            .collect(Collectors.groupingBy((extendedDataEntity) -> extendedDataEntity.getDataEntity().getDate("bsed")));

    }

    /**
     * Every cache built with this helper holds only records whose enable is "1". A disabled scene,
     * type or legal entity is therefore absent, and later checks treat it as not existing.
     */
    private DynamicObject[] getBaseData(String entityName) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityName);
        return helper.loadDynamicObjectArray(new QFilter("enable", QCP.equals, "1").toArray());

    }

    /**
     * For each effective-date group, loads the stored sibling names under the rows' parents,
     * reports clashes and fills empty index values. It then checks, across all rows, for name
     * duplicates within the file (zh_CN and en only), names used in in-flight bills and forbidden
     * separators. Errors go to errorMap and nothing is returned; operateKey only affects the index
     * fill.
     */
    public void checkOrgNameEffectiveness(String operateKey) {
        bsedMap.forEach((bsed, list) -> {
            // 查询上级行政组织下已存在的下级组织多语言名称
            List<Long> parentBoids = list.stream().map((extendedDataEntity) -> extendedDataEntity.getDataEntity().getLong("parentorg.boid")).distinct().collect(Collectors.toList());

            Map<Long, List<OrgBatchCheckDto>> localeNames = queryAdminOrgLocaleNames(parentBoids, bsed);
            // When no parent in the group has a stored child that is still valid at that date, the
            // whole group is skipped, including the index fill, so those rows keep whatever index
            // they had.
            if (localeNames.isEmpty()) {
                return;
            }
            list.forEach((extendedDataEntity) -> {
                int rowIndex = extendedDataEntity.getDataEntityIndex();
                DynamicObject dataEntity1 = extendedDataEntity.getDataEntity();
                long boid = dataEntity1.getLong("boid");
                DynamicObject parentorg = dataEntity1.getDynamicObject("parentorg");
                // Rows without a parent are skipped here, so their names are not compared with
                // stored siblings and their index is not filled.
                if (parentorg == null) {
                    return;
                }
                long parentboid = dataEntity1.getLong("parentorg.boid");
                String parentorgName;
                parentorgName = dataEntity1.getLocaleString("parentorg.name").getLocaleValue();
                if (StringUtils.isEmpty(parentorgName)) {
                    parentorgName = "";
                }

                // Rows whose parent has no stored child valid at bsed are skipped. Otherwise the
                // parent's stored names are regrouped by language id after dropping versions of
                // the row's own org (same boid), so an org that keeps its current name does not
                // clash with itself.
                if (!localeNames.containsKey(parentboid)) {
                    return;
                }

                // k,v:多语言id, [组织]
                Map<String, List<OrgBatchCheckDto>> collect = localeNames.get(parentboid).stream()
                    .filter(dy -> dy.getOrgBoId() != boid).collect(Collectors.groupingBy(OrgBatchCheckDto::getLocaleId));

                // The name check uses only entries in the same language. maxIndex is then the
                // highest index among all rows in the whole file under the same parent boid. It is
                // recomputed for each row, so an index set for an earlier row raises it for the
                // next one. The current row always matches its own filter, so the max always
                // exists.
                ILocaleString name = dataEntity1.getLocaleString("name");
                // 同一上级下已存在的多语言名称校验
                validateLocaleName(rowIndex, name, collect, parentorgName, bsed);

                // 对于非变更单校验时, 若排序号未填写, 则在【校验】时对排序号赋初始值
                Integer maxIndex =  Arrays.stream(dataEntities)
                    .map(dy -> dy.getDataEntity()).filter(dy -> dy.getLong("parentorg.boid") == parentboid)
                    .map(dy -> dy.getInt("index")).max(Integer::compare).get();

                // 设置index值
                setIndex(dataEntity1, localeNames, parentboid, operateKey, maxIndex);
            });
        });

        // 本次导入中相同名称的导入效验
        // k:中文名称, v:ExtendedDataEntity
        Map<String, List<ExtendedDataEntity>> nameCNMap = new HashMap<>();
        // Keys are the exact zh_CN and en texts. Rows whose value in that language is empty are
        // left out, and other languages are not compared within the file.
        Map<String, List<ExtendedDataEntity>> nameUsMap = new HashMap<>();
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            ILocaleString name = dataEntity.getLocaleString("name");
            if (!StringUtils.isEmpty(name.getLocaleValue_zh_CN())) {
                List<ExtendedDataEntity> nameCNList = nameCNMap.getOrDefault(name.getLocaleValue_zh_CN(), new ArrayList<>());
                nameCNList.add(extendedDataEntity);
                nameCNMap.put(name.getLocaleValue_zh_CN(), nameCNList);
            }
            if (!StringUtils.isEmpty(name.getLocaleValue_en())) {
                List<ExtendedDataEntity> nameUSList = nameUsMap.getOrDefault(name.getLocaleValue_en(), new ArrayList<>());
                nameUSList.add(extendedDataEntity);
                nameUsMap.put(name.getLocaleValue_en(), nameUSList);
            }
        }
        // The second argument only names the language in the message, through
        // MultiLangEnum.getName.
        validateNameInThisImport(nameCNMap, "zh_CN");
        validateNameInThisImport(nameUsMap, "en_US");
        // validateNameOnTheWay and validateNameSpecialChar walk every row, including rows without
        // bsed that the group loop above never visits.
        validateNameOnTheWay(dataEntities);

        validateNameSpecialChar(dataEntities);
    }

    /**
     * Fills index only when it is 0 and the operation is not confirmchangenoaudit. The new value
     * is the larger of the stored siblings' highest index and the file's highest index for that
     * parent, plus one. Example: stored max 7 and file max 0 give 8, and the next unfilled row
     * under that parent then sees file max 8 and gets 9. Once either maximum reaches 99999, the
     * row gets 99999.
     */
    private void setIndex(DynamicObject dataEntity1, Map<Long, List<OrgBatchCheckDto>> localeNames,
        Long parentboid, String operateKey, Integer maxIndex) {
        if (dataEntity1.getInt("index") != 0) {
            return;
        }

        if (operateKey.equals("confirmchangenoaudit")) {
            // 知会单回转的环节中, 排序号是必填
            return;
        }

        // 获取同一上级组织下最大排序号
        List<OrgBatchCheckDto> orgBatchCheckDtos = localeNames.getOrDefault(parentboid, new ArrayList<>());
        if (orgBatchCheckDtos.isEmpty()) {
            dataEntity1.set("index", 1);
            return;
        }

        int childMaxIndex = orgBatchCheckDtos.stream()
            .map(dto -> dto.getIndex()).max(Integer::compare).get();

        // Keeps the value inside the 1-99999 range that checkBasedataInBU enforces. Adding one to
        // 99999 would leave that range, so the cap applies instead.
        if (childMaxIndex < 99999 && maxIndex < 99999) {
            if (maxIndex > childMaxIndex) {
                dataEntity1.set("index", maxIndex + 1);
            } else {
                dataEntity1.set("index", childMaxIndex + 1);
            }
            return;
        }

        dataEntity1.set("index", 99999);
    }


    /**
     * Checks every language of each row's name except the GLang entry. It records one message per
     * offending language value, and each message lists all configured separators.
     */
    private void validateNameSpecialChar(ExtendedDataEntity[] dataEntities) {
        for(ExtendedDataEntity exdataEntity : dataEntities) {
            ILocaleString name = exdataEntity.getDataEntity().getLocaleString("name");
            name.forEach((localeId, localeValue) -> {
                if ("GLang".equals(localeId)) {
                    return;
                }
                if (patternUtil.validName4Config(localeValue)) {
                    recordErrorMsgInMap(exdataEntity.getDataEntityIndex(),
                            String.format(Locale.ROOT, ResManager.loadKDString(
                                    "行政组织[%1$s]名称不允许有特殊的分隔符（%2$s），请修改;"
                                    , "FastchgImportValidateHelper_3", "odc-homs-business"
                                ), localeValue, nameSeparatorTipsUtil.getAllSeparator()));
                }
            });
        }
    }

    /**
     * Matches rows against in-flight bill entries by parent, comparing the row's
     * parentorg.sourcevid with each entry's parent org id. An entry clashes when its language id
     * and text equal the row's and its org number differs from the row's.
     */
    private void validateNameOnTheWay(ExtendedDataEntity[] dataEntities) {
        // 在途单据中校验上级行政组织下是否存在同名
        Set<Long> parentOrgIds = Arrays.stream(dataEntities).map(dy -> dy.getDataEntity().getLong("parentorg.sourcevid")).collect(Collectors.toSet());
        List<OrgBatchCheckDto> orgBatchCheckDtos = OrgBatchBillCheckHelper.queryBillOrgLocaleNames(parentOrgIds);
        // k:上级行政组织id, v:同一上级组织需要校验的在途单据中的名称数据
        Map<Long, List<OrgBatchCheckDto>> parentMap = orgBatchCheckDtos.stream()
            .collect(Collectors.groupingBy(OrgBatchCheckDto::getParentOrgId));

        for(ExtendedDataEntity exdataEntity : dataEntities) {
            DynamicObject dataEntity = exdataEntity.getDataEntity();
            String number = dataEntity.getString("number");
            long parentorgBoid = dataEntity.getLong("parentorg.sourcevid");
            if (parentMap.containsKey(parentorgBoid)) {
                List<OrgBatchCheckDto> list = parentMap.get(parentorgBoid);
                ILocaleString name = dataEntity.getLocaleString("name");
                name.forEach((localeid, localValue) -> {
                    if ("GLang".equals(localeid)) {
                        return;
                    }
                    list.forEach(dto -> {
                        // The number comparison ignores the same organization appearing in a bill.
                        // The language comparison stops a name from clashing with the same text
                        // stored under another language.
                        String orgNumber = dto.getNumber();
                        // 排除编码相同的组织
                        if (!orgNumber.equals(number) &&  localeid.equals(dto.getLocaleId()) && localValue.equals(dto.getName())) {
                            recordErrorMsgInMap(exdataEntity.getDataEntityIndex(),
                                String.format(Locale.ROOT, ResManager.loadKDString(
                                    "在途单据[%1$s]中 %2$s 下已存在 %3$s 名称[%4$s]的行政组织，请修改;"
                                    , "FastchgImportValidateHelper_2", "odc-homs-business"
                                ), dto.getBillNo(), dataEntity.getString("parentorg.name"), MultiLangEnum.getName(localeid), localValue));
                        }
                    });
                });
            }
        }
    }

    /**
     * Central append point for errorMap. It creates the row's list on the first error and keeps
     * insertion order, so a row shows its messages in the order the checks ran. Row keys come from
     * getDataEntityIndex.
     */
    private void recordErrorMsgInMap(int rowIndex, String errorMsg) {
        List<String> errorList = errorMap.getOrDefault(rowIndex, new ArrayList<>());
        errorList.add(errorMsg);
        errorMap.put(rowIndex, errorList);
    }

    /**
     * Each map entry is one exact text. Only rows that share both the text and the parent boid
     * clash, and every row in such a set is reported. Example: rows 3 and 7 both named Sales under
     * parent P each get one message, while Sales under P and Sales under Q give none.
     */
    private void validateNameInThisImport(Map<String, List<ExtendedDataEntity>> nameMap, String localid) {
        nameMap.forEach((name, extendedDataEntites) -> {
            if (extendedDataEntites.size() >= 2) {
                // 相同中文名称，上级组织是不同的，则不报错
                Map<Long, List<ExtendedDataEntity>> parentorgMap = extendedDataEntites.stream()
                    .collect(Collectors.groupingBy(dy -> dy.getDataEntity().getLong("parentorg.boid")));
                parentorgMap.forEach((parentorgboid, list) -> {
                    if (list.size() >= 2) {
                        for(ExtendedDataEntity extendedDataEntity : list) {
                            String parentName = extendedDataEntity.getDataEntity().getString("parentorg.name");
                            int rowIndex = extendedDataEntity.getDataEntityIndex();
                            recordErrorMsgInMap(rowIndex,
                                String.format(Locale.ROOT, ResManager.loadKDString(
                                    "导入文件中上级为 %1$s 下的 %3$s 名称 %2$s 重复"
                                    , "FastchgImportValidateHelper_1", "odc-homs-business"
                                ), parentName, name, MultiLangEnum.getName(localid)));
                        }
                    }
                });
            }
        });
    }

    /**
     * Reports each non-empty language value, except GLang, that equals a stored sibling's text in
     * that language. collect already holds only other orgs under the same parent whose versions
     * end on or after bsed, so an empty map ends the check at once.
     */
    private void validateLocaleName(int rowIndex, ILocaleString name, Map<String, List<OrgBatchCheckDto>> collect,
        String parentorgName, Date bsed) {

        if (collect.isEmpty()) {
            return;
        }

        name.forEach((localeid, localeValue) -> {
            if (HRStringUtils.equals("GLang", localeid) || HRStringUtils.isEmpty(localeValue)) {
                return;
            }

            // Matches are sorted by end date so that the reported period can be read from the
            // first and last element.
            List<OrgBatchCheckDto> orgBatchCheckDtos = collect.getOrDefault(localeid, new ArrayList<>()).stream()
                .filter(dto -> localeValue.equals(dto.getName()))
                .sorted(Comparator.comparing(OrgBatchCheckDto::getOrgBsled))
                .collect(Collectors.toList());

            if (orgBatchCheckDtos == null || orgBatchCheckDtos.isEmpty()) {
                return;
            }

            // 重名组织的最晚失效日期
            Date bsled = orgBatchCheckDtos.get(orgBatchCheckDtos.size() - 1).getOrgBsled();
            // 重名组织的最早生效日期
            Date orgBsed = orgBatchCheckDtos.get(0).getOrgBsed();

            // The start of the reported period comes from the match that ends first, moved forward
            // to the row's bsed when that match began earlier. The end is the latest end among the
            // matches. Example: matches ending at E1 and then E2, the first one starting before
            // bsed, give the period bsed to E2.
            Date earlistBsed = orgBsed.after(bsed) ? orgBsed : bsed;

            // Appends straight to errorMap, the same way recordErrorMsgInMap does.
            List<String> errorList = errorMap.getOrDefault(rowIndex, new ArrayList<String>());
            errorList.add(
                String.format(Locale.ROOT, ResManager.loadKDString(
                    "在[%1$s至%2$s]期间，%3$s 下已存在 [%4$s]名称[%5$s]的行政组织，请修改;"
                    , "FastchgImportValidateHelper_0", "odc-homs-business"
                ), HRDateTimeUtils.format(earlistBsed, YYYY_MM_DD), HRDateTimeUtils.format(bsled, YYYY_MM_DD),
                    parentorgName, MultiLangEnum.getName(localeid), localeValue));
            errorMap.put(rowIndex, errorList);
        });
    }

    /**
     * @param parentBoids 一批上级组织id
     * @param bsed 生效日期限制
     */
    private Map<Long, List<OrgBatchCheckDto>> queryAdminOrgLocaleNames(List<Long> parentBoids, Date bsed) {
        // Builds one query for all parents of an effective-date group. The IN list gets one ?
        // marker per boid and a final marker takes bsed, so params must follow the same order.
        // Results are grouped by fparentid, which the caller looks up with parentorg.boid.
        Map<Long, List<OrgBatchCheckDto>> result = new HashMap<>();
        StringBuilder sql = new StringBuilder();

        // Left join to the language table: an org without a name row gives a null flocaleid, and
        // the loop below skips that row.
        sql.append("select a.fboid,a.fparentid,b.flocaleid,b.fname, a.fbsed, a.fbsled , a.findex ")
            .append("from t_haos_adminorg a ")
            .append("left join t_haos_adminorg_l b on b.fid = a.fid ")
            .append("where a.fparentid in (");
        parentBoids.forEach((id) -> {
            sql.append("?").append(',');
        });
        // Removes the trailing comma left by the marker loop.
        sql.deleteCharAt(sql.length() - 1);
        sql.append(')');
        sql.append(" and a.fdatastatus in ('1','2') ");
        sql.append(" and a.fenable = '1' ");
        sql.append(" and a.finitstatus = '2' ");
        // Keeps only versions whose end date is on or after bsed, that is, versions still valid at
        // or after the import's effective date. This applies on top of the data status, enable and
        // init status filters above.
        sql.append(" and a.fbsled >= ?");
        List<Object> params = Lists.newArrayListWithExpectedSize(parentBoids.size() + 1);
        params.addAll(parentBoids);
        params.add(bsed);

        // The DataSet holds a database result and must be closed, hence the finally block below.
        DataSet ds = HRDBUtil.queryDataSet("queryAdminOrgLocaleNames", new DBRoute("haos"), sql.toString(), params.toArray());
        try {
            for (Row data : ds) {
                String flocaleid = data.getString("flocaleid");
                if (StringUtils.isEmpty(flocaleid)) {
                    continue;
                }

                List<OrgBatchCheckDto> list = result.getOrDefault(data.getLong("fparentid"), new ArrayList<>());

                OrgBatchCheckDto rowdata = new OrgBatchCheckDto();
                rowdata.setOrgBoId(data.getLong("fboid"));
                rowdata.setParentOrgBoId(data.getLong("fparentid"));
                rowdata.setLocaleId(data.getString("flocaleid"));
                rowdata.setName(data.getString("fname"));
                rowdata.setOrgBsed(data.getDate("fbsed"));
                rowdata.setOrgBsled(data.getDate("fbsled"));
                rowdata.setIndex(data.getInteger("findex"));

                list.add(rowdata);
                result.put(data.getLong("fparentid"), list);
            }
        } finally {
            if (ds != null) {
                ds.close();
            }
        }

        return result;
    }

    /**
     * 校验组织是否存在，是否有权限更新
     * @param dysInDB 数据库查到的所有相关组织
     */
    public Map<Integer, List<String>> checkOrgNumberEffectiveness(ExtendedDataEntity[] dataEntities, DynamicObject[] dysInDB, String operateKey) {

        // Checks each row as an update to an existing organization. The number must match an
        // enabled stored org, which is written into the row as adminorg, and the user needs
        // permission on that org. The per-row checks then run in a fixed order, and the live
        // errorMap is returned, including messages from earlier calls. existDys keeps the later
        // element when dysInDB has several enabled versions with one number.
        Map<String, DynamicObject> existDys = Arrays.stream(dysInDB).filter(
            (dy) -> "1".equals(dy.getString("enable")))
            .collect(
                Collectors.toMap(dy -> dy.getString("number"),
                    Function.identity(),
                    (oldValue, newValue) -> newValue));

        // Each lookup collects the field id from every row and loads only enabled records with
        // those ids. The resulting maps and list feed checkCompanyarea, where an id missing from
        // them means not existing or disabled.
        DynamicObject[] companyareas = getCompanyareasAndCityAndworkPlace(dataEntities, "bd_country", "companyarea.id", "id");
        DynamicObject[] citys = getCompanyareasAndCityAndworkPlace(dataEntities, "bd_admindivision", "city.id", "id, country.id");
        DynamicObject[] workplaces = getCompanyareasAndCityAndworkPlace(dataEntities, "hbss_workplace", "workplace.id", "id");
        Map<Long, DynamicObject> companyareaIds = Arrays.stream(companyareas)
            .collect(Collectors.toMap(dy -> dy.getLong("id"), Function.identity(),
                (oldV, newV) -> newV));
        Map<Long, Long> cityMap = Arrays.stream(citys)
            .collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getLong("country.id")));
        List<Long> workplaceIds = Arrays.stream(workplaces)
            .map(dy -> dy.getLong("id")).collect(Collectors.toList());

        // k:单据中引用的组织，v:该组织的在途单据信息
        Map<Long, OrgBatchCheckDto> orgOntheways = checkDtoList.stream()
            .filter((dto1) -> dto1.getChangeTypeId().longValue() != OrgBatchChgBillConstants.CHANGE_TYPE_ADD)
            .collect(Collectors.toMap((dto1) -> dto1.getOrgBoId(), Function.identity(), (oldValue, newValue) -> newValue));

        // 获取正在执行变更组织
        DynamicObject[] operateTaskIngArr = OrgOperateTaskRepository.getInstance().getAllOrgTaskByIng();

        // orgOntheways keeps the in-flight entries other than CHANGE_TYPE_ADD, keyed by org boid.
        // It and the running-task list are each loaded once before this loop and read for every
        // row.
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            String number = dataEntity.getString("number");
            long boid = dataEntity.getLong("boid");
            int rowIndex = extendedDataEntity.getDataEntityIndex();
            // The list taken here is the one errorMap holds, or a new one stored below. The first
            // checks add to it directly, and later helpers append to the same list through
            // recordErrorMsgInMap.
            List<String> errorList = errorMap.getOrDefault(rowIndex, new ArrayList<>());
            DynamicObject originalOrg = existDys.get(number);

            // step 1 : 判断行政组织是否存在且启用
            if (!existDys.containsKey(number)) {
                // When the number is unknown or only disabled versions exist, adminorg stays unset
                // on the row, and checkAffiliation later reads adminorg.boid.
                errorList.add(ResManager.loadKDString("行政组织已停用或不存在, 请修改;"
                    , "FastchgImportValidateHelper_40", "odc-homs-business"));
            } else {
                // 赋值admingorg字段, 用于后续校验
                dataEntity.set("adminorg", originalOrg);
                // Two failures share one message: the org boid is not in permOrgs, or it is but
                // the stored org's business unit is not in buids.
                if (!permOrgs.contains(boid)) {
                    errorList.add(ResManager.loadKDString("行政组织不在用户权限范围内，请修改;"
                        , "FastchgImportValidateHelper_41", "odc-homs-business"));
                } else if (permOrgs.contains(boid) && !buids.contains(originalOrg.getLong("org.id"))) {
                    errorList.add(ResManager.loadKDString("行政组织不在用户权限范围内，请修改;"
                        , "FastchgImportValidateHelper_41", "odc-homs-business"));
                }
            }

            // step1.1 : 编码不允许有特殊的分隔符（!,！）
            String separator = "!";
            // Both the ASCII and the full-width exclamation mark are rejected in numbers.
            String separator_cn = "！";
            if (number.contains(separator) || number.contains(separator_cn)) {
                errorList.add(ResManager.loadKDString("行政组织编码不允许有特殊的分隔符（!），请修改;",
                        "FastchgImportValidateHelper_63", "odc-homs-business"));
            }

            // step 3 : 判断该组织是否存在于在途单据中
            if (orgOntheways.containsKey(boid)) {
                // The message names the bill number and the change type name taken from
                // changeTypeMap.
                OrgBatchCheckDto dto = orgOntheways.get(boid);
                String errorMsg = String.format(Locale.ROOT, ResManager.loadKDString("行政组织在单据[%1$s]的 %2$s 中，不允许同时对组织进行多种变动操作;", "FastchgImportValidateHelper_42",
                    "odc-homs-business"), dto.getBillNo(), changeTypeMap.get(dto.getChangeTypeId()));
                errorList.add(errorMsg);
            }
            // Stores the list so that the errors added above are kept even when the row had none
            // before.
            errorMap.put(rowIndex, errorList);

            // step2 :字段check
            // step2.1 : 必填项是否填写
            checkMustInput(rowIndex, dataEntity, operateKey);

            // step2.1 : 以下字段不允许为空 "上级行政组织"，"行政组织类型"，"业务单元"，"成立日期"，"行政组织名称"
            checkNUll(rowIndex, dataEntity, operateKey);

            // step3 : 该组织是否正在执行变更
            checkOperateTaskIng(dataEntity, rowIndex, operateTaskIngArr);

            // step4 : 变动场景、变动原因、排序号、法人主体校验
            checkBasedataInBU(dataEntity, rowIndex, operateKey);

            // step5 : 长度超长
            checkTextOverLength(dataEntity, rowIndex);

            // step6 : 是否修改了成立日期
            checkEstablishmentdate(dataEntity, rowIndex, existDys);


            // step7 : 检查业务单元
            checkBU(dataEntity, rowIndex);

            // step 8: adminorgtype校验
            checkAdminorgtype(dataEntity, rowIndex);

            // step 9: companyarea校验
            checkCompanyarea(dataEntity, rowIndex, companyareaIds, cityMap, workplaceIds);

        }
        return errorMap;
    }

    /**
     * Does nothing for save. For other operations, collects the display labels of an empty parent,
     * org type, business unit, establishment date or name, joins them with 、 and reports them in
     * one message. Example: an empty parent and business unit give "<parent label>、<business unit
     * label>" in a single error.
     */
    private void checkNUll(int rowIndex, DynamicObject dataEntity, String operateKey) {
        if ("save".equals(operateKey)) {
            return;
        }
        // 以下字段不允许为空 "上级行政组织"，"行政组织类型"，"业务单元"，"成立日期"，"行政组织名称"
        DataEntityPropertyCollection properties = dataEntity.getDataEntityType().getProperties();
        StringBuilder errroStr = new StringBuilder();
        DynamicObject parentorg = dataEntity.getDynamicObject("parentorg");
        if (parentorg == null) {
            errroStr.append(properties.get("parentorg").getDisplayName().getLocaleValue())
                .append("、");
        }

        if (dataEntity.getDynamicObject("adminorgtype") == null) {
            errroStr.append(properties.get("adminorgtype").getDisplayName().getLocaleValue())
                    .append("、");
        }

        if (dataEntity.getDynamicObject("org") == null) {
            errroStr.append(properties.get("org").getDisplayName().getLocaleValue())
                    .append("、");
        }

        if (dataEntity.getDate("establishmentdate") == null) {
            errroStr.append(properties.get("establishmentdate").getDisplayName().getLocaleValue())
                .append("、");
        }

        if (StringUtils.isEmpty(dataEntity.getLocaleString("name").getLocaleValue())) {
            errroStr.append(properties.get("name").getDisplayName().getLocaleValue())
                .append("、");
        }


        if (errroStr.length() == 0) {
            return;
        }

        // Drops the final 、 appended after the last label.
        StringBuilder replaceError = errroStr.deleteCharAt(errroStr.length() - 1);
        recordErrorMsgInMap(rowIndex, String.format(Locale.ROOT, ResManager.loadKDString(
            "%s 不能设置为空, 请修改;"
            , "FastchgImportValidateHelper_52", "odc-homs-business"
        ), replaceError));
    }

    /**
     * Passes duplicate ids and the ids of empty fields to the IN filter as they are. Only enabled
     * records come back, carrying just the given selectFields.
     */
    public DynamicObject[] getCompanyareasAndCityAndworkPlace(ExtendedDataEntity[] dataEntities, String entityName, String field, String selectFields) {
        List<Long> fieldIds = Arrays.stream(dataEntities).map((dy) -> dy.getDataEntity().getLong(field)).collect(Collectors.toList());
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityName);
        QFilter filter = new QFilter("enable", QCP.equals, "1");
        filter.and(new QFilter("id", QCP.in, fieldIds));
        DynamicObject[] companyareas = helper.queryOriginalArray(selectFields, filter.toArray());
        return companyareas;
    }

    /**
     * Treats an id of 0 as not filled and does not check it. A filled city must exist and belong
     * to the filled country; on a mismatch the row's city is cleared. When the country is empty
     * but the city is valid, the row's country is set from the city.
     */
    public void checkCompanyarea(DynamicObject dataEntity, int rowIndex, Map<Long, DynamicObject> companyareas, Map<Long, Long> citys, List<Long> workplaces) {
        long companyarea = dataEntity.getLong("companyarea.id");
        long city = dataEntity.getLong("city.id");
        long workplace = dataEntity.getLong("workplace.id");
        if (companyarea != 0 && !companyareas.containsKey(companyarea)) {
            recordErrorMsgInMap(rowIndex, String.format(Locale.ROOT, ResManager.loadKDString(
                "%s 不存在或已禁用,请修改;"
                , "FastchgImportValidateHelper_36", "odc-homs-business"
            ), dataEntity.getLocaleString("companyarea.name").getLocaleValue()));
        }

        if (city != 0 && !citys.containsKey(city)) {
            recordErrorMsgInMap(rowIndex, String.format(Locale.ROOT, ResManager.loadKDString(
                "%s 不存在或已禁用,请修改;"
                , "FastchgImportValidateHelper_36", "odc-homs-business"
            ), dataEntity.getLocaleString("city.name").getLocaleValue()));
        } else if (citys.containsKey(city)) {
            // 有城市数据, 判断是否国家和城市是否一致
            long countryId = citys.get(city);
            if (companyarea != 0 && companyarea != countryId) {
                recordErrorMsgInMap(rowIndex, String.format(Locale.ROOT, ResManager.loadKDString(
                    "所在城市[%1$s]不属于国家地区[%2$s]，请修改;"
                    , "FastchgImportValidateHelper_37", "odc-homs-business"
                ), dataEntity.getLocaleString("city.name").getLocaleValue(), dataEntity.getLocaleString("companyarea.name").getLocaleValue()));
                // Clearing the city keeps the mismatched value out of the row. The country fill
                // below still reads the local city id, but it needs companyarea to be 0, which it
                // is not on this path.
                dataEntity.set("city", null);
            }
        }

        // 未填写国家地区时, 按城市所属国家赋值
        if (companyarea == 0 && city != 0 && citys.containsKey(city)) {
            // Example: an empty country and city 5 belonging to country 9 give the row a new
            // bd_country object with id 9. Only the id is set on that object.
            long countryId = citys.get(city);
            DynamicObject companyareaDy = BusinessDataServiceHelper.newDynamicObject("bd_country");
            companyareaDy.set("id", countryId);
            dataEntity.set("companyarea", companyareaDy);
        }

        // 工作地不存在或已禁用
        if (workplace != 0 && !workplaces.contains(workplace)) {
            recordErrorMsgInMap(rowIndex, String.format(Locale.ROOT, ResManager.loadKDString(
                "%s 不存在或已禁用,请修改;"
                , "FastchgImportValidateHelper_36", "odc-homs-business"
            ), dataEntity.getLocaleString("workplace.name").getLocaleValue()));
        }


    }

    /**
     * Checks only org types present in the enabled adminorgTypeMap, and reads the standard type
     * from the row's type object. Besides the group, company and department rules, a region type
     * may carry none of the group, company or department fields. A row gets at most one message
     * here.
     */
    public void checkAdminorgtype(DynamicObject dataEntity, int rowIndex) {
        DynamicObject adminorgtype = dataEntity.getDynamicObject("adminorgtype");
        if (adminorgtype == null) {
            return;
        }

        long adminorgtypeId = adminorgtype.getLong("id");
        String adminorgtypeName = adminorgtype.getLocaleString("name").getLocaleValue();
        // 判断是否在基础表中维护过
        if (adminorgTypeMap.containsKey(adminorgtypeId)) {
            Long orgtypeStdId = adminorgtype.getLong("adminorgtypestd.id");
            // 判断是否符合行政组织的规则
            // 集团：不含部门信息
            // 公司：不含集团部门信息
            // 部门：不含集团公司信息
            DynamicObject departmenttype = dataEntity.getDynamicObject("departmenttype");
            // A multilingual field counts as filled when any of its language values is non-empty.
            Collection<String> groupvision = dataEntity.getLocaleString("groupvision").values();
            List<String> groupvisionNames = groupvision.stream().filter(s -> !StringUtils.isEmpty(s)).collect(Collectors.toList());
            Collection<String> groupmission = dataEntity.getLocaleString("groupmission").values();
            List<String> groupmissionNames = groupmission.stream().filter(s -> !StringUtils.isEmpty(s)).collect(Collectors.toList());
            DynamicObject companytype = dataEntity.getDynamicObject("companytype");
            DynamicObject industrytype = dataEntity.getDynamicObject("industrytype");

            if (AdminOrgType.GROUP.getId() == orgtypeStdId && departmenttype != null) {
                recordErrorMsgInMap(rowIndex, String.format(Locale.ROOT, ResManager.loadKDString(
                    "[%s]不能填写部门信息，请修改;"
                    , "FastchgImportValidateHelper_34", "odc-homs-business"
                ), adminorgtypeName));
            } else if (AdminOrgType.COMPANY.getId() == orgtypeStdId &&
                    (departmenttype != null || !groupmissionNames.isEmpty() || !groupvisionNames.isEmpty())) {
                recordErrorMsgInMap(rowIndex, String.format(Locale.ROOT, ResManager.loadKDString(
                    "[%s]不能填写集团、部门信息，请修改;"
                    , "FastchgImportValidateHelper_35", "odc-homs-business"
                ), adminorgtypeName));
            } else if (AdminOrgType.DEPARTMENT.getId() == orgtypeStdId &&
                    (companytype != null || industrytype != null || !groupmissionNames.isEmpty() || !groupvisionNames.isEmpty())) {
                recordErrorMsgInMap(rowIndex, String.format(Locale.ROOT, ResManager.loadKDString(
                    "[%s]不能填写集团、公司信息，请修改;"
                    , "FastchgImportValidateHelper_60", "odc-homs-business"
                ), adminorgtypeName));
            } else if (AdminOrgType.REGION.getId() == orgtypeStdId && (companytype != null || industrytype != null
                    || !groupmissionNames.isEmpty() || !groupvisionNames.isEmpty() || departmenttype != null)) {
                recordErrorMsgInMap(rowIndex, String.format(Locale.ROOT, ResManager.loadKDString(
                    "[%s]不能填写集团、公司、部门信息，请修改;"
                    , "FastchgImportValidateHelper_61", "odc-homs-business"
                ), adminorgtypeName));
            }


        }


    }

    /**
     * The establishment date must equal the stored org's exactly. Date.equals compares
     * milliseconds, so the same day with a different time is reported as a change. Rows whose
     * number has no enabled stored org skip that part.
     */
    private void checkEstablishmentdate(DynamicObject dataEntity, int rowIndex, Map<String, DynamicObject> existDys) {
        String number = dataEntity.getString("number");
        DynamicObject dynamicObject = existDys.get(number);
        // 成立日期不允许修改
        Date establishmentdate = dataEntity.getDate("establishmentdate");
        if (establishmentdate != null && existDys.containsKey(number)) {
            Date originalEstablishmentdate = dynamicObject.getDate("establishmentdate");
            // 判断是否与原始数据相同
            if (!establishmentdate.equals(originalEstablishmentdate)) {
                recordErrorMsgInMap(rowIndex, ResManager.loadKDString(
                        "成立日期不允许修改"
                        , "FastchgImportValidateHelper_32", "odc-homs-business"
                ));
            }
        }

        // 生效日期不允许晚于当前日期
        Date bsed = dataEntity.getDate("bsed");
        // Compares bsed with the current moment, so any bsed later than now fails.
        if (bsed != null && bsed.after(new Date())) {
            recordErrorMsgInMap(rowIndex, ResManager.loadKDString(
                    "生效日期不能晚于当前日期;"
                    , "FastchgImportValidateHelper_46", "odc-homs-business"
            ));
        }
    }

    /**
     * Reports a row whose business-unit id is not in buids. Unlike checkOrgAndBsed, it does not
     * exempt an id of 0.
     */
    private void checkBU(DynamicObject dataEntity, int rowIndex) {
        // 检查业务单元
        long curBu = dataEntity.getLong("org.id");
        if(!buids.contains(curBu)) {
            String msg = ResManager.loadKDString(
                    "您没有组织体系管理组织[%s] 的权限，不能更新;",
                    "FastchgImportValidateHelper_64", "odc-homs-business");
            String curBuName = dataEntity.getString("org.name");
            recordErrorMsgInMap(rowIndex, String.format(msg, curBuName));
        }
    }

    /**
     * Limits per field, measured with String.length: change description, name, detail address,
     * description, secret description, group vision and group mission allow 255; simple name 100;
     * number 60; positioning and main duty 2000. Each language value is checked on its own and the
     * message names the language, except that the change description message always names zh_CN.
     */
    public void checkTextOverLength(DynamicObject dataEntity, int rowIndex) {
        String changedescription = dataEntity.getString("changedescription");
        // 变动说明
        if (!StringUtils.isEmpty(changedescription) && changedescription.length() > 255) {
            recordErrorMsgInMap(
                rowIndex,
                String.format(Locale.ROOT, ResManager.loadKDString(
                    "变动说明 %s 内容超长，只支持填写255"
                    , "FastchgImportValidateHelper_20", "odc-homs-business"
                ), MultiLangEnum.getName("zh_CN")));
        }

        // 行政组织名称
        ILocaleString name = dataEntity.getLocaleString("name");
        String number = dataEntity.getString("number");
        ILocaleString simplename = dataEntity.getLocaleString("simplename");

        // None of the language loops in this method skips GLang, so every entry of each field is
        // measured.
        name.forEach((localId, value) -> {
            if (!StringUtils.isEmpty(value) && value.length() > 255) {
                recordErrorMsgInMap(
                    rowIndex,
                    String.format(Locale.ROOT, ResManager.loadKDString(
                        "调整后行政组织名称 %s 内容超长，只支持填写255"
                        , "FastchgImportValidateHelper_21", "odc-homs-business"
                    ), MultiLangEnum.getName(localId)));
            }
        });

        // 行政组织编码
        if (!StringUtils.isEmpty(number) && number.length() > 60) {
            recordErrorMsgInMap(
                rowIndex,
                ResManager.loadKDString(
                    "调整后行政组织编码内容超长，只支持填写60"
                    , "FastchgImportValidateHelper_22", "odc-homs-business"
                ));
        }

        // 简称
        simplename.forEach((localId, value) -> {
            if (!StringUtils.isEmpty(value) && value.length() > 100) {
                recordErrorMsgInMap(
                    rowIndex,
                    String.format(Locale.ROOT, ResManager.loadKDString(
                        "简称 %s 内容超长，只支持填写100"
                        , "FastchgImportValidateHelper_23", "odc-homs-business"
                    ), MultiLangEnum.getName(localId)));
            }
        });

        // 描述(系统描述)
        ILocaleString description = dataEntity.getLocaleString("description");
        description.forEach((localId, value) -> {
            if (!StringUtils.isEmpty(value) && value.length() > 255) {
                recordErrorMsgInMap(
                    rowIndex,
                    String.format(Locale.ROOT, ResManager.loadKDString(
                        "描述 %s 内容超长，只支持填写255"
                        , "FastchgImportValidateHelper_24", "odc-homs-business"
                    ), MultiLangEnum.getName(localId)));
            }
        });

        // 定位
        ILocaleString positioning = dataEntity.getLocaleString("positioning");
        positioning.forEach((localId, value) -> {
            if (!StringUtils.isEmpty(value) && value.length() > 2000) {
                recordErrorMsgInMap(
                    rowIndex,
                    String.format(Locale.ROOT, ResManager.loadKDString(
                        "定位 %s 内容超长，只支持填写2000"
                        , "FastchgImportValidateHelper_25", "odc-homs-business"
                    ), MultiLangEnum.getName(localId)));
            }
        });

        // 主要职责
        ILocaleString mainduty = dataEntity.getLocaleString("mainduty");
        mainduty.forEach((localId, value) -> {
            if (!StringUtils.isEmpty(value) && value.length() > 2000) {
                recordErrorMsgInMap(
                    rowIndex,
                    String.format(Locale.ROOT, ResManager.loadKDString(
                        "主要职责 %s 内容超长，只支持填写2000"
                        , "FastchgImportValidateHelper_26", "odc-homs-business"
                    ), MultiLangEnum.getName(localId)));
            }
        });

        // 保密描述
        ILocaleString safedescription = dataEntity.getLocaleString("safedescription");
        safedescription.forEach((localId, value) -> {
            if (!StringUtils.isEmpty(value) && value.length() > 255) {
                recordErrorMsgInMap(
                    rowIndex,
                    String.format(Locale.ROOT, ResManager.loadKDString(
                        "保密描述 %s 内容超长，只支持填写255"
                        , "FastchgImportValidateHelper_30", "odc-homs-business"
                    ), MultiLangEnum.getName(localId)));
            }
        });

        // 详细地址
        ILocaleString detailaddress = dataEntity.getLocaleString("detailaddress");
        detailaddress.forEach((localId, value) -> {
            if (!StringUtils.isEmpty(value) && value.length() > 255) {
                recordErrorMsgInMap(
                    rowIndex,
                    String.format(Locale.ROOT, ResManager.loadKDString(
                        "详细地址 %s 内容超长，只支持填写255"
                        , "FastchgImportValidateHelper_27", "odc-homs-business"
                    ), MultiLangEnum.getName(localId)));
            }
        });

        // 集团愿景
        ILocaleString groupvision = dataEntity.getLocaleString("groupvision");
        groupvision.forEach((localId, value) -> {
            if (!StringUtils.isEmpty(value) && value.length() > 255) {
                recordErrorMsgInMap(
                    rowIndex,
                    String.format(Locale.ROOT, ResManager.loadKDString(
                        "集团愿景 %s 内容超长，只支持填写255"
                        , "FastchgImportValidateHelper_28", "odc-homs-business"
                    ), MultiLangEnum.getName(localId)));
            }
        });

        // 集团使命
        ILocaleString groupmission = dataEntity.getLocaleString("groupmission");
        groupmission.forEach((localId, value) -> {
            if (!StringUtils.isEmpty(value) && value.length() > 255) {
                recordErrorMsgInMap(
                    rowIndex,
                    String.format(Locale.ROOT, ResManager.loadKDString(
                        "集团使命 %s 内容超长，只支持填写255"
                        , "FastchgImportValidateHelper_29", "odc-homs-business"
                    ), MultiLangEnum.getName(localId)));
            }
        });
    }

    /**
     * With full permission on homs_adminorgdetail, returns the org ids of every enabled
     * org-structure entry whose view number is "21". Otherwise returns the explicitly permitted
     * org ids. An empty structure query gives an empty list.
     */
    private List<Long> getDefaultOrg() {
        List<Long> orgIds = new ArrayList<>();
        HasPermOrgResult permOrg = OrgPermHelper.getHRPermOrg("homs_adminorgdetail");
        if (permOrg.hasAllOrgPerm()) {
            HRBaseServiceHelper helper = new HRBaseServiceHelper("bos_org_structure");
            QFilter viewFilter = new QFilter("view.number", QCP.equals, "21");
            QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
            DynamicObject[] orgStructures = helper.query("org.id", new QFilter[]{viewFilter, enableFilter});
            if (!ArrayUtils.isEmpty(orgStructures)) {
                Stream.of(orgStructures).forEach(dy -> orgIds.add(dy.getLong("org.id")));
            }
        } else {
            orgIds.addAll(permOrg.getHasPermOrgs());
        }
        return orgIds;
    }

    /**
     * Asks the hrcs permission service for the current user's admin-org boids on
     * homs_adminorgdetail. With full permission it asks the service for all admin orgs instead.
     * The boid list from the service is logged and returned.
     */
    private List<Long> getPermOrgs() {
        AuthorizedOrgResult permResult = (AuthorizedOrgResult)HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSBizDataPermissionService", "getUserAdminOrgs", new Object[]{RequestContext.get().getCurrUserId(), "homs", "homs_adminorgdetail", "47150e89000000ac", "boid", null});
        List<Long> boidIds;
        if (!permResult.isHasAllOrgPerm()) {
            boidIds = permResult.getHasPermOrgs();
        } else {
            boidIds = (List)HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSBizDataPermissionService", "getAllAdminOrgs", new Object[]{false});
        }

        LOG.info("kd.hr.homs.opplugin.web.impo.AdmingorgImportValidator.getPermOrgs orgIds={}", JSONObject.toJSONString(boidIds));
        HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_adminorgdetail");
        QFilter filter = new QFilter("boid", QCP.in, boidIds);
        QFilter orgIdFilter = new QFilter("org", QCP.in, buids);
        QFilter dataStatusfilter = new QFilter("datastatus", QCP.in, "1");
        QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
        QFilter iscurrentversionFilter = new QFilter("iscurrentversion", QCP.equals, "1");
        QFilter initstatusFilter = new QFilter("initstatus", QCP.equals, "2");

        helper.query("id, boid, org.id", new QFilter[]{filter, orgIdFilter, dataStatusfilter, enableFilter, iscurrentversionFilter, initstatusFilter});
        return boidIds;
    }


    /**
     * Checks each row's parent against its stored version, found in dysInDB by boid. dysInDB must
     * therefore hold the parents and, for confirmchangenoaudit with parent-change or info-change
     * scenes, the rows' own orgs as well. Rows without a parent are skipped. Scene,
     * virtual-parent, parent-change and business-unit rules run first. The enable, existence,
     * pending-disable, permission and in-flight rules run only for CHANGE_TYPE_ADD and
     * CHANGE_TYPE_PARENT rows.
     */
    public void checkParentOrgEffectiveness(DynamicObject[] dysInDB, String operateKey) {
        // k:组织boid, v:数据库中的组织
        Map<Long, DynamicObject> originalOrgMap = Arrays.stream(dysInDB).collect(
            Collectors.toMap(dy -> dy.getLong("boid"), Function.identity(), (oldV, newV) -> newV));

        // k:组织id, v:变更单
        Map<Long, OrgBatchCheckDto> orgIdBillNoMap = checkDtoList.stream()
            .collect(Collectors.toMap(OrgBatchCheckDto::getOrgBoId, Function.identity(), (v1, v2) -> v2));

        // orgnumbers lists the numbers in this file. A parent whose number is in it counts as part
        // of the same import: that waives the parent permission check and, on save, turns a
        // missing stored parent into an error. Unlike orgOntheways in the number check,
        // orgIdBillNoMap above includes in-flight additions.
        List<String> orgnumbers = Arrays.stream(dataEntities)
                .map(dy -> dy.getDataEntity().getString("number")).collect(Collectors.toList());
        // 逐行校验上级行政组织
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            int rowIndex = extendedDataEntity.getDataEntityIndex();
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            DynamicObject parentorg = dataEntity.getDynamicObject("parentorg");
            if (parentorg == null && operateKey.equals("save")) {
                continue;
            }
            if (parentorg == null) {
                continue;
            }
            String parentNumber = parentorg.getString("number");
            String parentName = parentorg.getLocaleString("name").getLocaleValue();
            long parentBoId = parentorg.getLong("boid");

            // From here on, parentorg is the stored database version of the parent, not the object
            // from the file, and it is null when the parent is not stored.
            parentorg = originalOrgMap.get(parentBoId);
            // A scene id missing from changesceneMap is reported unless it is 0. An empty scene is
            // left to checkMustInput on operations other than save.
            long changesceneId = dataEntity.getLong("changescene.id");
            DynamicObject changesceneDy = changesceneMap.get(changesceneId);
            if (changesceneDy == null && changesceneId != 0) {
                recordErrorMsgInMap(rowIndex, String.format(Locale.ROOT, ResManager.loadKDString(
                    "%s 不存在或已禁用,请修改;"
                    , "FastchgImportValidateHelper_36", "odc-homs-business"
                ), dataEntity.getLocaleString("changescene.name").getLocaleValue()));
            }
            // An unknown or empty scene gives change type 0 for every branch below.
            long orgchangetype = changesceneDy == null ? 0L : changesceneDy.getLong("orgchangetype.id");
            if (orgchangetype == OrgBatchChgBillConstants.CHANGE_TYPE_PARENT && "confirmchangenoaudit".equals(operateKey)) {
                // 调整上级变动场景下的组织上级调整后数据没有变化
                long originalParentboid = originalOrgMap.get(dataEntity.getLong("boid")).getLong("parentorg.id");
                // Equal ids mean the file keeps the stored parent, so a parent-change scene
                // changes nothing and is reported.
                if (originalParentboid == parentBoId) {
                    recordErrorMsgInMap(rowIndex, ResManager.loadKDString(
                            "调整后上级行政组织未变化"
                            , "FastchgImportValidateHelper_7", "odc-homs-business"
                    ));
                }
            }


            // 变动类型为调整上级判断生效日期不能早于上级的成立日期
            if (parentorg != null && orgchangetype == OrgBatchChgBillConstants.CHANGE_TYPE_PARENT && "confirmchangenoaudit".equals(operateKey)) {
                // Reports the row when its bsed is before the stored parent's establishment date,
                // and shows that date in the message.
                Date establishmentdate = parentorg.getDate("establishmentdate");
                if (dataEntity.getDate("bsed").before(establishmentdate)) {
                    recordErrorMsgInMap(rowIndex, String.format(Locale.ROOT, ResManager.loadKDString(
                        "生效日期不能早于上级行政组织的成立日期 %s，请修改;"
                        , "FastchgImportValidateHelper_10", "odc-homs-business"
                    ), HRDateTimeUtils.format(establishmentdate, YYYY_MM_DD)));
                }

            } else if (orgchangetype == OrgBatchChgBillConstants.CHANGE_TYPE_INFO && "confirmchangenoaudit".equals(operateKey)){
                // 如果变动场景是“变更信息”，不能更新上级
                long originalParentboid = originalOrgMap.get(dataEntity.getLong("boid")).getLong("parentorg.id");
                // An info-change scene may not move the org, so any difference from the stored
                // parent is reported.
                if (originalParentboid != parentBoId) {
                    recordErrorMsgInMap(
                        rowIndex,
                        ResManager.loadKDString("如需调整上级行政组织，需填写变动类型为[调整上级]的变动场景"
                            , "FastchgImportValidateHelper_39", "odc-homs-business")
                    );
                }
            }

            // The permission test uses the stored parent's business unit, not the row's.
            if (parentorg != null && (orgchangetype == OrgBatchChgBillConstants.CHANGE_TYPE_ADD || orgchangetype == OrgBatchChgBillConstants.CHANGE_TYPE_PARENT)) {
                // 业务单元校验
                long parentbuid = parentorg.getLong("org.id");
                if (!buids.contains(parentbuid)) {
                    recordErrorMsgInMap(rowIndex, String.format(Locale.ROOT,
                            ResManager.loadKDString("上级行政组织[%s]的组织体系管理组织不在用户权限范围内，请修改"
                                    , "FastchgImportValidateHelper_62", "odc-homs-business"),
                            parentName));
                }
            }

            // isvirtualorg is compared as the string "true", and this rule applies to every change
            // type.
            if (parentorg != null && "true".equals(parentorg.getString("isvirtualorg"))) {
                // 上级行政组织不允许为虚拟组织
                recordErrorMsgInMap(
                    rowIndex,
                    ResManager.loadKDString("上级行政组织不允许为虚拟组织，请修改;"
                        , "FastchgImportValidateHelper_65", "odc-homs-business")
                );
            }

            if (orgchangetype != OrgBatchChgBillConstants.CHANGE_TYPE_PARENT && orgchangetype != OrgBatchChgBillConstants.CHANGE_TYPE_ADD) {
                // 只有变动类型是调整上级和新增组织才继续下面的组织校验
                continue;
            }

            // The branches are exclusive and tested in order. First comes a stored parent that is
            // disabled, then a parent that is not stored at all. Last comes a stored, enabled
            // parent flagged tobedisableflag, which counts only when
            // SystemParamHelper.getAllowTobeDisableChg is false for the row's business unit.
            if (parentorg != null && "0".equals(parentorg.get("enable"))) {
                // 上级组织已停用
                recordErrorMsgInMap(rowIndex, ResManager.loadKDString(
                    "上级行政组织已停用，请修改;"
                    , "FastchgImportValidateHelper_4", "odc-homs-business"
                ));
            } else if (originalOrgMap.containsKey(parentBoId) && "0".equals(parentorg.getString("enable"))) {
                // 上级组织已停用
                recordErrorMsgInMap(rowIndex, ResManager.loadKDString(
                    "上级行政组织已停用，请修改;"
                    , "FastchgImportValidateHelper_4", "odc-homs-business"
                ));
            } else if (!originalOrgMap.containsKey(parentBoId)) {
                // 上级行政组织 [parentNumber/parentName]不存在，请修改
                if (operateKey.equals("confirmchangenoaudit")) {
                    // On confirmchangenoaudit, a parent not found in dysInDB is always an error.
                    recordErrorMsgInMap(rowIndex, String.format(Locale.ROOT, ResManager.loadKDString(
                        "上级行政组织 [%1$s/%2$s]不存在，请修改;",
                        "FastchgImportValidateHelper_8", "odc-homs-business"), parentNumber, parentName));
                    // 新增组织的
                } else if (operateKey.equals("save") && orgnumbers.contains(parentNumber)) {
                    // On save, a missing parent is an error only when its number is also among
                    // this file's numbers; otherwise nothing is reported here.
                    recordErrorMsgInMap(rowIndex, String.format(Locale.ROOT, ResManager.loadKDString(
                        "上级行政组织 [%1$s/%2$s]不存在，请修改;",
                        "FastchgImportValidateHelper_8", "odc-homs-business"), parentNumber, parentName));
                }
            } else if (!SystemParamHelper.getAllowTobeDisableChg(dataEntity.getLong("org.id")) && originalOrgMap.containsKey(parentBoId) && "1".equals(parentorg.getString("enable")) && parentorg.getBoolean("tobedisableflag")) {
                // 上级行政组织为待停用的，不能做调整上级或者新增行政组织
                if (orgchangetype == OrgBatchChgBillConstants.CHANGE_TYPE_PARENT) {
                    // The message depends on whether the row moves under the parent or adds a new
                    // org under it.
                    recordErrorMsgInMap(rowIndex, String.format(Locale.ROOT, ResManager.loadKDString(
                        "上级行政组织[%s]为待停用组织，不能调整到该组织下！"
                        , "FastchgImportValidateHelper_53", "odc-homs-business"), parentName));
                } else {
                    recordErrorMsgInMap(rowIndex, String.format(Locale.ROOT, ResManager.loadKDString(
                        "上级行政组织[%s]为待停用组织，不能在该组织下新增组织！"
                        , "FastchgImportValidateHelper_55", "odc-homs-business"), parentName));
                }
            }


            // 该组织的上级组织不在用户权限范围内
            if (!orgnumbers.contains(parentNumber) && (!permOrgs.contains(parentBoId)
                    || (parentorg != null && !buids.contains(parentorg.getLong("org.id"))))) {
                // Skipped when the parent's number is among this file's numbers. Otherwise the row
                // fails if the parent boid is not in permOrgs or the stored parent's business unit
                // is not in buids.
                recordErrorMsgInMap(rowIndex, String.format(Locale.ROOT, ResManager.loadKDString(
                    "上级行政组织[%1$s/%2$s]不在用户权限范围内，请修改;"
                    , "FastchgImportValidateHelper_5", "odc-homs-business"
                ), parentNumber, parentName));
            }

            // Uses the last in-flight entry for the parent boid. A disable entry always blocks,
            // with a message chosen by operateKey. A pending-disable entry blocks only when the
            // system parameter for the row's business unit disallows it.
            if (orgIdBillNoMap.containsKey(parentBoId)) {
                OrgBatchCheckDto dto = orgIdBillNoMap.get(parentBoId);
                if (OrgBatchChgBillConstants.CHANGE_TYPE_DISABLE.equals(dto.getChangeTypeId())) {
                    // 上级组织在在途单据中做了停用
                    String errorMsg = "confirmchangenoaudit".equals(operateKey) ? ResManager.loadKDString(
                        "上级行政组织在在途单据[%s]中做了停用操作，不能调整到该组织下，请修改;"
                        , "FastchgImportValidateHelper_6", "odc-homs-business"
                    ) : ResManager.loadKDString(
                        "上级行政组织在在途单据[%s]中做了停用操作，不能在该组织下新增组织，请修改;"
                        , "FastchgImportValidateHelper_51", "odc-homs-business"
                    );
                    recordErrorMsgInMap(rowIndex, String.format(Locale.ROOT, errorMsg, dto.getBillNo()));
                } else if (dto.isTobeDisableFlag() && !SystemParamHelper.getAllowTobeDisableChg(dataEntity.getLong("org.id"))) {
                    if (orgchangetype == OrgBatchChgBillConstants.CHANGE_TYPE_PARENT) {
                        recordErrorMsgInMap(rowIndex, String.format(Locale.ROOT, ResManager.loadKDString(
                            "上级行政组织[%1$s]在在途单据[%2$s]中已设置为待停用组织，不能调整到该组织下！"
                            , "FastchgImportValidateHelper_54", "odc-homs-business"), parentName, dto.getBillNo()));
                    } else {
                        recordErrorMsgInMap(rowIndex, String.format(Locale.ROOT, ResManager.loadKDString(
                            "上级行政组织[%1$s]在在途单据[%2$s]中已设置为待停用组织，不能在该组织下新增组织！"
                            , "FastchgImportValidateHelper_9", "odc-homs-business"), parentName, dto.getBillNo()));
                    }
                }
            }
            // Reached only by parent-change and new-org rows that have a parent. Replaces the
            // row's scene with the enabled cached one and sets changetype from that scene's
            // orgchangetype.
            dataEntity.set("changetype", changesceneMap.get(changesceneId).getDynamicObject("orgchangetype"));
            dataEntity.set("changescene", changesceneMap.get(changesceneId));
        }
    }

    /**
     * 检查新增的组织和从属关联组织是否存在环路
     */
    public void checkAffiliation() {
        // Builds the relation lists once: in-flight parent links from bills, plus the stored
        // relations loaded below. Each row then adds its own org-to-parent link to the shared list
        // before its check, so later rows are also checked against earlier rows' links.
        List<CycleOrgBean> billAffiliationList = queryBillOrgCoopList();
        // 已生效的从属协作关系
        List<CycleOrgBean> adminAffiliationList = Lists.newArrayListWithExpectedSize(10);
        // k:生效日期, v:本次导入的数据
        bsedMap.forEach((bsed, list) -> {
            // Called once per distinct bsed. Only relations whose coop type id is 1010 are kept,
            // and relations from all dates go into one list.
            List<CycleOrgBean> adminCycleOrgList = FastCoopOrgInfoCheckServiceImpl.queryAdminCoopOrgColl(bsed);
            adminCycleOrgList.forEach(coop -> {
                if (1010L == coop.getCoopTypeId()) {
                    adminAffiliationList.add(coop);
                }
            });
        });

        for (ExtendedDataEntity dataEntity : dataEntities) {
            List<CalibratorBean> result = new ArrayList<>();
            DynamicObject targetObject = dataEntity.getDataEntity();
            // A row without effdt takes its bsed, and the value is written back into the row.
            if (targetObject.getDate("effdt") == null) {
                // 组织新建, 自身生效日期
                targetObject.set("effdt", targetObject.getDate("bsed"));
            }
            // adminorg is set by checkOrgNumberEffectiveness, which must therefore run first for
            // existing orgs.
            Long orgBoId = targetObject.getLong("adminorg.boid");
            Long parentBoId = targetObject.getLong("parentorg.boid");
            Date effectDate = targetObject.getDate("effdt");
            // Rows that have neither effdt nor bsed are skipped.
            if (effectDate == null) {
                continue;
            }
            CycleOrgBean adminBean = OrgBatchBillCheckHelper.assembleCycleOrg(orgBoId, parentBoId, effectDate);
            adminAffiliationList.add(adminBean);
            LOG.info(String.format(Locale.ROOT,"containsCycle start time is %s",System.currentTimeMillis()));
            // affiliationCheck fills result with one CalibratorBean per problem found, and each
            // becomes a message for this row. The two log lines around it record the time taken.
            FastCoopOrgInfoCheckServiceImpl.affiliationCheck(targetObject, adminAffiliationList, billAffiliationList, result);
            LOG.info(String.format(Locale.ROOT,"containsCycle end time is %s",System.currentTimeMillis()));
            // 抛出校验异常
            result.forEach(cb -> recordErrorMsgInMap(dataEntity.getDataEntityIndex(), cb.getMessage("odc-homs-business")));

        }
    }


    /**
     * 查询在途变更单中的上下级组织关系
     *
     * @return 变更单聚合协作组织信息
     */
    public List<CycleOrgBean> queryBillOrgCoopList() {
        // Reads every bill entry whose bill status is B or D. The org and its parent are joined to
        // t_haos_adminorg by id to get their boids, and each result row becomes an org-to-parent
        // link tagged with its bill number.
        List<CycleOrgBean> billAffiliationList = Lists.newArrayListWithExpectedSize(10);
        StringBuilder sb = new StringBuilder();
        sb.append("select a.fbillno,b.fadminorgboid,b.fadminorgid,b.fparentid, c.fboid as fparentboid,d.fboid ")
            .append("  from t_homs_orgchgbill a ")
            .append(" left join t_homs_orgchgbillentry b on b.fid = a.fid ")
            .append(" left join t_haos_adminorg d on  d.fid = b.fadminorgid ")
            .append(" left join t_haos_adminorg c on  c.fid = b.fparentid")
            .append(" where a.fbillstatus in('B','D')");
        // No parameters are bound, so every matching entry of every such bill is loaded.
        DataSet ds = HRDBUtil.queryDataSet("queryBillOrgCoopList", new DBRoute("haos"), sb.toString(), null);
        try {
            for (Row data : ds) {
                CycleOrgBean affiliationOrg = new CycleOrgBean();
                affiliationOrg.setBillNo(data.getString("fbillno"));
                affiliationOrg.setOrgId(data.getLong("fboid"));
                affiliationOrg.setCoopOrgId(data.getLong("fparentboid"));
                billAffiliationList.add(affiliationOrg);
            }
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
        return billAffiliationList;
    }

    /**
     * 4级组织模式检查
     * @param operateKey
     */
    public void check4Model(String operateKey) {
        // 该生效日期下上级组织类型是否符合要求
        EffectiveParentLevel4ModelCheck();

        // 相关在途单据上级组织类型是否符合要求
        OntheWayParentLevel4ModelCheck(dataEntities, orgTypeStdIdMap);

        // The parent-type rules above run for every operation; the child-type rules below run only
        // when the operation is not save.
        if ("save".equals(operateKey)) {
            return;
        }

        // 该生效日期下下级组织类型是否符合要求
        EffectiveChildLevel4ModelCheck();

        // 相关在途单据下级组织类型是否符合要求
        OntheWayChildLevel4ModelCheck(dataEntities, orgTypeStdIdMap);
    }

    /**
     * For each row whose standard type is company or department, checks that its children's
     * standard types are in LEVEL4_LOWER_COMPANY or LEVEL4_LOWER_DEPT. It first checks an
     * in-flight child, found by the row's sourcevid among entries keyed by parent id. It then
     * checks children in this file, found by a parentorg.boid equal to the row's boid. The
     * allowed-type names come from queryAdminOrgTypeNameMap for the row's business unit.
     */
    private void OntheWayChildLevel4ModelCheck(ExtendedDataEntity[] dataEntities, Map<Long, Long> orgTypeStdIdMap) {

        // 维度:在途单据中下级组织类型，对应关联相同组织的导入行组织
        Map<Long, OrgBatchCheckDto> onthewayBillLMap = checkDtoList.stream().collect(Collectors.toMap(
                dto -> dto.getParentOrgId(), Function.identity(), (oldV, newV) -> newV));


        // k:上级组织boid， v:本次导入的下级组织
        Map<Long, List<DynamicObject>> entitiesMap = Arrays.stream(dataEntities)
            .map(ex -> ex.getDataEntity()).collect(Collectors.groupingBy(dy -> dy.getLong("parentorg.boid")));

        // The in-flight map keeps only the last entry per parent id, so at most one in-flight
        // child per parent is examined.
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            int rowIndex = extendedDataEntity.getDataEntityIndex();
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            long boid = dataEntity.getLong("boid");
            long sourcevid = dataEntity.getLong("sourcevid");
            DynamicObject adminorgtype = dataEntity.getDynamicObject("adminorgtype");
            if (adminorgtype != null) {
                long orgtypeStdId = adminorgtype.getLong("adminorgtypestd.id");
                String orgTypeName = adminorgtype.getString("name");
                // 在途单中，下级组织的上级要等于 当前组织
                if (onthewayBillLMap.containsKey(sourcevid)) {
                    OrgBatchCheckDto childDto = onthewayBillLMap.get(sourcevid);
                    // A child whose org type has no standard id in orgTypeStdIdMap is not checked.
                    Long childStdId = orgTypeStdIdMap.get(childDto.getOrgTypeId());
                    if (!Objects.isNull(childStdId)) {
                        String errorMsg = ResManager.loadKDString("行政组织类型[%1$s]的下级行政组织类型只能为 %2$s，目前有在途单[%3$s]不满足，请修改;",
                                "FastchgImportValidateHelper_57", "odc-homs-business");
                        if (AdminOrgType.COMPANY.getId() == orgtypeStdId
                                && !OrgBatchCheckConstants.LEVEL4_LOWER_COMPANY.contains(childStdId)) {
                            Map<String, String> adminOrgTypeNameMap = OrgBatchBillCheckHelper
                                    .queryAdminOrgTypeNameMap(dataEntity.getLong("org.id"));
                            errorMsg = String.format(Locale.ROOT, errorMsg, orgTypeName,
                                    adminOrgTypeNameMap.get("level4_lower_company"),
                                    childDto.getBillNo());
                            recordErrorMsgInMap(rowIndex, errorMsg);
                        } else if (AdminOrgType.DEPARTMENT.getId() == orgtypeStdId
                                && !OrgBatchCheckConstants.LEVEL4_LOWER_DEPT.contains(childStdId)) {
                            Map<String, String> adminOrgTypeNameMap = OrgBatchBillCheckHelper
                                    .queryAdminOrgTypeNameMap(dataEntity.getLong("org.id"));
                            errorMsg = String.format(Locale.ROOT, errorMsg, orgTypeName,
                                    adminOrgTypeNameMap.get("level4_lower_dept"),
                                    childDto.getBillNo());
                            recordErrorMsgInMap(rowIndex, errorMsg);
                        }
                    }
                }

                // 下级组织可能是本次导入的组织
                if (entitiesMap.containsKey(boid)) {
                    List<DynamicObject> childEntitys = entitiesMap.get(boid);
                    for(DynamicObject childEntity : childEntitys) {
                        Long childStdId = orgTypeStdIdMap.get(childEntity.getLong("adminorgtype.id"));
                        if (Objects.isNull(childStdId)) {
                            continue;
                        }

                        // Each offending child adds its own message to the parent row.
                        String errorMsg = ResManager.loadKDString("本模板 行政组织类型[%1$s]的上级行政组织类型只能为 %2$s，请修改;",
                                "FastchgImportValidateHelper_13", "odc-homs-business");
                        if (AdminOrgType.COMPANY.getId() == orgtypeStdId
                                && !OrgBatchCheckConstants.LEVEL4_LOWER_COMPANY.contains(childStdId)) {
                            Map<String, String> adminOrgTypeNameMap = OrgBatchBillCheckHelper
                                    .queryAdminOrgTypeNameMap(dataEntity.getLong("org.id"));
                            errorMsg = String.format(Locale.ROOT, errorMsg, orgTypeName,
                                    adminOrgTypeNameMap.get("level4_lower_company"));
                            recordErrorMsgInMap(rowIndex, errorMsg);
                        } else if (AdminOrgType.DEPARTMENT.getId() == orgtypeStdId
                                && !OrgBatchCheckConstants.LEVEL4_LOWER_DEPT.contains(childStdId)) {
                            Map<String, String> adminOrgTypeNameMap = OrgBatchBillCheckHelper
                                    .queryAdminOrgTypeNameMap(dataEntity.getLong("org.id"));
                            errorMsg = String.format(Locale.ROOT, errorMsg, orgTypeName,
                                    adminOrgTypeNameMap.get("level4_lower_dept"));
                            recordErrorMsgInMap(rowIndex, errorMsg);
                        }

                    }
                }

            }

        }
    }


    /**
     * For each effective-date group, loads the stored versions whose parent is one of the rows'
     * orgs and that end on or after bsed. For company or department rows, counts the child
     * versions whose standard type is not allowed. It then reports one period per row, from the
     * first violation's start (moved forward to bsed) to the last violation's end.
     */
    private void EffectiveChildLevel4ModelCheck() {
        for (Map.Entry<Date, List<ExtendedDataEntity>> entry : bsedMap.entrySet()) {
            Date bsed = entry.getKey();
            List<ExtendedDataEntity> list = entry.getValue();
            // 以本次导入组织为上级查询下级组织
            List<Long> parentBoids = list.stream()
                .map((extendedDataEntity) -> extendedDataEntity.getDataEntity().getLong("boid"))
                .distinct().collect(Collectors.toList());
            // The filter uses the rows' boids as parentorg values, and queryAdminorgtypestd keys
            // its results by parentorg.id, which is matched with the row boid below.
            QFilter adminFilter = new QFilter("parentorg", QCP.in, parentBoids);

            // 本次导入组织在该生效日期后的下级组织
            List<OrgBatchCheckDto> effectiveChildOrgsInDB = queryAdminorgtypestd(bsed, adminFilter);
            if (effectiveChildOrgsInDB.isEmpty()) {
                continue;
            }

            // k:上级组织id, v:多版本下级组织数据
            Map<Long, List<OrgBatchCheckDto>> effectiveChildOrgsMap = effectiveChildOrgsInDB.stream()
                    .collect(Collectors.groupingBy(OrgBatchCheckDto::getParentOrgBoId));

            list.forEach((extendedDataEntity) -> {
                DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                long boid = dataEntity.getLong("boid");
                DynamicObject adminorgtype = dataEntity.getDynamicObject("adminorgtype");
                if (adminorgtype == null) {
                    return;
                }
                long orgtypeStdId = adminorgtype.getLong("adminorgtypestd.id");
                String orgTypeName = adminorgtype.getString("name");

                if (!effectiveChildOrgsMap.containsKey(boid)) {
                    return;
                }

                // Sorting by end date makes the last violation the one that ends latest, so
                // endDate finishes as the latest end.
                List<OrgBatchCheckDto> orgBatchCheckDtos = effectiveChildOrgsMap.get(boid).stream()
                        .sorted(Comparator.comparing(OrgBatchCheckDto::getOrgBsled)).collect(Collectors.toList());
                // endDate starts as now, but whenever times is above 0 it holds a violation's end.
                Date endDate = new Date();
                Date start = bsed;

                // 记录不符合规则的数量
                int times = 0;
                for (OrgBatchCheckDto dto : orgBatchCheckDtos) {
                    Long childOrgTypeStdId = dto.getOrgTypeStdId();

                    if (((AdminOrgType.DEPARTMENT.getId() == orgtypeStdId
                            && !OrgBatchCheckConstants.LEVEL4_LOWER_DEPT.contains(childOrgTypeStdId))
                                    || (AdminOrgType.COMPANY.getId() == orgtypeStdId
                                            && !OrgBatchCheckConstants.LEVEL4_LOWER_COMPANY.contains(childOrgTypeStdId)))) {
                        // 明细行不符合规则
                        endDate = dto.getOrgBsled();
                        // Only the first violation sets the start. Example: violations ending at
                        // E1 and then E2, the first one starting before bsed, give the period bsed
                        // to E2.
                        if (times == 0) {
                            start = dto.getOrgBsed().after(bsed) ? dto.getOrgBsed() : bsed;
                        }
                        times++;
                    }
                }

                if (times == 0) {
                    return;
                }

                String errorMsg = ResManager.loadKDString(
                        "行政组织类型[%1$s]的下级行政组织类型只能为%2$s，在[%3$s至%4$s]期间不满足规则，请修改;",
                        "FastchgImportValidateHelper_58", "odc-homs-business");
                Map<String, String> adminOrgTypeNameMap = OrgBatchBillCheckHelper
                        .queryAdminOrgTypeNameMap(dataEntity.getLong("org.id"));
                if (AdminOrgType.DEPARTMENT.getId() == orgtypeStdId) {
                    errorMsg = String.format(Locale.ROOT, errorMsg, orgTypeName,
                            adminOrgTypeNameMap.get("level4_lower_dept"),
                            HRDateTimeUtils.format(start, YYYY_MM_DD),
                            HRDateTimeUtils.format(endDate, YYYY_MM_DD));
                } else {
                    errorMsg = String.format(Locale.ROOT, errorMsg, orgTypeName,
                            adminOrgTypeNameMap.get("level4_lower_company"),
                            HRDateTimeUtils.format(start, YYYY_MM_DD),
                            HRDateTimeUtils.format(endDate, YYYY_MM_DD));
                }
                recordErrorMsgInMap(extendedDataEntity.getDataEntityIndex(), errorMsg);
            });
        }
    }


    /**
     * 本次导入组织的在途单据的上级组织校验-本次导入数据
     */
    private void OntheWayParentLevel4ModelCheck(ExtendedDataEntity[] dataEntities, Map<Long, Long> orgTypeStdIdMap) {

        // 维度:在途单据中上级组织类型，对应关联相同组织的导入行组织
        Map<Long, OrgBatchCheckDto> onthewayBillLMap = checkDtoList.stream().collect(Collectors.toMap(dto1 -> dto1.getOrgBoId(),
                Function.identity(), (oldV, newV) -> newV));

        // 上级组织可能引用本次导入的组织
        Map<Long, DynamicObject> entitiesMap = Arrays.stream(dataEntities)
                .map(ex -> ex.getDataEntity()).collect(Collectors.toMap(dy -> dy.getLong("id"), Function.identity()));


        // For group and company rows, checks the parent's standard type against LEVEL4_ABOVE_GROUP
        // or LEVEL4_ABOVE_COMPANY twice. The first check uses the parent's in-flight version,
        // found by parent boid. The second uses the parent as a row in this file, found by
        // matching the row's parentorg.id with a row id. entitiesMap is built by toMap without a
        // merge function, so two rows with the same id make it throw IllegalStateException.
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            int rowIndex = extendedDataEntity.getDataEntityIndex();
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();

            DynamicObject adminorgtype = dataEntity.getDynamicObject("adminorgtype");

            // Rows without a parent or without an org type are skipped.
            if (dataEntity.getDynamicObject("parentorg") == null || adminorgtype == null) {
                continue;
            }

            long parentorgboid = dataEntity.getLong("parentorg.boid");
            long parentorgid = dataEntity.getLong("parentorg.id");

            long orgtypeStdId = adminorgtype.getLong("adminorgtypestd.id");
            String orgTypeName = adminorgtype.getString("name");

            // 上级组织存在于在途单据中
            if (onthewayBillLMap.containsKey(parentorgboid)) {
                OrgBatchCheckDto dto = onthewayBillLMap.get(parentorgboid);
                // A parent type with no standard id in orgTypeStdIdMap is not checked.
                Long parentStdId = orgTypeStdIdMap.get(dto.getOrgTypeId());
                if (!Objects.isNull(parentStdId)) {
                    String errorMsg = ResManager.loadKDString("行政组织类型[%1$s]的上级行政组织类型只能为 %2$s，目前有在途单[%3$s]不满足，请修改;",
                            "FastchgImportValidateHelper_12", "odc-homs-business");
                    if (AdminOrgType.GROUP.getId() == orgtypeStdId && !OrgBatchCheckConstants.LEVEL4_ABOVE_GROUP.contains(parentStdId)) {
                        Map<String, String> adminOrgTypeNameMap = OrgBatchBillCheckHelper.queryAdminOrgTypeNameMap(dataEntity.getLong("org.id"));
                        errorMsg = String.format(Locale.ROOT, errorMsg, orgTypeName,
                                adminOrgTypeNameMap.get("level4_above_group"), dto.getBillNo());
                        recordErrorMsgInMap(rowIndex, errorMsg);
                    } else if (AdminOrgType.COMPANY.getId() == orgtypeStdId && !OrgBatchCheckConstants.LEVEL4_ABOVE_COMPANY.contains(parentStdId)) {
                        Map<String, String> adminOrgTypeNameMap = OrgBatchBillCheckHelper.queryAdminOrgTypeNameMap(dataEntity.getLong("org.id"));
                        errorMsg = String.format(Locale.ROOT, errorMsg, orgTypeName,
                                adminOrgTypeNameMap.get("level4_above_company"), dto.getBillNo());
                        recordErrorMsgInMap(rowIndex, errorMsg);
                    }
                }
            }

            // 上级组织可能是本次导入的组织
            if (entitiesMap.containsKey(parentorgid)) {
                // If the parent row's type has no standard id, the rest of this row's check is
                // skipped.
                DynamicObject parentEntity = entitiesMap.get(parentorgid);
                Long parentStdId = orgTypeStdIdMap.get(parentEntity.getLong("adminorgtype.id"));
                if (Objects.isNull(parentStdId)) {
                    continue;
                }

                String errorMsg = ResManager.loadKDString("本模板 行政组织类型[%1$s]的上级行政组织类型只能为 %2$s，请修改;",
                        "FastchgImportValidateHelper_13", "odc-homs-business");
                if (AdminOrgType.GROUP.getId() == orgtypeStdId && !OrgBatchCheckConstants.LEVEL4_ABOVE_GROUP.contains(parentStdId)) {
                    Map<String, String> adminOrgTypeNameMap = OrgBatchBillCheckHelper.queryAdminOrgTypeNameMap(dataEntity.getLong("org.id"));
                    errorMsg = String.format(Locale.ROOT, errorMsg, orgTypeName, adminOrgTypeNameMap.get("level4_above_group"));
                    recordErrorMsgInMap(rowIndex, errorMsg);
                } else if (AdminOrgType.COMPANY.getId() == orgtypeStdId && !OrgBatchCheckConstants.LEVEL4_ABOVE_COMPANY.contains(parentStdId)) {
                    Map<String, String> adminOrgTypeNameMap = OrgBatchBillCheckHelper.queryAdminOrgTypeNameMap(dataEntity.getLong("org.id"));
                    errorMsg = String.format(Locale.ROOT, errorMsg, orgTypeName, adminOrgTypeNameMap.get("level4_above_company"));
                    recordErrorMsgInMap(rowIndex, errorMsg);
                }
            }
        }
    }

    /**
     * For each effective-date group, loads the stored versions of the rows' parents (by boid) that
     * end on or after bsed. For group or company rows, counts the parent versions whose standard
     * type is not allowed, and reports one period built as in EffectiveChildLevel4ModelCheck.
     */
    private void EffectiveParentLevel4ModelCheck() {
        for (Map.Entry<Date, List<ExtendedDataEntity>> entry : bsedMap.entrySet()) {
            Date bsed = entry.getKey();
            List<ExtendedDataEntity> list = entry.getValue();
            List<Long> parentBoids = list.stream().map((extendedDataEntity) -> extendedDataEntity.getDataEntity().getLong("parentorg.boid"))
                    .distinct().collect(Collectors.toList());
            QFilter adminFilter = new QFilter("boid", QCP.in, parentBoids);

            List<OrgBatchCheckDto> effectiveParentInDBs = queryAdminorgtypestd(bsed, adminFilter);

            Map<Long, List<OrgBatchCheckDto>> adminorgtypestdMap = effectiveParentInDBs
                    .stream().collect(Collectors.groupingBy(OrgBatchCheckDto::getOrgBoId));

            list.forEach((extendedDataEntity) -> {
                DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                long parentorgboid = dataEntity.getLong("parentorg.boid");
                DynamicObject adminorgtype = dataEntity.getDynamicObject("adminorgtype");
                // A parentorg.boid of 0 means the row has no parent to check.
                if (parentorgboid == 0 || adminorgtype == null) {
                    return;
                }
                long orgtypeStdId = adminorgtype.getLong("adminorgtypestd.id");
                String orgTypeName = adminorgtype.getLocaleString("name").getLocaleValue();

                if (!adminorgtypestdMap.containsKey(parentorgboid)) {
                    return;
                }

                List<OrgBatchCheckDto> orgBatchCheckDtos = adminorgtypestdMap.get(parentorgboid).stream()
                    .sorted(Comparator.comparing(OrgBatchCheckDto::getOrgBsled)).collect(Collectors.toList());
                Date endDate = new Date();
                Date start = bsed;

                // 记录不符合规则的数量
                int times = 0;
                int rowIndex = extendedDataEntity.getDataEntityIndex();
                for (OrgBatchCheckDto dto : orgBatchCheckDtos) {
                    Long parentOrgTypeStdId = dto.getOrgTypeStdId();

                    if (((AdminOrgType.GROUP.getId() == orgtypeStdId
                        && !OrgBatchCheckConstants.LEVEL4_ABOVE_GROUP.contains(parentOrgTypeStdId))
                        || (AdminOrgType.COMPANY.getId() == orgtypeStdId
                        && !OrgBatchCheckConstants.LEVEL4_ABOVE_COMPANY.contains(parentOrgTypeStdId)))) {
                        // 明细行不符合规则
                        endDate = dto.getOrgBsled();
                        if (times == 0) {
                            // Same period rule as the child check: the first violation fixes the
                            // start, moved forward to bsed, and the last one in end-date order
                            // fixes the end.
                            start = dto.getOrgBsed().after(bsed) ? dto.getOrgBsed() : bsed;
                        }
                        times++;
                    }
                }

                if (times == 0) {
                    return;
                }

                String errorMsg = ResManager.loadKDString(
                    "行政组织类型[%1$s]的上级行政组织类型只能为%2$s，在[%3$s至%4$s]期间不满足规则，请修改;",
                    "FastchgImportValidateHelper_11", "odc-homs-business");

                // The allowed-type names are loaded for each offending row, using the row's
                // business unit.
                Map<String, String> adminOrgTypeNameMap = OrgBatchBillCheckHelper.queryAdminOrgTypeNameMap(dataEntity.getLong("org.id"));
                if (AdminOrgType.GROUP.getId() == orgtypeStdId) {
                    errorMsg = String.format(Locale.ROOT, errorMsg, orgTypeName, adminOrgTypeNameMap.get("level4_above_group"), HRDateTimeUtils.format(start, YYYY_MM_DD),
                        HRDateTimeUtils.format(endDate, YYYY_MM_DD));
                } else {
                    errorMsg = String.format(Locale.ROOT, errorMsg, orgTypeName, adminOrgTypeNameMap.get("level4_above_company"), HRDateTimeUtils.format(start, YYYY_MM_DD),
                        HRDateTimeUtils.format(endDate, YYYY_MM_DD));
                }
                recordErrorMsgInMap(rowIndex, errorMsg);
            });
        }
    }

    /**
     * Adds datastatus 1 or 2, enable 1, initstatus 2 and bsled on or after bsed to the passed
     * filter, which changes that filter object; both callers build a new one per group. Each
     * result keeps the type, standard type, boid, parent and validity period, with parentorg.id
     * stored as the parent boid.
     */
    private List<OrgBatchCheckDto> queryAdminorgtypestd(Date bsed, QFilter adminFilter) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_adminorgdetail");

        adminFilter.and(new QFilter("datastatus", QCP.in, new String[] { "1", "2" }));
        adminFilter.and(new QFilter("enable", QCP.equals, "1"));
        adminFilter.and(new QFilter("initstatus", QCP.equals, "2"));
        adminFilter.and(new QFilter("bsled", QCP.large_equals, bsed));
        DynamicObject[] dynamicObjects = helper.queryOriginalArray(
            "adminorgtype.id, adminorgtype.adminorgtypestd.id, boid, id, bsed, bsled, parentorg.id",
            adminFilter.toArray());

        List<OrgBatchCheckDto> list = new ArrayList<>(dynamicObjects.length);
        for (DynamicObject dy : dynamicObjects) {
            OrgBatchCheckDto dto = new OrgBatchCheckDto();
            dto.setOrgTypeStdId(dy.getLong("adminorgtype.adminorgtypestd.id"));
            dto.setOrgTypeId(dy.getLong("adminorgtype.id"));
            dto.setOrgBoId(dy.getLong("boid"));
            dto.setParentOrgBoId(dy.getLong("parentorg.id"));
            dto.setOrgBsed(dy.getDate("bsed"));
            dto.setOrgBsled(dy.getDate("bsled"));
            list.add(dto);
        }
        return list;
    }

    /**
     * 校验变动场景、变动原因、排序号及法人主体
     */
    public void checkBasedataInBU(DynamicObject dataEntity, int rowIndex, String operateKey) {
        // 可用的变动类型: 调整上级、变更信息
        List<Long> usableChangeTypes = new ArrayList<Long>() {{
            add(1020L);
            add(1030L);
        }};

        // Scene rules depend on the operation. confirmchangenoaudit needs a scene whose change
        // type is 1020 or 1030 and rejects scene id 1070, while save needs change type 1010. A
        // scene missing from changesceneMap skips the type test. The reason, index range and legal
        // entity are then checked for every operation.
        Long changescene = dataEntity.getLong("changescene.id");
        String changesceneName = dataEntity.getDynamicObject("changescene") == null ? "" : dataEntity.getDynamicObject("changescene").getLocaleString("name").getLocaleValue();
        if ("confirmchangenoaudit".equals(operateKey)) {
            if (changesceneMap.containsKey(changescene)) {
                Long orgchangetype = changesceneMap.get(changescene).getLong("orgchangetype.id");
                if (!usableChangeTypes.contains(orgchangetype)) {
                    recordErrorMsgInMap(
                        rowIndex,
                        String.format(Locale.ROOT, ResManager.loadKDString(
                            "需填写变动类型为[调整上级][变更信息]的变动场景，请修改;"
                            , "FastchgImportValidateHelper_15", "odc-homs-business"
                        )));
                }
            }

            // 变动场景不能填写组织启用下的变动场景；
            if (changescene == 1070L) {
                // Compares the scene id itself, not its change type.
                recordErrorMsgInMap(
                    rowIndex,
                    String.format(Locale.ROOT, ResManager.loadKDString(
                        "变动场景不能填写[组织启用]"
                        , "FastchgImportValidateHelper_16", "odc-homs-business"
                    )));
            }
        } else if ("save".equals(operateKey)) {
            if (changesceneMap.containsKey(changescene)) {
                long orgchangetype = changesceneMap.get(changescene).getLong("orgchangetype.id");
                if (orgchangetype != 1010L) {
                    recordErrorMsgInMap(
                        rowIndex,
                        String.format(Locale.ROOT, ResManager.loadKDString(
                            "需填写变动类型为[新增组织]的变动场景，请修改;"
                            , "FastchgImportValidateHelper_44", "odc-homs-business"
                        )));
                }
            }
        }

        // 变动原因需为变动场景关联的变动原因
        long changereason = dataEntity.getLong("changereason.id");
        // The reason must be one of the scene's linked reasons, read from fbasedataid.id. An empty
        // reason or an unknown scene skips this test.
        if (changereason != 0 && changesceneMap.containsKey(changescene)) {
            DynamicObjectCollection relativeChangereasons = changesceneMap.get(changescene).getDynamicObjectCollection("changereason");
            List<Long> relativeChangereasonIds = relativeChangereasons.stream()
                .map((dy) -> dy.getLong("fbasedataid.id")).distinct().collect(Collectors.toList());
            if (!relativeChangereasonIds.contains(changereason)) {
                recordErrorMsgInMap(
                    rowIndex,
                    String.format(Locale.ROOT, ResManager.loadKDString(
                        "需填写变动场景为[%s]关联的的变动原因，请修改;"
                        , "FastchgImportValidateHelper_18", "odc-homs-business"
                    ), changesceneName));
            }
        }

        // 排序号范围校验 1-99999;
        int index = dataEntity.getInt("index");
        // confirmchangenoaudit requires 1-99999. save also accepts 0, which setIndex replaces on
        // operations other than confirmchangenoaudit.
        if (operateKey.equals("confirmchangenoaudit") && (index > 99999 || index < 1 )) {
            recordErrorMsgInMap(
                rowIndex,
                String.format(Locale.ROOT, ResManager.loadKDString(
                    "排序号只能填写1-99999之间的整数"
                    , "FastchgImportValidateHelper_19", "odc-homs-business"
                ), changesceneName));
        } else if (operateKey.equals("save") && (index < 0 || index > 99999 )){
            recordErrorMsgInMap(
                rowIndex,
                String.format(Locale.ROOT, ResManager.loadKDString(
                    "排序号只能填写1-99999之间的整数"
                    , "FastchgImportValidateHelper_19", "odc-homs-business"
                ), changesceneName));
        }

        // 法人主体需存在且已启用
        long corporateorg = dataEntity.getLong("corporateorg.id");
        // An empty legal entity (id 0) is not checked.
        if (corporateorg != 0 && !lawentityMap.containsKey(corporateorg)) {
            String corporateorgName = dataEntity.getLocaleString("corporateorg.name").getLocaleValue();
            recordErrorMsgInMap(rowIndex, String.format(Locale.ROOT, ResManager.loadKDString(
                "%s 不存在或已禁用，请修改;"
                , "FastchgImportValidateHelper_33", "odc-homs-business"
            ), corporateorgName));
        }

    }


    /**
     * 校验生效日期不能早于调整内容当前版本的生效日期
     * @param orgbaseinfoBsedMap kv:boid, 组织基本信息
     */
    public void checkEffdt(ExtendedDataEntity[] dataEntities, Map<Long, DynamicObject> orgbaseinfoBsedMap) {
        // Loads the current group, company and department extension records for the rows' boids.
        // Then, per row and by standard org type, reports a changed field whose row bsed falls
        // before the stored record's bsed. Group rows compare vision, mission, company type and
        // industry; company rows compare company type and industry; department rows compare
        // department type. Base info from orgbaseinfoBsedMap is compared for every row that has an
        // org type.
        List<Long> boids = Arrays.stream(dataEntities).map(dy -> dy.getDataEntity().getLong("boid"))
            .distinct().collect(Collectors.toList());
        // 集团愿景， 集团使命
        Map<Long, DynamicObject> adminorgGroupMap = getAdminorgOtherInfos("haos_adminorggroup", boids, "groupmission, groupvision");
        // 行业，公司类型
        Map<Long, DynamicObject> adminorgcompanyMap = getAdminorgOtherInfos("haos_adminorgcompany", boids, "industrytype.id, companytype.id");
        // 部门类型
        Map<Long, DynamicObject> adminorgdepartmentMap = getAdminorgOtherInfos("haos_adminorgdepartment", boids, "departmenttype");
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject target = extendedDataEntity.getDataEntity();
            int rowIndex = extendedDataEntity.getDataEntityIndex();

            DynamicObject adminorgtype = target.getDynamicObject("adminorgtype");

            if (adminorgtype == null) {
                continue;
            }
            Long orgtypeStdId = adminorgtype.getLong("adminorgtypestd.id");
            long boid = target.getLong("boid");
            Date bsed = target.getDate("bsed");
            // Group rows also read company type and industry from the company extension record.
            DynamicObject originalCompany = adminorgcompanyMap.get(boid);

            // 按组织类型就行归类，目前只校验集团、公司、部门
            if (orgtypeStdId == AdminOrgType.GROUP.getId()) {
                DynamicObject originalGroup = adminorgGroupMap.get(boid);
                compareILocaleString(target, "groupvision", originalGroup, bsed, rowIndex);
                compareILocaleString(target, "groupmission", originalGroup, bsed, rowIndex);
                compareBaseInfo(target, "companytype.id", originalCompany, bsed, rowIndex);
                compareBaseInfo(target, "industrytype.id", originalCompany, bsed, rowIndex);
            } else if (orgtypeStdId == AdminOrgType.COMPANY.getId()) {
                compareBaseInfo(target, "companytype.id", originalCompany, bsed, rowIndex);
                compareBaseInfo(target, "industrytype.id", originalCompany, bsed, rowIndex);
            } else if (orgtypeStdId == AdminOrgType.DEPARTMENT.getId()) {
                DynamicObject originalDepartmenttype = adminorgdepartmentMap.get(boid);
                compareBaseInfo(target, "departmenttype.id", originalDepartmenttype, bsed, rowIndex);
            }

            // A boid missing from orgbaseinfoBsedMap gives null, and both compare helpers then
            // report nothing.
            compareOrgBaseInfo(target, orgbaseinfoBsedMap.get(boid), bsed, rowIndex);
        }
    }

    /**
     * Walks the shared field lists and reports once per changed field, so one row can get the same
     * message several times.
     */
    private void compareOrgBaseInfo(DynamicObject target, DynamicObject original, Date bsed, int rowIndex) {
        for (String iLocaleString : iLocaleStrings) {
            compareILocaleString(target, iLocaleString, original, bsed, rowIndex);
        }
        for (String basedata : basedatas) {
            compareBaseInfo(target, basedata, original, bsed, rowIndex);
        }
    }


    private void compareBaseInfo(DynamicObject target, String propertyname, DynamicObject original, Date bsed, int rowIndex) {
        // Reports when the row's id differs from the stored one and bsed is before the stored
        // record's bsed. A null stored record means there is nothing to compare.
        long companytype = target.getLong(propertyname);
        if (original != null && companytype != original.getLong(propertyname)
            && bsed.before(original.getDate("bsed"))) {
            recordErrorMsgInMap(rowIndex, String.format(Locale.ROOT, ResManager.loadKDString(
                "组织调整生效日期不能早于调整内容当前生效日期%s, 请修改;"
                , "FastchgImportValidateHelper_38", "odc-homs-business"
            ), HRDateTimeUtils.format(original.getDate("bsed"), YYYY_MM_DD)));
        }
    }

    private void compareILocaleString(DynamicObject target, String propertyname, DynamicObject original, Date bsed, int rowIndex) {
        if (original == null) {
            return;
        }
        ILocaleString iLocaleString = target.getLocaleString(propertyname);
        iLocaleString.forEach((localeid, value) -> {
            if ("GLang".equals(localeid)) {
                return;
            }
            // A stored value that is a plain String is not multilingual, so the comparison is
            // skipped and the property name is logged.
            if (original.get(propertyname) instanceof String){
                LOG.info("property is" + propertyname);
                return;
            }
            String origGroupvision = original.getLocaleString(propertyname).get(localeid);
            // Unlike compareBaseInfo, an empty row value never counts as a change, so clearing a
            // language value passes here.
            if (StringUtils.isEmpty(value) && StringUtils.isEmpty(origGroupvision)) {
                return;
            }
            if (!StringUtils.isEmpty(value) && !value.equals(origGroupvision)
                && bsed.before(original.getDate("bsed"))) {
                recordErrorMsgInMap(
                    rowIndex,
                    String.format(Locale.ROOT, ResManager.loadKDString(
                        "组织调整生效日期不能早于调整内容当前生效日期%s, 请修改;"
                        , "FastchgImportValidateHelper_38", "odc-homs-business"
                    ), HRDateTimeUtils.format(original.getDate("bsed"), YYYY_MM_DD)));
            }

        });
    }

    /**
     * Selects the current, enabled versions with datastatus 1 and initstatus 2 whose adminorg is
     * in boids, keyed by adminorg.boid. When several versions match one boid, the later one wins.
     */
    private Map<Long, DynamicObject> getAdminorgOtherInfos(String entityName, List<Long> boids, String selectSql) {
        QFilter orgIdFilter = new QFilter("adminorg", QCP.in, boids);
        QFilter dataStatusfilter = new QFilter("datastatus", QCP.equals, "1");
        QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
        QFilter iscurrentversionFilter = new QFilter("iscurrentversion", QCP.equals, "1");
        QFilter initstatusFilter = new QFilter("initstatus", QCP.equals, "2");
        QFilter[] filters = {orgIdFilter, dataStatusfilter, enableFilter, iscurrentversionFilter, initstatusFilter};
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityName);
        // The prefix always adds adminorg.boid, used as the key, and bsed, which the compare
        // helpers read.
        DynamicObject[] dynamicObjects = helper.queryOriginalArray("adminorg.boid, bsed," + selectSql, filters);
        return Arrays.stream(dynamicObjects).collect(Collectors.toMap(dy -> dy.getLong("adminorg.boid"), Function.identity(), (oldV, newV) -> newV));

    }

    /**
     * Returns the live map itself, holding every message this instance has recorded so far.
     */
    public Map<Integer, List<String>> getErrorMap() {
        return errorMap;
    }

    /**
     * 行政组织、生效日期、变动场景为必填项
     */
    public void checkMustInput(int rowIndex, DynamicObject dataEntity, String operateKey) {
        // Does nothing for save. Otherwise joins the labels of an empty number, bsed and scene
        // with 、 into one message, the same way checkNUll builds its list.
        if ("save".equals(operateKey)) {
            return;
        }

        // 行政组织、生效日期、变动场景为必填项
        DataEntityPropertyCollection properties = dataEntity.getDataEntityType().getProperties();
        StringBuilder errroStr = new StringBuilder();
        String number = dataEntity.getString("number");
        if (StringUtils.isEmpty(number)) {
            errroStr.append(properties.get("number").getDisplayName().getLocaleValue())
                .append("、");
        }

        if (dataEntity.getDate("bsed") == null) {
            errroStr.append(properties.get("bsed").getDisplayName().getLocaleValue())
                .append("、");
        }

        if (dataEntity.getDynamicObject("changescene") == null) {
            errroStr.append(properties.get("changescene").getDisplayName().getLocaleValue())
                .append("、");
        }

        if (errroStr.length() == 0) {
            return;
        }

        StringBuilder replaceError = errroStr.deleteCharAt(errroStr.length() - 1);
        recordErrorMsgInMap(rowIndex, String.format(Locale.ROOT, ResManager.loadKDString(
                "有必填项未填写：%s, 请修改;"
                , "FastchgImportValidateHelper_43", "odc-homs-business"), replaceError));
    }

    /**
     * 校验组织是不是自身有权限的组织，以及生效日期
     */
    public void checkOrgAndBsed(DynamicObject dataEntity, int rowIndex) {
        // 校验组织是不是自身有权限的组织
        long buid = dataEntity.getLong("org.id");
        // An empty business unit (id 0) is not reported here.
        if (buid != 0 && !buids.contains(buid)) {
            recordErrorMsgInMap(rowIndex, String.format(Locale.ROOT, ResManager.loadKDString(
                "您无权限在组织体系管理组织[%s]下新增组织;"
                , "FastchgImportValidateHelper_45", "odc-homs-business"), dataEntity.getLocaleString("org.name").getLocaleValue()));
        }

        // bsed is compared with the current moment, so any value later than now is reported.
        Date bsed = dataEntity.getDate("bsed");
        // 成立日期不能晚于当前日期校验
        if (bsed != null && bsed.after(new Date())) {
            recordErrorMsgInMap(rowIndex, ResManager.loadKDString(
                "成立日期不能晚于当前日期;"
                , "FastchgImportValidateHelper_50", "odc-homs-business"
            ));
        }
    }

    /**
     * 对在新增时没有填写组织编码的，按照编码规则赋值编码
     * 校验组织编码重复，在在途单据是否已经占用，在新增的组织中是否重复
     */
    public void checkNewImportOrgNumber() {
        // Holds only numbers typed in the file, across all date groups. Generated numbers are
        // checked inside setOrgNumber and are never added here.
        List<String> allNumbers = Lists.newArrayListWithExpectedSize(16);

        // k:单据引用的组织编码, v:单据编号
        Map<String, String> onthewayMap = checkDtoList.stream()
            .collect(Collectors.toMap((dto) -> dto.getNumber(), (dto) -> dto.getBillNo(), (oldValue, newValue) -> newValue));

        // Works per effective-date group. Typed numbers are compared with stored orgs that have
        // the same number at that date, and rows without a number are sent to setOrgNumber.
        // allNumbers keeps growing across groups, so a later group's query also covers earlier
        // groups' numbers, but only the current group's rows are reported.
        bsedMap.forEach((bsed, list) -> {
            List<DynamicObject> adminogrDys = new ArrayList<>(list.size());
            Map<Long, DynamicObject> orgDyMap = new HashMap<>(list.size());
            for(ExtendedDataEntity extendedDataEntity : list) {
                DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                String number1 = dataEntity.getString("number");
                if (HRStringUtils.isNotEmpty(number1)) {
                    allNumbers.add(number1);
                    continue;
                }

                // The hr object built from the row is what the code rule service numbers. orgDyMap
                // holds the row under its id so that setOrgNumber can write the number back.
                adminogrDys.add(AdminOrgBatchChgHelper.getAdminorgHrDy(dataEntity));
                orgDyMap.put(dataEntity.getLong("id"), dataEntity);
            }

            DynamicObject[] dysInDB = AdOrgRepository.getOrgDyArrByNumbers(allNumbers, bsed);
            // k:编码, v:数据库中已存在的相同编码组织
            Map<String, List<DynamicObject>> repeatMap = Arrays.stream(dysInDB)
                    .collect(Collectors.groupingBy(dy -> dy.getString("number")));
            list.forEach(ex -> {
                DynamicObject dataEntity = ex.getDataEntity();
                String number = dataEntity.getString("number");
                if (HRStringUtils.isNotEmpty(number) && repeatMap.containsKey(number)) {
                    // 相同编码的多个版本数据
                    List<DynamicObject> dynamicObjects = repeatMap.get(number);

                    List<DynamicObject> repeatList = dynamicObjects.stream()
                        .sorted(Comparator.comparing(dy -> dy.getDate("bsled"))).collect(Collectors.toList());
                    // Same period rule as validateLocaleName: the start comes from the version
                    // that ends first, moved forward to bsed, and the end is the latest end.
                    Date orgBsed = repeatList.get(0).getDate("bsed");
                    Date start = orgBsed.after(bsed) ? orgBsed : bsed;
                    Date end = repeatList.get(repeatList.size() - 1).getDate("bsled");

                    recordErrorMsgInMap(ex.getDataEntityIndex(),
                        String.format(Locale.ROOT, ResManager.loadKDString("在[%1$s至%2$s]期间，有相同行政组织编码存在，请修改;", "FastchgImportValidateHelper_47",
                            "odc-homs-business"), HRDateTimeUtils.format(start, YYYY_MM_DD),
                            HRDateTimeUtils.format(end, YYYY_MM_DD)));
                }
            });

            // 在新增时没有填写组织编码的，按照编码规则赋值编码
            if (!CollectionUtils.isEmpty(adminogrDys)) {
                setOrgNumber(adminogrDys, onthewayMap, allNumbers, orgDyMap, bsed);
            }
        });

        // 相同组织编码存在报错
        List<String> duplicateNumbers = allNumbers.stream()
                .collect(Collectors.toMap(nu -> nu, nu -> 1, (aa, bb) -> (aa + bb))).entrySet().stream()
                .filter(entry -> entry.getValue() > 1).map(entry -> entry.getKey()).collect(Collectors.toList());

        // 不允许与系统服务云-基础服务-组织管理-行政组织/业务单元下的组织编码重复
        Set<String> bosNumbers = OrgBatchBillCheckHelper.queryBosOrgNumberSet(null,
                new HashSet<>(allNumbers));

        // 统一制作模板报错
        for(ExtendedDataEntity ex : dataEntities) {
            // After all groups, each row that now has a number is checked against repeats in
            // allNumbers, in-flight bill numbers, platform org numbers found for allNumbers, and
            // the separator rule. Example: typed numbers A, B, A make A a repeat, so both A rows
            // are reported. Rows still without a number are skipped.
            String number = ex.getDataEntity().getString("number");
            if (HRStringUtils.isEmpty(number)) {
                continue;
            }

            if (duplicateNumbers != null && !duplicateNumbers.isEmpty() && duplicateNumbers.contains(number)) {
                recordErrorMsgInMap(ex.getDataEntityIndex(),
                        String.format(Locale.ROOT, ResManager.loadKDString("行政组织编码[%s]在本模板已存在，请修改;"
                                , "FastchgImportValidateHelper_48",
                                "odc-homs-business"), number));
            }

            // Reports the bill that holds the number; when several bills do, the map keeps the
            // last one.
            if (onthewayMap != null && !onthewayMap.isEmpty() && onthewayMap.containsKey(number)) {
                recordErrorMsgInMap(ex.getDataEntityIndex(),
                        String.format(Locale.ROOT, ResManager.loadKDString(
                                "行政组织编码已存在在途单据[%s]中，请修改;", "FastchgImportValidateHelper_49",
                                "odc-homs-business"), onthewayMap.get(number)));
            }

            if (bosNumbers != null && !bosNumbers.isEmpty() && bosNumbers.contains(number)) {
                recordErrorMsgInMap(ex.getDataEntityIndex(), String.format(Locale.ROOT, ResManager.loadKDString(
                        "行政组织编码[%s]在【系统服务云-基础服务-组织管理-行政组织/业务单元】中已存在，请修改;", "FastchgImportValidateHelper_59",
                        "odc-homs-business"), number));
            }

            // Generated numbers go through this separator check as well.
            if (number.contains("!") || number.contains("！")) {
                recordErrorMsgInMap(ex.getDataEntityIndex(),
                        ResManager.loadKDString("行政组织编码不允许有特殊的分隔符（!），请修改;",
                                "FastchgImportValidateHelper_63", "odc-homs-business"));
            }
        }
    }

    /**
     * 1.生效日期需要判断，系统服务云-基础服务-组织管理-行政组织/业务单元中，是否已包含该编码
     * 2.编码必须在组织体系管理组织内唯一
     * 3.在分配编码后，需要判断，变动单中是否有相同编码， 在已在占用中的单据需要使用其他编码（递归）
     * @param orgDyMap kv: 组织id, 组织
     */
    private void setOrgNumber(List<DynamicObject> adminogrDys, Map<String, String> onthewayMap, List<String> allNumbers,
        Map<Long, DynamicObject> orgDyMap, Date bsed) {

        // Asks the code rule service for one number per hr object, matched by list position. A
        // number is accepted and written to its row only if it is not repeated among typed and
        // newly generated numbers, not held by an in-flight bill, not in the platform org list and
        // not among the stored orgs AdOrgRepository returns for it at bsed. Otherwise the object
        // is retried in a recursive call.
        List<String> allOrgNumbers = new ArrayList<>(allNumbers.size());
        allOrgNumbers.addAll(allNumbers);

        List<String> orgNumbers = CodeRuleServiceHelper.getNumbers("haos_adminorghr", adminogrDys);
        // An empty result ends the recursion and leaves the remaining rows without a number.
        if (CollectionUtils.isEmpty(orgNumbers)) {
            return;
        }
        allOrgNumbers.addAll(orgNumbers);

        DynamicObject[] dysInDB = AdOrgRepository.getOrgDyArrByNumbers(orgNumbers, bsed);

        // k:编码, v:数据库中已存在的相同编码组织
        Map<String, List<DynamicObject>> repeatMap = Arrays.stream(dysInDB)
                .collect(Collectors.groupingBy(dy -> dy.getString("number")));

        // Example: typed [A] and generated [A, C] give allOrgNumbers [A, A, C]. The merge sums a 1
        // per occurrence, so A counts 2 and its hr object is retried, while C is accepted. Each
        // retry copies only allNumbers, not the numbers accepted in earlier rounds.
        List<DynamicObject> orgHrDys = new ArrayList<>(adminogrDys.size());
        // ['A', 'A'] -> ('A', 2)
        List<String> duplicateNumbers = allOrgNumbers
            .stream()
            .collect(Collectors.toMap(nu -> nu, nu -> 1, (aa, bb) -> (aa + bb))).entrySet().stream()
            .filter(entry -> entry.getValue() > 1)
            .map(entry -> entry.getKey())
            .collect(Collectors.toList());
        // 不允许与系统服务云-基础服务-组织管理-行政组织/业务单元下的组织编码重复
        Set<String> bosNumbers = OrgBatchBillCheckHelper.queryBosOrgNumberSet(null, new HashSet<>(orgNumbers));

        for (int i = 0; i < adminogrDys.size(); i++) {
            // Positions beyond the returned list, or positions with an empty number, are neither
            // assigned nor retried.
            if (!(orgNumbers.size() >= (i + 1)) || HRStringUtils.isEmpty(orgNumbers.get(i))) {
                continue;
            }

            String orgNumber = orgNumbers.get(i);
            if ((duplicateNumbers != null && !duplicateNumbers.isEmpty() && duplicateNumbers.contains(orgNumber))
                || (onthewayMap != null && !onthewayMap.isEmpty() && onthewayMap.containsKey(orgNumber))
                || (bosNumbers != null && !bosNumbers.isEmpty() && bosNumbers.contains(orgNumber))
                || (repeatMap != null && !repeatMap.isEmpty() && repeatMap.containsKey(orgNumber))) {
                // 编码重复时，暂存对应的hr对象，再递归调用CodeRuleServiceHelper.getNumbers重新生成编码，直到编码不重复为止
                orgHrDys.add(adminogrDys.get(i));
            } else {
                // 不重复则赋值
                Long orgId = adminogrDys.get(i).getLong("id");
                // orgDyMap is keyed by row id and looked up with the hr object's id, and the
                // number is written onto the import row.
                DynamicObject orgDy = orgDyMap.get(orgId);
                orgDy.set("number", orgNumber);
            }
        }

        if (!CollectionUtils.isEmpty(orgHrDys)) {
            setOrgNumber(orgHrDys, onthewayMap, allNumbers, orgDyMap, bsed);
        }
    }

    /**
     * 校验组织或其上下级组织是否正在执行变更
     */
    public void checkOperateTaskIng(DynamicObject dataEntity, int rowIndex, DynamicObject[] operateTaskIngArr) {

        // Walks the running operation tasks and stops at the first conflict, so a row gets at most
        // one message. A conflict is a task on the row's own org, or a task whose org is treated
        // as an ancestor or a descendant of the row's org.
        Long orgId = dataEntity.getLong("boid");
        String orgStructLongNumber = dataEntity.getString("structlongnumber");
        for (DynamicObject orgOperateTask : operateTaskIngArr) {
            // 该组织正在执行变更
            if (orgId.equals(orgOperateTask.getLong("adminorgid.id"))) {
                recordErrorMsgInMap(rowIndex,
                        ResManager.loadKDString(
                                "该组织正在执行变更，请稍后进行操作。"
                                        + "可通过【组织发展云】-【组织管理】-【组织快速维护】点击“查看组织变动异步处理结果”进行处理进度的查看。",
                                "FastOrgOperateTaskCheckServiceImpl_0", "odc-homs-business"));
                return;
            }

            // Prefix matches on structlongnumber are what this check treats as ancestor or
            // descendant relations.
            String operateTaskStructLongNumber = orgOperateTask.getString("structlongnumber");

            DynamicObject adminorg = orgOperateTask.getDynamicObject("adminorgid");
            // Reached only when the task is on another org, because a same-id task has already
            // returned above. The row's structlongnumber starting with the task's gives the
            // ancestor message; the reverse gives the descendant message.
            if (!orgId.equals(adminorg.getLong("id"))) {
                // 上级组织正在变更(处于变动的上级组织为本组织的上级)
                if (orgStructLongNumber.startsWith(operateTaskStructLongNumber)) {
                    recordErrorMsgInMap(rowIndex,
                            String.format(ResManager.loadKDString(
                                    "因上级组织[%1$s/%2$s]变更同步更新本组织的信息，该动作尚未完成，请稍后进行操作。"
                                            + "可通过【组织发展云】-【组织管理】-【组织快速维护】点击“查看组织变动异步处理结果”进行处理进度的查看。",
                                    "FastOrgOperateTaskCheckServiceImpl_1", "odc-homs-business"),
                                    adminorg.getString("name"), adminorg.getString("number")));
                    return;
                } else if (operateTaskStructLongNumber.startsWith(orgStructLongNumber)) {
                    // 本组织为待变更的组织的上级
                    recordErrorMsgInMap(rowIndex,
                            String.format(ResManager.loadKDString(
                                    "因本组织变更需要同步处理下级组织的信息，但是这些下级组织在组织[%1$s/%2$s]变更事务中尚未完成，请稍后进行操作。"
                                            + "可通过【组织发展云】-【组织管理】-【组织快速维护】点击“查看组织变动异步处理结果”进行处理进度的查看。",
                                    "FastOrgOperateTaskCheckServiceImpl_2", "odc-homs-business"),
                                    adminorg.getString("name"), adminorg.getString("number")));
                    return;

                }
            }
        }
    }

}
