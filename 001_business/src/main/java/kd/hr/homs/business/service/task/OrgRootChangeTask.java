/*
 * Runs as a scheduled task that moves the organization root from an old org id to a new one. It
 * reads both ids from the task parameter map and checks them against stored org records. Only when
 * the check passes does it hand both ids to OrgRootChangeController.asy, which does the actual
 * change. checkOrgId returns true to mean "abort", and it aborts in three cases: the new id
 * already exists as an org, the old id is missing, or the old org is not a parentless current
 * version.
 */
package kd.hr.homs.business.service.task;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.haos.business.domain.repository.adorg.AdOrgRepository;
import kd.hr.homs.business.service.batcheffect.OrgRootChangeController;

/**
 * 根组织变更任务类
 *
 */
public class OrgRootChangeTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(OrgRootChangeTask.class);
    private static final String NEW_ROOT_ID = "newRootId";
    private static final String OLD_ROOT_ID = "oldRootId";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOGGER.info("OrgRootChangeTask start: {}", this.getClass().getName());
        // A missing key makes toString throw NullPointerException, and non-numeric text makes
        // Long.valueOf throw NumberFormatException, so both parameters must be present and
        // numeric.
        Long newRootId = Long.valueOf(map.get(NEW_ROOT_ID).toString());
        Long oldRootId = Long.valueOf(map.get(OLD_ROOT_ID).toString());
        LOGGER.info("OrgRootChangeTask oldRootId:" + oldRootId + "-------newRootId:" + newRootId);
        // A true result stops the task after the error log written inside checkOrgId, so no end
        // log line is written for a rejected run.
        boolean check = checkOrgId(oldRootId,newRootId);
        if (check) {
            return;
        }
        OrgRootChangeController controller = new OrgRootChangeController();
        controller.asy(oldRootId,newRootId);
        LOGGER.info("OrgRootChangeTask end: {}", this.getClass().getName());
    }

    /**
     * Returns true when the change must not proceed. If both ids are equal, any record found is
     * keyed under newRootId and the check aborts; if no record is found, the old-id lookup is null
     * and it also aborts.
     */
    private boolean checkOrgId(Long oldRootId, Long newRootId) {
        // 查询org
        AdOrgRepository adOrgRepository = AdOrgRepository.getInstance();
        List<DynamicObject> orgList = adOrgRepository.queryOriginalColByPks("id,parentorg,iscurrentversion", Arrays.asList(newRootId, oldRootId));
        // Collectors.toMap throws IllegalStateException if the query returns two rows with the
        // same id.
        Map<Long, DynamicObject> map = orgList.stream().collect(
            Collectors.toMap(org -> org.getLong("id"), org -> org));
        if (map.containsKey(newRootId)){
            LOGGER.error("homs newRootId exists,newRootId={}", newRootId);
            return true;
        }else {
            DynamicObject dy = map.get(oldRootId);
            if (dy == null) {
                LOGGER.error("homs oldRootId not exists,oldRootId={}",oldRootId);
                return true;
            }
            long parentId = dy.getLong("parentorg");
            // The old org is accepted only when its parentorg is 0 and it is the current version,
            // which marks it as the live top of the tree; a parent id of 100, for example, aborts
            // and logs 100.
            if (parentId == 0L && dy.getBoolean("iscurrentversion")){
                return false;
            } else {
                LOGGER.error("homs oldRootId parentId={}",parentId);
                return true;
            }
        }
    }
    
}
