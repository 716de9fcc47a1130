// Stand-in for the admin-org module's tree helpers (kd.hr.haos), written for this build.
package kd.hr.haos.common.util.tree;

import java.util.Collection;
import java.util.Iterator;

public final class TreeAssistUtils {
    private TreeAssistUtils() {
    }

    /** The longest prefix, ending before a "!" or at a whole number, that all long numbers share. */
    public static String getCommonPrefixStructLongNumber(Collection<String> structLongNumbers) {
        Iterator<String> it = structLongNumbers.iterator();
        if (!it.hasNext()) {
            return "";
        }
        String prefix = it.next();
        while (it.hasNext()) {
            String s = it.next();
            int i = 0;
            while (i < prefix.length() && i < s.length() && prefix.charAt(i) == s.charAt(i)) {
                i++;
            }
            prefix = prefix.substring(0, i);
        }
        for (String s : structLongNumbers) {
            if (s.length() > prefix.length() && s.charAt(prefix.length()) != '!') {
                int cut = prefix.lastIndexOf('!');
                return cut < 0 ? "" : prefix.substring(0, cut);
            }
        }
        return prefix;
    }
}
