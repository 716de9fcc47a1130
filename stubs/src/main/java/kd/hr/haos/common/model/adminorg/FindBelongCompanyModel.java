// Stand-in for the admin-org module's belong-company query model (kd.hr.haos), written for this build.
package kd.hr.haos.common.model.adminorg;

public class FindBelongCompanyModel {
    private Long id;
    private Long parentId;
    private Long typeStdId;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public Long getTypeStdId() {
        return typeStdId;
    }

    public void setTypeStdId(Long typeStdId) {
        this.typeStdId = typeStdId;
    }
}
