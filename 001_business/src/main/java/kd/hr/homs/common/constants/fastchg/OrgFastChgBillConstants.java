package kd.hr.homs.common.constants.fastchg;

/**
 * Constants of the fast org change bills (homs_orgfastchg*).
 */
public interface OrgFastChgBillConstants {

    /**
     * Standard admin-org type ids (adminorgtype.adminorgtypestd.id): group, company, region,
     * department.
     */
    Long ID_ORGTYPE_GROUP = 1010L;
    Long ID_ORGTYPE_COMPANY = 1020L;
    Long ID_ORGTYPE_REGION = 1030L;
    Long ID_ORGTYPE_DEPARTMENT = 1040L;
}
