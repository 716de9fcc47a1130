// Stand-in for the host platform's bill data model (kd.bos), written for this build.
package kd.bos.mvc.bill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;

public class BillModel extends AbstractFormDataModel {
    public BillModel(DynamicObject bill) {
        super(bill);
    }
}
