// Stand-in for the host platform's resource (translation) manager, written for this build.
package kd.bos.dataentity.resource;

/** Gives back the built-in text; no translations are installed. */
public class ResManager {
    /** The built-in text; arguments given fill its %s places. */
    public static String loadKDString(String text, String resId, String project, Object... args) {
        return args == null || args.length == 0 || text == null ? text : String.format(text, args);
    }

    /** The text with {0}, {1}... replaced by the arguments. */
    public static String loadResFormat(String text, String resId, String project, Object... args) {
        String s = text;
        for (int i = 0; args != null && s != null && i < args.length; i++) {
            s = s.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return s;
    }
}
