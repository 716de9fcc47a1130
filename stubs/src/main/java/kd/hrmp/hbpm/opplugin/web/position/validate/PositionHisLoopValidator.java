// Stand-in for the position module's loop validator (kd.hrmp.hbpm), written for this build.
package kd.hrmp.hbpm.opplugin.web.position.validate;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hbpm.business.domain.repository.position.PositionQueryRepository;

/**
 * checkHis: the superior position ("parent", a boid) must not lead back to the position through the
 * superiors of any version (discarded ones aside). checkTeamUpRel: the report relation rows
 * ("entryentity": reportingtype, parent role) must not lead back to the position's work role through
 * hbpm_reportingrelation of that type.
 */
public class PositionHisLoopValidator extends AbstractValidator {
    private final String boIdField;
    private final String versionIdField;
    private boolean teamUpRel;

    /** boIdField null: the boid is that of the stored version whose id the entity holds in versionIdField. */
    public PositionHisLoopValidator(String boIdField, String versionIdField) {
        this.boIdField = boIdField;
        this.versionIdField = versionIdField;
    }

    public PositionHisLoopValidator checkHis() {
        teamUpRel = false;
        return this;
    }

    public PositionHisLoopValidator checkTeamUpRel() {
        teamUpRel = true;
        return this;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject data = dataEntity.getDataEntity();
            DynamicObject version = PositionQueryRepository.getInstance().queryPositionVersionById(data.getLong(versionIdField), "");
            if (teamUpRel) {
                long role = data.getLong("workrole") != 0L || version == null ? data.getLong("workrole") : version.getLong("workrole");
                HRBaseServiceHelper relations = new HRBaseServiceHelper("hbpm_reportingrelation");
                for (DynamicObject row : data.getDynamicObjectCollection("entryentity")) {
                    long type = row.getLong("reportingtype");
                    if (reaches(row.getLong("parent"), role, r -> superiors(relations.query(new QFilter[] {
                            new QFilter("role", QCP.equals, r), new QFilter("reportingtype", QCP.equals, type)}), "parent"))) {
                        addErrorMessage(dataEntity, "汇报关系的上级形成循环。");
                        break;
                    }
                }
            } else {
                long boid = boIdField != null ? data.getLong(boIdField) : version == null ? 0L : version.getLong("boid");
                if (reaches(data.getLong("parent"), boid, p -> superiors(PositionQueryRepository.getInstance()
                        .queryVersionsByBoIds(Collections.singletonList(p), "0", "1", "2"), "parent"))) {
                    addErrorMessage(dataEntity, "上级岗位形成循环。");
                }
            }
        }
    }

    private static Set<Long> superiors(DynamicObject[] records, String field) {
        Set<Long> ids = new HashSet<>();
        for (DynamicObject record : records) {
            ids.add(record.getLong(field));
        }
        return ids;
    }

    private static boolean reaches(long start, long target, Function<Long, Set<Long>> superiors) {
        Set<Long> seen = new HashSet<>();
        Deque<Long> todo = new ArrayDeque<>(Collections.singleton(start));
        while (!todo.isEmpty()) {
            long current = todo.pop();
            if (current == 0L || !seen.add(current)) {
                continue;
            }
            if (current == target) {
                return true;
            }
            todo.addAll(superiors.apply(current));
        }
        return false;
    }
}
