// Stand-in for the admin-org module's call into the HR common service's prompts (kd.hr.haos), written for this build.
package kd.hr.haos.business.rpc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IFormView;

/** Prompt texts configured per page and control, set by whoever plays the host. */
public class HRCSRPCServiceHelper {
    private static final Map<String, List<String>> PROMPTS = new ConcurrentHashMap<>();

    public static void setPrompt(String page, String controlName, String text) {
        PROMPTS.computeIfAbsent(page + "|" + controlName, k -> new ArrayList<>()).add(text);
    }

    public static List<String> queryPromptForString(IFormView view, String page, String controlName) {
        return new ArrayList<>(PROMPTS.getOrDefault(page + "|" + controlName, new ArrayList<>()));
    }
}
