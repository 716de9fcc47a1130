package kd.sdk.odc.homs.service;

import kd.bos.list.plugin.AbstractTreeListPlugin;

/** Extension point: custom events of the org chart page. */
public interface IOrgChartCustomEventService {
    /** The user asked to show the parent of the chart's current root node. */
    void nodeUpHoleQuery(AbstractTreeListPlugin plugin, String eventArgs);
}
