// Stand-in for the host platform's page session (kd.bos), written for this build: the pages open in process.
package kd.bos.mvc;

import kd.bos.form.IFormView;
import kd.bos.mvc.form.FormView;

public class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public void setRequestThread(boolean requestThread) {
    }

    public IFormView getView(String pageId) {
        return FormView.findView(pageId);
    }

    public IFormView getViewNoPlugin(String pageId) {
        return FormView.findView(pageId);
    }
}
