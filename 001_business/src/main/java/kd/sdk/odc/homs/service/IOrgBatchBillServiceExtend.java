/*
 * Declares one hook that returns extra entry body settings for the batch change bill.
 */
package kd.sdk.odc.homs.service;

import java.util.Map;

/**
 * 批量变更单扩展点：扩展的单据体参数，键为扩展标识，值含 changetype(Long)、entryentity、prefix、entryField。
 */
public interface IOrgBatchBillServiceExtend {

    Map<String, Map<String, Object>> getBatchBillExtendParam();
}
