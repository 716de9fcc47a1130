package kd.hr.homs.common.constants.orgchart;

/** Ids shared by the org charts: card dimensions and the admin-org team classification. */
public final class OrgChartConstants {
    /** Org team classification of admin orgs (the default chart shows these). */
    public static final Long DEFAULT_OTCCLASSIFY_ID = 1010L;
    /** Card dimensions: admin org, project team, position. */
    public static final Long ORG_CARDDISSION = 1010L;
    public static final Long PROJECT_CARDDISSION = 1020L;
    public static final Long POSITION_CARDDISSION = 1110L;

    private OrgChartConstants() {
    }
}
