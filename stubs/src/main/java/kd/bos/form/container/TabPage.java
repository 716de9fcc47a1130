// Stand-in for the host platform's tab page (kd.bos), written for this build: keeps its text.
package kd.bos.form.container;

import kd.bos.dataentity.entity.LocaleString;

public class TabPage extends Container {
    private LocaleString text;

    public TabPage(String key) {
        super(key);
    }

    public LocaleString getText() {
        return text;
    }

    public void setText(LocaleString text) {
        this.text = text;
    }
}
