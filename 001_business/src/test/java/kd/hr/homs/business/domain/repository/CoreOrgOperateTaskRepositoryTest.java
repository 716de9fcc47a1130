/*
 * Checks the operate task lookup by struct long number: it returns the tasks stored on ancestor
 * paths with save status 1 or 4, and leaves out status 2, sibling branches and the org's own path.
 */
package kd.hr.homs.business.domain.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.InMemoryStore;

class CoreOrgOperateTaskRepositoryTest {

    @BeforeEach
    void emptyStore() {
        // Empties the store so the expected set holds every task this test saved.
        InMemoryStore.reset();
    }

    private static Object task(String structLongNumber, String saveStatus) {
        DynamicObject task = InMemoryStore.newObject("homs_orgoperatetask");
        task.set("structlongnumber", structLongNumber);
        task.set("savestatus", saveStatus);
        return InMemoryStore.save(task)[0];
    }

    @Test
    void findsUnfinishedTasksOnAncestorsOnly() {
        Object onParent = task("01!02!03", "1");
        Object onRoot = task("01", "4");
        // An ancestor, but its status 2 keeps it out of the result.
        task("01!02", "2");
        // A sibling branch of 01!02!03, not on the ancestor path.
        task("01!02!05", "1");
        // The queried path itself is not its own parent, so it is left out though its status is 1.
        task("01!02!03!04", "1");

        DynamicObject[] found = OrgOperateTaskRepository.getInstance().getOrgOperateTaskByParent("01!02!03!04");

        // Compared as sets of pks, so the order of the returned array does not matter.
        assertEquals(Set.of(onParent, onRoot), Arrays.stream(found).map(DynamicObject::getPkValue).collect(Collectors.toSet()));
    }
}
