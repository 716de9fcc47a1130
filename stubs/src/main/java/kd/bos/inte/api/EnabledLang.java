// Stand-in for the host platform's enabled language (kd.bos), written for this build.
package kd.bos.inte.api;

public class EnabledLang {
    private final String number;
    private final String langCode;

    public EnabledLang(String number, String langCode) {
        this.number = number;
        this.langCode = langCode;
    }

    public String getNumber() {
        return number;
    }

    public String getLangCode() {
        return langCode;
    }
}
