// Stand-in for the host platform's bill view (kd.bos), written for this build.
package kd.bos.mvc.bill;

import kd.bos.bill.BillOperationStatus;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;

public class BillView extends FormView {
    private BillOperationStatus billStatus;

    public BillView(IDataModel model, FormShowParameter formShowParameter) {
        super(model, formShowParameter);
    }

    public BillOperationStatus getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(BillOperationStatus billStatus) {
        this.billStatus = billStatus;
    }
}
