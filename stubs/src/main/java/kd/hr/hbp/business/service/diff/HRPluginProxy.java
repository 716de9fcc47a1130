// Stand-in for the HR base platform's extension-point proxy (kd.hr.hbp), written for this build.
package kd.hr.hbp.business.service.diff;

import kd.bos.extplugin.PluginProxy;

public class HRPluginProxy<T> extends PluginProxy<T> {
    HRPluginProxy(T defaultPlugin, Class<T> cls, String extPoint) {
        super(defaultPlugin, cls, extPoint);
    }
}
