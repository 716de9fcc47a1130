/*
 * Holds one organization's position in a structure and is the element type of
 * OrgBatchCheckDto.structCycleOrgBeans: org id and boid, parent id, structproject, validity dates,
 * long number, bill number and data source. Its constructors fill different subsets of these
 * fields and leave the rest null, and setters change any field afterward.
 */
package kd.hr.homs.business.service.validcommon;

import java.util.Date;

/**
 * 架构循环的组织
 */

public class StructCycleOrgBean {
	/**
	 * orgId and orgBoid are separate fields; no constructor sets orgBoid, so it stays null until
	 * setOrgBoid is called.
	 */
	private Long orgId;
	private String structLongNumber;
	private Long parentId;
	private Long structproject;
	private Date bsed;
	private Date bsled;
	private String billNo;

	private Long orgBoid;
	private String dataSource;

	public Long getOrgBoid() {
		return orgBoid;
	}

	public void setOrgBoid(Long orgBoid) {
		this.orgBoid = orgBoid;
	}

	/**
	 * Leaves every field null for filling through setters.
	 */
	public StructCycleOrgBean() {
	}
	
	public StructCycleOrgBean(Long orgId) {
		this.orgId = orgId;
	}

	public StructCycleOrgBean(Long orgId, String billNo, Long coopOrgId) {
		this.orgId = orgId;
		this.billNo = billNo;
	}
	
	public StructCycleOrgBean(Long orgId, Long parentId, Long structproject, String billNo) {
		this.orgId = orgId;
		this.parentId = parentId;
		this.structproject = structproject;
		this.billNo = billNo;
	}
	
	public StructCycleOrgBean(Long orgId, Long parentId, Long structproject) {
		this.orgId = orgId;
		this.parentId = parentId;
		this.structproject = structproject;
	}

	/**
	 * A bare null third argument is ambiguous between this and the (Long, Long, Long) constructor
	 * and does not compile, so callers cast it, e.g. (String) null.
	 */
	public StructCycleOrgBean(Long orgId, Long parentId, String dataSource) {
		this.orgId = orgId;
		this.parentId = parentId;
		this.dataSource = dataSource;
	}

	/**
	 * Also sets dataSource, billNo and structproject. Its argument order differs from the four-argument
	 * constructor above, with structproject last.
	 */
	public StructCycleOrgBean(Long orgId, Long parentId, String dataSource,String billNo,Long structproject) {
		this.orgId = orgId;
		this.parentId = parentId;
		this.dataSource = dataSource;
		this.billNo = billNo;
		this.structproject = structproject;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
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

	public String getBillNo() {
		return billNo;
	}

	public void setBillNo(String billNo) {
		this.billNo = billNo;
	}

	public String getStructLongNumber() {
		return structLongNumber;
	}

	public void setStructLongNumber(String structLongNumber) {
		this.structLongNumber = structLongNumber;
	}

	public Long getStructproject() {
		return structproject;
	}

	public void setStructproject(Long structproject) {
		this.structproject = structproject;
	}

	public Long getParentId() {
		return parentId;
	}

	public void setParentId(Long parentId) {
		this.parentId = parentId;
	}

	public String getDataSource() {
		return dataSource;
	}

	public void setDataSource(String dataSource) {
		this.dataSource = dataSource;
	}
}
