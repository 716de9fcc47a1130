package kd.hr.homs.business.service.proxy;

import com.google.common.collect.Sets;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.homs.business.service.proxy.impl.LeftTreeNodeNameServiceImpl;
import kd.hr.homs.business.service.proxy.impl.TreeFilterServiceImpl;
import kd.sdk.odc.homs.service.ILeftTreeNodeNameService;
import kd.sdk.odc.homs.service.ITreeFilterService;

public class ProxyUtils {
    /**
     * Gets left tree node names.
     *
     * @param boIds the bo ids
     * @param datefield the effective date
     * @param structProjectId the struct project id
     * @return the left tree node names
     */
    public static Map<Long, String> getLeftTreeNodeNames(Set<Long> boIds, Date datefield,String structProjectId) {
        HRPluginProxy<ILeftTreeNodeNameService> pluginProxy = HRPlugInProxyFactory.create(
                new LeftTreeNodeNameServiceImpl(),
                ILeftTreeNodeNameService.class,
                "kd.sdk.odc.homs.service.ILeftTreeNodeNameService",
                null
        );
        List<Map<Long, String>> proxyResults = pluginProxy.callReplaceIfPresent(service -> service.getLeftTreeNodeNames(boIds,datefield,structProjectId));
        // Only the first result from the proxy is used; an empty result list gives a new, empty,
        // modifiable map instead of null.
        return proxyResults.stream().findFirst().orElseGet(HashMap::new);
    }

    /**
     * Gets left tree node name.
     *
     * @param boId the bo id
     * @param datefield the effective date
     * @param structProjectId the struct project id
     * @return the left tree node name
     */
    public static String getLeftTreeNodeName(Long boId, Date datefield, String structProjectId) {
        // Wraps the single id in a set and delegates, so it returns null when the batch result has
        // no entry for boId.
        Map<Long, String> result = getLeftTreeNodeNames(Sets.newHashSet(boId), datefield, structProjectId);
        return result.get(boId);
    }

    /**
     * 获取组织架构左侧树根据结构Id获取过滤条件
     * @return 过滤条件
     */
    public static QFilter getCustomFilter(String structProjectId) {
        HRPluginProxy<ITreeFilterService> pluginProxy = HRPlugInProxyFactory.create(
                new TreeFilterServiceImpl(),
                ITreeFilterService.class,
                "kd.sdk.odc.homs.service.ITreeFilterService", null);
        List<QFilter> proxyResults = pluginProxy.callReplaceIfPresent(service -> service.getCustomFilter(structProjectId));
        // A null or empty result list gives null, so callers must handle having no custom filter.
        if (CollectionUtils.isEmpty(proxyResults)){
             return null;
        }
        return proxyResults.get(0);
    }
}
