/*
 * Turns each admin org DynamicObject into a cascade object holding exactly one part object, then
 * checks that every cascade and part carries a nonzero id before asking MultiVersionCascadeHelper
 * for the result. The supplier in CascadeParamModel decides which part subtype is built, and that
 * subtype's setCascadeValue loads the fields that cascade. The supplier must be set before execute
 * is called, or the get() on the first row fails with a NullPointerException.
 */
package kd.hr.homs.business.service.ext.function;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.haos.business.util.LocalDateRangeUtils;
import kd.hr.haos.business.util.cascade.MultiVersionCascadeHelper;
import kd.hr.haos.common.model.cascade.CascadeBo;
import kd.hr.haos.common.model.cascade.CascadeResult;
import kd.hr.homs.business.service.ext.function.model.AdOrgExtendCascadeBo;
import kd.hr.homs.business.service.ext.function.model.AdOrgExtendPartBo;

/**
 * 组织连带更新公共类扩展(示例代码) <br>
 * kd.hr.homs.business.service.ext.function.CascadeExtendHelper
 *
 */
public class CascadeExtendHelper {

    public static CascadeResult execute(List<DynamicObject> adminOrgList, CascadeParamModel cascadeParamModel) {
        // Mapping is one to one: each input row yields one cascade object, and an empty input list
        // passes an empty list to check and to the helper.
        List<CascadeBo> adOrgCascadeBos = adminOrgList.stream()
                .map(dy -> {
                    AdOrgExtendPartBo adOrgExtendPartBo = cascadeParamModel.getAdOrgPartBoSupplier().get();//创建AdOrgPartBo
                    // The row's "id" becomes the part's vid; a row whose id reads as 0 makes check
                    // throw.
                    adOrgExtendPartBo.setVid(dy.getLong("id"));
                    adOrgExtendPartBo.setEffectRange(LocalDateRangeUtils.getEffectRange(dy));
                    adOrgExtendPartBo.setCascadeValue(dy);// 初始化连带更新所需要的数据,在AdOrgPartBo实现类字段加入即可
                    AdOrgExtendCascadeBo adOrgExtendCascadeBo = new AdOrgExtendCascadeBo();//创建AdOrgCascadeBo
                    // "boid" and "parentorg.id" link this version to its business object and its
                    // parent; a boid of 0 aborts the batch in check.
                    adOrgExtendCascadeBo.setBo(dy.getLong("boid"));
                    adOrgExtendCascadeBo.setParentBo(dy.getLong("parentorg.id"));
                    adOrgExtendCascadeBo.setEffectRange(LocalDateRangeUtils.getEffectRange(dy));
                    List<AdOrgExtendPartBo> adOrgExtendPartBoList = new ArrayList<>();//如果一个cascadeBO现在多个PartBO推荐用list装载多个PartBo，如果只有一个AdOrgPartBo推荐包装成list
                    adOrgExtendPartBoList.add(adOrgExtendPartBo);
                    adOrgExtendCascadeBo.setAdOrgPartBo(adOrgExtendPartBoList);
                    return adOrgExtendCascadeBo;
                }).collect(Collectors.toList());

        // Validation runs only after the whole list is built, so the first zero bo or vid found
        // aborts the entire batch with a RuntimeException and no result is returned.
        check(adOrgCascadeBos);//连带更新的逻辑中，如果实体设置了错误的字段或者没有设置可能导致最后连带更新发现不了需要更新的行政组织的历史版本，提前做下校验。
        return MultiVersionCascadeHelper.getCascadeResult(adOrgCascadeBos);
    }


    //提前校验逻辑
    private static void check(List<CascadeBo> adOrgCascadeBos) {
        adOrgCascadeBos.forEach(cascadeBo -> {
            long bo = cascadeBo.getBo();
            if (bo == 0) {
                throw new RuntimeException("AdOrgCascadeBo's bo is not allow be 0, please check your code.");
            }
            cascadeBo.getPartCascadeBoFunctionList().forEach(partBoListFunction -> {
                // Parts are read through the cascade's getPartCascadeBoFunctionList rather than a
                // concrete field, so the check applies to any CascadeBo subclass; for
                // AdOrgExtendCascadeBo this yields the single list set in execute.
                partBoListFunction.apply(cascadeBo).forEach(partBo -> {
                    long vid = partBo.getVid();
                    if (vid == 0) {
                        throw new RuntimeException("AdOrgPartBo's vid is not allow be 0, please check your code.");
                    }
                });
            });
        });
    }
}
