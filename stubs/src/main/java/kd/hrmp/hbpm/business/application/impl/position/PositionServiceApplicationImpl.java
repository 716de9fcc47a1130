// Stand-in for the position module's position application service (kd.hrmp.hbpm), written for this build.
package kd.hrmp.hbpm.business.application.impl.position;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hbpm.business.application.position.IPositionServiceApplication;
import kd.hrmp.hbpm.business.domain.repository.position.PositionQueryRepository;
import kd.hrmp.hbpm.business.domain.service.impl.position.ChangeMsgServiceImpl;

/** Writes position versions (see PositionQueryRepository) and notes each change for ChangeMsgServiceImpl. */
public class PositionServiceApplicationImpl implements IPositionServiceApplication {
    private static final Date MAX_DATE = day(LocalDate.of(2999, 12, 31));
    private final HRBaseServiceHelper helper = new HRBaseServiceHelper(PositionQueryRepository.ENTITY);
    private final PositionQueryRepository repository = PositionQueryRepository.getInstance();

    private static Date day(LocalDate date) {
        return Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    private static Date addDays(Date date, int days) {
        return day(new Date(date.getTime()).toInstant().atZone(ZoneId.systemDefault()).toLocalDate().plusDays(days));
    }

    /** Empty must-input fields: bsed today, establishmentdate the bsed, enable "1". */
    @Override
    public void setMustInputFieldDefaultValue(DynamicObject[] positionBills) {
        for (DynamicObject bill : positionBills) {
            if (bill.getDate("bsed") == null) {
                bill.set("bsed", day(LocalDate.now()));
            }
            if (bill.getDate("establishmentdate") == null) {
                bill.set("establishmentdate", bill.getDate("bsed"));
            }
            if (bill.getString("enable") == null || bill.getString("enable").isEmpty()) {
                bill.set("enable", "1");
            }
        }
    }

    /** Versions still to take effect are discarded; the version in force then runs open-ended again. */
    @Override
    public void positionFutureRevoke(List<Long> positionBoIds, boolean sendMsg) {
        DynamicObject[] futures = repository.queryVersionsByBoIds(positionBoIds, "0");
        Set<Long> revoked = new HashSet<>();
        for (DynamicObject future : futures) {
            future.set("datastatus", "-2");
            revoked.add(future.getLong("boid"));
            if (sendMsg) {
                ChangeMsgServiceImpl.record(future, "revoke");
            }
        }
        DynamicObject[] inForce = repository.queryVersionsByBoIds(revoked, "1");
        for (DynamicObject version : inForce) {
            version.set("bsled", MAX_DATE);
        }
        helper.save(futures);
        helper.save(inForce);
    }

    /** Future changes build on the position's version in force (its pending versions being revoked). */
    @Override
    public void setFutureEffectChangeProp(DynamicObject[] positionBills) {
        for (DynamicObject bill : positionBills) {
            DynamicObject base = repository.queryPositionVersionById(bill.getLong("hisnewversion"), "");
            DynamicObject[] inForce = repository.queryVersionsByBoIds(Collections.singletonList(base.getLong("boid")), "1");
            if (inForce.length > 0) {
                bill.set("hisnewversion", inForce[0].getLong("id"));
            }
        }
    }

    /** Revised versions are written over the stored ones. */
    @Override
    public void revisePosition(DynamicObject[] positions) {
        helper.save(positions);
        for (DynamicObject position : positions) {
            ChangeMsgServiceImpl.record(position, "revise");
        }
    }

    /** New positions: the id is also the boid; one version from bsed on. */
    @Override
    public void batchAddPosition(List<DynamicObject> positions) {
        for (DynamicObject position : positions) {
            long id = ID.genLongId();
            position.set("id", id);
            position.set("boid", id);
            position.set("firstbsed", position.getDate("bsed"));
            position.set("bsled", MAX_DATE);
            position.set("iscurrentversion", "0");
            position.set("datastatus", position.getDate("bsed").after(new Date()) ? "0" : "1");
            ChangeMsgServiceImpl.record(position, "add");
        }
        helper.save(positions.toArray(new DynamicObject[0]));
    }

    /**
     * Each position holds the id of the version it changes: it is saved as a new version from its
     * bsed, and the changed version ends the day before (expired once the new one is in force).
     */
    @Override
    public void batchChangePosition(List<DynamicObject> positions) {
        for (DynamicObject position : positions) {
            DynamicObject base = repository.queryPositionVersionById(position.getLong("id"), "");
            Date bsed = position.getDate("bsed");
            boolean inForce = !bsed.after(new Date());
            position.set("id", ID.genLongId());
            position.set("bsled", base.getDate("bsled"));
            position.set("datastatus", inForce ? "1" : "0");
            base.set("bsled", addDays(bsed, -1));
            if (inForce) {
                base.set("datastatus", "2");
            }
            helper.save(new DynamicObject[] {base, position});
            ChangeMsgServiceImpl.record(position, "change");
        }
    }
}
