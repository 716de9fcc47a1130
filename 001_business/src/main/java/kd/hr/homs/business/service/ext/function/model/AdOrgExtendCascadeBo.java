/*
 * Cascade object for one admin org version; it keeps its part objects in a list, exposes that list
 * to the cascade framework through a single accessor function, and deep-copies the parts when
 * cloned.
 */
package kd.hr.homs.business.service.ext.function.model;

import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.hr.haos.common.model.cascade.CascadeBo;
import kd.hr.haos.common.model.cascade.PartBo;

/**
 * 行政组织维护CascadeBo
 */
public class AdOrgExtendCascadeBo extends CascadeBo {

    //简单的一个字段，一个行政组织单据分录，可以按需增加和减少
    List<? extends AdOrgExtendPartBo> adOrgPartBo;

    /**
     * 返回调用哪一些PartBo的方法
     *
     * @return
     */
    @Override
    public List<Function<CascadeBo, List<? extends PartBo>>> getPartCascadeBoFunctionList() {
        //只有一个PartBo列表，用Collections.singletonList()包装
        return Collections.singletonList(cascadeBo -> ((AdOrgExtendCascadeBo) cascadeBo).getAdOrgPartBo());
    }

    /**
     * 复写这个深克隆方法
     *
     * @return
     * @throws CloneNotSupportedException
     */
    @Override
    public CascadeBo clone() throws CloneNotSupportedException {
        AdOrgExtendCascadeBo clone = (AdOrgExtendCascadeBo) super.clone();
        // The part list must be set before clone, or this stream call throws a
        // NullPointerException; each part is cloned into a new list, so later edits to the copy's
        // parts do not reach this object's parts.
        List<? extends AdOrgExtendPartBo> adOrgExtendPartBo = this.getAdOrgPartBo().stream().map(partBo -> {
            try {
                return (AdOrgExtendPartBo) partBo.clone();
            } catch (CloneNotSupportedException e) {
                // A stream lambda cannot throw the checked CloneNotSupportedException, so it is
                // rethrown unchecked and aborts the whole clone.
                throw new RuntimeException("AdOrgExtendCascadeBo: partBo must override clone method");
            }
        }).collect(Collectors.toList());
        // The copy receives the new list of cloned parts rather than the original list.
        clone.setAdOrgPartBo(adOrgExtendPartBo);
        return clone;
    }

    public List<? extends AdOrgExtendPartBo> getAdOrgPartBo() {
        return adOrgPartBo;
    }

    public void setAdOrgPartBo(List<? extends AdOrgExtendPartBo> adOrgPartBo) {
        this.adOrgPartBo = adOrgPartBo;
    }
}
