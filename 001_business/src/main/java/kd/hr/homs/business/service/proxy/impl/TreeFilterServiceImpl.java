/*
 * Supplies the left-tree custom filter by returning whatever the interface's default
 * getCustomFilter gives for the struct project id, adding nothing of its own.
 */
package kd.hr.homs.business.service.proxy.impl;

import kd.bos.orm.query.QFilter;
import kd.sdk.odc.homs.service.ITreeFilterService;

/**
 * 树过滤实现子类
 */
public class TreeFilterServiceImpl implements ITreeFilterService {

    /**
     * 根据组织架构Id返回额外的自定义过滤，必须非聚合属性。
     *
     * @return QFilter
     */
    @Override
    public QFilter getCustomFilter(String structProjectId) {
        return ITreeFilterService.super.getCustomFilter(structProjectId);
    }
}
