/*
 * Drives each ReviseValidator through the check helper with one revision it accepts and one it
 * refuses. It then counts or inspects the messages left behind as calibrator beans. The helper
 * fills a fresh ReviseValidateData with the revised org and an empty bill check list, and lets
 * each test add the data it needs: overlap arrays, the stored version, a type-name map or pending
 * bill rows. It then runs doValid and resolves every message. Most validators report by message,
 * but ParentCyclicReviseValidator throws KDBizException instead. ReviseFixture is reset before
 * every test, with org 1 as the common parent.
 */
package kd.hr.homs.business.service.orgfast.revise;

import static kd.hr.homs.business.service.orgfast.revise.ReviseFixture.d;
import static kd.hr.homs.business.service.orgfast.revise.ReviseFixture.org;
import static kd.hr.homs.business.service.orgfast.revise.ReviseFixture.version;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckDto;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;

/** The revise validators, each with a revision it lets pass and one it refuses. */
class ReviseValidatorTest {

    @BeforeEach
    void setUp() {
        ReviseFixture.reset();
        org(1L, "Head", 0L, 1010L);
    }

    /**
     * The consumer runs after the revised org and the empty check list are set, so it may append
     * to getCheckDtoList or override either value.
     */
    private static List<String> check(ReviseValidator validator, DynamicObject revised, Consumer<ReviseValidateData> data) {
        ReviseValidateData validateData = new ReviseValidateData();
        validateData.setNeedRevisedHisOrg(revised);
        validateData.setCheckDtoList(new ArrayList<>());
        data.accept(validateData);
        validator.doValid(validateData);
        // Each bean's message is resolved against the odc-homs-business resource, so the
        // assertions can look at text and not at bean fields.
        return validateData.getCalibratorBeans().stream().map(b -> b.getMessage("odc-homs-business")).collect(Collectors.toList());
    }

    @Test
    void nameMayNotClashUnderTheSameParent() {
        DynamicObject sales = org(2L, "Sales", 1L, 1040L);
        DynamicObject other = org(3L, "Sales", 1L, 1040L);
        // Org 3 has the same name under the same parent 1, so exactly one message is expected, and
        // it quotes both the parent's name and the clashing name.
        List<String> msgs = check(new NameReviseValidator(), sales, v -> v.setOverLapAdminArray(new DynamicObject[]{other}));
        assertEquals(1, msgs.size());
        assertTrue(msgs.get(0).contains("Head") && msgs.get(0).contains("Sales"), msgs.get(0));
        // The same object is placed in the next call's overlap array, so renaming it is enough to
        // remove the clash.
        other.set("name", "Ops");
        assertEquals(0, check(new NameReviseValidator(), sales, v -> v.setOverLapAdminArray(new DynamicObject[]{other})).size());
    }

    @Test
    void numberMustBeFreeAndWithoutSeparator() {
        DynamicObject sales = org(2L, "Sales", 1L, 1040L);
        DynamicObject other = org(3L, "Ops", 1L, 1040L);
        // With the numbers the fixture gave both orgs, the overlap raises no clash.
        assertEquals(0, check(new NumberReviseValidator(), sales, v -> v.setOverLapAdminNumberArray(new DynamicObject[]{other})).size());
        // Setting N3 creates a clash with org 3, and the one message quotes that number.
        sales.set("number", "N3");
        List<String> taken = check(new NumberReviseValidator(), sales, v -> v.setOverLapAdminNumberArray(new DynamicObject[]{other}));
        assertEquals(1, taken.size());
        assertTrue(taken.get(0).contains("N3"), taken.get(0));
        sales.set("number", "N!9");
        // The overlap array is left empty here, so the refusal can come only from the character in
        // the number and not from a clash.
        assertEquals(1, check(new NumberReviseValidator(), sales, v -> { }).size());
    }

    @Test
    void parentMayNotBeADescendant() {
        DynamicObject sales = org(2L, "Sales", 1L, 1040L);
        org(3L, "Ops", 1L, 1040L);
        // Org 4 has two versions: the older one under org 1, and the later one, flagged by the
        // last argument, under org 2. Sales is org 2, so only the later version makes org 4 a
        // descendant of Sales.
        version(4L, 41L, "Team", 1L, 1040L, "2020-01-01", "2021-12-31", false);
        version(4L, 42L, "Team", 2L, 1040L, "2022-01-01", "2999-12-31", true);
        // Snapshot of every fixture row, including both versions of org 4, used as the overlap
        // array for both checks.
        DynamicObject[] all = ReviseFixture.all();
        sales.set("parentorg", ReviseFixture.current(3L));
        assertEquals(0, check(new ParentCyclicReviseValidator(), sales, v -> v.setOverLapAdminArray(all)).size());
        sales.set("parentorg", ReviseFixture.current(4L));
        // A cyclic parent is rejected by throwing, not by a message; the exception text must carry
        // the fixed marker.
        KDBizException e = assertThrows(KDBizException.class, () -> check(new ParentCyclicReviseValidator(), sales, v -> v.setOverLapAdminArray(all)));
        assertTrue(e.getMessage().contains("下级"), e.getMessage());
    }

    @Test
    void parentMayNotBeTheOwnDirectChild() {
        DynamicObject sales = org(2L, "Sales", 1L, 1040L);
        // A one-level cycle: org 3's parent is Sales, and Sales is about to be moved under org 3.
        org(3L, "Team", 2L, 1040L);
        DynamicObject[] all = ReviseFixture.all();
        sales.set("parentorg", ReviseFixture.current(3L));
        assertThrows(KDBizException.class, () -> check(new ParentCyclicReviseValidator(), sales, v -> v.setOverLapAdminArray(all)));
    }

    @Test
    void revisionMayNotStartBeforeTheNewParentExists() {
        // The new parent, org 3, begins after Sales' revision start.
        version(3L, 31L, "Late", 1L, 1040L, "2021-01-01", "2999-12-31", true);
        DynamicObject sales = org(2L, "Sales", 1L, 1040L);
        sales.set("parentorg", ReviseFixture.current(3L));
        List<String> msgs = check(new ReviseDateReviseValidator(), sales, v -> { });
        assertEquals(1, msgs.size());
        // The message names the new parent and quotes the revision's own start date; moving bsed
        // past the parent's start clears it.
        assertTrue(msgs.get(0).contains("Late") && msgs.get(0).contains("2020-01-01"), msgs.get(0));
        sales.set("bsed", d("2021-06-01"));
        assertEquals(0, check(new ReviseDateReviseValidator(), sales, v -> { }).size());
    }

    @Test
    void parentMustBeEnabledAndNotToBeDisabled() {
        DynamicObject sales = org(2L, "Sales", 1L, 1040L);
        assertEquals(0, check(new EnableReviseValidator(), sales, v -> { }).size());
        assertEquals(0, check(new TobeDisabledReviseValidator(), sales, v -> { }).size());
        // The current head version is disabled and flagged as to be disabled, then saved back to
        // the store.
        DynamicObject head = ReviseFixture.current(1L);
        head.set("enable", "0");
        head.set("tobedisableflag", true);
        kd.bos.orm.InMemoryStore.save(head);
        // Sales is reloaded so that its parent reference reflects the saved head and not the state
        // held before the edit.
        DynamicObject reloaded = ReviseFixture.reload(sales);
        // The enable check may return more than one message, so the test only requires that one of
        // them carries the disabled marker.
        assertTrue(check(new EnableReviseValidator(), reloaded, v -> { }).stream().anyMatch(m -> m.contains("已停用")));
        assertEquals(1, check(new TobeDisabledReviseValidator(), reloaded, v -> { }).size());
    }

    @Test
    void establishmentDateOnlyMovesEarlier() {
        DynamicObject sales = org(2L, "Sales", 1L, 1040L);
        // A copy taken before the date edits, passed in as the stored version that the new
        // establishment date is compared with.
        DynamicObject stored = ReviseFixture.reload(sales);
        sales.set("establishmentdate", d("2019-06-01"));
        // The earlier date passes and the later one on the next check is refused, so the
        // establishment date may only move toward the past.
        assertEquals(0, check(new EstablishmentDateReviseValidator(), sales, v -> v.setHisDynamicObjectFromDb(stored)).size());
        sales.set("establishmentdate", d("2020-06-01"));
        assertEquals(1, check(new EstablishmentDateReviseValidator(), sales, v -> v.setHisDynamicObjectFromDb(stored)).size());
    }

    @Test
    void companyKeepsItsFourLayerChildren() {
        DynamicObject company = org(2L, "Branch", 1L, 1020L);
        DynamicObject child = org(3L, "Unit", 2L, 1040L);
        // A department-type child under a company-type org raises no message.
        assertEquals(0, check(new DownFourLayerReviseValidator(), company, v -> v.setOverLapAdminArray(new DynamicObject[]{child})).size());
        // Once the child has type 1010 it no longer fits under the company, and one message
        // follows.
        child.set("adminorgtype", ReviseFixture.type(1010L));
        List<String> msgs = check(new DownFourLayerReviseValidator(), company, v -> {
            v.setOverLapAdminArray(new DynamicObject[]{child});
            // The map supplies the label that the message quotes for the key level4_lower_company.
            v.setAdminOrgTypeNameMap(Collections.singletonMap("level4_lower_company", "公司/部门"));
        });
        assertEquals(1, msgs.size());
        assertTrue(msgs.get(0).contains("T1020") && msgs.get(0).contains("公司/部门"), msgs.get(0));
    }

    @Test
    void orgChangedInAPendingBillIsNotRevised() {
        DynamicObject sales = org(2L, "Sales", 1L, 1040L);
        OrgBatchCheckDto dto = new OrgBatchCheckDto();
        dto.setOrgId(99L);
        dto.setBillNo("B-001");
        // A pending info change for org 99 does not involve Sales, so nothing is reported.
        dto.setChangeTypeId(OrgBatchChgBillConstants.CHANGE_SCENE_INFO);
        assertEquals(0, check(new InBillChangeReviseValidator(), sales, v -> v.getCheckDtoList().add(dto)).size());
        // Pointing the same row at Sales' id turns it into a conflict, and the message quotes the
        // bill number.
        dto.setOrgId(sales.getLong("id"));
        List<String> msgs = check(new InBillChangeReviseValidator(), sales, v -> v.getCheckDtoList().add(dto));
        assertEquals(1, msgs.size());
        assertTrue(msgs.get(0).contains("B-001"), msgs.get(0));
    }

    @Test
    void numberMayNotBeTakenInAPendingBill() {
        DynamicObject sales = org(2L, "Sales", 1L, 1040L);
        // A pending add for another org uses N2; the one message names that bill, B-002.
        OrgBatchCheckDto dto = otherOrgAddedAsN2();
        List<String> msgs = check(new InBillNumberReviseValidator(), sales, v -> v.getCheckDtoList().add(dto));
        assertEquals(1, msgs.size());
        assertTrue(msgs.get(0).contains("B-002"), msgs.get(0));
        // Changing only the pending number to N8 clears the clash, so the conflict depends on the
        // number alone.
        dto.setNumber("N8");
        assertEquals(0, check(new InBillNumberReviseValidator(), sales, v -> v.getCheckDtoList().add(dto)).size());
    }

    @Test
    void aNumberClashIsFoundBesideAPendingRowOfTheSameOrg() {
        DynamicObject sales = org(2L, "Sales", 1L, 1040L);
        OrgBatchCheckDto other = otherOrgAddedAsN2();
        OrgBatchCheckDto own = new OrgBatchCheckDto();
        own.setOrgId(2L);
        own.setOrgBoId(2L);
        own.setNumber("N2");
        own.setBillNo("B-003");
        // Sales' own pending row, which also carries N2 on bill B-003, must not hide the other
        // org's clash; exactly one message is expected, and it names B-002.
        List<String> msgs = check(new InBillNumberReviseValidator(), sales, v -> v.getCheckDtoList().addAll(Arrays.asList(other, own)));
        assertEquals(1, msgs.size());
        assertTrue(msgs.get(0).contains("B-002"), msgs.get(0));
    }

    /** A pending bill B-002 that adds another org (id 77, boid 7) with number N2. */
    private static OrgBatchCheckDto otherOrgAddedAsN2() {
        OrgBatchCheckDto dto = new OrgBatchCheckDto();
        dto.setOrgId(77L);
        dto.setOrgBoId(7L);
        dto.setNumber("N2");
        dto.setBillNo("B-002");
        dto.setChangeTypeId(OrgBatchChgBillConstants.CHANGE_TYPE_ADD);
        dto.setEstablishmentDate(d("2030-01-01"));
        return dto;
    }
}
