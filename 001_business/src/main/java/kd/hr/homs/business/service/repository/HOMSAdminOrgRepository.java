/*
 * Reads version rows of administrative orgs from "haos_adminorgdetail" through the inherited
 * helper. It also offers one lookup that goes through batch-change entries to their bills.
 * Current-version lookups key on boid together with iscurrentversion '1'. History lookups instead
 * take rows with iscurrentversion "0", initstatus "2" and datastatus "1" or "2", optionally
 * narrowed by effective dates. queryBillByOrgBoId first collects the org's entries in
 * "homs_batchorgentity", then loads their bills from "homs_orgbatchchgbill" with billstatus "B" or
 * "D", and copies names from the first bill's entries.
 */
package kd.hr.homs.business.service.repository;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

public class HOMSAdminOrgRepository extends HOMSBaseRepository {

    public HOMSAdminOrgRepository() {
        super("haos_adminorgdetail");
    }

    /**
     * Lazy holder: INSTANCE is built on the first getInstance call, and class initialization makes
     * that thread-safe.
     */
    private static class AdminOrgReviseInstance{
        private static final HOMSAdminOrgRepository INSTANCE = new HOMSAdminOrgRepository();
    }

    public static HOMSAdminOrgRepository getInstance(){
        return AdminOrgReviseInstance.INSTANCE;
    }

    /**
     * 根据行政组织的BoId获取版本信息
     */
    public DynamicObject getOrgDyByBoId(Long orgBoId){
        QFilter boidQf = new QFilter("boid", QCP.equals, orgBoId);
        // Together with the boid filter this selects the row flagged as current; the result
        // carries only id, enable and sourcevid.
        QFilter iscurrentversionQf = new QFilter("iscurrentversion", QCP.equals, '1');
        return serviceHelper.queryOne("id,enable,sourcevid",new QFilter[]{boidQf,iscurrentversionQf});
    }

    /**
     * 根据行政组织ID获取版本
     */
    public DynamicObject getOrgDyById(Long orgId){
        QFilter boidQf = new QFilter("id", QCP.equals, orgId);
        // Looks up by primary id rather than boid, so any version row can be returned, current or
        // historical.
        return serviceHelper.queryOne("id,enable,datastatus,name",new QFilter[]{boidQf});
    }


    /**
     * 获取指定排序的单据
     * @param orgBoId - 行政组织BOid
     * @param extParamsStr - 额外需要获取的基础页面的字段
     * @return orgInfoDys 返回多条行政组织记录，排序：生效日期降序
     */
    public DynamicObject[] getDynamicObjectArrOrderDesc(Long orgBoId, String extParamsStr) {
        QFilter idFilter = new QFilter("boid", QCP.equals,orgBoId);
        QFilter statusFilter = new QFilter("iscurrentversion", QCP.equals,"0");
        QFilter initFilter = new QFilter("initstatus", QCP.equals,"2");
        QFilter dataStatusFilter = new QFilter("datastatus", QCP.in, Arrays.asList("1", "2"));
        String baseInfoStr = "id,boid,name,bsed,bsled,iscurrentversion,modifier,parentorg,adminorglayer,creator,adminorgtype";
        // Extra fields are appended after a comma. For example, "number,level" yields
        // "...,adminorgtype,number,level"; a null or empty value keeps the base list.
        if (HRStringUtils.isNotEmpty(extParamsStr)) {
            baseInfoStr += "," + extParamsStr;
        }
        // Sorted by bsed descending, so index 0 is the version with the latest effective start.
        return serviceHelper.query(baseInfoStr, new QFilter[]{idFilter,statusFilter,initFilter,dataStatusFilter}, "bsed desc");
    }

    //父组织boId-》父版本表
    public  DynamicObject[]  getDynamicObjectArrByBoIds(List<Long> orgBoIds){
        QFilter idFilter = new QFilter("boid", QCP.in,orgBoIds);
        QFilter statusFilter = new QFilter("iscurrentversion", QCP.equals,"0");
        QFilter initFilter = new QFilter("initstatus", QCP.equals,"2");
        QFilter dataStatusFilter = new QFilter("datastatus", QCP.in, Arrays.asList("1", "2"));
        String baseInfoStr = "id,boid,name,bsed,bsled,iscurrentversion";
        // No sort order is given and fewer fields are loaded than in getDynamicObjectArrOrderDesc;
        // rows for all requested boids come back in one array.
        return serviceHelper.query(baseInfoStr, new QFilter[]{idFilter,statusFilter,initFilter,dataStatusFilter});
    }



    /**
     * 获取组织对应的批量变更单据信息
     */
    public  Map<String,String>  queryBillByOrgBoId(Long orgBoId){
        // Stays empty when the org has no entries or none of their bills has billstatus "B" or
        // "D"; otherwise it is filled under the keys billno, changetype and adminorg.
        Map<String, String> billMap = Maps.newHashMap();
        HRBaseServiceHelper entryHelper = new HRBaseServiceHelper("homs_batchorgentity");
        DynamicObject[] entryDyArr = entryHelper.query("id,billid,changetype,adminorg", new QFilter[]{new QFilter("adminorg.boid",QCP.equals,orgBoId)});
        if (entryDyArr.length > 0) {
            // One bill may own several entries for the org, so billid values can repeat; the
            // in-filter below accepts the duplicates.
            List<Long> billIdList = Arrays.asList(entryDyArr).stream().map(entryDy -> entryDy.getLong("billid")).collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(billIdList)) {
                HRBaseServiceHelper billHelper = new HRBaseServiceHelper("homs_orgbatchchgbill");
                QFilter qFilter = new QFilter("id", QCP.in, billIdList);
                qFilter.and(new QFilter("billstatus", QCP.in, new String[]{"B", "D"}));
                DynamicObject[] billDyArr = billHelper.query("id,billno", new QFilter[]{qFilter});
                if (billDyArr.length > 0) {
                     // Only the first returned bill is used; any other matching bills are ignored.
                     DynamicObject billDy = billDyArr[0];
                     Long billId = billDy.getLong("id");
                     String billNo = billDy.getString("billno");
                     billMap.put("billno", billNo);
                     // Every entry of the chosen bill overwrites changetype and adminorg. If two
                     // entries belong to that bill, the map keeps the names from the later one.
                     for (DynamicObject entryDy : entryDyArr) {
                         if (billId.equals(entryDy.getLong("billid"))) {
                             // changetype and adminorg are reference fields, so the name is read
                             // from the referenced object.
                             String changeType = entryDy.getDynamicObject("changetype").getString("name");
                             billMap.put("changetype", changeType);
                             billMap.put("adminorg", entryDy.getDynamicObject("adminorg").getString("name"));

                         }
                     }
                }
            }
        }
        return billMap;
    }

    /**
     * 根据行政组织Boid,生变日期，失变日期获取当前版本
     */
    public DynamicObject getDynamicObjecByBoIdAndBsed(Long orgBoId,Date bsed,Date bsled) {
        QFilter idFilter = new QFilter("boid", QCP.equals,orgBoId);
        QFilter statusFilter = new QFilter("iscurrentversion", QCP.equals,"0");
        QFilter initFilter = new QFilter("initstatus", QCP.equals,"2");
        QFilter dataStatusFilter = new QFilter("datastatus", QCP.in, Arrays.asList("1", "2"));
        // Together with the next filter, this keeps versions whose range covers the whole
        // requested span. A version running from D1 to D3 matches a request for D1..D2 when D2 is
        // not after D3.
        QFilter besdFilter = new QFilter("bsed", "<=",bsed);
        QFilter bsledFilter = new QFilter("bsled", ">=",bsled);
        String baseInfoStr = "id,boid,name,bsed,bsled,iscurrentversion";
        return serviceHelper.queryOne(baseInfoStr, new QFilter[]{idFilter,statusFilter,initFilter,dataStatusFilter,besdFilter,bsledFilter});
    }
}
