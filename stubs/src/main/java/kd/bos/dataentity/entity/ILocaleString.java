// Stand-in for the host platform's multi-language string (kd.bos), written for this build.
package kd.bos.dataentity.entity;

import java.util.Map;

public interface ILocaleString extends Map<String, String> {
    String getLocaleValue();

    void setLocaleValue(String value);

    String getLocaleValue_zh_CN();

    String getLocaleValue_en();

    String getItem(String lang);

    void setItem(String lang, String value);
}
