package kd.hr.homs.common.model;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * What one revision of an admin org leaves for its log: the revised record, the event that wrote
 * the versions and the before/after pairs of every entity it changed.
 */
public class ReviseLogEntity {
    private final DynamicObject reviseDy;
    private final Long eventId;
    private final List<ReviseLogVO> reviseLogList;

    public ReviseLogEntity(DynamicObject reviseDy, Long eventId, List<ReviseLogVO> reviseLogList) {
        this.reviseDy = reviseDy;
        this.eventId = eventId;
        this.reviseLogList = reviseLogList;
    }

    public DynamicObject getReviseDy() {
        return reviseDy;
    }

    public Long getEventId() {
        return eventId;
    }

    public List<ReviseLogVO> getReviseLogList() {
        return reviseLogList;
    }
}
