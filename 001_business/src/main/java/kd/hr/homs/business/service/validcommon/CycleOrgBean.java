/*
 * Plain holder for one relation edge used in cycle detection: an org, the org it points to, an
 * effective interval, a source and a bill number. Each constructor sets only a subset of the
 * fields: ids alone, ids with a bill number, or ids with source and bill number. Every other field
 * stays null until its setter runs. The fields are boxed, so callers comparing ids or dates must
 * handle null.
 */
package kd.hr.homs.business.service.validcommon;

import java.util.Date;

/**
 * 成环检测的一条关系：组织指向其上级（或协作）组织，带生效区间、来源（admin/own/bill）和单据编号。
 */
public class CycleOrgBean {

    private Long orgId;
    private Long orgBoid;
    private Long coopOrgId;
    private Long coopTypeId;
    /**
     * Start and end dates of the interval in which the relation holds; both are null unless set
     * through the setters.
     */
    private Date bsed;
    private Date bsled;
    private String dataSource;
    private String billNo;

    public CycleOrgBean() {
    }

    public CycleOrgBean(Long orgId, Long coopOrgId) {
        this.orgId = orgId;
        this.coopOrgId = coopOrgId;
    }

    public CycleOrgBean(Long orgId, String billNo, Long coopOrgId) {
        this.orgId = orgId;
        this.billNo = billNo;
        this.coopOrgId = coopOrgId;
    }

    public CycleOrgBean(Long orgId, Long coopOrgId, String dataSource, String billNo) {
        this.orgId = orgId;
        this.coopOrgId = coopOrgId;
        this.dataSource = dataSource;
        this.billNo = billNo;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getOrgBoid() {
        return orgBoid;
    }

    public void setOrgBoid(Long orgBoid) {
        this.orgBoid = orgBoid;
    }

    public Long getCoopOrgId() {
        return coopOrgId;
    }

    public void setCoopOrgId(Long coopOrgId) {
        this.coopOrgId = coopOrgId;
    }

    public Long getCoopTypeId() {
        return coopTypeId;
    }

    public void setCoopTypeId(Long coopTypeId) {
        this.coopTypeId = coopTypeId;
    }

    public Date getBsed() {
        return bsed;
    }

    public void setBsed(Date bsed) {
        this.bsed = bsed;
    }

    public Date getBsled() {
        return bsled;
    }

    public void setBsled(Date bsled) {
        this.bsled = bsled;
    }

    public String getDataSource() {
        return dataSource;
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }
}
