/*
 * Builds and runs a chain of revise validators for the properties the caller reports as changed.
 * The constructor starts the chain with an EmptyReviseValidator. initSelf then loads everything
 * the validators need into one shared ReviseValidateData: the overlapping admin orgs for the
 * period (one full query, or one narrow query per changed property), the type-name map when type
 * or parent changed, and the in-flight bill list. buildValidator then appends validators for each
 * changed property plus the in-bill checks. check runs the chain from its head and returns the
 * CalibratorBeans the validators collected; all loading happens during construction, so it is
 * complete before check.
 */
package kd.hr.homs.business.service.orgfast.revise;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.homs.business.service.batcheffect.util.TimeLogger;
import kd.hr.homs.business.service.helper.AdminOrgFastChgHelper;
import kd.hr.homs.business.service.helper.OrgBatchBillCheckHelper;
import kd.hr.homs.common.model.CalibratorBean;

/**
 * 行政组织修订增强验证
 */
public class AdminOrgReviseValidatorContext {

    private DynamicObject needRevisedHisOrg;

    private DynamicObject hisAdminFromDb;

    private ReviseValidator headReviseValidator;

    private ReviseValidateData reviseValidateData;

    private List<String> changedProperties;

    private boolean isCurrentHis;

    /**
     * Keys are property names, the same names prefixed with in_bill_ for checks against pending
     * bills, and parentorg_date. Each value is a constructor supplier, so each lookup yields a
     * fresh validator instance.
     */
    static Map<String, Optional<Supplier<ReviseValidator>>> validatorFactory = new HashMap<>(16);

    /**
     * When all four of these changed, or parentorg changed, one full overlap array is queried
     * instead of narrow queries per property.
     */
    static List<String> needQueryDbProperties = new ArrayList<>
            (Arrays.asList("name", "number", "adminorgtype", "parentorg"));

    /**
     * Records elapsed time between the queries; check is called after each query with a
     * description of that query.
     */
    private TimeLogger timeLogger = TimeLogger.create();

    static {
        validatorFactory.put("name", Optional.of(NameReviseValidator::new));
        validatorFactory.put("in_bill_name", Optional.of(InBillNameReviseValidator::new));

        validatorFactory.put("number", Optional.of(NumberReviseValidator::new));
        validatorFactory.put("in_bill_number", Optional.of(InBillNumberReviseValidator::new));

        validatorFactory.put("adminorgtype", Optional.of(UpFourLayerReviseValidator::new));
        validatorFactory.put("in_bill_adminorgtype", Optional.of(InBillUpFourLayerReviseValidator::new));

        validatorFactory.put("parentorg", Optional.of(ParentCyclicReviseValidator::new));
        validatorFactory.put("parentorg_date", Optional.of(ReviseDateReviseValidator::new));
        validatorFactory.put("in_bill_parentorg", Optional.of(InBillParentCyclicReviseValidator::new));

        validatorFactory.put("tobedisableflag", Optional.of(TobeDisabledReviseValidator::new));
        validatorFactory.put("in_bill_tobedisableflag", Optional.of(InBillTobeDisabledReviseValidator::new));

        validatorFactory.put("establishmentdate", Optional.of(EstablishmentDateReviseValidator::new));

    }

    /**
     * All database queries run during construction through initSelf, and changedProperties must be
     * non-null because contains is called on it.
     */
    public AdminOrgReviseValidatorContext(DynamicObject needRevisedHisOrg, DynamicObject hisAdminFromDb, List<String> changedProperties, boolean isCurrentHis) {
        this.needRevisedHisOrg = needRevisedHisOrg;
        this.hisAdminFromDb = hisAdminFromDb;
        this.changedProperties = changedProperties;

        // The head must exist before initSelf, because buildValidator appends to whatever chain
        // this head already carries.
        this.headReviseValidator = new EmptyReviseValidator(isCurrentHis);
        this.isCurrentHis = isCurrentHis;

        initSelf();

    }

    private void initSelf() {
        Date bsed = needRevisedHisOrg.getDate("bsed");
        Date bsled = needRevisedHisOrg.getDate("bsled");
        long parentBoId = needRevisedHisOrg.getLong("parentorg.boid");
        String number = needRevisedHisOrg.getString("number");
        long orgBoId = needRevisedHisOrg.getLong("boid");

        reviseValidateData = new ReviseValidateData();
        reviseValidateData.setNeedRevisedHisOrg(needRevisedHisOrg);
        reviseValidateData.setCurrentVersion(isCurrentHis);

        timeLogger.start();
        // Must be set before queryDataOnConditional, which reads this flag to choose the start
        // date of its queries.
        if(changedProperties.contains("establishmentdate")) {
            reviseValidateData.setEstablishmentDateChanged(true);
        }
        queryDataOnConditional(bsed,bsled,parentBoId,number,orgBoId);

        reviseValidateData.setHisDynamicObjectFromDb(hisAdminFromDb);

        //修改“行政组织类型”属性或者“上级行政组织”属性
        if(changedProperties.contains("adminorgtype") || changedProperties.contains("parentorg")){
            reviseValidateData.setAdminOrgTypeNameMap(OrgBatchBillCheckHelper
                    .queryAdminOrgTypeNameMap(needRevisedHisOrg.getLong("org.id")));
            timeLogger.check("OrgBatchBillCheckHelper.queryAdminOrgTypeNameMap(needRevisedHisOrg.getLong(org.id))");
        }

        //在途单据数据
        reviseValidateData.setCheckDtoList(OrgBatchBillCheckHelper.queryBillOrgList());
        timeLogger.check("OrgBatchBillCheckHelper.queryBillOrgList()");

        buildValidator();
    }

    private void queryDataOnConditional(Date bsed,Date bsled, long parentBoId, String number,long orgBoId){
        // 存在修改“上级行政组织”属性或者四个属性必改的属性，直接查出全部值
        boolean queryAll = changedProperties.containsAll(needQueryDbProperties) || changedProperties.contains("parentorg");
        if(queryAll){
            // When establishmentdate changed and is set, the query window starts there instead of
            // at bsed; it ends at bsled in both cases.
            if(reviseValidateData.isEstablishmentDateChanged()&&needRevisedHisOrg.getDate("establishmentdate") != null){
                reviseValidateData.setOverLapAdminArray(AdminOrgFastChgHelper.getOverLapAdminArray(needRevisedHisOrg.getDate("establishmentdate"),bsled));
            }else{
                reviseValidateData.setOverLapAdminArray(AdminOrgFastChgHelper.getOverLapAdminArray(bsed, bsled));
            }
            timeLogger.check("reviseValidateData.setOverLapAdminArray");
        }else{
            // Each narrow query fills its own array; properties other than name, number and
            // adminorgtype query nothing here.
            changedProperties.forEach(proper -> {
                if("name".equals(proper)){
                    if(reviseValidateData.isEstablishmentDateChanged()&&needRevisedHisOrg.getDate("establishmentdate") != null){
                        reviseValidateData.setOverLapAdminNameArray(AdminOrgFastChgHelper.getOverNameLapAdminArray(needRevisedHisOrg.getDate("establishmentdate"),bsled,parentBoId));
                    }else{
                        reviseValidateData.setOverLapAdminNameArray(AdminOrgFastChgHelper.getOverNameLapAdminArray(bsed, bsled, parentBoId));
                    }
                    timeLogger.check("reviseValidateData.setOverLapAdminNameArray");
                }
                if("number".equals(proper)){
                    if(reviseValidateData.isEstablishmentDateChanged()&&needRevisedHisOrg.getDate("establishmentdate") != null){
                        reviseValidateData.setOverLapAdminNumberArray(AdminOrgFastChgHelper.getOverNumberLapAdminArray(needRevisedHisOrg.getDate("establishmentdate"),bsled,number));
                    }else{
                        reviseValidateData.setOverLapAdminNumberArray(AdminOrgFastChgHelper.getOverNumberLapAdminArray(bsed, bsled, number));
                    }
                    timeLogger.check("reviseValidateData.setOverLapAdminNumberArray");
                }
                if("adminorgtype".equals(proper)){
                    if(reviseValidateData.isEstablishmentDateChanged()&&needRevisedHisOrg.getDate("establishmentdate") != null){
                        reviseValidateData.setOverLapAdminOrgTypeArray(AdminOrgFastChgHelper.getOverAdminOrgTypeLapAdminArray(needRevisedHisOrg.getDate("establishmentdate"),bsled,orgBoId));
                    }else{
                        reviseValidateData.setOverLapAdminOrgTypeArray(AdminOrgFastChgHelper.getOverAdminOrgTypeLapAdminArray(bsed, bsled, orgBoId));
                    }
                    timeLogger.check("reviseValidateData.setOverLapAdminOrgTypeArray");
                }
            });
        }

    }

    private void buildValidator() {
        List<ReviseValidator> validators = new ArrayList<>();
        changedProperties.forEach(proper -> {
            //是当前版本
            if(isCurrentHis){
                 validatorFactory.getOrDefault("in_bill_" + proper,Optional.empty())
                        .ifPresent(supplier -> {
                            validators.add(supplier.get());
                        });
                if("parentorg".equals(proper)){
                    validators.add(new InBillUpFourLayerReviseValidator(false));
                }
            }
            // A parentorg change also adds the layer validator built with false, after the in-bill
            // layer validator (current version only) and before the parent-cycle validator.
            if("parentorg".equals(proper)){
                validators.add(new UpFourLayerReviseValidator(false));
            }
            //通常校验
            validatorFactory.getOrDefault(proper,Optional.empty())
                    .ifPresent(supplier -> {
                        validators.add(supplier.get());
                    });
        });

        //通用在途校验
        if(!isCurrentHis){
            //名称
            validatorFactory.getOrDefault("in_bill_name",Optional.empty())
                    .ifPresent(supplier -> {
                        validators.add(supplier.get());
                    });
            //编码
            validatorFactory.getOrDefault("in_bill_number",Optional.empty())
                    .ifPresent(supplier -> {
                        validators.add(supplier.get());
                    });
            //上级行政组织
            validatorFactory.getOrDefault("in_bill_parentorg",Optional.empty())
                    .ifPresent(supplier -> {
                        validators.add(supplier.get());
                    });
            //行政组织类型
            validatorFactory.getOrDefault("in_bill_adminorgtype",Optional.empty())
                    .ifPresent(supplier -> {
                        validators.add(supplier.get());
                    });
        }

        // Walks to the current tail, which the EmptyReviseValidator constructor may already have
        // extended with further validators.
        ReviseValidator headReviseValidator = this.headReviseValidator;
        ReviseValidator lastReviseValidator = null;
        while(headReviseValidator != null){
            lastReviseValidator = headReviseValidator;
            headReviseValidator = headReviseValidator.getNext();
        }

        for(int idx = 0; idx < validators.size() ; idx ++){
            //子链过后需要找到子链的最后一个，然后与父链连接
            for (ReviseValidator reviseValidator = validators.get(idx); reviseValidator != null; reviseValidator = reviseValidator.getNext()){
                if(lastReviseValidator != null) {
                    lastReviseValidator.setNext(reviseValidator);
                    lastReviseValidator = reviseValidator;
                }
            }
        }
    }

    /**
     * Every validator in the chain works on the same ReviseValidateData, and the result is
     * whatever they added to its calibrator list.
     */
    public List<CalibratorBean> check() {

        headReviseValidator.doValid(reviseValidateData);

        return reviseValidateData.getCalibratorBeans();
    }

}
