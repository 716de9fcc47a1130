/*
 * Base for the part objects built by CascadeExtendHelper: subclasses must load their cascaded
 * fields from the admin org row in setCascadeValue, and clone defers to PartBo.
 */
package kd.hr.homs.business.service.ext.function.model;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.haos.common.model.cascade.PartBo;

/**
 * 行政组织维护PartBo
 */
public abstract class AdOrgExtendPartBo extends PartBo {

    /**
     * 初始化连带更新所需要的数据,在实现类加入即可
     * @param dynamicObject
     */
    public abstract void setCascadeValue(DynamicObject dynamicObject);

    /**
     * 深克隆，调用父类的即可
     * @return
     * @throws CloneNotSupportedException
     */
    @Override
    protected PartBo clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
