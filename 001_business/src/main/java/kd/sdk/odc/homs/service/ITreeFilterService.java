package kd.sdk.odc.homs.service;

import kd.bos.orm.query.QFilter;

/** Extension point: an extra filter on the org structure left tree, by structure project. */
public interface ITreeFilterService {
    /**
     * 根据组织架构Id返回额外的自定义过滤，必须非聚合属性。
     *
     * @return the extra filter, or null for none
     */
    default QFilter getCustomFilter(String structProjectId) {
        return null;
    }
}
