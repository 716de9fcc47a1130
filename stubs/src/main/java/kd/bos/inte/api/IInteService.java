// Stand-in for the host platform's language service (kd.bos), written for this build: a class, so the service lookup can make it.
package kd.bos.inte.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class IInteService {
    private static final List<EnabledLang> ENABLED = new ArrayList<>(Collections.singletonList(new EnabledLang("zh_CN", "zh_CN")));

    /** Host's part: the languages enabled besides (or instead of) the default zh_CN. */
    public static void setEnabledLang(List<EnabledLang> langs) {
        ENABLED.clear();
        ENABLED.addAll(langs);
    }

    public List<EnabledLang> getEnabledLang() {
        return new ArrayList<>(ENABLED);
    }
}
