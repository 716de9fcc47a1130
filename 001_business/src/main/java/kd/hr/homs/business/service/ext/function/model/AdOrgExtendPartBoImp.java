/*
 * Sample part that carries a name string and an index number from each admin org row. A child
 * takes its values from its parent, and two parts are compared or merged by these two fields.
 */
package kd.hr.homs.business.service.ext.function.model;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.haos.common.model.cascade.FollowModel;
import kd.hr.haos.common.model.cascade.PartBo;

/**
 * 行政组织维护PartBoImp的实现类
 */
public class AdOrgExtendPartBoImp extends AdOrgExtendPartBo {

    /**
     * 简单的两个字段(示例，表示需要连带更新的字段)
     */
    String stringField;

    long longField;

    /**
     * 初始化连带更新所需要的数据,在该方法赋值即可
     * @param dynamicObject
     */
    @Override
    public void setCascadeValue(DynamicObject dynamicObject) {
        // CascadeExtendHelper calls this once per row, after vid and effect range are set, so only
        // "name" and "index" are read here.
        this.stringField = dynamicObject.getString("name");
        this.longField = dynamicObject.getLong("index");
    }

    /**
     * 跟随父节点的规则
     *
     * @param followModel
     */
    public void followParent(FollowModel followModel) {
        AdOrgExtendPartBoImp parent = (AdOrgExtendPartBoImp) followModel.getParent();
        AdOrgExtendPartBoImp child = (AdOrgExtendPartBoImp) followModel.getChild();
        // Example: a parent "A" with a child "B" gives the child "A_B", and the child's longField
        // is overwritten by the parent's. Both casts assume AdOrgExtendPartBoImp and otherwise
        // throw ClassCastException.
        child.setStringField(String.format("%s_%s", parent.getStringField(), child.getStringField()));
        child.setLongField(parent.getLongField());
    }

    /**
     * 比较两个PartBo的业务字段
     *
     * @param another
     * @return
     */
    public boolean isChanged(PartBo another) {
        // This is the exact negation of canCombine: it reports a change when either the string or
        // the number differs. A null stringField on the other part throws a NullPointerException.
        return !(((AdOrgExtendPartBoImp) another).getStringField().equals(this.getStringField()) && ((AdOrgExtendPartBoImp) another).getLongField() == this.getLongField());
    }

    /**
     * 判断两个PartBo的业务字段是否相同
     *
     * @param another
     * @return
     */
    public boolean canCombine(PartBo another) {
        // Parts can be combined only when both fields match; for example ("A", 1) against ("A", 2)
        // gives false.
        return ((AdOrgExtendPartBoImp) another).getStringField().equals(this.getStringField()) && ((AdOrgExtendPartBoImp) another).getLongField() == this.getLongField();
    }

    /**
     * 深克隆，调用父类的即可
     * @return
     * @throws CloneNotSupportedException
     */
    @Override
    protected PartBo clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public String getStringField() {
        return stringField;
    }

    public void setStringField(String stringField) {
        this.stringField = stringField;
    }

    public long getLongField() {
        return longField;
    }

    public void setLongField(long longField) {
        this.longField = longField;
    }
}
