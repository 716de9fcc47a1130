/*
 * Carries one organization's data through the check services as a mutable, serializable bean with
 * a getter and setter per field and no logic. Each id, name and date field is set independently;
 * nothing keeps orgId, orgBoId and adminOrgBoid, or name, orgName and orgNameObj, consistent with
 * each other. A freshly built instance has every field null except tobeDisableFlag, which is
 * false.
 */
package kd.hr.homs.business.service.validcommon;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class OrgBatchCheckDto implements Serializable {
    /**
     * Fixed version id for Java serialization; changing it makes previously serialized instances
     * fail to deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = 6961563910372792212L;

    private Long orgId;
    private Long orgBoId;
    private Long adminOrgBoid;
    private Long parentOrgId;
    private Long parentOrgBoId;
    private Long billId;
    private String billNo;
    private Long entryId;
    private String number;
    private String localeId;
    private String name;
    private String orgName;
    /**
     * Declared as Object, so serializing the DTO succeeds only when the value stored here is
     * itself Serializable at runtime.
     */
    private Object orgNameObj;
    private Long orgTypeId;
    private Long orgTypeStdId;
    private Long changeSceneId;
    private Long changeTypeId;
    /**
     * The Date getters and setters pass the same instance in and out without copying, so mutating
     * a returned Date changes this DTO and any other holder of it.
     */
    private Date orgBsed;
    private Date orgBsled;
    private String orgCoopTypeName;
    /**
     * Primitive boolean, so it reads false until set and can never be null, unlike the boxed Long
     * and Integer fields.
     */
    private boolean tobeDisableFlag;
    /**
     * Boxed Integer: unboxing getIndex() into an int throws NullPointerException while it is
     * unset.
     */
    private Integer index;
    private Date establishmentDate;
    private Date effectDate;
    /**
     * Kept beside parentOrgBoId as a separate field; setting one does not change the other.
     */
    private Long afterParentBoId;
    private List<StructCycleOrgBean> structCycleOrgBeans;

    public Long getAfterParentBoId() {
        return afterParentBoId;
    }

    public void setAfterParentBoId(Long afterParentBoId) {
        this.afterParentBoId = afterParentBoId;
    }

    public Date getEstablishmentDate() {
        return establishmentDate;
    }

    public void setEstablishmentDate(Date establishmentDate) {
        this.establishmentDate = establishmentDate;
    }

    public Date getEffectDate() {
        return effectDate;
    }

    public void setEffectDate(Date effectDate) {
        this.effectDate = effectDate;
    }

    /**
     * Uses the is-prefix convention for primitive booleans, so bean tools expose the property as
     * tobeDisableFlag.
     */
    public boolean isTobeDisableFlag() {
        return tobeDisableFlag;
    }

    public void setTobeDisableFlag(boolean tobeDisableFlag) {
        this.tobeDisableFlag = tobeDisableFlag;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getOrgBoId() {
        return orgBoId;
    }

    public void setOrgBoId(Long orgBoId) {
        this.orgBoId = orgBoId;
    }

    public Long getParentOrgId() {
        return parentOrgId;
    }

    public void setParentOrgId(Long parentOrgId) {
        this.parentOrgId = parentOrgId;
    }

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getOrgTypeId() {
        return orgTypeId;
    }

    public void setOrgTypeId(Long orgTypeId) {
        this.orgTypeId = orgTypeId;
    }

    public Long getChangeSceneId() {
        return changeSceneId;
    }

    public void setChangeSceneId(Long changeSceneId) {
        this.changeSceneId = changeSceneId;
    }

    public Long getChangeTypeId() {
        return changeTypeId;
    }

    public Long getAdminOrgBoid() {
        return adminOrgBoid;
    }

    public void setAdminOrgBoid(Long adminOrgBoid) {
        this.adminOrgBoid = adminOrgBoid;
    }

    public void setChangeTypeId(Long changeTypeId) {
        this.changeTypeId = changeTypeId;
    }

    public Date getOrgBsed() {
        return orgBsed;
    }

    public void setOrgBsed(Date orgBsed) {
        this.orgBsed = orgBsed;
    }

    public Long getParentOrgBoId() {
        return parentOrgBoId;
    }

    public void setParentOrgBoId(Long parentOrgBoId) {
        this.parentOrgBoId = parentOrgBoId;
    }

    public Object getOrgNameObj() {
        return orgNameObj;
    }

    public void setOrgNameObj(Object orgNameObj) {
        this.orgNameObj = orgNameObj;
    }

    public String getOrgCoopTypeName() {
        return orgCoopTypeName;
    }

    public void setOrgCoopTypeName(String orgCoopTypeName) {
        this.orgCoopTypeName = orgCoopTypeName;
    }

    public Long getOrgTypeStdId() {
        return orgTypeStdId;
    }

    public void setOrgTypeStdId(Long orgTypeStdId) {
        this.orgTypeStdId = orgTypeStdId;
    }

    public String getLocaleId() {
        return localeId;
    }

    public void setLocaleId(String localeId) {
        this.localeId = localeId;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public Date getOrgBsled() {
        return orgBsled;
    }

    public void setOrgBsled(Date orgBsled) {
        this.orgBsled = orgBsled;
    }

    public Integer getIndex() { return index; }

    public void setIndex(Integer index) { this.index = index; }

    public List<StructCycleOrgBean> getStructCycleOrgBeans() {
        return structCycleOrgBeans;
    }

    /**
     * Stores whatever list reference is passed and returns it as-is, so callers share and can
     * mutate the same list; it stays null until set.
     */
    public void setStructCycleOrgBeans(List<StructCycleOrgBean> structCycleOrgBeans) {
        this.structCycleOrgBeans = structCycleOrgBeans;
    }
}
