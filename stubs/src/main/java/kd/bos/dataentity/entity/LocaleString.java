// Stand-in for the host platform's multi-language string (kd.bos), written for this build.
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;

/** Values by language code; the current language is the request context's (default zh_CN). */
public class LocaleString extends HashMap<String, String> implements ILocaleString {
    public static final String DEFAULT_LANG = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public LocaleString(String lang, String value) {
        setItem(lang, value);
    }

    public static LocaleString fromMap(Map<String, String> map) {
        LocaleString ls = new LocaleString();
        if (map != null) {
            ls.putAll(map);
        }
        return ls;
    }

    static String currentLang() {
        String lang = RequestContext.get().getLang();
        return lang == null ? DEFAULT_LANG : lang;
    }

    public String getLocaleValue() {
        String v = get(currentLang());
        return v != null ? v : get(DEFAULT_LANG);
    }

    public void setLocaleValue(String value) {
        put(currentLang(), value);
    }

    public String getLocaleValue_zh_CN() {
        return get("zh_CN");
    }

    public String getLocaleValue_en() {
        return get("en");
    }

    public String getItem(String lang) {
        return get(lang);
    }

    public void setItem(String lang, String value) {
        put(lang, value);
    }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }
}
