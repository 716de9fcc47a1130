/*
 * Carries the factory for the part objects that CascadeExtendHelper creates, one call per admin
 * org row, letting callers choose the AdOrgExtendPartBo subtype.
 */
package kd.hr.homs.business.service.ext.function;

import java.util.function.Supplier;

import kd.hr.homs.business.service.ext.function.model.AdOrgExtendPartBo;

/**
 * 连带更新参数模型 <br/>
 * kd.hr.homs.business.service.ext.function.CascadeParamModel
 *
 */
public class CascadeParamModel {

    /**
     * Null until set; CascadeExtendHelper.execute calls get() on it for each row.
     */
    private Supplier<? extends  AdOrgExtendPartBo> adOrgPartBoSupplier;

    public Supplier<? extends AdOrgExtendPartBo> getAdOrgPartBoSupplier() {
        return adOrgPartBoSupplier;
    }

    public void setAdOrgPartBoSupplier(Supplier<? extends AdOrgExtendPartBo> adOrgPartBoSupplier) {
        this.adOrgPartBoSupplier = adOrgPartBoSupplier;
    }
}
