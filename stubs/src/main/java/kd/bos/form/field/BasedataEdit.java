// Stand-in for the host platform's base-data field editor (kd.bos), written for this build.
package kd.bos.form.field;

import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;

public class BasedataEdit extends Control {
    private QFilter searchFilter;

    public BasedataEdit(String key) {
        super(key);
    }

    public QFilter getSearchFilter() {
        return searchFilter;
    }

    public void setSearchFilter(QFilter searchFilter) {
        this.searchFilter = searchFilter;
    }
}
