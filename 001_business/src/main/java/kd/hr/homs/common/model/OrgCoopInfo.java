/*
 * Immutable value of three ids whose equals and hashCode both use all three fields, so equal
 * relations collapse to one entry in hash sets and maps.
 */
package kd.hr.homs.common.model;

import java.util.Objects;

/**
 * 组织的一条协作关系：组织、协作组织、协作类型，按值比较。
 */
public class OrgCoopInfo {

    private final Long orgId;

    private final Long coopOrgId;

    private final Long coopTypeId;

    public OrgCoopInfo(Long orgId, Long coopOrgId, Long coopTypeId) {
        this.orgId = orgId;
        this.coopOrgId = coopOrgId;
        this.coopTypeId = coopTypeId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof OrgCoopInfo)) {
            return false;
        }
        OrgCoopInfo other = (OrgCoopInfo) o;
        // Objects.equals treats two null ids as equal, so instances with the same null fields
        // still match.
        return Objects.equals(orgId, other.orgId) && Objects.equals(coopOrgId, other.coopOrgId)
                && Objects.equals(coopTypeId, other.coopTypeId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(orgId, coopOrgId, coopTypeId);
    }
}
