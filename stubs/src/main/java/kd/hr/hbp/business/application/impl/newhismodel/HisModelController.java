// Stand-in for the HR base platform's history version model (kd.hr.hbp), written for this build.
package kd.hr.hbp.business.application.impl.newhismodel;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.domain.model.newhismodel.BatchVersionChangeRespData;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamListBo;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisEffDateCommonService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Writes versions into the store. A bo has one current record (id = boid) and history versions
 * (iscurrentversion false), each over [bsed, bsled]. A given version takes its range: stored
 * versions of the bo overlapping it are cut back, split around it, or replaced (datastatus "-2", kept
 * by id) when it covers them. The current record then takes the values of the version in effect
 * today, with that version's id as sourcevid.
 */
public class HisModelController {
    private static final HisModelController INSTANCE = new HisModelController();

    public static HisModelController getInstance() {
        return INSTANCE;
    }

    public HisResponse<BatchVersionChangeRespData> batchHisVersionChange(HisVersionParamListBo paramListBo) {
        BatchVersionChangeRespData data = new BatchVersionChangeRespData();
        for (HisVersionParamBo param : paramListBo.getListHisVersionParamBo()) {
            DynamicObject[] dys = param.getHisDyns();
            if (dys == null || dys.length == 0) {
                continue;
            }
            List<DynamicObject> written = new ArrayList<>();
            for (int i = 0; i < dys.length; i++) {
                long[] firstIds = param.getFirstVersionIds();
                long firstId = firstIds != null && i < firstIds.length ? firstIds[i] : 0L;
                written.addAll(apply(param.getEntityNumber(), dys[i], firstId));
            }
            data.getVersionChangeRespDataList().add(new VersionChangeRespData(param.getEntityNumber(),
                    written.toArray(new DynamicObject[0])));
        }
        return new HisResponse<>(data);
    }

    private List<DynamicObject> apply(String entity, DynamicObject row, long firstId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        long id = row.getLong("id");
        long bo = row.getLong("boid") != 0L ? row.getLong("boid") : id != 0L ? id : ID.genLongId();
        Date date2999 = HisEffDateCommonService.getInstance().getDate2999(null);
        LocalDate start = local(row.getDate("bsed") == null ? new Date() : row.getDate("bsed"));
        LocalDate end = local(row.getDate("bsled") == null ? date2999 : row.getDate("bsled"));
        for (DynamicObject his : helper.loadDynamicObjectArray(new QFilter[]{new QFilter("boid", "=", bo),
                new QFilter("iscurrentversion", "=", false), new QFilter("datastatus", "!=", "-2")})) {
            LocalDate hisStart = local(his.getDate("bsed"));
            LocalDate hisEnd = local(his.getDate("bsled"));
            if (his.getLong("id") == bo || hisEnd.isBefore(start) || hisStart.isAfter(end)) {
                continue;
            }
            if (hisEnd.isAfter(end)) {
                DynamicObject rest = copy(entity, his);
                rest.set("id", hisStart.isBefore(start) ? ID.genLongId() : his.getLong("id"));
                rest.set("bsed", date(end.plusDays(1)));
                helper.save(new DynamicObject[]{status(rest)});
            }
            if (hisStart.isBefore(start)) {
                his.set("bsled", date(start.minusDays(1)));
                helper.save(new DynamicObject[]{status(his)});
            } else if (!hisEnd.isAfter(end)) {
                his.set("datastatus", "-2");
                helper.save(new DynamicObject[]{his});
            }
        }
        long vid = id == 0L || id == bo ? (firstId != 0L ? firstId : ID.genLongId()) : helper.isExists(id) ? ID.genLongId() : id;
        DynamicObject version = copy(entity, row);
        version.set("id", vid);
        version.set("boid", bo);
        version.set("bsed", date(start));
        version.set("bsled", date(end));
        version.set("iscurrentversion", false);
        helper.save(new DynamicObject[]{status(version)});
        List<DynamicObject> written = new ArrayList<>();
        written.add(version);
        LocalDate today = LocalDate.now();
        for (DynamicObject his : helper.loadDynamicObjectArray(new QFilter[]{new QFilter("boid", "=", bo),
                new QFilter("iscurrentversion", "=", false), new QFilter("datastatus", "!=", "-2")})) {
            if (his.getLong("id") != bo && !local(his.getDate("bsed")).isAfter(today) && !local(his.getDate("bsled")).isBefore(today)) {
                DynamicObject current = copy(entity, his);
                current.set("id", bo);
                current.set("iscurrentversion", true);
                current.set("sourcevid", his.getLong("id"));
                helper.save(new DynamicObject[]{current});
                written.add(current);
            }
        }
        return written;
    }

    /** Past versions are invalided, the others (today's and future ones) effecting. */
    private static DynamicObject status(DynamicObject dy) {
        dy.set("datastatus", local(dy.getDate("bsled")).isBefore(LocalDate.now()) ? "2" : "1");
        return dy;
    }

    private static DynamicObject copy(String entity, DynamicObject from) {
        DynamicObject to = new HRBaseServiceHelper(entity).generateEmptyDynamicObject();
        from.getDynamicObjectType().getProperties().forEach(p -> {
            if (from.containsProperty(p.getName())) {
                to.set(p.getName(), from.get(p.getName()));
            }
        });
        return to;
    }

    private static LocalDate local(Date date) {
        return date instanceof java.sql.Date ? ((java.sql.Date) date).toLocalDate()
                : date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    private static Date date(LocalDate date) {
        return Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
