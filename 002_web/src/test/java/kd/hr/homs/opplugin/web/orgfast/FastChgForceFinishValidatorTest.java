/*
 * Tests the forcefinish operation on homs_orgoperatetask: tasks with savestatus "0" or "1" pass,
 * and the other statuses tried here, "2" and "3", get an error keyed by the task's id. Tasks are
 * built in memory and never saved, and the store is reset before each test.
 */
package kd.hr.homs.opplugin.web.orgfast;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.InMemoryStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class FastChgForceFinishValidatorTest {

    @BeforeEach
    void setUp() {
        InMemoryStore.reset();
    }

    private static DynamicObject task(long id, String saveStatus) {
        DynamicObject task = InMemoryStore.newObject("homs_orgoperatetask");
        task.set("id", id);
        task.set("savestatus", saveStatus);
        return task;
    }

    private static OperationResult forceFinish(DynamicObject... tasks) {
        return OperationServiceHelper.executeOperate("forcefinish", "homs_orgoperatetask", tasks, null);
    }

    @Test
    void pendingAndRunningTasksMayBeForceFinished() {
        assertTrue(forceFinish(task(1, "0"), task(2, "1")).isSuccess());
    }

    @Test
    void aTaskInAnotherStatusIsRefused() {
        OperationResult result = forceFinish(task(1, "1"), task(2, "2"), task(3, "3"));
        assertFalse(result.isSuccess());
        // The errors' task ids are read as sorted strings. Tasks 2 and 3 are refused while task 1,
        // with status "1", is not, so the list reads [2, 3].
        assertEquals("[2, 3]", result.getAllErrorOrValidateInfo().stream().map(OperateErrorInfo::getPkValue)
                .map(String::valueOf).sorted().collect(Collectors.toList()).toString());
        assertEquals("只允许终止待处理、处理中的数据！", result.getAllErrorOrValidateInfo().get(0).getMessage());
    }
}
