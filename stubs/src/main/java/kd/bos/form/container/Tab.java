// Stand-in for the host platform's tab container (kd.bos), written for this build: keeps the active tab page.
package kd.bos.form.container;

public class Tab extends Container {
    private String currentTab;

    public Tab(String key) {
        super(key);
    }

    public String getCurrentTab() {
        return currentTab;
    }

    public void activeTab(String tabPageKey) {
        currentTab = tabPageKey;
    }
}
