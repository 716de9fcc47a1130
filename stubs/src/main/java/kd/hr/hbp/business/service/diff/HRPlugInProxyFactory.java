// Stand-in for the HR base platform's extension-point proxy factory (kd.hr.hbp), written for this build.
package kd.hr.hbp.business.service.diff;

public class HRPlugInProxyFactory {
    public static <T> HRPluginProxy<T> create(T defaultPlugin, Class<T> cls, String extPoint, Object filter) {
        return new HRPluginProxy<>(defaultPlugin, cls, extPoint);
    }
}
