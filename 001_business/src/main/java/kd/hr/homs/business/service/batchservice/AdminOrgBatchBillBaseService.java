package kd.hr.homs.business.service.batchservice;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * Base of the batch org change bill's page services: the bill page's view and its model, which
 * the form plug-in hands over.
 */
public abstract class AdminOrgBatchBillBaseService {
    private final IFormView view;

    protected AdminOrgBatchBillBaseService(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }
}
