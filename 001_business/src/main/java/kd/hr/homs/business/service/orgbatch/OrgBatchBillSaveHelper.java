/*
 * Saves a batch org-change bill's entries into the homs_batchorgentity table, rebuilding merge and
 * split rows from the bill and upserting every other entry row by admin org id. orgBatchBillSave
 * is the entry point: it deletes the bill's stored merge/split rows, builds replacement
 * merge/split rows, then loads the remaining stored rows so page entries can overwrite them
 * instead of duplicating them. New rows are filled from the org's basic info, coop relations and
 * company/group/department details, then overlaid with the page values, renumbered per change type
 * and saved together with the merge/split rows in one call. setOrgNumber is a separate static
 * routine that keeps regenerating code-rule numbers until none of them already exists in
 * haos_adminorgdetail.
 */
package kd.hr.homs.business.service.orgbatch;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.haos.business.service.adminorg.AdminOrgHisDynamicUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.homs.business.service.helper.AdminOrgBatchChgHelper;
import kd.hr.homs.business.service.utils.PatternUtil;
import kd.hr.homs.business.service.validcommon.BillEntryHelperEnum;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;

public class OrgBatchBillSaveHelper implements OrgBatchChgBillConstants {
  /**
   * Shared instance handed out by getInstance; every static field it uses is set once at class
   * load, so callers do not need their own object.
   */
  private static OrgBatchBillSaveHelper INSTANCE = new OrgBatchBillSaveHelper();

  public static OrgBatchBillSaveHelper getInstance() {
    return INSTANCE;
  }

  private static final Log logger = LogFactory.getLog(OrgBatchBillSaveHelper.class );

  /**
   * Map keys used only between buildGroupMap4OrgType and setGroupInfo; they just have to match
   * each other, not any field name.
   */
  private static String COMPANY            = "conpany";
  private static String GROUP              = "group";
  private static String DEPARTMENT         = "department";
  String                COOP_REL_TYPE      = "coopreltype";
  /**
   * Target property names for merge rows, filled by position from the values list in
   * saveMergeAndSplitEntryEntity: both hold 28 items, and reordering either one shifts every value
   * into the wrong column.
   */
  private static String[] mergeProp    = {"billid", "beforemergeorgid","aftermergeorgid","adminorg", "number","adminorgboid", "name", "parentorg",
                                          "simplename", "adminorgtype", "establishmentdate", "corporateorg", "tobedisableflag",
                                          "adminorglayer", "adminorgfunction", "companyarea", "city", "workplace", "detailaddress",
                                          "index", "org", "description", "changetype", "changescene", "changereason", "changedescription", "mergesplitstatus", "creator"};
  /**
   * Same layout as mergeProp with the second and third names swapped, so the org taken from the
   * collection goes to aftersplitorgid and the single org goes to beforesplitorgid.
   */
  private static String[] splitProp    = {"billid", "aftersplitorgid","beforesplitorgid","adminorg", "number","adminorgboid", "name", "parentorg",
                                          "simplename", "adminorgtype", "establishmentdate", "corporateorg", "tobedisableflag",
                                          "adminorglayer", "adminorgfunction", "companyarea", "city", "workplace", "detailaddress",
                                          "index", "org", "description", "changetype", "changescene", "changereason", "changedescription", "mergesplitstatus", "creator"};

  /**
   * Name of the single org reference on a merge or split entry: the merge target, or the org being
   * split.
   */
  private static Map<String,String> type2Dyn = new HashMap<String, String>(){{
    put("merge", "merge_target_org");
    put("split", "to_split_org");
  }};

  /**
   * Name of the multi-org collection on a merge or split entry: the orgs being merged, or the
   * split targets.
   */
  private static Map<String,String> type2DynCollection = new HashMap<String, String>(){{
    put("merge", "to_merge_org");
    put("split", "split_target_org");
  }};

  private static Map<String,String[]> type2PropArray = new HashMap<String, String[]>(){{
    put("merge", mergeProp);
    put("split", splitProp);
  }};

  /**
   * Change type id written to every merge or split row, also used by the delete filter in
   * orgBatchBillSave.
   */
  private static Map<String,Long> type2ChangeType = new HashMap<String, Long>(){{
    put("merge", CHANGE_TYPE_MERGE);
    put("split", CHANGE_TYPE_SPLIT);
  }};


  private static String[] mergeAndSplit = {"merge", "split"};
  /**
   * The steps run in this order: merge/split rows are deleted before the stored rows are loaded,
   * so the loaded rows hold only ordinary entries, and merge/split rows are appended only after
   * the disable-date and boid steps, so those steps never touch them.
   */
  public void orgBatchBillSave(DynamicObject dataEntity) {
    long startTime = System.currentTimeMillis();
    // Strips the time part from createtime on the bill itself before anything else reads it.
    formatAndSetCreatime( dataEntity);
    HRBaseServiceHelper batchOrgEntityHelper = new HRBaseServiceHelper( "homs_batchorgentity" );
    //获取单据id
    Long billId = dataEntity.getLong("id");
    QFilter billIdFilter = new QFilter("billid","=",billId);
    // 需要过滤掉合并和拆分的数据，所以使用该qfilter
    QFilter changeTypeFilter = new QFilter("changetype","in", Arrays.asList(CHANGE_TYPE_MERGE, CHANGE_TYPE_SPLIT));
    // Merge and split rows are never matched up with stored ones; they are removed here and
    // rebuilt in full from the bill on every save.
    batchOrgEntityHelper.deleteByFilter(new QFilter[]{billIdFilter, changeTypeFilter});
    // Only builds the rows in memory; they are saved in the single save call further down.
    List<DynamicObject> needSaveMergeSplitEntries = saveMergeAndSplitEntryEntity(batchOrgEntityHelper, dataEntity);

    //获取当前单据在数据库中存有的所有企业组织
    DynamicObject[] batchOrgEntityDyns = batchOrgEntityHelper.loadDynamicObjectArray( new QFilter[]{billIdFilter} );
    // Keyed by adminorg.id; Collectors.toMap throws IllegalStateException if two stored rows of
    // the bill share the same admin org id.
    Set<Long> adminOrgIdSetFromDB = Arrays.stream(batchOrgEntityDyns).map(dyn -> dyn.getLong("adminorg.id")).collect(
        Collectors.toSet());
    Map<Long,DynamicObject> adminOrgId2DynFromDBMap = Arrays.stream(batchOrgEntityDyns).collect(
        Collectors.toMap(dyn -> dyn.getLong("adminorg.id"), dyn -> dyn));


    //获取当前单据分录所有企业组织
    DynamicObjectCollection allEntryEntityDynFromPage = getEntryEntityDataFromPage( dataEntity );
    // When the page has no ordinary entries and no merge/split entries, nothing is saved, but the
    // merge/split rows deleted above stay deleted.
    if (allEntryEntityDynFromPage.size() == 0 && needSaveMergeSplitEntries.size() == 0) {
      return;
    }
    //获取所有企业组织的id：组织boid
    List<Long> adminOrgIdListFromPage = getAllEntryAdminOrgId( allEntryEntityDynFromPage );
    // New rows later look up their org here; an org id missing from this map makes basicInfoDyn
    // null and stops the save with a NullPointerException.
    Map<Long,DynamicObject> orgId2BasicInfoDynMap = AdminOrgBatchChgHelper.getOrgId2BasicInfoDynMapByIds( adminOrgIdListFromPage );
    //获取所有boid
    List<Long> boIdList = orgId2BasicInfoDynMap.values().stream().map(dyn -> dyn.getLong( "boid" )).collect(
        Collectors.toList());

    // 获取所有合作信息
    Map<Long,List<DynamicObject>> orgBoId2CoopDynsMap = AdminOrgBatchChgHelper.getOrgId2CoopDynsMap( boIdList );
    // 获取所有公司信息
    Map<Long,DynamicObject> orgBoId2CompanyDynMap = AdminOrgBatchChgHelper.getOrgId2CompanyDynMap( boIdList );
    // 获取所有集团信息
    Map<Long,DynamicObject> orgBoId2GroupDynMap = AdminOrgBatchChgHelper.getOrgId2GroupDynMap( boIdList );
    //获取所有部门信息
    Map<Long,DynamicObject> orgBoId2DepartmentDynMapDynMap = AdminOrgBatchChgHelper.getOrgId2DepartmentDynMap( boIdList );

    List<DynamicObject> needSaveEntryDynList =Lists.newArrayListWithExpectedSize( allEntryEntityDynFromPage.size() );
    for (DynamicObject entryEntityDynFromPage : allEntryEntityDynFromPage) {
      // The prefix, taken from the entry's type name, picks both the page field names
      // (prefix_field) and the change type of the row.
      String prefix = getPrefixFromEntryEntityDyn( entryEntityDynFromPage );
      Long adminOrgId = getAdminOrgId( entryEntityDynFromPage, prefix );
      DynamicObject batchOrgEntryDyn;
      // A stored row for the same org is reused, so its id and other stored values survive and
      // only the fields written by coverdEntryValue change.
      if (adminOrgIdSetFromDB.contains( adminOrgId )) {
        // 在当前db中，直接覆盖，不做增量删除
        batchOrgEntryDyn = adminOrgId2DynFromDBMap.get( adminOrgId );
      } else {
        // 全新的数据，从企业组织对应的详情表或主表中获取企业组织数据
        batchOrgEntryDyn = batchOrgEntityHelper.generateEmptyDynamicObject();
        // 设置所有基本的数据
        batchOrgEntryDyn.set("billid", dataEntity.getLong("id"));
        Long changeTypeId = BillEntryHelperEnum.getChangeTypeIdByPrefix( prefix );
        // Every row this class creates gets mergesplitstatus "2", the same value the merge/split
        // rows receive.
        batchOrgEntryDyn.set("mergesplitstatus",  "2");
        batchOrgEntryDyn.set( "changetype", changeTypeId );
        // 获取组织
        DynamicObject basicInfoDyn = orgId2BasicInfoDynMap.get( adminOrgId );
        // Coop, company, group and department maps are keyed by boid, not by org id, so the boid
        // is fetched first.
        long adminOrgBoid = basicInfoDyn.getLong( "boid" );
        // 获取组织类型
        String adminOrgTypeFieldName = spliceTwoStringByUnderLine( prefix, "adminorgtype.adminorgtypestd.id" );
        Long adminOrgTypeId = entryEntityDynFromPage.getLong( adminOrgTypeFieldName );

        // The org type is read from the page entry, not from basic info, so the department or
        // company details follow the type chosen on the page.
        Map<String,DynamicObject> groupInfoMap = buildGroupMap4OrgType( adminOrgTypeId, adminOrgBoid, orgBoId2CompanyDynMap, orgBoId2GroupDynMap, orgBoId2DepartmentDynMapDynMap );

        // 合作信息
        List<DynamicObject> coopDynList = orgBoId2CoopDynsMap.get( adminOrgBoid );
        assembleSaveEntryDyn(batchOrgEntryDyn, adminOrgId, basicInfoDyn, groupInfoMap, coopDynList);
      }

      // 覆盖数据
      coverdEntryValue( batchOrgEntryDyn, entryEntityDynFromPage, prefix );

      // Each page entry yields exactly one row, new or reused, even when two entries name the same
      // org.
      needSaveEntryDynList.add(batchOrgEntryDyn);
    }

    // 重新设置形如：1,2,3,4,5……这样的从1开始连续增长的序列
    resetSequence(needSaveEntryDynList);

    //根据原始表单的是否失效日期，决定需要设置预计失效日期的值（失效日期）
    setToBeDisableDate( dataEntity, needSaveEntryDynList, orgId2BasicInfoDynMap );
    // 设置组织boid
    setAdminOrgBoId( needSaveEntryDynList, orgId2BasicInfoDynMap );
    //保存数据
    // 把需要保存的合并 拆分的补充进去
    needSaveEntryDynList.addAll(needSaveMergeSplitEntries);
    // Rows found in the database but absent from the page are neither deleted nor changed here;
    // they keep their old values.
    batchOrgEntityHelper.save( needSaveEntryDynList.toArray( new DynamicObject[0] ) );
    // 删除组织为空的分录
    billIdFilter.and( "adminorg.id","=",0);
    // billIdFilter.and adds the condition to billIdFilter itself, so this removes only this bill's
    // rows whose admin org id is 0.
    batchOrgEntityHelper.deleteByFilter( billIdFilter.toArray() );
    logger.info( String.format( Locale.ROOT, "orgBatchBillSave() time cost is: %s", (System.currentTimeMillis() - startTime)));
  }

  /**
   * Emits one row per org in the entry's collection plus one row for the single org, for every
   * merge and split entry. Example: a merge of orgs A and B into T gives A (before A, after T), B
   * (before B, after T) and T (before 0, after T); a split of S into X and Y gives X and Y with
   * before S and after the target, then S with after 0 and before S.
   */
  private List<DynamicObject> saveMergeAndSplitEntryEntity(HRBaseServiceHelper batchOrgEntityHelper, DynamicObject dataEntity) {
    List<DynamicObject> resultDynamicObjectList = Lists.newArrayListWithExpectedSize( 16 );
    // Computed once up front because the parentorg values of every row come from it.
    Map<Long,Long> boIdToId = getBoIdToIdMap( dataEntity );
    for(String entryName : mergeAndSplit) {
      DynamicObjectCollection mergeEntities = dataEntity.getDynamicObjectCollection("entryentity_" + entryName);
      for(DynamicObject dy : mergeEntities){
        DynamicObject dynamicObject = batchOrgEntityHelper.generateEmptyDynamicObject();
        // For merge this is the list of merged orgs and the single org is the target; for split
        // the roles are reversed, which is why splitProp swaps the before/after names.
        DynamicObjectCollection toMergeOrg = dy.getDynamicObjectCollection(type2DynCollection.get(entryName));
        DynamicObject mergeTargetOrg = dy.getDynamicObject(type2Dyn.get(entryName));
        for(DynamicObject org : toMergeOrg){
          DynamicObject dynOb = batchOrgEntityHelper.generateEmptyDynamicObject();
          DynamicObject fBaseDataId = org.getDynamicObject("fbasedataid");
          // Positional list matching type2PropArray; the scene, reason and description come from
          // fields named after the entry type, e.g. merge_changescene.id. parentorg is the
          // sourcevid looked up for the org's parent id, or null when the parent was not found.
          List<Object> values = Arrays.asList(dataEntity.getLong("id"), //billid
              fBaseDataId.getLong("id"), //beforemergeorgid
              mergeTargetOrg.getLong("id"), // aftermergeorgid
              fBaseDataId.getLong("id"), //adminorg
              fBaseDataId.get("number"), //number
              fBaseDataId.getLong("boid"), //adminorgboid
              fBaseDataId.get("name"), //name
              boIdToId.get(fBaseDataId.getLong( "parentorg.id" )), // parentorg
              fBaseDataId.get("simplename"), //simplename
              fBaseDataId.get("adminorgtype"), //adminorgtype
              fBaseDataId.get("establishmentdate"), //establishmentdate
              fBaseDataId.get("corporateorg"), //corporateorg
              fBaseDataId.get("tobedisableflag"), //tobedisableflag
              fBaseDataId.get("adminorglayer"), //adminorglayer
              fBaseDataId.get("adminorgfunction"), //adminorgfunction
              fBaseDataId.get("companyarea"), //companyarea
              fBaseDataId.get("city"), //city
              fBaseDataId.get("workplace"), //workplace
              fBaseDataId.get("detailaddress"), //detailaddress
              fBaseDataId.get("index"), //index
              dataEntity.getLong("org.id"), //org
              fBaseDataId.get("description"), //description
              type2ChangeType.get(entryName), //changetype
              dy.getLong(entryName + "_changescene.id"), //changescene
              dy.getLong(entryName + "_changereason.id"), //changereason
              dy.get(entryName + "_changedescription"), //changedescription
              "2",
              RequestContext.get().getCurrUserId()
          );
          // Sets each property name at index idx to the value at the same index.
          for (int idx = 0; idx < type2PropArray.get(entryName).length; idx++) {
            dynOb.set( type2PropArray.get( entryName )[idx], values.get( idx ) );
          }
          resultDynamicObjectList.add( dynOb );
        }
        // The row for the single org, with 0 in the first org-id slot: beforemergeorgid for merge,
        // aftersplitorgid for split.
        List<Object> values = Arrays.asList(dataEntity.getLong("id"), //billid
            0, //beforemergeorgid
            mergeTargetOrg.getLong("id"), // aftermergeorgid
            mergeTargetOrg.getLong("id"), //adminorg
            mergeTargetOrg.get("number"), //number
            mergeTargetOrg.getLong("boid"), //adminorgboid
            mergeTargetOrg.get("name"), //name
            boIdToId.get(mergeTargetOrg.getLong( "parentorg.id" )), // parentorg
            mergeTargetOrg.get("simplename"), //simplename
            mergeTargetOrg.get("adminorgtype"), //adminorgtype
            mergeTargetOrg.get("establishmentdate"), //establishmentdate
            mergeTargetOrg.get("corporateorg"), //corporateorg
            mergeTargetOrg.get("tobedisableflag"), //tobedisableflag
            mergeTargetOrg.get("adminorglayer"), //adminorglayer
            mergeTargetOrg.get("adminorgfunction"), //adminorgfunction
            mergeTargetOrg.get("companyarea"), //companyarea
            mergeTargetOrg.get("city"), //city
            mergeTargetOrg.get("workplace"), //workplace
            mergeTargetOrg.get("detailaddress"), //detailaddress
            mergeTargetOrg.get("index"), //index
            dataEntity.getLong("org.id"), //org
            mergeTargetOrg.get("description"), //description
            type2ChangeType.get(entryName), //changetype
            dy.getLong(entryName + "_changescene.id"), //changescene
            dy.getLong(entryName + "_changereason.id"), //changereason
            dy.get(entryName + "_changedescription"), //changedescription
            "2",
            RequestContext.get().getCurrUserId()
        );
        for (int idx = 0; idx < type2PropArray.get(entryName).length; idx++) {
          dynamicObject.set( type2PropArray.get( entryName )[idx], values.get( idx ) );
        }
        resultDynamicObjectList.add( dynamicObject );
      }
    }
    return resultDynamicObjectList;
  }

  /**
   * Collects the parent org ids of every org on the merge and split entries and maps each to that
   * parent record's sourcevid.
   */
  private Map<Long,Long> getBoIdToIdMap(DynamicObject dataEntity){
    Set<Long> allParenBoIds = Sets.newHashSetWithExpectedSize( 16 );
    for(String entryName : mergeAndSplit){
      DynamicObjectCollection mergeEntities = dataEntity.getDynamicObjectCollection("entryentity_" + entryName);
      for(DynamicObject dy : mergeEntities){
        DynamicObjectCollection toMergeOrg = dy.getDynamicObjectCollection(type2DynCollection.get(entryName));
        DynamicObject mergeTargetOrg = dy.getDynamicObject(type2Dyn.get(entryName));
        for(DynamicObject org : toMergeOrg){
          DynamicObject fBaseDataId = org.getDynamicObject("fbasedataid");
          allParenBoIds.add(fBaseDataId.getLong( "parentorg.id" ));
        }
        allParenBoIds.add( mergeTargetOrg.getLong( "parentorg.id" ) );
      }
    }
    Map<Long,Long> boIdToId = new HashMap<>( 16 );
    if (allParenBoIds.size() != 0) {
      // The query runs only when at least one parent id was found; otherwise the map stays empty.
      DynamicObject[] orgDyById = AdminOrgBatchChgHelper.getOrgDyById( "id,sourcevid", new ArrayList<>( allParenBoIds ));
      if(orgDyById != null && orgDyById.length != 0){
        // When two records share an id, the first one's sourcevid wins.
        boIdToId = Arrays
            .stream(orgDyById).collect( Collectors.toMap(dyn-> dyn.getLong( "id" ),dyn-> dyn.getLong( "sourcevid" ), (v1, v2) -> v1 ));
      }
    }
    return boIdToId;
  }

  /**
   * Numbers rows from 1 per change type in list order, so rows of different types keep separate
   * counters. Example: types A, A, B, A get 1, 2, 1, 3.
   */
  private void resetSequence(List<DynamicObject> needSaveEntryDynList) {
    Map<Long,Integer> map = Maps.newHashMapWithExpectedSize( 3 );
    needSaveEntryDynList.stream().forEach( dyn -> {
      // When the reference id reads as 0, the raw changetype value is used so freshly built rows
      // are grouped correctly too.
      long changeTypeId = dyn.getLong( "changetype.id" );
      if (changeTypeId == 0L) {
        changeTypeId = dyn.getLong("changetype");
      }
      // The first row of a type starts at 1; later rows take the stored count plus one and store
      // it back.
      if (Objects.isNull( map.get( changeTypeId ) )) {
        dyn.set( "sequence",1 );
        map.put( changeTypeId, 1 );
      } else {
        Integer sequence = map.get( changeTypeId ) ;
        sequence++;
        dyn.set("sequence", sequence);
        map.put( changeTypeId, sequence );
      }
    } );
  }

  /**
   * Reads prefix_adminorg.id from the page entry.
   */
  private Long getAdminOrgId(DynamicObject entryEntityDynFromPage, String prefix) {
    String adminOrgFiledName = spliceTwoStringByUnderLine( prefix, "adminorg.id");
    return entryEntityDynFromPage.getLong( adminOrgFiledName );
  }

  /**
   * 获取分录的前缀
   * @param entryEntityDynFromPage 分录记录
   * @return 前缀字符串
   */
  private String getPrefixFromEntryEntityDyn(DynamicObject entryEntityDynFromPage) {
    // Takes everything after the first underscore of the entry type name, e.g. a_b_c gives b_c; a
    // name with no underscore comes back whole because indexOf returns -1.
    String entryEntityName = entryEntityDynFromPage.getDynamicObjectType().getName();
    int underLineIndex = entryEntityName.indexOf( "_" );
    // The substring starts right after the underscore, so the underscore itself is not part of the
    // prefix.
    return entryEntityName.substring( underLineIndex + 1 );
  }


  /**
   * Fills a new row from the org's basic info, then coop entries and company/group/department
   * details, then every extension property that the target entity declares and basic info also
   * holds.
   */
  public void assembleSaveEntryDyn(DynamicObject batchOrgEntryDyn, Long adminOrgId, DynamicObject basicInfoDyn,
      Map<String, DynamicObject> groupInfoMap, List<DynamicObject> coopDynList) {
    DataEntityPropertyCollection properties = batchOrgEntryDyn.getDataEntityType().getProperties();
    batchOrgEntryDyn.set( "adminorg", adminOrgId );
    batchOrgEntryDyn.set( "name", basicInfoDyn.get( "name" ) );
    batchOrgEntryDyn.set( "simplename", basicInfoDyn.get( "simplename" ) );
    batchOrgEntryDyn.set( "number", basicInfoDyn.get( "number" ) );
    batchOrgEntryDyn.set( "orgid", adminOrgId );
    batchOrgEntryDyn.set( "adminorgtype", basicInfoDyn.getLong( "adminorgtype.id" ) );
    batchOrgEntryDyn.set( "parentorg", basicInfoDyn.getLong( "parentorg.id" ) );
    batchOrgEntryDyn.set( "establishmentdate", basicInfoDyn.get( "establishmentdate" ) );
    batchOrgEntryDyn.set( "adminorglayer", basicInfoDyn.get( "adminorglayer" ) );
    batchOrgEntryDyn.set( "corporateorg", basicInfoDyn.get( "corporateorg" ) );
    batchOrgEntryDyn.set( "adminorgfunction", basicInfoDyn.get( "adminorgfunction" ) );
    batchOrgEntryDyn.set( "companyarea", basicInfoDyn.get( "companyarea" ) );
    batchOrgEntryDyn.set( "city", basicInfoDyn.get( "city" ) );
    batchOrgEntryDyn.set( "workplace", basicInfoDyn.get( "workplace" ) );
    batchOrgEntryDyn.set( "detailaddress", basicInfoDyn.get( "detailaddress" ) );
    // Falls back to a computed sibling index when the stored index is outside 1 to 99999.
    batchOrgEntryDyn.set( "index", getOrgIndex( basicInfoDyn.getInt( "index" ), basicInfoDyn ) );
    batchOrgEntryDyn.set( "description", basicInfoDyn.get( "description" ) );
    batchOrgEntryDyn.set( "positioning", basicInfoDyn.get( "positioning" ) );
    batchOrgEntryDyn.set( "mainduty", basicInfoDyn.get( "mainduty" ) );
    batchOrgEntryDyn.set( "safelevel", basicInfoDyn.get( "safelevel" ) );
    batchOrgEntryDyn.set( "safetype", basicInfoDyn.get( "safetype" ) );
    batchOrgEntryDyn.set( "safedescription", basicInfoDyn.get( "safedescription" ) );
    batchOrgEntryDyn.set( "creator", RequestContext.get().getCurrUserId());
    setCoopInfo( batchOrgEntryDyn, coopDynList );
    setGroupInfo( batchOrgEntryDyn, groupInfoMap );

    //把自定义字段补上
    for (IDataEntityProperty property : properties) {
      // Only properties that PatternUtil.isExProperty accepts are copied, and the names are looked
      // up on the target entity's own property list.
      if (PatternUtil.isExProperty( property.getName() )) {
        Object obj =  basicInfoDyn.get( property.getName() );
        // A multi-basedata collection cannot be set directly; each item is rebuilt with the
        // homs_batchorgentity item type and keeps only its fbasedataid.
        if (obj instanceof MulBasedataDynamicObjectCollection) {
          logger.info("assembleSaveEntryDyn the property name is {}", property.getName());
          DynamicObjectCollection doc = (DynamicObjectCollection)obj;
          MulBasedataProp baseDataProp =  (MulBasedataProp)MetadataServiceHelper
              .getDataEntityType( "homs_batchorgentity" ).getProperty( property.getName() );
          DynamicObjectCollection entireProcessCollection = new DynamicObjectCollection();
          for (DynamicObject cooOrgId : doc) {
            DynamicObject dy = new DynamicObject(baseDataProp.getDynamicCollectionItemPropertyType());
            dy.set("fbasedataid", cooOrgId.get("fbasedataid"));
            entireProcessCollection.add(dy);
          }
          batchOrgEntryDyn.set( property.getName(), entireProcessCollection);
          continue;
        }
        // Plain extension values are copied as they are.
        batchOrgEntryDyn.set( property.getName(), basicInfoDyn.get( property.getName() ));
      }
    }
  }

  /**
   * 根据类型类别获取对应的集团机构信息
   * @param adminOrgTypeId 组织类型ID
   * @param adminOrgBoid  组织boid
   * @param orgBoId2CompanyDynMap 公司信息列表
   * @param orgBoId2GroupDynMap 集团信息列表
   * @param orgBoId2DepartmentDynMapDynMap 部门信息列表
   * @return key 为类型，值为对应的公司、集团或部门信息
   */
  public Map<String,DynamicObject> buildGroupMap4OrgType(Long adminOrgTypeId, long adminOrgBoid,
      Map<Long, DynamicObject> orgBoId2CompanyDynMap,
      Map<Long, DynamicObject> orgBoId2GroupDynMap,
      Map<Long, DynamicObject> orgBoId2DepartmentDynMapDynMap) {
    // Group types get both company and group details, companies get company details, departments
    // get department details, and any other type gets an empty map; adminOrgTypeId must not be
    // null because it is unboxed. Values may be null when the boid is absent from the source map.
    Map<String, DynamicObject> map = Maps.newHashMapWithExpectedSize( 2 );
    // 根据组织类型来确定要设置的分录项数据
    if (adminOrgTypeId.longValue() == OrgBatchChgBillConstants.ADMINORGORGTYPE_GROUP) {
      // 集团
      DynamicObject conpanyDyn = orgBoId2CompanyDynMap.get(adminOrgBoid);
      map.put( COMPANY, conpanyDyn );
      DynamicObject groupDyn = orgBoId2GroupDynMap.get(adminOrgBoid);
      map.put(GROUP, groupDyn);
    } else if (adminOrgTypeId.longValue() == OrgBatchChgBillConstants.ADMINORGORGTYPE_COMPANY) {
      // 公司
      DynamicObject conpanyDyn = orgBoId2CompanyDynMap.get(adminOrgBoid);
      map.put( COMPANY, conpanyDyn );
    } else if (adminOrgTypeId.longValue() == OrgBatchChgBillConstants.ADMINORGORGTYPE_DEPARTMENT) {
      DynamicObject departMentDyn = orgBoId2DepartmentDynMapDynMap.get(adminOrgBoid);
      map.put( DEPARTMENT, departMentDyn );
    }
    return map;
  }

  /**
   * Each section is written only when its details exist, so null map values and missing keys leave
   * those fields untouched.
   */
  private void setGroupInfo(DynamicObject batchOrgEntryDyn, Map<String, DynamicObject> groupInfoMap) {
    DynamicObject groupInfoDyn = groupInfoMap.get( GROUP );
    DynamicObject conpanyInfoDyn = groupInfoMap.get( COMPANY );
    DynamicObject departmentInfoDyn = groupInfoMap.get( DEPARTMENT );
    // Group types also pass through the company block below, since buildGroupMap4OrgType puts both
    // keys for them.
    if (groupInfoDyn != null) {
      batchOrgEntryDyn.set( "groupvision", groupInfoDyn.get( "groupvision" ) );
      batchOrgEntryDyn.set( "groupleader", groupInfoDyn.get( "groupleader" ) );
      batchOrgEntryDyn.set( "groupmission", groupInfoDyn.get( "groupmission" ) );
    }

    if (conpanyInfoDyn != null) {
      batchOrgEntryDyn.set( "companytype", conpanyInfoDyn.get( "companytype" ) );
      batchOrgEntryDyn.set( "industrytype", conpanyInfoDyn.get( "industrytype" ) );
    }

    if (departmentInfoDyn != null) {
      batchOrgEntryDyn.set( "departmenttype", departmentInfoDyn.get( "departmenttype" ) );
    }

  }

  /**
   * 获取页面中分录实体信息
   * @param dataEntity 单据数据
   * @return 分录实体信息
   */
  private DynamicObjectCollection getEntryEntityDataFromPage(DynamicObject dataEntity) {
    // Concatenates the entry collections in the order returned by BillEntryHelperEnum; that order
    // becomes the order of the saved rows and of their sequence numbers.
    List<String> entryEncludeAddName = BillEntryHelperEnum.getEntryNameExcludeAdd();
    DynamicObjectCollection dynColl = new DynamicObjectCollection();
    entryEncludeAddName.stream().forEach( entryName -> {
      dynColl.addAll( dataEntity.getDynamicObjectCollection( entryName ) );
    } );
    return dynColl;
  }

  /**
   * 获取所有分录的组织id
   * @param allEntryEntityDynsFromPage 所有实体
   * @return 所有组织ID
   */
  private List<Long> getAllEntryAdminOrgId(DynamicObjectCollection allEntryEntityDynsFromPage) {
    // Keeps the page order and any duplicates; the result feeds the batch basic-info lookup.
    List<Long> adminOrgIdListFromPage = Lists.newArrayListWithExpectedSize( allEntryEntityDynsFromPage.size() );
    allEntryEntityDynsFromPage.stream().forEach( dyn -> {
      String prefix = getPrefixFromEntryEntityDyn( dyn );
      Long adminOrgId = getAdminOrgId( dyn, prefix );
      adminOrgIdListFromPage.add( adminOrgId );
    } );
    return adminOrgIdListFromPage;
  }

  /**
   * 设置预计失效时间
   * @param dataEntity 单据数据
   * @param needSaveEntryDynList 需要保存的分录对象
   * @param orgId2BasicInfoDynMap 组织主表信息
   */
  private void setToBeDisableDate(DynamicObject dataEntity, List<DynamicObject> needSaveEntryDynList, Map<Long, DynamicObject> orgId2BasicInfoDynMap) {
    // Also covers reused rows, so every org on the page must be present in orgId2BasicInfoDynMap
    // or basicInfoDyn is null.
    needSaveEntryDynList.forEach( needSaveEntryDyn -> {
      boolean toBeDisableFlag = needSaveEntryDyn.getBoolean( "tobedisableflag");
      long adminOrgId = needSaveEntryDyn.getLong( "adminorg.id" );
      DynamicObject basicInfoDyn = orgId2BasicInfoDynMap.get( adminOrgId );
      boolean toBeDisableFlag4Master = basicInfoDyn.getBoolean( "tobedisableflag" );
      // Example: master flag false, row flag true gives tobedisabledate equal to the bill's effdt;
      // row flag false with master true clears it; matching flags keep whatever date the row
      // already has.
      if (toBeDisableFlag != toBeDisableFlag4Master) {
        // 不同，说明在当前批量变更单据中，进行了是否失效的修改
        if (toBeDisableFlag) {
          // 如果改为失效，则设置预计失效时间
          needSaveEntryDyn.set( "tobedisabledate", dataEntity.getDate( "effdt" ) );
        } else {
          // 如果改为否，则清空预计失效时间
          needSaveEntryDyn.set( "tobedisabledate", null );
        }

      }
    } );
  }

  /**
   * 设置组织boid字段
   * @param needSaveEntryDynList 需要保存的分录对象
   * @param orgId2BasicInfoDynMap 组织主表信息
   */
  private void setAdminOrgBoId(List<DynamicObject> needSaveEntryDynList,
      Map<Long, DynamicObject> orgId2BasicInfoDynMap) {
    // Overwrites adminorgboid on reused rows too, so it always follows the current basic info.
    needSaveEntryDynList.forEach( entryDyn -> {
      long adminOrgId = entryDyn.getLong( "adminorg.id" );
      DynamicObject basicInfoDyn = orgId2BasicInfoDynMap.get( adminOrgId );
      entryDyn.set( "adminorgboid", basicInfoDyn.getLong( "boid" ) );
    } );
  }

  /**
   * 将时分秒统一都设置为0
   * @param dataEntity 单据数据
   */
  private void formatAndSetCreatime(DynamicObject dataEntity) {
    // Keeps only the date part, so two saves on the same day store the same createtime.
    Date createTime = AdminOrgHisDynamicUtils.dateWithoutTime( dataEntity.getDate( "createtime" ) );
    dataEntity.set( "createtime", createTime);
  }

  /**
   * 覆盖实体属性
   * @param batchOrgEntityDyn 被覆盖的数据记录
   * @param entryEntity 从分录中获取的数据记录
   * @param prefix 分录在保存时的名称
   */
  private void coverdEntryValue(DynamicObject batchOrgEntityDyn,
      DynamicObject entryEntity, String prefix) {
    // Field names come from BillEntryHelperEnum for this prefix; each is read from the page as
    // prefix_field and written without the prefix.
    List<String> entryEntryFields = BillEntryHelperEnum.getEntryListByPrefix(prefix);
    for (String entryEntryField : entryEntryFields) {
      // The row takes the page entry's id, replacing the stored row's id.
      if (entryEntryField.equals( "id" )) {
        batchOrgEntityDyn.set( entryEntryField, entryEntity.get( "id" ) );
        continue;
      }
      String entryFieldName = spliceTwoStringByUnderLine( prefix, entryEntryField );
      batchOrgEntityDyn.set( entryEntryField, entryEntity.get( entryFieldName ) );
    }
    DataEntityPropertyCollection properties = entryEntity.getDataEntityType().getProperties();
    for (IDataEntityProperty property : properties) {
      if (PatternUtil.isExProperty( property.getName() )) {
        // Drops the prefix and its underscore from the page property name, e.g. prefix abc and
        // property abc_x write property x.
        batchOrgEntityDyn.set( property.getName().substring( prefix.length() + 1 ), entryEntity.get( property.getName() ));
      }
    }
  }
  /**
   * 设置合作信息
   * @param batchOrgEntryDyn 分录对象
   * @param coopDynList 合作信息
   */
  private void setCoopInfo(DynamicObject batchOrgEntryDyn, List<DynamicObject> coopDynList) {
    // With no coop relations the row's cooprelentryentity is left as it was.
    if (!CollectionUtils.isEmpty( coopDynList )) {
      DynamicObjectCollection cooprelentryentityColl = new DynamicObjectCollection();
      HRBaseServiceHelper orgChgBillEntryHelper = new HRBaseServiceHelper( "homs_batchorgentity" );
      for (int i = 0; i < coopDynList.size(); i++) {
        DynamicObject orgCoopInfo = coopDynList.get( i );
        DynamicObject cooprelentryEntity = orgChgBillEntryHelper.generateEmptyEntryDynamicObject("cooprelentryentity");
        // Sequence numbers start at 0 and follow the list order.
        cooprelentryEntity.set( "seq", i );

        // A missing reference gives 0 instead of an error, through getDynFieldLong.
        cooprelentryEntity.set( "coopreltyp", getDynFieldLong( orgCoopInfo, COOP_REL_TYPE ) );
        cooprelentryEntity.set( "cooporgteam", getDynFieldLong( orgCoopInfo, "cooporgteam" ) );
        cooprelentryEntity.set( "cooprelid", orgCoopInfo.getLong( "id" ) );
        cooprelentryentityColl.add( cooprelentryEntity );
      }
      batchOrgEntryDyn.set( "cooprelentryentity", cooprelentryentityColl );
    }
  }

  /**
   * 获取dyn指定basedata字段中的ID
   * @param dyn 数据记录
   * @param field 字段
   * @return ID 或者是0
   */
  private Long getDynFieldLong(DynamicObject dyn, String field) {
    // Checks the referenced object first, so an unset reference returns 0 without reading its id.
    if (Objects.nonNull( dyn.getDynamicObject( field ) )) {
      return dyn.getLong( field + ".id" );
    }
    return 0L;
  }

  /**
   * 获取限制范围内的序号
   * @param index 序号
   * @param orgMasterInfo 组织主表信息记录
   * @return 序号
   */
  private int getOrgIndex(Integer index, DynamicObject orgMasterInfo) {
    // 序号
    if (index == null || index < 1 || index > 99999) {
      // Looks at current-version siblings under the same parent, leaving out the org itself.
      HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper( "haos_adminorgdetail" );
      QFilter qFilter = new QFilter( "parentorg", "=",
          orgMasterInfo.getLong( "parentorg.id" ) )
          .and( "id", "!=", orgMasterInfo.getLong( "id" ) )
          .and( "iscurrentversion", "=", "1" );
      DynamicObjectCollection dynamicObjects = serviceHelper.queryOriginalCollection( "id, parentorg.id, index", qFilter.toArray() );
      // With no siblings the result is 1.
      index = 1;
      if (!CollectionUtils.isEmpty( dynamicObjects )) {
        for (DynamicObject dy : dynamicObjects) {
          // Works as a running maximum plus one that stops growing once it reaches 100000.
          // Example: sibling indexes 3, 7, 5 move the result 1, 4, 8, 8, ending at 8.
          if (dy.getInt( "index" ) >= index && index < 100000) {
            index = dy.getInt( "index" ) + 1;
          }
        }
      }
    }
    // Valid stored indexes come back unchanged.
    return index;
  }

  /**
   * 拼接两个字符串
   * @param oneString 字符串1
   * @param otherString 字符串2
   * @return 拼接后的字符串
   */
  private String spliceTwoStringByUnderLine(String oneString, String otherString) {
    // Joins with an underscore, e.g. ab and c give ab_c.
    return oneString + "_" + otherString;
  }

  /**
   * 设置组织编码
   * @param addDys 要插入或者是修改的
   * @param adminorgHrDys 组织 人力属性
   * @param numberList 筛选后的编码列表
   */
  public static void setOrgNumber(List<DynamicObject> addDys, List<DynamicObject> adminorgHrDys, List<String> numberList) {
    // A non-empty numberList means these numbers must be checked for clashes with existing org
    // details.
    if (!CollectionUtils.isEmpty( numberList )) {
      HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
      QFilter qFilter = new QFilter("number", "in",numberList);
      DynamicObject[] numberDys = hrBaseServiceHelper.query("number", new QFilter[]{qFilter});
      // No clash ends the recursion with the current numbers kept.
      if (numberDys.length == 0) {
        return;
      }
      Set<String> numberSet = Arrays.stream( numberDys ).map( dynamicObject -> dynamicObject.getString( "number" ) ).collect( Collectors.toSet() );
      // Removes from the caller's list every object whose number is not taken, so only clashing
      // objects get new numbers.
      Iterator<DynamicObject> iterator = adminorgHrDys.iterator();
      while (iterator.hasNext()) {
        DynamicObject next = iterator.next();
        String number = next.getString( "number" );
        if (!numberSet.contains( number )){
          iterator.remove();
        }
      }
      // The empty list sends the next call to the generation branch.
      setOrgNumber(addDys, adminorgHrDys, new ArrayList<>(adminorgHrDys.size()));

    } else {
      // Asks the code rule of haos_adminorghr for new numbers; the loop below pairs them by
      // position with adminorgHrDys, one number per object.
      List<String> numbers = CodeRuleServiceHelper.getNumbers("haos_adminorghr", adminorgHrDys);
      // 按照id分配编码
      Map<Long, String> numberMap = new HashMap<>(adminorgHrDys.size());
      // Numbers are keyed by object id so the matching object in addDys receives the same number.
      for (int i = 0; i < numbers.size(); i++) {
        numberMap.put(adminorgHrDys.get(i).getLong("id"), numbers.get(i));
      }
      addDys.stream().forEach(addDy -> {
        Long entityId = addDy.getLong( "id" );
        if(numberMap.containsKey( entityId )){
          addDy.set("number", numberMap.get( entityId ));
        }
      });
      adminorgHrDys.stream().forEach(adminorgHrDy -> {
        Long entityId = adminorgHrDy.getLong("id");
        if(numberMap.containsKey( entityId )){
          adminorgHrDy.set("number", numberMap.get(entityId));
        }

      });
      // Calls again with the new numbers to check them; this repeats until the numbers found in
      // haos_adminorgdetail no longer include any of them.
      setOrgNumber(addDys, adminorgHrDys, numbers);
    }
  }
}
