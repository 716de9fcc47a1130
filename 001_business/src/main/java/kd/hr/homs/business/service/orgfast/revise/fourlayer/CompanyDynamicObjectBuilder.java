/*
 * Builds a company history DynamicObject. build starts from an empty object of the company entity,
 * copies all fields of copyFrom when one was given, and then writes only the fields whose setters
 * were given a meaningful value. Unset means 0 for id and adminOrg, -1 for boId and null for the
 * rest, and any of these leaves the copied or empty value in place. Because null means "leave it",
 * the three EMPTY_ objects act as markers that write null to name, type or industry.
 */
package kd.hr.homs.business.service.orgfast.revise.fourlayer;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.haos.business.service.adminorg.AdminOrgHisDynKey;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;

public class CompanyDynamicObjectBuilder {
    /**
     * Shared by every builder and used only to create the empty company object in build.
     */
    private static HRBaseServiceHelper serviceHelper =
            new HRBaseServiceHelper(AdminOrgHisDynKey.ADMIN_COMPANY_KEY.getDynKey());

    /**
     * The markers are matched by reference, so only these exact objects clear a field; any other
     * object is written as the value.
     */
    public static Object EMPTY_COMPANY_NAME = new Object();
    public static Object EMPTY_COMPANY_TYPE = new Object();
    public static Object EMPTY_INDUSTRY_TYPE = new Object();

    private DynamicObject copyFrom;
    private Date effectStartDate;
    private Date effectEndDate;
    /**
     * id and adminOrg treat 0 as not set, so this builder can never write 0 to those fields.
     */
    private long id;
    private long boId = -1L;
    private String enabled;
    private long adminOrg;
    private Object companyName;
    private Object companyType;
    private Object industryType;

    public CompanyDynamicObjectBuilder() {
    }

    public CompanyDynamicObjectBuilder copyFrom(DynamicObject copyFrom) {
        this.copyFrom = copyFrom;
        return this;
    }

    public CompanyDynamicObjectBuilder effectStartDate(Date effectStartDate) {
        this.effectStartDate = effectStartDate;
        return this;
    }

    public CompanyDynamicObjectBuilder effectEndDate(Date effectEndDate) {
        this.effectEndDate = effectEndDate;
        return this;
    }

    public CompanyDynamicObjectBuilder id(long id) {
        this.id = id;
        return this;
    }

    public CompanyDynamicObjectBuilder boId(long boId) {
        this.boId = boId;
        return this;
    }

    public CompanyDynamicObjectBuilder enabled(String enabled) {
        this.enabled = enabled;
        return this;
    }

    public CompanyDynamicObjectBuilder adminOrg(long adminOrg) {
        this.adminOrg = adminOrg;
        return this;
    }

    public CompanyDynamicObjectBuilder companyName(Object companyName) {
        this.companyName = companyName;
        return this;
    }

    public CompanyDynamicObjectBuilder companyType(Object companyType) {
        this.companyType = companyType;
        return this;
    }

    public CompanyDynamicObjectBuilder industryType(Object industryType) {
        this.industryType = industryType;
        return this;
    }

    /**
     * Setters only store values and all writing happens here, so they can be chained in any order;
     * each call to build starts again from a fresh empty object.
     */
    public DynamicObject build() {
        DynamicObject company = serviceHelper.generateEmptyDynamicObject();
        if (copyFrom != null) {
            // Copying first lets every explicit setting below override the copied value.
            HRDynamicObjectUtils.copy(copyFrom, company);
        }
        if (id != 0L) {
            company.set("id", id);
        }
        // Only -1 skips boid. As the field starts at -1, a builder where boId was never called
        // keeps the copied boid.
        if (boId != -1L) {
            company.set("boid", boId);
        }
        if (adminOrg != 0L) {
            company.set("adminorg", adminOrg);
        }
        if (enabled != null) {
            company.set("enable", enabled);
        }
        if (effectStartDate != null) {
            company.set("bsed", effectStartDate);
        }
        if (effectEndDate != null) {
            company.set("bsled", effectEndDate);
        }

        // Example: companyName(EMPTY_COMPANY_NAME) writes null, companyName("X") writes "X", and
        // never calling it or passing null keeps whatever copyFrom held.
        if (companyName != null) {
            if (this.companyName == EMPTY_COMPANY_NAME) {
                company.set("companyname", null);
            } else {
                company.set("companyname", companyName);
            }
        }
        if (companyType != null) {
            if (this.companyType == EMPTY_COMPANY_TYPE) {
                company.set("companytype", null);
            } else {
                company.set("companytype", companyType);
            }
        }
        if (industryType != null) {
            if (this.industryType == EMPTY_INDUSTRY_TYPE) {
                company.set("industrytype", null);
            } else {
                company.set("industrytype", industryType);
            }
        }


        return company;
    }


}
