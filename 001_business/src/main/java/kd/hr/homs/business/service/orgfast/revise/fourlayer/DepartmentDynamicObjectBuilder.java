/*
 * Assembles a department dimension record with fluent setters followed by build(). build() starts
 * from an empty object of the department entity, optionally copies a source record into it, and
 * then overwrites only the fields whose builder value differs from its "unset" marker.
 */
package kd.hr.homs.business.service.orgfast.revise.fourlayer;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.haos.business.service.adminorg.AdminOrgHisDynKey;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;

public class DepartmentDynamicObjectBuilder {

    /**
     * A single helper is shared by every builder instance. It is only used to create empty
     * department objects.
     */
    private static HRBaseServiceHelper serviceHelper =
            new HRBaseServiceHelper(AdminOrgHisDynKey.ADMIN_DEPARTMENT_KET.getDynKey());
    private Object departmentType;
    private DynamicObject copyFrom;
    private Date effectStartDate;
    private Date effectEndDate;
    private long id;
    /**
     * Starts at -1 rather than 0, so boId(0) still writes 0 into boid. For id and adminOrg, by
     * contrast, 0 means "leave as is".
     */
    private long boId = -1;
    private String enabled;
    private long adminOrg;

    public DepartmentDynamicObjectBuilder effectStartDate(Date effectStartDate) {
        this.effectStartDate = effectStartDate;
        return this;
    }

    public DepartmentDynamicObjectBuilder effectEndDate(Date effectEndDate) {
        this.effectEndDate = effectEndDate;
        return this;
    }

    public DepartmentDynamicObjectBuilder id(long id) {
        this.id = id;
        return this;
    }

    public DepartmentDynamicObjectBuilder boId(long boId) {
        this.boId = boId;
        return this;
    }

    public DepartmentDynamicObjectBuilder adminOrg(long adminOrg) {
        this.adminOrg = adminOrg;
        return this;
    }

    public DepartmentDynamicObjectBuilder enabled(String enabled) {
        this.enabled = enabled;
        return this;
    }

    public DepartmentDynamicObjectBuilder copyFrom(DynamicObject copyFrom) {
        this.copyFrom = copyFrom;
        return this;
    }

    public DepartmentDynamicObjectBuilder departmentType(Object departmentType) {
        this.departmentType = departmentType;
        return this;
    }

    /**
     * The copy runs first so that explicit setters win. If copyFrom has bsed on day 5 and
     * effectStartDate is set to day 9, the result has day 9.
     */
    public DynamicObject build() {
        DynamicObject department = serviceHelper.generateEmptyDynamicObject();
        if (this.copyFrom != null) {
            HRDynamicObjectUtils.copy(this.copyFrom, department);
        }
        if (this.id != 0) {
            department.set("id", this.id);
        }
        if (this.boId != -1) {
            department.set("boid", this.boId);
        }
        if (this.adminOrg != 0) {
            department.set("adminorg", this.adminOrg);
        }
        if (this.enabled != null) {
            department.set("enable", this.enabled);
        }
        if (this.effectStartDate != null) {
            department.set("bsed", this.effectStartDate);
        }
        if (this.effectEndDate != null) {
            department.set("bsled", this.effectEndDate);
        }
        // A null departmentType leaves any copied value in place, so this builder cannot clear the
        // field.
        if (this.departmentType != null) {
            department.set("departmenttype", this.departmentType);
        }
        return department;
    }
}
