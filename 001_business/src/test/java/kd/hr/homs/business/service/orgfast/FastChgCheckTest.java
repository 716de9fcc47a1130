package kd.hr.homs.business.service.orgfast;

import static kd.hr.homs.business.service.orgfast.FastChgFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.homs.business.service.validcommon.OrgBatchBillCheckContext;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckCacheModel;

class FastChgCheckTest {

    private DynamicObject root;
    private DynamicObject dept;

    @BeforeEach
    void setUp() {
        reset();
        root = org(1001L, "集团", null);
        dept = org(1002L, "研发部", root);
    }

    /** The row checked as the fast-change save checks it (check type orgFastChg). */
    private static List<String> check(DynamicObject row, String changeType) {
        OrgBatchCheckCacheModel cacheModel = new OrgBatchCheckCacheModel();
        cacheModel.setCheckType("orgFastChg");
        cacheModel.setChangeType(changeType);
        cacheModel.setEffectDate(row.getDate("effdt"));
        return new OrgBatchBillCheckContext(row, cacheModel).handle().stream()
                .map(bean -> bean.getMessage("odc-homs-business")).collect(Collectors.toList());
    }

    @Test
    void infoChangeUnderAParentInChangeIsRefused() {
        runningTask(root);
        List<String> messages = check(change("homs_orgfastchginfo", 1030L, dept, d("2024-01-01")), "info");
        assertEquals(1, messages.size(), messages.toString());
        assertTrue(messages.get(0).startsWith("因上级组织[集团/N1001]变更同步更新本组织的信息"), messages.toString());
    }
}
