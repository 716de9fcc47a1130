// Stand-in for the host platform's form configuration (kd.bos), written for this build.
package kd.bos.form;

public class FormConfig {
    private String appId;
    private kd.bos.dataentity.entity.LocaleString caption;
    private String entityTypeId;

    public kd.bos.dataentity.entity.LocaleString getCaption() {
        return caption;
    }

    public void setCaption(kd.bos.dataentity.entity.LocaleString caption) {
        this.caption = caption;
    }

    public String getEntityTypeId() {
        return entityTypeId;
    }

    public void setEntityTypeId(String entityTypeId) {
        this.entityTypeId = entityTypeId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
