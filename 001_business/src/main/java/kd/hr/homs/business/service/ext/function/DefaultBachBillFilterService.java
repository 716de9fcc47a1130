/*
 * Adds query filters to admin org batch bills according to the event name in SetFilterEvent;
 * "infochg" and any unmatched name leave the filter list unchanged.
 */
package kd.hr.homs.business.service.ext.function;

import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.repository.QFilterHelper;
import kd.sdk.odc.homs.model.SetFilterEvent;
import kd.sdk.odc.homs.service.IBatchBillFilterService;

/**
 * 行政组织批量单据的过滤扩展服务，可在这里按事件追加过滤条件
 */
public class DefaultBachBillFilterService implements IBatchBillFilterService {

    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        if ("disable".equals(setFilterEvent.getEventName())) {// 停用
            // The helper's 1-not-equals-1 condition is satisfied by no row, so the disable event
            // selects nothing.
            setFilterEvent.getFilterList().add(QFilterHelper.create1NotEquals1Filter());
        } else if ("infochg".equals(setFilterEvent.getEventName())) {// 信息变更

        } else if ("parent".equals(setFilterEvent.getEventName())) { // 按名称"00"过滤，模拟子类扩展限制上级部门的需求
            // The "ftlike" match on "00" narrows parent candidates to names matching "00".
            setFilterEvent.getFilterList().add(new QFilter("name", "ftlike", "00"));
        }
    }
}
