// Stand-in for the admin-org module's language names (kd.hr.haos), written for this build.
package kd.hr.haos.common.constants;

public enum MultiLangEnum {
    ZH_CN("zh_CN", "简体中文"), ZH_TW("zh_TW", "繁體中文"), EN_US("en_US", "English");

    private final String code;
    private final String name;

    MultiLangEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    /** The display name of a language code; an unknown code is shown as it is. */
    public static String getName(String code) {
        for (MultiLangEnum lang : values()) {
            if (lang.code.equals(code)) {
                return lang.name;
            }
        }
        return code;
    }
}
