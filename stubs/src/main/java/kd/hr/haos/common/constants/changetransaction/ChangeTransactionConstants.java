// Stand-in for the admin-org module's change-transaction constants (kd.hr.haos), written for this build.
package kd.hr.haos.common.constants.changetransaction;

public interface ChangeTransactionConstants {
    /** Change operations of a structure entry. */
    long ADD = 1L;
    long PARENT = 2L;
    long DISABLE = 3L;
    /** Change sub-scenes (haos_changescene ids) recorded for a revised org. */
    long SCENE_SUB_CHANGE = 1010L;
    long SCENE_SUB_NAME = 1020L;
    long SCENE_SUB_TOBE_PARENT = 1030L;
    long SCENE_SUB_TOBE_DISABLE = 1040L;
    long SCENE_SUB_MAINDUTY = 1050L;
    long SCENE_SUB_CORPORATE_ORG = 1060L;
    long SCENE_SUB_BELONG_COMPANY = 1070L;
    long SCENE_SUB_ESTABLISHMENT_DATE = 1080L;
    long SCENE_SUB_ORG = 1090L;
}
