/*
 * Declares saving a ReviseLogEntity with a map of Long keys to Long lists, and building such a map
 * from an entity.
 */
package kd.hr.homs.business.service.domain.service.orgfast;

import java.util.List;
import java.util.Map;

import kd.hr.homs.common.model.ReviseLogEntity;

/**
 * @Description 组织敏捷版调整快速调整日志服务接口
 */
public interface IReviseLogService {

    void saveLog(ReviseLogEntity reviseLogEntity, Map<Long, List<Long>> sceneSubMap);

    Map<Long, List<Long>> getSceneSubMap(ReviseLogEntity reviseLogEntity);
}
