// Stand-in for the host platform's list view (kd.bos), written for this build.
package kd.bos.mvc.list;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;

public class ListView extends FormView {
    public ListView(IDataModel model, ListShowParameter showParameter) {
        super(model, showParameter);
    }

    public String getBillFormId() {
        return ((ListShowParameter) getFormShowParameter()).getBillFormId();
    }
}
