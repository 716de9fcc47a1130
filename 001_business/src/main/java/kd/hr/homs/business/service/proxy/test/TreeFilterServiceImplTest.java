/*
 * Returns, for any struct project id, a filter that keeps only rows whose orgteam is not the one
 * fixed id given here.
 */
package kd.hr.homs.business.service.proxy.test;

import kd.bos.orm.query.QFilter;
import kd.sdk.odc.homs.service.ITreeFilterService;

public class TreeFilterServiceImplTest implements ITreeFilterService {
    /**
     * 根据组织架构Id返回额外的自定义过滤，必须非聚合属性。
     *
     * @return QFilter
     */
    @Override
    public QFilter getCustomFilter(String structProjectId) {
        QFilter orgTeamFilter = new QFilter("orgteam", "!=", 1594228882138137600L);
        return orgTeamFilter;
    }
}
