// Stand-in for the HR base platform's image address helper (kd.hr.hbp), written for this build.
package kd.hr.hbp.common.util;

public class HRImageUrlUtil {
    /** A stored image path as an address the page can load; an empty path stays empty. */
    public static String getImageFullUrl(String path) {
        if (path == null || path.isEmpty() || path.startsWith("http")) {
            return path;
        }
        return "/images/" + path;
    }
}
