// Stand-in for the host platform's language enum (kd.bos), written for this build.
package kd.bos.lang;

import kd.bos.context.RequestContext;

public enum Lang {
    zh_CN, zh_TW, en_US;

    /** The current request's language. */
    public static Lang get() {
        String lang = RequestContext.get().getLang();
        for (Lang l : values()) {
            if (l.name().equals(lang)) {
                return l;
            }
        }
        return zh_CN;
    }
}
