/*
 * Builds one bill with three add rows: one under a live parent, one whose name is already used
 * under that parent, and one under a disabled parent. It runs the whole-bill check and asserts
 * that only the last two rows appear in the messages.
 */
package kd.hr.homs.business.service.validcommon;

import static kd.hr.homs.business.service.validcommon.BatchCheckFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;

class BatchCheckContextTest {

    @Test
    void billWithGoodAndBadRowsGetsMessagesOnBadRowsOnly() {
        reset();
        DynamicObject root = org(BU, "集团总部", null, 1010L);
        DynamicObject rd = org(2001L, "研发中心", root, 1040L);
        // The trailing "enable", "0" pair overrides the default that org() sets, so this parent is
        // stored as disabled.
        DynamicObject closed = org(2002L, "旧中心", root, 1040L, "enable", "0");
        // A live org of the same name under rd makes row 3002 clash on its name.
        org(2003L, "测试部", rd, 1040L);
        DynamicObject bill = bill(9001L);
        row(bill, "add", 3001L, "产品部", rd);
        row(bill, "add", 3002L, "测试部", rd);
        row(bill, "add", 3003L, "质量部", closed);

        List<String> messages = check(saved(bill));

        assertEquals(0, count(messages, "产品部"), messages.toString());
        // count needs every part in one message, so this single message must name both the row and
        // its parent.
        assertEquals(1, count(messages, "[测试部]", "【研发中心】下已存在简体中文名称[测试部]"), messages.toString());
        assertTrue(count(messages, "[质量部]：上级行政组织已停用") > 0, messages.toString());
    }
}
