/*
 * Declares the contract each bill-state view strategy implements, plus the control ids they share.
 * handleViewElement sets the form's bill status and control visibility. isEdit reports whether the
 * form may be edited and defaults to true.
 */
package kd.hr.homs.business.service.orgbatch.strategy;

import kd.bos.form.IFormView;

public interface IAdminOrgBatchViewStrategy {
    String PARENT = "parent";
    String BAR_SAVE = "bar_save";
    String BAR_SUBMIT = "bar_submit";
    String BAR_SUBMIT_EFFECT = "bar_submiteffect";
    String BAR_UN_SUBMIT = "bar_unsubmit";
    /**
     * The six operation-column ids are always toggled as a set, opposite to the five detail ids
     * below, which have no disable entry.
     */
    String OPERATION_COLUMN_AP_ADD = "operationcolumnap_add";
    String OPERATION_COLUMN_AP_PARENT = "operationcolumnap_parent";
    String OPERATION_COLUMN_AP_INFO = "operationcolumnap_info";
    String OPERATION_COLUMN_AP_DISABLE = "operationcolumnap_disable";
    String OPERATION_COLUMN_AP_MERGE = "operationcolumnap_merge";
    String OPERATION_COLUMN_AP_SPLIT = "operationcolumnap_split";
    String ENTRY_ENTITY_BAR_FLEX = "entryentity_bar_flex";
    String OPERATION_DETAIL_ADD = "operationdetail_add";
    String OPERATION_DETAIL_INFO = "operationdetail_info";
    String OPERATION_DETAIL_PARENT = "operationdetail_parent";
    String OPERATION_DETAIL_MERGE = "operationdetail_merge";
    String OPERATION_DETAIL_SPLIT = "operationdetail_split";
    String CREATE_MAGIC = "create_magic";
    /**
     * Passed whole to setVisible to show or hide all eight batch-operation controls at once.
     */
    String[] BATCH_OPERATE_BUTTON  = {"org_add", "info_chg", "parent_chg",  "org_disable",  "toolbarap", "del_row",  "org_merge", "org_split"};
    String FLEX_PANEL_AP4 = "flexpanelap4";
    /** 视图元素处理 */
    void handleViewElement(IFormView formView);

    /**
     * Every strategy registered in the context overrides this, so the default applies only to
     * other implementations.
     */
    default Boolean isEdit(IFormView formView) {
        return true;
    }
}
