/*
 * Builds the history-version rows that a batch organization-change bill writes: new versions of
 * each affected administrative org, its structure, sort code, org team, team structure,
 * cooperation relations, four-layer rows (group, company, department) and business file. Callers
 * fill the inputs through the setters, then call execute. execute loads the current database rows
 * into shared maps, runs six creator subclasses in a fixed order, and gathers every produced
 * object into one list per entity name. A final pass reshapes the rows of newly added orgs.
 * createEffectingVersionList and createInvalidVersionList then turn those lists into
 * HisVersionParamBo batches, split by whether the row's end date is the 2999 date.
 */
package kd.hr.homs.business.service.batcheffect;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.haos.business.service.adminorg.AdminOrgHisDynKey;
import kd.hr.haos.business.service.adminorg.AdminOrgHisServiceHelper;
import kd.hr.haos.business.service.adminorg.bean.OrgTeamBasicInfoBO;
import kd.hr.haos.business.service.adminorg.bean.Pair;
import kd.hr.haos.business.service.adminorg.bean.TeamCoopRelBO;
import kd.hr.haos.business.service.adminorg.businessfile.AdminOrgBusinessFileService;
import kd.hr.haos.business.service.adminorg.fourlayermodel.OrgInfoExpression;
import kd.hr.haos.business.service.adminorg.fourlayermodel.OrgTypeChangeOnly4BatchChang;
import kd.hr.haos.business.service.adminorg.teamcoop.OrgTeamCoopRelService;
import kd.hr.haos.business.service.orgteam.OrgTeamSynService;
import kd.hr.haos.business.util.LocalDateRangeUtils;
import kd.hr.haos.common.constants.masterdata.AdminOrgConstants;
import kd.hr.haos.common.constants.masterdata.AdminOrgType;
import kd.hr.haos.common.model.ChangeRootData;
import kd.hr.haos.common.util.LocalDateRange;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisEffDateCommonService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.batcheffect.bo.AdminOrgData;
import kd.hr.homs.business.service.batcheffect.bo.AdminOrgDataEntryBO;
import kd.hr.homs.business.service.batcheffect.bo.BillData;
import kd.hr.homs.business.service.batcheffect.bo.OrgTeamData;
import kd.hr.homs.business.service.batcheffect.bo.OtherData;
import kd.hr.homs.business.service.batcheffect.constant.EffectBillConstant;
import kd.hr.homs.business.service.batcheffect.fieldchange.FieldChangeHolder;
import kd.hr.homs.business.service.batcheffect.fieldchange.FieldChangeRecorder;
import kd.hr.homs.business.service.batcheffect.util.IdCreator;

/**
 * Stateful and meant for one bill. The inner creator classes are non-static, so they read this
 * instance's fields and maps directly, and some of them change those maps while they run.
 */
public class OrgHisParamCreator {
   /**
    * Orgs changed by cascade. It is read by initOTData and CascadeCreator, and it must be set
    * before execute: a null list inside Stream.of(...).flatMap(Collection::stream) throws
    * NullPointerException.
    */
   private List<AdminOrgData> cascadeOrgDataList;
   /**
    * Cascade-added orgs. Only SpecialNewCreator.create reads this list.
    */
   private List<AdminOrgData> addCascadeOrgDataList;
   /**
    * Supplies the bill type, effect dates, creator, the added/all/parent-changed boid sets, the
    * root-change data and the belong-company change recorder.
    */
   private BillData billData;
   /**
    * Accumulator keyed by DynamicObjectType name. execute fills it, splitNewAdminVersionIfNeed
    * replaces the org-detail and org-team entries, and createVersionList reads it.
    */
   private Map<String, List<DynamicObject>> entityNameVsDyList = new HashMap<>();
   /**
    * Bill entries grouped into added, disabled, info-changed and parent-changed org lists; getAll
    * returns them together.
    */
   private AdminOrgDataEntryBO entryOrgDataListBO;
   //DB
   private Map<Long, OtherData> otherDataMapLoadFromDB;
   /**
    * Org team plus team structure, keyed by the team's boid. CascadeCreator swaps the orgTeamDy
    * objects stored here for copies, and later creators read those copies.
    */
   private Map<Long, OrgTeamData> orgTeamDataMapLoadFromDB;
   /**
    * Master, structure and sort-code rows loaded for the bill's added boids, keyed by org boid.
    * NewCreator merges bill data into these objects, and split may reuse them.
    */
   private Map<Long, AdminOrgData> tempAdminOrgDataLoadFromDB;
   //四层
   private Map<Long, DynamicObject> oldGroupInfoDynMap;
   private Map<Long, DynamicObject> oldCompInfoDynMap;
   private Map<Long, DynamicObject> oldDepartmentInfoDynMap;
   /**
    * Holds the org-team number prefix computed once in the constructor.
    */
   private OrgTeamInfo orgTeamInfo = new OrgTeamInfo();
   /**
    * Records old and new admin org type per boid. ChangeCreator rebuilds four-layer rows only for
    * boids that have a holder here.
    */
   private FieldChangeRecorder<Long> adminOrgTypeChangedRecorder;
   //过期生效化启用数据的boid
   private Set<Long> enableEntryOrgIdSet;

   /**
    * Maps each added org id to the first-version vid generated by setFirstVersionThreadLocal.
    */
   private Map<Long,Long> firstVersionMap;

   /**
    * Null until getHisVersionParam has handled an org-detail batch that contains at least one
    * added org.
    */
   public Map<Long,Long> getFirstVersionMap(){
       return this.firstVersionMap;
   }
   public void setFirstVersionMap(Map<Long,Long> firstVersionMap){
       this.firstVersionMap = firstVersionMap;
   }

    /**
     * The value "1" makes ChangeCreator build cooperation changes through the open-API service
     * method.
     */
    public void setOpenApiFlag(String openApiFlag) {
        this.openApiFlag = openApiFlag;
    }

    private String openApiFlag;

    /**
     * Resolves the number prefix from the static basic-info bean once per instance; all creators
     * of this instance share it.
     */
    public OrgHisParamCreator() {
        orgTeamInfo.numberPrefix = OrgTeamSynService.getOrgTeamNumberPrefix(OrgTeamInfo.ORG_TEAM_BASIC_INFO_BO.getNumberPrefix());
   }

   //初始化组织团信息
   private void initOTData() {
       // Collects the boids of disabled, info-changed, parent-changed and cascade orgs. Orgs being
       // added are left out because NewCreator builds their teams.
       List<Long> needChangedOrgTeamIdList = Stream.of(entryOrgDataListBO.disableAdminOrgDataList,
                                                       entryOrgDataListBO.infoChangeAdminOrgDataList,
                                                       entryOrgDataListBO.parentChangeAdminOrgDataList,
                                                       cascadeOrgDataList)
                                                   .flatMap(Collection::stream)
                                                   .map(AdminOrgData::getOrgBoId)
                                                   .collect(Collectors.toList());
       //启用的不需要，因为那是新增的，新增在新增里面已经做
        DynamicObject[] orgTeamDys = QueryHelper.loadOrgTeamByOrgBoId(needChangedOrgTeamIdList);
        DynamicObject[] orgTeamStructDys = QueryHelper.loadOrgTeamStructByOrgBoId(needChangedOrgTeamIdList);

        // Structures are keyed by orgteam.id, and each team looks up its structure by its own
        // boid. A team with no matching structure gets a null structDy.
        Map<Long, DynamicObject> orgTeamIdVsStructDy = MethodHelper.toLongVsDyMap(Arrays.asList(orgTeamStructDys), "orgteam.id");
        // Duplicate team boids make toMap throw IllegalStateException, so one team row per org is
        // expected.
        orgTeamDataMapLoadFromDB = Arrays.stream(orgTeamDys)
                .map(orgTeamDy -> {
                    OrgTeamData orgTeamData = new OrgTeamData();
                    orgTeamData.orgTeamDy = orgTeamDy;
                    orgTeamData.structDy = orgTeamIdVsStructDy.get(orgTeamDy.getLong("boid"));
                    return orgTeamData;
                })
                .collect(Collectors.toMap(orgTeamData -> orgTeamData.orgTeamDy.getLong("boid"), orgTeamData -> orgTeamData));
   }

   private void initBusinessFile() {
        // Collects the boids of disabled, info-changed and parent-changed orgs; the enable set is
        // added next. This relies on the collected list accepting addAll.
        List<Long> entryAdminOrgIdList = Stream.of(entryOrgDataListBO.disableAdminOrgDataList, entryOrgDataListBO.infoChangeAdminOrgDataList, entryOrgDataListBO.parentChangeAdminOrgDataList)
                .flatMap(Collection::stream)
                .map(AdminOrgData::getOrgBoId)
                .collect(Collectors.toList());
        //将要启用的也需要查业务关系
        entryAdminOrgIdList.addAll(enableEntryOrgIdSet);
        // Each business file is wrapped in an OtherData and keyed by its adminorg.id.
        DynamicObject[] businessFileDys = QueryHelper.loadBusinessFileByOrgBoId(entryAdminOrgIdList);
        otherDataMapLoadFromDB = Arrays.stream(businessFileDys)
                .map(businessFileDy -> {
                    OtherData otherData = new OtherData();
                    otherData.businessFileDy = businessFileDy;
                    return otherData;
                })
                .collect(Collectors.toMap(otherData -> otherData.businessFileDy.getLong("adminorg.id"), otherData -> otherData));
    }

    private void initFourLayerDataFromDB() {
        // Every entry org, including added ones, gets a lookup in each of the three four-layer
        // entities, matched through the "adminorg" field.
        List<Long> entryOrgBoIdList = entryOrgDataListBO.getAll().stream().map(AdminOrgData::getOrgBoId).collect(Collectors.toList());

        oldGroupInfoDynMap = AdminOrgHisServiceHelper.getEntityInfoByOrgId(entryOrgBoIdList,
                                                                            AdminOrgHisDynKey.ADMIN_GROUP_KEY.getDynKey(), "adminorg");

        oldCompInfoDynMap = AdminOrgHisServiceHelper.getEntityInfoByOrgId(entryOrgBoIdList,
                                                                            AdminOrgHisDynKey.ADMIN_COMPANY_KEY.getDynKey(), "adminorg");

        oldDepartmentInfoDynMap = AdminOrgHisServiceHelper.getEntityInfoByOrgId(entryOrgBoIdList,
                                                                           AdminOrgHisDynKey.ADMIN_DEPARTMENT_KET.getDynKey(), "adminorg");
    }

    public void execute() {
       // The four init calls must come first because every creator reads their maps. initTempData
       // must also run before NewCreator and split, which use tempAdminOrgDataLoadFromDB.
       initBusinessFile();
       initFourLayerDataFromDB();
       initOTData();
       initTempData();
       // Stream.of evaluates its arguments before streaming, so each creator's
       // createWithCommonField runs right here, left to right. CascadeCreator therefore changes
       // the shared org-team map before DisableCreator and ChangeCreator read it.
       Stream.of(new CascadeCreator().createWithCommonField(),
                 new NewCreator().createWithCommonField(),
                 new DisableCreator().createWithCommonField(),
                 new EnableCreator().createWithCommonField(),
                 new ChangeCreator(openApiFlag).createWithCommonField(),
               new SpecialNewCreator().createWithCommonField())
               .flatMap(Collection::stream)
               .forEach(orgHisData -> {
                   // Each OrgHisData can give up to ten kinds of rows. addToMap skips null objects
                   // and empty lists and files each row under its entity name.
                   addToMap(entityNameVsDyList, orgHisData.adminOrg);
                   addToMap(entityNameVsDyList, orgHisData.adminOrgStruct);
                   addToMap(entityNameVsDyList, orgHisData.adminOrgSortCode);
                   addToMap(entityNameVsDyList, orgHisData.orgTeam);
                   addToMap(entityNameVsDyList, orgHisData.orgTeamStruct);
                   addToMap(entityNameVsDyList, orgHisData.coopRelList);
                   addToMap(entityNameVsDyList, orgHisData.group);
                   addToMap(entityNameVsDyList, orgHisData.company);
                   addToMap(entityNameVsDyList, orgHisData.department);
                   addToMap(entityNameVsDyList, orgHisData.businessFile);
               });

       // Runs last because it needs the complete org-detail and org-team lists gathered above.
       splitNewAdminVersionIfNeed();
   }

    /**
     * 根据生效日和2999把组织历史拆为多个版本 ， 开始日期为最早版本的业务状态时间或使用新的组织.组度信息表创建时间
     */
    private void splitNewAdminVersionIfNeed(){
        // Org-team and org-detail rows gathered so far; a missing entity yields an empty list.
        List<DynamicObject> adminOrgTeam = entityNameVsDyList.getOrDefault("haos_adminorgteam",new ArrayList<>());
        //按boid进行分组 key boid  value DynamicObjcet
        List<DynamicObject> allAdminOrg = entityNameVsDyList.getOrDefault("haos_adminorgdetail",new ArrayList<>());
        // Boids of the orgs added by this bill; they select which detail rows go through split.
        List<Long> allNewBoIds = this.entryOrgDataListBO.addAdminOrgDataList.stream().map(dyn-> dyn.getOrgBoId()).
                collect(Collectors.toList());
        //排除本次生成的数据外其他的数据
        Map<Long, List<DynamicObject>> boIdToDynamicObjets=   allAdminOrg.stream().collect(Collectors.groupingBy(dyn-> dyn.getLong("boid")));
        // Keeps team rows that do not belong to added orgs. It also drops rows whose boid is 0 and
        // whose id is an added boid, which matches the teams NewCreator makes with id set to the
        // org boid. The teams for added orgs are rebuilt below.
        List<DynamicObject> exceptNewOrg = adminOrgTeam.stream().filter(dyn->!allNewBoIds.contains(dyn.getLong("boid")) &&!(dyn.getLong("boid")==0l && allNewBoIds.contains(dyn.getLong("id")))).collect(Collectors.toList());
        Map<Long, List<DynamicObject>> newBoIdToDynamicObjects = new HashMap<>(16);
        List<DynamicObject> newNeedSaveList = new ArrayList<>(10);
        List<DynamicObject> needSaveList = new ArrayList<>(10);
        //只遍历本次新增的将组织拆分
        for (Map.Entry<Long, List<DynamicObject>> entry : boIdToDynamicObjets.entrySet()) {
            if(allNewBoIds.contains(entry.getKey())){
                newBoIdToDynamicObjects.put(entry.getKey() , entry.getValue());
            }else{
                //不是则加入需保存的集合中等待去重
               needSaveList.addAll(entry.getValue());
            }
        }
       // Fills needSaveList with the reshaped rows of added orgs and newNeedSaveList with the rows
       // that need a matching org team.
       split(newBoIdToDynamicObjects,newNeedSaveList,needSaveList);
        List<DynamicObject> otList = new ArrayList<>(newNeedSaveList.size());
        // Each org-detail row that split produced or kept gets a freshly built team carrying the
        // org's boid, so teams line up with the final org versions.
        for (DynamicObject dyn : newNeedSaveList) {
            DynamicObject otDy = OrgTeamSynService.getInstance().
                    createAddNewOrgTeam(dyn, OrgTeamInfo.ORG_TEAM_BASIC_INFO_BO, orgTeamInfo.numberPrefix);
            otDy.set("boid", dyn.getLong("boid"));
            otList.add(otDy);
        }
        exceptNewOrg.addAll(otList);
        // Both entity lists are replaced outright. An empty detail list later yields no
        // HisVersionParamBo, because createVersionList drops empty batches.
        entityNameVsDyList.put("haos_adminorgdetail",needSaveList);
        entityNameVsDyList.put("haos_adminorgteam",exceptNewOrg);
    }

    /**
     *  读取2999版本及非2999版本 进行时间拆分 重新赋值生效日 需进行去重处理
     * @param newBoIdToDynamicObjects key为boid  值为dynamicObject组成的集合
     * @param newNeedSaveList 本次新增组织需要生成组织团的数据
     * @param needSaveList  本次操作需要保存的组织历史数据
     */
   private void split(Map<Long, List<DynamicObject>> newBoIdToDynamicObjects ,  List<DynamicObject> newNeedSaveList,List<DynamicObject> needSaveList ){
       // One IdCreator supplies ids for every split copy made in this call.
       IdCreator idCreator = new IdCreator();

       for (Map.Entry<Long, List<DynamicObject>> entry : newBoIdToDynamicObjects.entrySet()) {
           // Rows of one added org: the effecting version ends on the 2999 date, and every other
           // row counts as non-2999.
           List<DynamicObject> value = entry.getValue();
           //找到生效版本
           List<DynamicObject> effectingAdmin = value.stream().filter(dyn -> HisEffDateCommonService.getInstance().
                   getDate2999(null).equals(dyn.getDate("bsled"))).collect(Collectors.toList());
           //找到非2999版本
           List<DynamicObject> invalidAdmin =  value.stream().filter(dyn -> !HisEffDateCommonService.getInstance().getDate2999(null)
                   .equals(dyn.getDate("bsled"))).collect(Collectors.toList());
           // An org with no 2999 row is skipped. Because its rows were routed here rather than to
           // needSaveList, none of them are saved.
           if(effectingAdmin.size()<=0){
               continue;
           }
           //生效版本肯定只有1个
           DynamicObject effectingAdminOrg = effectingAdmin.get(0);
           //bsed  bsled 进行时间重新赋值的dy
           LocalDateRange itemDateRange = LocalDateRangeUtils.getEffectRange(effectingAdminOrg);
           //找到与生效版本时间有交集的非2999版本
           List<DynamicObject> overLapAdmin = invalidAdmin.stream().filter(dyn -> itemDateRange.overlaps(LocalDateRangeUtils.getEffectRange(dyn))).collect(Collectors.toList());
           // Non-2999 rows that do not overlap the effecting range are saved unchanged.
           List<DynamicObject> noOverLapAdmin = invalidAdmin.stream().filter(dyn -> !itemDateRange.overlaps(LocalDateRangeUtils.getEffectRange(dyn))).collect(Collectors.toList());
           //无交集加入需保存的DynamicObject集合中
           needSaveList.addAll(noOverLapAdmin);
           // The anyMatch repeats the overlap test used to build overLapAdmin, so this branch runs
           // exactly when overLapAdmin is non-empty.
           if(overLapAdmin.stream().anyMatch(dy->itemDateRange.overlaps(LocalDateRangeUtils.getEffectRange(dy)))){
               List<LocalDateRange> dateRangeList=new ArrayList<>(overLapAdmin.size());
               overLapAdmin.forEach(dy->dateRangeList.add(LocalDateRangeUtils.getEffectRange(dy)));
               // Takes the overlapping ranges out of the effecting range. Example: effecting range
               // from January to the 2999 date, with one overlapping row covering March to June.
               // The result is a piece before March and a piece after June that runs to the 2999
               // date.
               List<LocalDateRange> subtractList = itemDateRange.subtract(dateRangeList);
               //处理subtract之后的日期
               for (LocalDateRange dateRange : subtractList) {
                   // Each leftover piece becomes a copy of the effecting row with that range and a
                   // new id. The effecting row itself is not saved in this branch.
                   DynamicObject newDy = new DynamicObject(effectingAdminOrg.getDynamicObjectType());
                   HRDynamicObjectUtils.copy(effectingAdminOrg, newDy);
                   LocalDateRangeUtils.setEffectRange(newDy,dateRange);
                   newDy.set("id",idCreator.getId());
                   //去重处理
                   AdminOrgData adminOrgData = tempAdminOrgDataLoadFromDB.get(newDy.getLong("boid"));
                   // A piece ending on the 2999 date, for an org that has a database row, reuses
                   // that row instead of the copy. The row's bsed is moved to the piece's start;
                   // this is the same object NewCreator already merged and placed in the list.
                   if(adminOrgData!=null && HisEffDateCommonService.getInstance().getDate2999(null).equals(newDy.getDate("bsled"))){
                       DynamicObject orgDy = adminOrgData.orgDy;
                       if(orgDy!=null){
                           //将tempAdminOrgDataLoadFromDB中的数据生效日扩大到newDy的开始日期
                           orgDy.set("bsed",newDy.getDate("bsed"));
                           needSaveList.add(orgDy);
                           newNeedSaveList.add(orgDy);
                       }
                       // Skips adding the copy, because the database row stands in for it.
                       continue;
                   }
                   needSaveList.add(newDy);
                   newNeedSaveList.add(newDy);
               }
               // The overlapping non-2999 rows are saved as they are, next to the pieces.
               needSaveList.addAll(overLapAdmin);
               newNeedSaveList.addAll(overLapAdmin);
           }else{
               //无交集直接加入集合
               needSaveList.add(effectingAdminOrg);
               newNeedSaveList.add(effectingAdminOrg);
           }
       }
   }

   private void initTempData() {
       // Only the bill's added boids are loaded here. Each AdminOrgData pairs master, structure
       // and sort-code rows by boid, and any part missing from the database is null.
       List<Long> orgBoIdList = new ArrayList<>(billData.getAddBoSet());
       DynamicObject[] structDataDys = QueryHelper.loadStructByOrgBoId(orgBoIdList);
       DynamicObject[] masterDataDys = QueryHelper.loadMasterDataByOrgBoId(orgBoIdList);
       DynamicObject[] sortCodeDys = QueryHelper.loadSortCodeByOrgBoId(orgBoIdList);

       Map<Long, DynamicObject> orgBoIdVsMasterData = MethodHelper.toLongVsDyMap(Arrays.asList(masterDataDys), "boid");
       Map<Long, DynamicObject> orgBoIdVsStruct = MethodHelper.toLongVsDyMap(Arrays.asList(structDataDys), "adminorg.id");
       Map<Long, DynamicObject> orgBoIdVsSortCode = MethodHelper.toLongVsDyMap(Arrays.asList(sortCodeDys), "adminorg.id");

       tempAdminOrgDataLoadFromDB = new HashMap<>();
       orgBoIdList.stream()
               .map(orgBo -> new AdminOrgData(orgBoIdVsMasterData.get(orgBo),
                       orgBoIdVsStruct.get(orgBo),
                       orgBoIdVsSortCode.get(orgBo)))
               .forEach(adminOrgData -> {

                   AdminOrgData data = tempAdminOrgDataLoadFromDB.put(adminOrgData.getOrgBoId(), adminOrgData);
                });
   }

   public List<HisVersionParamBo> createEffectingVersionList() {
       // Selects rows whose bsled equals the 2999 date.
       Date date2999 = MethodHelper.getDate2999();
       return createVersionList(dy -> date2999.equals(dy.getDate("bsled")));
   }

   public List<HisVersionParamBo> createInvalidVersionList() {
       // Selects every other row, including rows with a null bsled, since equals(null) is false.
       Date date2999 = MethodHelper.getDate2999();
       return createVersionList(dy -> !date2999.equals(dy.getDate("bsled")));
   }

   private List<HisVersionParamBo> createVersionList(Predicate<DynamicObject> isEffecting) {
       // Builds one HisVersionParamBo per entity list from the rows that pass the predicate, with
       // attachment handling turned off. getHisVersionParam is still called for an empty array;
       // that result is dropped by the filter.
       List<HisVersionParamBo> hisBoList = new ArrayList<>();
       entityNameVsDyList.values()
                         .stream()
                         .map(dynamicObjectList -> {
                              HisVersionParamBo hisVersionParam = getHisVersionParam(
                                      dynamicObjectList.stream().filter(isEffecting).toArray(DynamicObject[]::new));
                              hisVersionParam.setNeedProcessAttachment(false);
                              return hisVersionParam;})
                         .filter(hisVersionParamBo -> hisVersionParamBo.getHisDyns() != null && hisVersionParamBo.getHisDyns().length != 0)
                         .forEach(hisBoList::add);
       return hisBoList;
   }

   private void addToMap(Map<String, List<DynamicObject>> entityNameVsDyList, List<DynamicObject> dynamicObjectList) {
       // The key comes from the first element's type name, so every row in one list is expected to
       // be of the same entity.
       if (dynamicObjectList == null || dynamicObjectList.size() == 0) {
           return;
       }
       entityNameVsDyList.computeIfAbsent(dynamicObjectList.get(0).getDynamicObjectType().getName(), key -> new ArrayList<>()).addAll(dynamicObjectList);
   }

   private void addToMap(Map<String, List<DynamicObject>> entityNameVsDyList, DynamicObject dynamicObject) {
        // A null object is skipped, so an OrgHisData slot left empty adds nothing.
        if (dynamicObject != null) {
            entityNameVsDyList.computeIfAbsent(dynamicObject.getDynamicObjectType().getName(), key -> new ArrayList<>()).add(dynamicObject);
        }
   }

    public HisVersionParamBo getHisVersionParam(DynamicObject[] hisDyns) {
        // The entity number comes from the first row and is an empty string when there are no
        // rows; the helper receives it either way.
        String entityNumber = "";
        if (hisDyns != null && hisDyns.length > 0){
            entityNumber = hisDyns[0].getDynamicObjectType().getName();
        }
        //组织历史放入新建的首版为0的单据编号，组织调整业务不涉及新建，只有组织历史有该问题
        if(hisDyns != null && "haos_adminorgdetail".equals(entityNumber)){
            setFirstVersionThreadLocal(hisDyns );
        }
       return AdminOrgHisServiceHelper.getHisVersionParam(hisDyns, entityNumber, false);
    }

   private void setFirstVersionThreadLocal(DynamicObject[] hisDyns) {
       // Matches rows by their id, not their boid, against the bill's added boids. Each matched id
       // gets a fresh vid, paired with its index in hisDyns.
       Map<Long,Pair<Integer,Long>> boIdToVidPair = new HashMap<>();
       Map<Long,Long> boIdToVid = new HashMap<>();
       IdCreator idCreator = new IdCreator();
       for (int idx = 0; idx < hisDyns.length; idx++) {
           if(this.billData.getAddBoSet().contains(hisDyns[idx].getLong("id"))){
               long vid = idCreator.getId();
               boIdToVidPair.put(hisDyns[idx].getLong("id"),new Pair<>(idx,vid));
               boIdToVid.put(hisDyns[idx].getLong("id"),vid);
           }
       }
       // With no matches, the method returns and leaves any earlier thread-local value and
       // firstVersionMap in place.
       if(boIdToVidPair.size()==0){return;}
       //要放入线程域中的vid
       long[] firstVersionIds = new long[hisDyns.length];
       // If two rows share one id, the pair map keeps only the last index, so only that position
       // receives the vid.
       for (Map.Entry<Long,Pair<Integer,Long>> entry : boIdToVidPair.entrySet()){
           Long key = entry.getKey();
           Pair<Integer, Long> value = entry.getValue();
           //应该放到boid=key的第idx个历史中，在元素为hisDyn的idx个位置存放vid的值
           for (int idx = 0; idx < hisDyns.length; idx++) {
               if(key.equals(hisDyns[idx].getLong("id"))){
                   firstVersionIds[value.getKey()] = value.getValue();
               }
           }
       }
       // Publishes the array on a thread-local field of the helper, presumably for the versioning
       // service called next on the same thread.
       AdminOrgHisServiceHelper.FIRST_VERSION_IDS.set(firstVersionIds);
       this.firstVersionMap = boIdToVid;
   }

    /**
     * Must be set before execute; every init step and creator reads the entry lists.
     */
    public void setEntryOrgDataListBO(AdminOrgDataEntryBO entryOrgDataListBO) {
        this.entryOrgDataListBO = entryOrgDataListBO;
    }

    public void setCascadeOrgDataList(List<AdminOrgData> cascadeOrgDataList) {
        this.cascadeOrgDataList = cascadeOrgDataList;
    }

    public void setBillData(BillData billData) {
        this.billData = billData;
    }

    public void setAddCascadeOrgDataList(List<AdminOrgData> addCascadeOrgDataList) {
        this.addCascadeOrgDataList = addCascadeOrgDataList;
    }

    /**
     * Must be set before execute; initBusinessFile adds this set to its list and two creators
     * filter by it.
     */
    public void setEnableEntryOrgIdSet(Set<Long> enableEntryOrgIdSet) {
        this.enableEntryOrgIdSet = enableEntryOrgIdSet;
    }

    // 辅助方法
    private static DynamicObject copyToNewDy(DynamicObject dynamicObject) {
        // Creates a fresh object of the same entity through BusinessDataServiceHelper and copies
        // the field values into it; null input yields null. Callers set ids and other key fields
        // explicitly after copying.
        if (dynamicObject == null) {
            return null;
        }
        DynamicObject newDynamicObject = BusinessDataServiceHelper.newDynamicObject(dynamicObject.getDynamicObjectType().getName());
        HRDynamicObjectUtils.copy(dynamicObject, newDynamicObject);
        return newDynamicObject;
    }

    private static DynamicObject copyToNewDy(DynamicObject from, String entityName) {
       // Copies into a different entity, as when a team structure is made from an admin org
       // structure. There is no null check here.
       DynamicObject newDynamicObject = BusinessDataServiceHelper.newDynamicObject(entityName);
       HRDynamicObjectUtils.copy(from, newDynamicObject);
       return newDynamicObject;
   }

    public void setAdminOrgTypeChangedRecorder(FieldChangeRecorder<Long> adminOrgTypeChangedRecorder) {
        this.adminOrgTypeChangedRecorder = adminOrgTypeChangedRecorder;
    }

    //组织团信息
    static class OrgTeamInfo {
        /**
         * Shared basic-info bean that createAddNewOrgTeam and the prefix lookup receive; the
         * numeric arguments are passed as given.
         */
        private static final OrgTeamBasicInfoBO ORG_TEAM_BASIC_INFO_BO = new OrgTeamBasicInfoBO(1010L, 1010L,
              1010L, 1010L,"adminorg.id", "parentorg");
        public String numberPrefix;
    }

   // 创建历史接口
   interface OrgHisCreator {
       /**
        * Each call returns the OrgHisData built for its scene; createWithCommonField then stamps
        * common fields on the result.
        */
       List<OrgHisData> create();
   }

   static class OrgHisData {
       /**
        * One version bundle for an org. Any slot may be null, and addToMap skips null slots.
        */
       DynamicObject adminOrg;
       DynamicObject adminOrgStruct;
       DynamicObject adminOrgSortCode;
       DynamicObject company;
       DynamicObject group;
       DynamicObject department;
       DynamicObject businessFile;
       DynamicObject orgTeam;
       DynamicObject orgTeamStruct;
       /**
        * Defaults to an immutable empty list; creators that add relations assign a new list.
        */
       List<DynamicObject> coopRelList = Collections.emptyList();
       /**
        * Marks the extra bundle ChangeCreator appends, which carries only cooperation rows and has
        * no adminOrg.
        */
       boolean onlyCoopRelTag = false;

       long getOrgBoId() {
           // Falls back from org to structure to sort code. A bundle with none of the three
           // throws, which is why coop-only bundles never reach this call.
           if (adminOrg != null) {
               return adminOrg.getLong("boid");
           }
           if (adminOrgStruct != null) {
               return adminOrgStruct.getLong("adminorg.id");
           }
           if (adminOrgSortCode != null) {
               return adminOrgSortCode.getLong("adminorg.id");
           }
           throw new RuntimeException("can not get bo id from no data");
       }

       //存放当前处理的行政组织boid
       static ThreadLocal<Long> adminOrgBoIdThreadLocal = new ThreadLocal<>();
   }

   abstract class AbstractOrgHisCreator implements OrgHisCreator {
       /**
        * Subclasses must set sceneTag in their constructor: 0 disable, 1 new, 2 change, 4 cascade,
        * 5 special new, 6 enable. The default 99 makes createWithCommonField throw.
        */
       int sceneTag = 99;

       //按场景设置公共字段，再设置变动事务字段
       List<OrgHisData> createWithCommonField() {
           // Builds the bundles, stamps common fields by scene, then sets companychangetype on
           // every non-null adminOrg using the subclass's setter.
           List<OrgHisData> orgHisDataList = this.create();
           switch (sceneTag) {
               case 1:
                   //仅设置新增
                   setCommonField4Add(orgHisDataList);
                   break;
               case 0:
               case 2:
               case 3:
               case 6:
                   setCommonField(orgHisDataList);
                   break;
               case 4:
               case 5:
                   setCommonField4Cascade(orgHisDataList);
                   break;
               default:
                   throw new RuntimeException("scene tag not found");
           }
           orgHisDataList.stream()
                         .map(orgHisData -> orgHisData.adminOrg)
                         .forEach(this::setChangeTransactionFields);
           return orgHisDataList;
       }

       private void setCommonField(List<OrgHisData> orgHisDataList) {
           // Splits bundles by onlyCoopRelTag. Normal bundles stamp their core rows without
           // touching the range, and take the four-layer and business-file range from the bill's
           // effect date for that org.
           Map<Boolean, List<OrgHisData>> onlyCoopVsOrgHisDataList = orgHisDataList.stream()
                                                                                   .collect(Collectors.groupingBy(orgHisData -> orgHisData.onlyCoopRelTag));
           //group false
           onlyCoopVsOrgHisDataList.getOrDefault(false, Collections.emptyList())
                                   .forEach(orgHisData -> {
                                       setCommonFieldWithoutEffectRange(orgHisData.adminOrg);
                                       setCommonFieldWithoutEffectRange(orgHisData.adminOrgStruct);
                                       setCommonFieldWithoutEffectRange(orgHisData.adminOrgSortCode);
                                       setCommonFieldWithoutEffectRange(orgHisData.orgTeam);
                                       setCommonFieldWithoutEffectRange(orgHisData.orgTeamStruct);
                                       Date effDate = getEffectDate(orgHisData.getOrgBoId());
                                       setCommonFieldWithEffDt(orgHisData.group, effDate);
                                       setCommonFieldWithEffDt(orgHisData.company, effDate);
                                       setCommonFieldWithEffDt(orgHisData.department, effDate);
                                       setCommonFieldWithEffDt(orgHisData.businessFile, effDate);
                                   });
           //group true
           onlyCoopVsOrgHisDataList.getOrDefault(true, Collections.emptyList())
                                   .forEach(orgHisData -> orgHisData.coopRelList.forEach(coopRel ->
                                               setCommonFieldWithEffDt(coopRel, getEffectDate(MethodHelper.smartGetId(coopRel, "org")))));
       }

       private void setCommonField4Cascade(List<OrgHisData> orgHisDataList) {
            // Only the core and team rows are stamped here; four-layer, business-file and coop
            // rows are left unchanged in cascade scenes. The finally block clears the thread local
            // even when stamping throws.
            orgHisDataList.forEach(orgHisData -> {
                try {
                    OrgHisData.adminOrgBoIdThreadLocal.set(orgHisData.getOrgBoId());
                    setCommonFieldWithoutEffectRange(orgHisData.adminOrg);
                    setCommonFieldWithoutEffectRange(orgHisData.adminOrgStruct);
                    setCommonFieldWithoutEffectRange(orgHisData.adminOrgSortCode);
                    setCommonFieldWithoutEffectRange(orgHisData.orgTeam);
                    setCommonFieldWithoutEffectRange(orgHisData.orgTeamStruct);
                } finally {
                    OrgHisData.adminOrgBoIdThreadLocal.remove();
                }
            });
        }

        // region add
        private void setCommonField4Add(List<OrgHisData> orgHisDataList) {
            // Cooperation dates are set first. After that, each added org's four-layer and
            // business-file rows start on its adminOrg's establishmentdate, so adminOrg must not
            // be null.
            setCoopRelEffDt(orgHisDataList);
            orgHisDataList.forEach(orgHisData -> {
                Date establishmentDate = orgHisData.adminOrg.getDate("establishmentdate");
                setCommonFieldWithoutEffectRange(orgHisData.adminOrg);
                setCommonFieldWithoutEffectRange(orgHisData.orgTeam);
                setCommonFieldWithEffDt(orgHisData.group, establishmentDate);
                setCommonFieldWithEffDt(orgHisData.company, establishmentDate);
                setCommonFieldWithEffDt(orgHisData.department, establishmentDate);
                setCommonFieldWithEffDt(orgHisData.businessFile, establishmentDate);
                setCommonFieldWithoutEffectRange(orgHisData.adminOrgStruct);
                setCommonFieldWithoutEffectRange(orgHisData.adminOrgSortCode);
                setCommonFieldWithoutEffectRange(orgHisData.orgTeamStruct);
            });
        }

        private void setCoopRelEffDt(List<OrgHisData> orgHisDataList) {
            //按单据类型设置合作关系的生效日
            switch (billData.getBillType()) {
                case "2":
                    Date billEffDt = billData.getEffectDate();
                    orgHisDataList.forEach(orgHisData ->
                                                   orgHisData.coopRelList.forEach(coopRel ->
                                                                                          setCommonFieldWithEffDt(coopRel, billEffDt)));
                    break;
                case "1":
                case "3":
                case "4":
                    // 取组织与合作组织中更晚的新增日期
                    batchSetCoopRelEffDtByEstDt(orgHisDataList);
                    break;
                default:
                    throw new RuntimeException("no support bill type");
            }

        }

        public void batchSetCoopRelEffDtByEstDt(List<OrgHisData> orgHisDataList) {
            //过滤本次单据中的组织，其新增日期取本次的成立日期
            Predicate<Long> noContainsCurBillFilter =  id -> !billData.getAllBoSet().contains(id);
            //找出本次合作组织变更中需要查询新增日期的组织
            Set<Long> parentOrgTeamBoSet = orgHisDataList.stream()
                    .map(orgHisData -> orgHisData.coopRelList)
                    .flatMap(Collection::stream)
                    .map(coopRel -> coopRel.getLong("cooporgteam"))
                    .filter(noContainsCurBillFilter)
                    .collect(Collectors.toSet());
            // Database first-business-start dates for cooperating teams outside this bill, keyed
            // by boid; duplicate boids make toMap throw. Bill orgs are added afterwards using
            // their establishmentdate.
            Map<Long,Date> boIdVsEstDate = Arrays.stream(QueryHelper.queryOrgTeamEstDateByVid(parentOrgTeamBoSet))
                    .collect(Collectors.toMap(dy -> dy.getLong("boid"), dy -> dy.getDate("firstbsed")));
            //将本次新建的行政组织的新增日期放入map，用于下一步共同设置生效日（业务状态开始日期）
            entryOrgDataListBO.getAll().stream().map(adminOrgData -> adminOrgData.orgDy)
                    .forEach(dy -> boIdVsEstDate.put(dy.getLong("boid"),dy.getDate("establishmentdate")));
            //依次判断两个值的大小，取大的作为生效日设置到合作组织中
            orgHisDataList.stream()
                    .map(orgHisData -> orgHisData.coopRelList)
                    .flatMap(Collection::stream)
                    .forEach(coopRel -> {
                        //organization's first bs
                        Date curOrgEstDate = boIdVsEstDate.get(coopRel.getLong("org"));
                        //coop org‘s first bs
                        Date coopOrgEstDate = boIdVsEstDate.get(coopRel.getLong("cooporgteam"));
                        // Uses the later of the two dates; when they are equal, the coop date is
                        // used. Example: org 2024-03-01, coop team 2023-01-01 gives bsed
                        // 2024-03-01. Both ids need an entry in the map, otherwise this throws
                        // NullPointerException.
                        coopRel.set("bsed", curOrgEstDate.after(coopOrgEstDate) ? curOrgEstDate : coopOrgEstDate);
                    });
        }
        // endregion

        private void setCommonFieldWithEffDt(DynamicObject dynamicObject, Date orgEffDate) {
            // Sets the range from the given date first, so the hooks in setCommonField see the new
            // range.
            if (dynamicObject != null) {
                MethodHelper.setEffectingRange(dynamicObject, orgEffDate);
                setCommonField(dynamicObject);
            }
        }

       private void setCommonFieldWithoutEffectRange(DynamicObject dynamicObject) {
           // Stamps create time, creator and hooks but leaves the row's existing range.
           if (dynamicObject != null) {
               setCommonField(dynamicObject);
           }
       }

       private void setCommonField(DynamicObject dynamicObject) {
           // The order matters for NewCreator: setFirstBsed copies whatever bsed the row has at
           // this point.
           MethodHelper.setCreateTime(dynamicObject);
           setCreator(dynamicObject);
           setFirstBsed(dynamicObject);
           setInitStatus(dynamicObject);
       }

       /**
        * 设置“是否当前上级单位为最高上级”的值
        *
        * @param structDy AdminOrgStructDy
        */
       protected void setIsRootValue(DynamicObject structDy) {
           // Acts only when the bill changes the root. The new root's structure gets isroot true,
           // the old root's gets false, and all other structures are left as they are.
           if (structDy == null) {
               return;
           }

           ChangeRootData changeRootData = billData.getChangeRootData();
           if (changeRootData == null) {
               return;
           }

           if (structDy.getLong("adminorg.id") == changeRootData.getNewRootId()) {
               structDy.set("isroot", Boolean.TRUE);
           } else if (structDy.getLong("adminorg.id") == changeRootData.getOldRootId()) {
               structDy.set("isroot", Boolean.FALSE);
           }
       }

       /**
        * Hook with no effect here; NewCreator, SpecialNewCreator and CascadeCreator override it to
        * set init fields.
        */
       protected void setInitStatus(DynamicObject dynamicObject) {

        }

       /**
        * Hook with no effect here; only NewCreator fills firstbsed.
        */
       protected void setFirstBsed(DynamicObject dynamicObject) {

      }

      protected void setCreator(DynamicObject dynamicObject) {
         // CascadeCreator overrides this and sets the administrator as creator instead.
         dynamicObject.set("creator", billData.getCreator());
      }

      // 同步组织团相关字段
        public void synOrgTeamBizFields(OrgHisData orgHisData) {
            // Syncs the team's business fields from its adminOrg using the shared number prefix.
            OrgTeamSynService.getInstance()
                             .synOrgTeamBizFields(orgHisData.orgTeam, orgHisData.adminOrg, orgTeamInfo.numberPrefix);
        }

        // 同步组织团层级相关字段
        public void synOrgTeamStructBizFields(OrgHisData orgHisData) {
            // Syncs the team structure from the admin org structure.
            OrgTeamSynService.getInstance()
                             .synOrgTeamStructBizFields(orgHisData.orgTeamStruct, orgHisData.adminOrgStruct);
        }

       // 设置行政组织的变动事务字段
       private void setChangeTransactionFields(DynamicObject org) {
            // Bundles without an adminOrg, such as the coop-only one, are skipped.
            if (org != null) {
                //组织版本的变动事务字段“所属公司”设置
                belongCompanyChangeTypeSetter().accept(org);
            }
       }

       /**
        * Each scene decides how companychangetype is computed.
        */
       protected abstract Consumer<DynamicObject> belongCompanyChangeTypeSetter();

          private Date getEffectDate(long adminOrgBo) {
               // Bill types "1", "2" and "3" share the bill's effect date. Type "4" looks up a
               // date per entry org. Any other type throws.
               Date effectDate;

               switch (billData.getBillType()) {
                    case "2":
                    case "3":
                    case "1":
                         effectDate = billData.getEffectDate();
                         break;
                    // 过期生效化启用
                    case "4":
                         effectDate = billData.getEntryOrgEffectDate(adminOrgBo);
                         break;
                    default:
                         throw new RuntimeException("no support bill type");
               }
               return effectDate;
          }
   }

   //禁用生成数据
   class DisableCreator extends AbstractOrgHisCreator {
       /**
        * Generates one vid per disabled org, shared by the org version and its team.
        */
       private IdCreator idCreator;

       public DisableCreator() {
           sceneTag = 0;
           idCreator = new IdCreator();
       }

       @Override
       protected Consumer<DynamicObject> belongCompanyChangeTypeSetter() {
           // Feeds the current belongcompany id into the bill's recorder for this boid. A change
           // gives FOLLOW_CHANGE, no change gives NO_CHANGE. This writes the new value into that
           // shared holder.
           return org -> {
               long boId = org.getLong("boid");
               FieldChangeHolder<Long> belongCompanyChangeHolder = billData.getBelongCompanyChangedRecorder().getHolder(boId);
               belongCompanyChangeHolder.setNewValue(org.getLong("belongcompany.id"));
               if (belongCompanyChangeHolder.isChanged()) {
                   org.set("companychangetype", AdminOrgConstants.CompanyChangeType.FOLLOW_CHANGE.code());
               } else {
                   org.set("companychangetype", AdminOrgConstants.CompanyChangeType.NO_CHANGE.code());
               }
           };
       }

       /**
        * @param orgBoIdList boid
        * @return <boid, DynamicObject>
        */
       private Map<Long, List<DynamicObject>> getRelationCoop(List<Long> orgBoIdList) {
           // Loads enabled cooperation rows of the disabled orgs whose coopreltype is not 1010L,
           // grouped by the representing org.
           if (CollectionUtils.isEmpty(orgBoIdList)) {
               return new HashMap<>(0);
           }
           QFilter qFilter = new QFilter("enable", "=", "1");
           qFilter.and("coopreltype", "!=", 1010L);
           DynamicObject[] cooArray = QueryHelper.loadCoopByOrgTeamBoId(orgBoIdList, qFilter);
           if (cooArray == null || cooArray.length == 0) {
               return new HashMap<>(0);
           }
           //代表组织的合作组织
           Map<Long, List<DynamicObject>> orgIdVsCoopRelList = Arrays.stream(cooArray)
               .collect(Collectors.groupingBy(dy -> dy.getLong("org.id")));
           //本次调整的组织，按id映射
           Map<Long, DynamicObject> orgDyMap =
               Stream.of(entryOrgDataListBO.infoChangeAdminOrgDataList, entryOrgDataListBO.parentChangeAdminOrgDataList)
               .flatMap(Collection::stream).map(adminOrgData -> adminOrgData.orgDy)
               .collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy, (key1, key2) -> key2));
           // With no such orgs, every loaded row is regrouped by cooporgteam.boid.
           if (CollectionUtils.isEmpty(orgDyMap)) {return Arrays.stream(cooArray).collect(Collectors.groupingBy(dy -> dy.getLong("cooporgteam.boid"))); }
           List<DynamicObject> coolList = new ArrayList<>(cooArray.length);
           // For orgs the bill is changing, relations whose type appears in that org's
           // cooprelentryentity are removed. The rest are then regrouped by the cooperating team's
           // boid, which keys them by disabled org.
           for (Map.Entry<Long, List<DynamicObject>> entry : orgIdVsCoopRelList.entrySet()) {
               DynamicObject orgDy = orgDyMap.get(entry.getKey());
               if (orgDy != null) {
                   removeCool(entry.getValue(), orgDy.getDynamicObjectCollection("cooprelentryentity"));
               }
               coolList.addAll(entry.getValue());
           }
           return coolList.stream()
               .collect(Collectors.groupingBy(dy -> dy.getLong("cooporgteam.boid")));

       }

       private void removeCool(List<DynamicObject> list, DynamicObjectCollection coolDyCol) {
           // A null or empty entry collection leaves the list unchanged; otherwise matching rows
           // are removed from the list in place.
           if (CollectionUtils.isEmpty(coolDyCol)) {
               return;
           }
           Set<Long> set = coolDyCol.stream()
               .map(dy -> dy.getLong("coopreltyp.id"))
               .collect(Collectors.toSet());
           Iterator<DynamicObject> it = list.iterator();
           while (it.hasNext()) {
               DynamicObject dy = it.next();
               if (set.contains(dy.getLong("coopreltype.id"))) {
                   it.remove();
               }
           }
       }

       @Override
       public List<OrgHisData> create() {
           //禁用，所有版本附属字段都需要重新生成数据
           List<Long> orgBoIdList = entryOrgDataListBO.disableAdminOrgDataList.stream()
                                                                               .map(AdminOrgData::getOrgBoId)
                                                                               .collect(Collectors.toList());
           // Only currently enabled cooperation rows in which the disabled orgs are the org side.
           DynamicObject[] disableCoopInfo = QueryHelper.loadCoopRelationByOrgBoId(orgBoIdList,
                                                                                   new QFilter("enable", "=", "1"));
           //代表组织的合作组织
           Map<Long, List<DynamicObject>> orgIdVsCoopRelList = Arrays.stream(disableCoopInfo)
                                                                     .collect(Collectors.groupingBy(dy -> dy.getLong("org.id")));
           //被代表组织的合作组织
           Map<Long, List<DynamicObject>> relationCoopMap = getRelationCoop(orgBoIdList);
           //加上代表组织的合作组织和被代表组织的合作组织
           List<OrgHisData> collect = entryOrgDataListBO.disableAdminOrgDataList.stream().map(adminOrgData -> {
               // Every disabled org needs a business file and an org team in the loaded maps; a
               // missing one throws NullPointerException. The vid is first written onto the
               // entry's own objects, then disableCopy replaces them with disabled copies.
               long orgBoId = adminOrgData.getOrgBoId();
               long vid = idCreator.getId();
               OrgHisData orgHisData = new OrgHisData();
               orgHisData.adminOrg = adminOrgData.orgDy;
               orgHisData.adminOrg.set("id", vid);
               orgHisData.adminOrgStruct = adminOrgData.structDy;
               orgHisData.adminOrgSortCode = adminOrgData.sortCodeDy;
               OtherData otherData = otherDataMapLoadFromDB.get(orgBoId);
               orgHisData.businessFile = otherData.businessFileDy;
               orgHisData.group = oldGroupInfoDynMap.get(orgBoId);
               orgHisData.company = oldCompInfoDynMap.get(orgBoId);
               orgHisData.department = oldDepartmentInfoDynMap.get(orgBoId);
               //将组织团的数据关联到新的历史中
               OrgTeamData orgTeamData = orgTeamDataMapLoadFromDB.get(orgBoId);
               orgHisData.orgTeam = orgTeamData.orgTeamDy;
               orgHisData.orgTeam.set("id", vid);
               orgHisData.orgTeam.set("parent", orgHisData.adminOrg.get("parentorg"));
               orgHisData.orgTeamStruct = orgTeamData.structDy;
               orgHisData.orgTeamStruct.set("orgteamhisid", vid);
               orgHisData.orgTeamStruct.set("otclassify", 1010L);
               // Combines relations where the org is the org side with those where it is the
               // cooperating team.
               orgHisData.coopRelList = new ArrayList<>(orgIdVsCoopRelList.getOrDefault(orgBoId, Collections.emptyList()));
               orgHisData.coopRelList.addAll(relationCoopMap.getOrDefault(orgBoId, Collections.emptyList()));
               return orgHisData;
           }).peek(this::disableCopy).collect(Collectors.toList());
           collect.forEach(this::synOrgTeamStructBizFields);
           return collect;
       }

       private void disableCopy(OrgHisData orgHisData) {
           // Every row is replaced with a disabled copy. The two vids are re-applied after copying
           // so the new objects carry them whatever the copy transfers.
           long vid = orgHisData.adminOrg.getLong("id");
           orgHisData.adminOrg = copy2NewDy4Disable(orgHisData.adminOrg);
           orgHisData.adminOrg.set("id", vid);
           orgHisData.adminOrgStruct = copy2NewDy4Disable(orgHisData.adminOrgStruct);
           orgHisData.adminOrgSortCode = copy2NewDy4Disable(orgHisData.adminOrgSortCode);
            orgHisData.businessFile = copy2NewDy4Disable(orgHisData.businessFile);
           orgHisData.company = copy2NewDy4Disable(orgHisData.company);
           orgHisData.group = copy2NewDy4Disable(orgHisData.group);
           orgHisData.department = copy2NewDy4Disable(orgHisData.department);
           long orgTeamVid = orgHisData.orgTeam.getLong("id");
           orgHisData.orgTeam = copy2NewDy4Disable(orgHisData.orgTeam);
           orgHisData.orgTeam.set("id", orgTeamVid);
           orgHisData.orgTeamStruct = copy2NewDy4Disable(orgHisData.orgTeamStruct);
           orgHisData.coopRelList = orgHisData.coopRelList.stream()
               .map(this::copyNewCoolDyByDisable)
               .collect(Collectors.toList());
       }

       private DynamicObject copy2NewDy4Disable(DynamicObject dynamicObject) {
           if (dynamicObject == null) {
               return null;
           }
           DynamicObject newDy = OrgHisParamCreator.copyToNewDy(dynamicObject);
           setDisableField(newDy);
           return newDy;
       }

       private DynamicObject copyNewCoolDyByDisable(DynamicObject dynamicObject) {
           // Keeps a relation's own start when it is later than the bill date. Example: bill
           // 2024-05-01, relation bsed 2024-08-01 gives bsed and disabledate 2024-08-01; otherwise
           // both are 2024-05-01. The old bsed must be non-null.
           if (dynamicObject == null) {
               return null;
           }
           //获取到旧的合作组织的bsed
           Date effectDate = dynamicObject.getDate("bsed");
           DynamicObject newDy = copy2NewDy4Disable(dynamicObject);
           //如果bsed的日期在本次生效日期之后 则将生效日期和停用日期都保留为原bsed
           if (effectDate.compareTo(billData.getEffectDate()) > 0) {
               newDy.set("bsed", effectDate);
               newDy.set("disabledate", effectDate);
           }
           //创建时间为当前时间
           newDy.set("createtime", new Date());
           return newDy;
       }

       private void setDisableField(DynamicObject dynamicObject) {
           // Marks the row disabled from the bill effect date; bsed and disabledate are equal.
           dynamicObject.set("enable", "0");
           dynamicObject.set("bsed", billData.getEffectDate());
           dynamicObject.set("disabledate", billData.getEffectDate());
           dynamicObject.set("creator", billData.getCreator());
       }

   }

   class EnableCreator extends AbstractOrgHisCreator {
       /**
        * Generates one vid per re-enabled org.
        */
       private IdCreator idCreator;

       public EnableCreator() {
           sceneTag = 6;
           idCreator = new IdCreator();
       }

       @Override
       protected Consumer<DynamicObject> belongCompanyChangeTypeSetter() {
           // Same rule as for disabled orgs: FOLLOW_CHANGE when the recorded belong company
           // changed, otherwise NO_CHANGE.
           return org -> {
               long boId = org.getLong("boid");
               FieldChangeHolder<Long> belongCompanyChangeHolder = billData.getBelongCompanyChangedRecorder().getHolder(boId);
               belongCompanyChangeHolder.setNewValue(org.getLong("belongcompany.id"));
               if (belongCompanyChangeHolder.isChanged()) {
                   org.set("companychangetype", AdminOrgConstants.CompanyChangeType.FOLLOW_CHANGE.code());
               } else {
                   org.set("companychangetype", AdminOrgConstants.CompanyChangeType.NO_CHANGE.code());
               }
           };
       }

       @Override
       public List<OrgHisData> create() {

           // Finds non-current history relations with datastatus 1 for the orgs being enabled.
           HRBaseServiceHelper coopRelationHelper = new HRBaseServiceHelper("haos_orgteamcooprel");
           //查询历史版本
           QFilter hisFilter = new QFilter("datastatus", "=", "1").and("iscurrentversion", "=", "0");
           QFilter adminOrgFilter = new QFilter("org.id", "in", enableEntryOrgIdSet);
           DynamicObject[] enableCoopInfo = coopRelationHelper.loadDynamicObjectArray(new QFilter[]{adminOrgFilter, hisFilter});
           Map<Long, List<DynamicObject>> orgIdVsCoopRelList =
                   Arrays.stream(enableCoopInfo).collect(Collectors.groupingBy(dy -> dy.getLong("org.id")));

           //查询组织创建时间
           HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
           QFilter filter = new QFilter("boid", "in", enableEntryOrgIdSet);
           // The same history filter is applied to org detail. When several versions match, the
           // merge function keeps the first createtime seen per boid.
           DynamicObject[] orgCreateTimeArr = serviceHelper.query("createtime,boid", new QFilter[]{filter, hisFilter});
           Map<Long, Date> orgCreateTimeMap = Arrays.stream(orgCreateTimeArr).collect(Collectors.toMap(obj -> obj.getLong("boid"), obj -> obj.getDate("createtime"), (v1, v2) -> v1));
           //启用从组织信息变更里面取值
           List<OrgHisData> collect = entryOrgDataListBO.infoChangeAdminOrgDataList.stream()
                   .filter(adminOrgData -> enableEntryOrgIdSet.contains(adminOrgData.getOrgBoId()))
                   .map(adminOrgData -> {
                       // Enabled orgs come from the info-change list, filtered by the enable set;
                       // each gets enabled copies of its rows.
                       long vid = idCreator.getId();
                       long orgBoId = adminOrgData.getOrgBoId();
                       OrgHisData orgHisData = new OrgHisData();
                       orgHisData.adminOrg = copy2NewDy4Enable(adminOrgData.orgDy);
                       orgHisData.adminOrg.set("id", vid);
                       orgHisData.adminOrgStruct = copy2NewDy4Enable(adminOrgData.structDy);
                       orgHisData.adminOrgSortCode = copy2NewDy4Enable(adminOrgData.sortCodeDy);

                       OtherData otherData = otherDataMapLoadFromDB.get(orgBoId);
                       if (otherData != null) {
                           orgHisData.businessFile = copy2NewDy4Enable(otherData.businessFileDy);
                       }
                       // Four-layer copies depend on the org type id: 1010L copies group and
                       // company, 1020L company, 1040L department, and any other id none. The ==
                       // comparison unboxes, so a null type id throws NullPointerException.
                       Long adminOrgTypeId = HRDyObjectPropUtil.getIdLongObject(orgHisData.adminOrg.getDynamicObject("adminorgtype"));
                           //需要看业务和服务给不给组织类型的值，否则这边会报错
                           if (adminOrgTypeId == 1010L) {
                               orgHisData.group = copy2NewDy4Enable(oldGroupInfoDynMap.get(orgBoId));
                               orgHisData.company = copy2NewDy4Enable(oldCompInfoDynMap.get(orgBoId));
                           } else if (adminOrgTypeId == 1020L) {
                               orgHisData.company = copy2NewDy4Enable(oldCompInfoDynMap.get(orgBoId));
                           } else if(adminOrgTypeId == 1040L){
                               orgHisData.department = copy2NewDy4Enable(oldDepartmentInfoDynMap.get(orgBoId));
                           }
                       //将组织团的数据关联到新的历史中
                       OrgTeamData orgTeamData = orgTeamDataMapLoadFromDB.get(orgBoId);
                       // Team rows are copied only when the org has a loaded team; the team takes
                       // the vid and the parent org id.
                       if (orgTeamData != null) {
                           orgHisData.orgTeam = copy2NewDy4Enable(orgTeamData.orgTeamDy);
                           orgHisData.orgTeam.set("id", vid);
                           orgHisData.orgTeam.set("parent", orgHisData.adminOrg.getLong("parentorg.id"));
                           orgHisData.orgTeamStruct = copy2NewDy4Enable(orgTeamData.structDy);
                           orgHisData.orgTeamStruct.set("orgteamhisid", vid);
                           orgHisData.orgTeamStruct.set("otclassify", 1010L);
                       }
                       // Keeps only relations created on or after the org's create day, compared
                       // at day precision. Example: org created 2023-05-10 15:00 and relation
                       // created 2023-05-10 09:00 compare as equal days, so the relation is kept.
                       // A missing org create time or a parse failure drops the relation.
                       Date createTime = orgCreateTimeMap.get(orgBoId);
                           orgHisData.coopRelList = orgIdVsCoopRelList
                                   .getOrDefault(orgBoId, Collections.emptyList())
                                   .stream()
                                   .filter(rel -> {
                                       try {
                                           return createTime != null && HRDateTimeUtils
                                                   .parseDate(HRDateTimeUtils.format(rel.getDate("createtime"), "yyyy-MM-dd"))
                                                   .compareTo(HRDateTimeUtils.parseDate(
                                                           HRDateTimeUtils.format(createTime, "yyyy-MM-dd"))) >= 0;
                                       } catch (ParseException e) {
                                           return false;
                                       }
                                   })
                                   .map(this::copy2NewDy4Enable)
                                   .peek(newDy -> newDy.set("createtime", new Date()))
                                   .collect(Collectors.toList());
                       return orgHisData;
                   }).collect(Collectors.toList());
           // Syncs each team structure with its admin org structure after all bundles exist.
           collect.forEach(this::synOrgTeamStructBizFields);
           return collect;
       }

       private DynamicObject copy2NewDy4Enable(DynamicObject dynamicObject) {
           // Null in gives null out; otherwise an enabled copy is returned.
           if (dynamicObject == null) {
               return null;
           }
           DynamicObject newDy = OrgHisParamCreator.copyToNewDy(dynamicObject);
           setEnableField(newDy);
           return newDy;
       }


       private void setEnableField(DynamicObject dynamicObject) {
           // Sets enable "1", bsed from the bill date and the creator; unlike disabling,
           // disabledate is not set.
           dynamicObject.set("enable", "1");
           dynamicObject.set("bsed", billData.getEffectDate());
           dynamicObject.set("creator", billData.getCreator());
       }

   }

   // 新增生成数据
   class NewCreator extends AbstractOrgHisCreator {

       /**
        * Scene 1 routes stamping through setCommonField4Add.
        */
       public NewCreator() {
           sceneTag = 1;
       }


       //在新建的时候，firstbsed赋值为bsed的值
        @Override
        protected void setFirstBsed(DynamicObject dynamicObject) {
            // Copies bsed as it stands at stamping time. For the admin org this is the database
            // establishmentdate set in change2TempDataFromDB.
            dynamicObject.set("firstbsed", dynamicObject.get("bsed"));
        }

        @Override
       protected void setInitStatus(DynamicObject dynamicObject) {
           // Added orgs get their initial status fields through MethodHelper.
           MethodHelper.setInitFields(dynamicObject);
       }

       @Override
       protected Consumer<DynamicObject> belongCompanyChangeTypeSetter() {
           // A newly added org always records NO_CHANGE.
           return org -> org.set("companychangetype", AdminOrgConstants.CompanyChangeType.NO_CHANGE.code());
       }

       @Override
       public List<OrgHisData> create() {
           // Turns each added org entry into a bundle built on its database temp rows plus newly
           // created team, business file and cooperation rows.
           List<OrgHisData> orgHisDataList = entryOrgDataListBO.addAdminOrgDataList.stream()
                                                                                    .map(adminOrgData -> {
                                                                                       long orgBoId = adminOrgData.getOrgBoId();
                                                                                       OrgHisData orgHisData = new OrgHisData();
                                                                                       // Must run first: it points the entry's three
                                                                                       // objects at the loaded database objects, which the
                                                                                       // lines below read.
                                                                                       change2TempDataFromDB(adminOrgData);
                                                                                       orgHisData.adminOrg = adminOrgData.orgDy;
                                                                                       orgHisData.adminOrgStruct = adminOrgData.structDy;
                                                                                       setIsRootValue(orgHisData.adminOrgStruct);
                                                                                       orgHisData.adminOrgSortCode = adminOrgData.sortCodeDy;
                                                                                       orgHisData.businessFile = createBusinessFile(adminOrgData);
                                                                                       orgHisData.coopRelList = createCoopRel(adminOrgData.orgDy);
                                                                                       // Uses the org boid as the team id;
                                                                                       // splitNewAdminVersionIfNeed replaces these teams
                                                                                       // later.
                                                                                       orgHisData.orgTeam = createOrgTeam(adminOrgData.orgDy);
                                                                                       orgHisData.orgTeam.set("parent", orgHisData.adminOrg.getLong("parentorg.id"));
                                                                                       orgHisData.orgTeamStruct = createOrgTeamStruct(adminOrgData.structDy);
                                                                                       orgHisData.orgTeamStruct.set("otclassify", 1010L);
                                                                                       // Four-layer rows come from the database lookup and
                                                                                       // are null if none exist for the new org.
                                                                                       orgHisData.group = oldGroupInfoDynMap.get(orgBoId);
                                                                                       orgHisData.company = oldCompInfoDynMap.get(orgBoId);
                                                                                       orgHisData.department = oldDepartmentInfoDynMap.get(orgBoId);
                                                                                       return orgHisData;
                                                                                   }).collect(Collectors.toList());
                //统一生成业务档案和合作关系的id
           IdCreator idCreator = new IdCreator();
           // Ids are assigned after all bundles are built; each bundle must have a business file,
           // otherwise setting its id throws NullPointerException.
           orgHisDataList.forEach(orgHisData -> {
               orgHisData.businessFile.set("id", idCreator.getId());
               orgHisData.coopRelList.forEach(dy -> dy.set("id",idCreator.getId()));
           });
           return orgHisDataList;
        }

        private DynamicObject createOrgTeamStruct(DynamicObject adminOrgStruct) {
            // Takes id from the structure's boid and clears boid, so the team-structure row is
            // keyed by the org structure's boid.
            DynamicObject orgTeamStruct = copyToNewDy(adminOrgStruct, "haos_adminorgstructure");
            orgTeamStruct.set("orgteam", adminOrgStruct.getLong("adminorg.id"));
            orgTeamStruct.set("parentorgteam", adminOrgStruct.getLong("parentorg.id"));
            orgTeamStruct.set("id", adminOrgStruct.getLong("boid"));
            orgTeamStruct.set("boid", null);
            return orgTeamStruct;
        }

        /**
         * The id is the org boid; splitNewAdminVersionIfNeed later drops these rows and builds new
         * ones.
         */
        private DynamicObject createOrgTeam(DynamicObject adminOrg) {
            // Built from the admin org with the shared basic-info bean and prefix.
            DynamicObject addNewOrgTeam = OrgTeamSynService.getInstance()
                    .createAddNewOrgTeam(adminOrg, OrgTeamInfo.ORG_TEAM_BASIC_INFO_BO, orgTeamInfo.numberPrefix);
            addNewOrgTeam.set("id", adminOrg.get("boid"));
            return addNewOrgTeam;
       }

       private DynamicObject createBusinessFile(AdminOrgData adminOrgData) {
           // The business-file service builds it from the org row; NewCreator sets its id
           // afterwards.
           return AdminOrgBusinessFileService.createAddNewBusinessFile(adminOrgData.orgDy);
       }

       private List<DynamicObject> createCoopRel(DynamicObject adminOrg) {
           // Asks the cooperation service for this single org's relation rows. Ids are cleared
           // here and reassigned together in create.
           Map<Long, List<TeamCoopRelBO>> addCurBatchOrgCoopRelBOMap = AdminOrgHisServiceHelper.getCurBatchOrgCoopRelBOMap(new DynamicObject[]{adminOrg});
           HisVersionParamBo addHisVersionParamBo = OrgTeamCoopRelService.getInstance()
                                                                         .buildAddNewHisParam(addCurBatchOrgCoopRelBOMap);
           Arrays.stream(addHisVersionParamBo.getHisDyns()).forEach(dy -> dy.set("id", null));
           return Arrays.asList(addHisVersionParamBo.getHisDyns());
       }

       private void change2TempDataFromDB(AdminOrgData adminOrgData) {
           // Captures the database establishmentdate before the copy below overwrites the row's
           // fields with bill values, so bsed keeps the stored date. A database row must exist for
           // every added boid.
           AdminOrgData tempAdminOrgData = tempAdminOrgDataLoadFromDB.get(adminOrgData.getOrgBoId());
           Date estDate = tempAdminOrgData.orgDy.getDate("establishmentdate");
           // Bill values go into the database objects except for the ID_IGNORE_KEYS fields; the
           // entry then refers to the database object.
           HRDynamicObjectUtils.copy(adminOrgData.orgDy, tempAdminOrgData.orgDy, EffectBillConstant.ID_IGNORE_KEYS);
           adminOrgData.orgDy = tempAdminOrgData.orgDy;
           adminOrgData.orgDy.set("iscurrentversion", true);
           adminOrgData.orgDy.set("bsed", estDate);

           // The structure and sort code follow the same pattern; their database rows must exist
           // too.
           HRDynamicObjectUtils.copy(adminOrgData.structDy, tempAdminOrgData.structDy, EffectBillConstant.ID_IGNORE_KEYS);
           adminOrgData.structDy = tempAdminOrgData.structDy;
           adminOrgData.structDy.set("iscurrentversion", true);
           adminOrgData.structDy.set("bsed", estDate);

           HRDynamicObjectUtils.copy(adminOrgData.sortCodeDy, tempAdminOrgData.sortCodeDy, EffectBillConstant.ID_IGNORE_KEYS);
           adminOrgData.sortCodeDy = tempAdminOrgData.sortCodeDy;
           adminOrgData.sortCodeDy.set("iscurrentversion", true);
           adminOrgData.sortCodeDy.set("bsed", estDate);
       }
   }

  //级联新增组织生成数据
   class SpecialNewCreator extends AbstractOrgHisCreator {
      /**
       * Generates one vid per cascade-added org, shared with its team and team structure.
       */
      private IdCreator idCreator;

      public SpecialNewCreator() {
         sceneTag = 5;
         idCreator = new IdCreator();
      }

         @Override
         protected Consumer<DynamicObject> belongCompanyChangeTypeSetter() {
             // Cascade-added orgs record NO_CHANGE.
             return org -> org.set("companychangetype", AdminOrgConstants.CompanyChangeType.NO_CHANGE.code());
         }


      @Override
      protected void setInitStatus(DynamicObject dynamicObject) {
         // Sets init fields on every row stamped, unlike CascadeCreator, which checks the added
         // set first.
         MethodHelper.setInitFields(dynamicObject);
      }

      @Override
      public List<OrgHisData> create() {
            // Only copies of the core rows plus a new team and team structure are built; no
            // business file, relations or four-layer rows. The team needs the org, and the team
            // structure needs both the org and its structure.
            return addCascadeOrgDataList.stream()
                  .map(adminOrgData -> {
                     long vid = idCreator.getId();
                     OrgHisData orgHisData = new OrgHisData();
                     orgHisData.adminOrg = copyToNewDy(adminOrgData.orgDy);
                     if(orgHisData.adminOrg != null){
                        orgHisData.adminOrg.set("id", vid);
                     }
                     orgHisData.adminOrgStruct = copyToNewDy(adminOrgData.structDy);
                     orgHisData.adminOrgSortCode = copyToNewDy(adminOrgData.sortCodeDy);
                     if(orgHisData.adminOrg != null){
                        orgHisData.orgTeam = createOrgTeam(adminOrgData.orgDy);
                        orgHisData.orgTeam.set("id",vid);
                     }
                     if(orgHisData.adminOrg != null && orgHisData.adminOrgStruct != null){
                        orgHisData.orgTeamStruct = createOrgTeamStruct(adminOrgData.structDy);
                        orgHisData.orgTeamStruct.set("orgteamhisid", vid);
                        orgHisData.orgTeamStruct.set("otclassify", 1010L);
                     }
                     return orgHisData;
                  }).collect(Collectors.toList());
      }

            private DynamicObject createOrgTeamStruct(DynamicObject adminOrgStruct) {
            // Keeps the structure's boid, unlike NewCreator's version, which moves it into id.
            DynamicObject orgTeamStruct = copyToNewDy(adminOrgStruct, "haos_adminorgstructure");
            orgTeamStruct.set("orgteam",adminOrgStruct.getLong("adminorg.id"));
            orgTeamStruct.set("parentorgteam",adminOrgStruct.getLong("parentorg.id"));
            orgTeamStruct.set("boid",adminOrgStruct.getLong("boid"));
            return orgTeamStruct;
        }

        private DynamicObject createOrgTeam(DynamicObject adminOrg) {
            // The id is cleared and the caller sets the vid; boid comes from the org.
            DynamicObject addNewOrgTeam = OrgTeamSynService.getInstance()
                    .createAddNewOrgTeam(adminOrg, OrgTeamInfo.ORG_TEAM_BASIC_INFO_BO, orgTeamInfo.numberPrefix);
            addNewOrgTeam.set("id",null);
            addNewOrgTeam.set("boid",adminOrg.get("boid"));
            return addNewOrgTeam;
       }

   }

   //变更数据需要判断是否调整分公司
   class ChangeCreator extends AbstractOrgHisCreator {
       /**
        * Generates one vid per changed org, used for the org version and its team.
        */
       private IdCreator idCreator;
       private String openApiFlag;

       public ChangeCreator(String openApiFlag) {
           this.openApiFlag = openApiFlag;
           sceneTag = 2;
         idCreator = new IdCreator();
      }

      @Override
      protected Consumer<DynamicObject> belongCompanyChangeTypeSetter() {
         // A changed belong company counts as SELF_CHANGE when the org itself changed parent or
         // type, and FOLLOW_CHANGE otherwise. No change gives NO_CHANGE.
         return org -> {
            long boId = org.getLong("boid");
            FieldChangeHolder<Long> belongCompanyChangeHolder = billData.getBelongCompanyChangedRecorder().getHolder(boId);
            belongCompanyChangeHolder.setNewValue(org.getLong("belongcompany.id"));
            if (belongCompanyChangeHolder.isChanged()) {
               if (billData.getParentBoSet().contains(boId)
                  ||billData.getOrgTypeChangedBoSet().contains(boId)) {
                  org.set("companychangetype", AdminOrgConstants.CompanyChangeType.SELF_CHANGE.code());
               } else {
                  org.set("companychangetype", AdminOrgConstants.CompanyChangeType.FOLLOW_CHANGE.code());
               }
            } else {
               org.set("companychangetype", AdminOrgConstants.CompanyChangeType.NO_CHANGE.code());
            }
         };
      }

      @Override
      public List<OrgHisData> create() {
            // Handles parent-changed and info-changed orgs except those being enabled, which
            // EnableCreator covers. An org in both lists yields two bundles.
            List<OrgHisData> orgHisDataList = Stream.of(entryOrgDataListBO.parentChangeAdminOrgDataList,
                                                          entryOrgDataListBO.infoChangeAdminOrgDataList)
                                                    .flatMap(Collection::stream)
                                                    .filter(adminOrgData -> !enableEntryOrgIdSet.contains(adminOrgData.getOrgBoId()))
                                                    .map(adminOrgData -> {
                                                       long vid = idCreator.getId();
                                                       long orgBoId = adminOrgData.getOrgBoId();
                                                       OrgHisData orgHisData1 = new OrgHisData();
                                                       orgHisData1.adminOrg = copyToNewDy(adminOrgData.orgDy);
                                                       orgHisData1.adminOrg.set("id", vid);
                                                       orgHisData1.adminOrgStruct = copyToNewDy(adminOrgData.structDy);
                                                       setIsRootValue(orgHisData1.adminOrgStruct);
                                                       orgHisData1.adminOrgSortCode = copyToNewDy(adminOrgData.sortCodeDy);
                                                       // Four-layer rows are set only when the org's type
                                                       // changed.
                                                       createFourLayerData(orgHisData1, adminOrgData.orgDy);
                                                       // May be null when the business file needs no new
                                                       // version.
                                                       orgHisData1.businessFile = changeBusinessFile(adminOrgData.orgDy);
                                                       //从数据库中查询到组织团版本以此为基准进行复制，因为基准数据中有id
                                                       OrgTeamData orgTeamData = orgTeamDataMapLoadFromDB.get(orgBoId);
                                                       // The loaded team row must exist. If CascadeCreator
                                                       // already ran for this boid, this copies its
                                                       // replacement object.
                                                       orgHisData1.orgTeam = copyToNewDy(orgTeamData.orgTeamDy);
                                                       orgHisData1.orgTeam.set("id", vid);
                                                       orgHisData1.orgTeam.set("parent", orgHisData1.adminOrg.get("parentorg"));
                                                       orgHisData1.orgTeamStruct = copyToNewDy(orgTeamData.structDy);
                                                       orgHisData1.orgTeamStruct.set("orgteamhisid", vid);
                                                       orgHisData1.orgTeamStruct.set("otclassify", 1010L);
                                                       // When the row carries billenable, the team and team
                                                       // structure take that enable value.
                                                       String billenable = getBillEnable(orgHisData1.adminOrg);
                                                       if (billenable != null) {
                                                           setEnable(orgHisData1.orgTeam, billenable);
                                                           setEnable(orgHisData1.orgTeamStruct, billenable);
                                                       }
                                                       return orgHisData1;
                            }).collect(Collectors.toList());
            // A trailing coop-only bundle holds this batch's cooperation changes. Its flag sends
            // it down the coop branch of setCommonField, and its null adminOrg skips the
            // change-type setter.
            OrgHisData orgHisData = new OrgHisData();
            orgHisData.coopRelList = createCoopRel(openApiFlag);
            orgHisData.onlyCoopRelTag = true;
            orgHisDataList.add(orgHisData);
            synOrgTeamField(orgHisDataList);
            return orgHisDataList;
        }

       private String getBillEnable(DynamicObject dyn) {
              // Returns null when the entity type has no billenable property, so enable is left
              // alone.
              if (!dyn.getDynamicObjectType().getProperties().containsKey("billenable")) {
                  return null;
              }
              return dyn.getString("billenable");
       }

       // 设置enable
       private void setEnable(DynamicObject dyn, String billEnable) {
            if (dyn == null) {
                return;
            }
             dyn.set("enable", billEnable);
        }

       private DynamicObject changeBusinessFile(DynamicObject adminOrg) {
            // The loaded business file must exist for the boid. When org.id is unchanged, a new
            // file is made only if billenable is present and differs; for example, old "1" and new
            // "0" give a copy with enable "0".
            DynamicObject oldBusinessFile = otherDataMapLoadFromDB.get(adminOrg.getLong("boid")).businessFileDy;
            if (adminOrg.getLong("org.id") == oldBusinessFile.getLong("org.id") ) {
                String oldEnable = oldBusinessFile.getString("enable");
                String newEnable = adminOrg.getString("billenable");
                //启用状态未变化时不生成新的业务档案
                if (newEnable == null || HRStringUtils.equals(oldEnable, newEnable)) {
                    return null;
                }
                DynamicObject copy = copyToNewDy(oldBusinessFile);
                copy.set("org", adminOrg.get("org"));
                copy.set("enable", newEnable);
                return copy;
            }
            // When org.id differs, the file is copied and pointed at the new org.
            DynamicObject copy = copyToNewDy(oldBusinessFile);
            copy.set("org", adminOrg.get("org"));
            return copy;
       }

        private void synOrgTeamField(List<OrgHisData> orgHisDataList) {
           // Skips the coop-only bundle, which has no team rows to sync.
           orgHisDataList.stream()
               .filter(orgHisData -> !orgHisData.onlyCoopRelTag)
               .forEach(orgHisData -> {
                   synOrgTeamBizFields(orgHisData);
                   synOrgTeamStructBizFields(orgHisData);
               });
        }

      private List<DynamicObject> createCoopRel(String openApiFlag) {
            // Covers all info-changed and parent-changed orgs, including ones being enabled,
            // unlike the bundle loop above.
            Map<Long, List<TeamCoopRelBO>> changeCurBatchOrgCoopRelBOMap = AdminOrgHisServiceHelper.getCurBatchOrgCoopRelBOMap(
                    Stream.of(entryOrgDataListBO.infoChangeAdminOrgDataList,entryOrgDataListBO.parentChangeAdminOrgDataList
                      ).flatMap(Collection::stream).map(adminOrgData -> adminOrgData.orgDy).toArray(DynamicObject[]::new));
            HisVersionParamBo changeHisVersionParam;
            // Flag "1" selects the open-API builder. Otherwise the builder is told whether this
            // bill changes the root.
            if(HRStringUtils.equals("1", openApiFlag)){
                changeHisVersionParam = OrgTeamCoopRelService.getInstance()
                        .buildChangeHisParamOpenApi(changeCurBatchOrgCoopRelBOMap, billData.getEffectDate());
            }else{
                changeHisVersionParam = OrgTeamCoopRelService.getInstance()
                        .buildChangeHisParam(changeCurBatchOrgCoopRelBOMap, billData.getEffectDate(), billData.getChangeRootData() != null);
            }
           return Arrays.asList(changeHisVersionParam.getHisDyns());
      }

      private void createFourLayerData(OrgHisData orgHisData, DynamicObject adminOrg) {
         // No holder means the type did not change, and the four-layer slots stay null.
         FieldChangeHolder<Long> holder = adminOrgTypeChangedRecorder.getHolder(adminOrg.getLong("boid"));
         if (holder == null) {
            return;
         }
         // The rule engine gets the old four-layer maps, the current org and the old-to-new type
         // pair, and returns rows keyed by entity name.
         OrgInfoExpression expression = new OrgInfoExpression(null, oldGroupInfoDynMap, oldCompInfoDynMap, oldDepartmentInfoDynMap);
         expression.setCurOrg(adminOrg);
         expression.setTypePair(new Pair<>(AdminOrgType.getById(holder.getOldValue()), AdminOrgType.getById(holder.getNewValue())));
         Map<String, DynamicObject> result = OrgTypeChangeOnly4BatchChang.RuleEngine.process(expression);
         // Only group, company and department keys are used; other keys are ignored.
         result.forEach((key, value) -> {
            switch (key) {
               case "haos_adminorggroup":
                  orgHisData.group = value;
                  break;
               case "haos_adminorgcompany":
                  orgHisData.company = value;
                  break;
               case "haos_adminorgdepartment":
                  orgHisData.department = value;
                  break;
               default:
                  break;
            }
         });

      }

   }

   class CascadeCreator extends AbstractOrgHisCreator {
      /**
       * Generates one vid per cascade org, shared by its org version, team and team structure.
       */
      private IdCreator idCreator;

      public CascadeCreator() {
         sceneTag = 4;
         idCreator = new IdCreator();
      }

      @Override
      protected void setCreator(DynamicObject dynamicObject) {
         // Cascade rows are credited to the administrator rather than the bill creator.
         MethodHelper.setCreatorAdministrator(dynamicObject);
      }

      @Override
      protected void setInitStatus(DynamicObject dynamicObject) {
         // Reads the boid published by setCommonField4Cascade, so it works only during that call;
         // only orgs the bill adds get init fields.
         if (billData.getAddBoSet().contains(OrgHisData.adminOrgBoIdThreadLocal.get())) {
            MethodHelper.setInitFields(dynamicObject);
         }
      }

      @Override
      protected Consumer<DynamicObject> belongCompanyChangeTypeSetter() {
         // Cascade orgs always record FOLLOW_CHANGE.
         return org -> org.set("companychangetype", AdminOrgConstants.CompanyChangeType.FOLLOW_CHANGE.code());
      }

       @Override
       public List<OrgHisData> create() {
            return cascadeOrgDataList.stream()
                    .map(adminOrgData -> {
                        long vid = idCreator.getId();
                        OrgHisData orgHisData = new OrgHisData();
                        orgHisData.adminOrg = copyToNewDy(adminOrgData.orgDy);
                        if (orgHisData.adminOrg != null) {
                            orgHisData.adminOrg.set("id", vid);
                        }
                        orgHisData.adminOrgStruct = copyToNewDy(adminOrgData.structDy);
                        orgHisData.adminOrgSortCode = copyToNewDy(adminOrgData.sortCodeDy);
                        // The org must have a loaded team. The stored orgTeamDy is replaced by a
                        // copy, so DisableCreator and ChangeCreator, which run later, see this
                        // copy for the same boid.
                        OrgTeamData orgTeamData = orgTeamDataMapLoadFromDB.get(adminOrgData.getOrgBoId());
                        orgTeamData.orgTeamDy = copyToNewDy(orgTeamData.orgTeamDy);
                        if (orgHisData.adminOrg != null) {
                            // A second copy becomes this version's team with the shared vid, and
                            // its business fields are synced from the org.
                            orgHisData.orgTeam = copyToNewDy(orgTeamData.orgTeamDy);
                            orgHisData.orgTeam.set("id", vid);
                            synOrgTeamBizFields(orgHisData);
                        }

                        // The team structure is made only when both the org and its structure
                        // exist, then synced from the org structure.
                        if (orgHisData.adminOrg != null && orgHisData.adminOrgStruct != null) {
                            orgHisData.orgTeamStruct = copyToNewDy(orgTeamData.structDy);
                            orgHisData.orgTeamStruct.set("orgteamhisid", vid);
                            orgHisData.orgTeamStruct.set("otclassify", 1010L);
                            synOrgTeamStructBizFields(orgHisData);
                        }
                        return orgHisData;
                    }).collect(Collectors.toList());
        }
   }

}
