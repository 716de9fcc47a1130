package kd.hr.homs.common.constants.fastchg;

/**
 * Constants of the org operate task (homs_orgoperatetask) and its steps (haos_orgoperatesteps).
 */
public interface OrgOperateTaskConstants {

    /**
     * Ids of the five async effecting steps: check and cascade, save admin orgs, save change
     * detail, send messages, handle the rest.
     */
    Long SETPS_FIRST = 1010L;
    Long SETPS_SECOND = 1020L;
    Long SETPS_THIRD = 1030L;
    Long SETPS_FOURTH = 1040L;
    Long SETPS_FIFTH = 1050L;
}
