/*
 * Holds a validation failure as resource id, default template and arguments, and formats the text
 * only when asked for it.
 */
package kd.hr.homs.common.model;

import java.util.Locale;

import kd.bos.dataentity.resource.ResManager;

/**
 * 校验结果：多语言资源标识、默认消息模板及其参数，取消息时再按项目资源格式化。
 */
public class CalibratorBean {

    private final String resourceId;

    private final String template;

    private final Object[] args;

    public CalibratorBean(String resourceId, String template, Object... args) {
        this.resourceId = resourceId;
        this.template = template;
        this.args = args;
    }

    public String getMessage(String projectName) {
        String text = ResManager.loadKDString(template, resourceId, projectName);
        // With no arguments, the loaded text is returned unformatted, so a literal % is safe.
        // Otherwise positional format applies with Locale.ROOT, e.g. "%1$s[%2$s]" with "Dept",
        // "D1" gives "Dept[D1]".
        return args == null || args.length == 0 ? text : String.format(Locale.ROOT, text, args);
    }
}
