// Stand-in for the host platform's application metadata cache (kd.bos), written for this build.
package kd.bos.entity;

/** The applications that the shipped metadata names (kind "app"); an unknown number gives null. */
public class AppMetadataCache {
    public static AppInfo getAppInfo(String appNumber) {
        for (String[] l : kd.bos.metadata.dao.MetadataDao.lines()) {
            if ("app".equals(l[2]) && l[0].equals(appNumber)) {
                return new AppInfo(l[1], l[0]);
            }
        }
        return null;
    }
}
