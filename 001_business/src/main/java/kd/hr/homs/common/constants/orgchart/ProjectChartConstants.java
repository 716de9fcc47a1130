package kd.hr.homs.common.constants.orgchart;

/** Ids used by the project-team chart. */
public final class ProjectChartConstants {
    /** Org team classification of project teams. */
    public static final Long DEFAULT_OTCCLASSIFY_ID = 1020L;
    public static final Long DEFAULT_CARD_DIMENSION_ID = OrgChartConstants.PROJECT_CARDDISSION;

    private ProjectChartConstants() {
    }
}
