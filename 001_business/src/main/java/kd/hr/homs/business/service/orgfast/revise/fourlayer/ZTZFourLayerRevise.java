/*
 * Implements the layer revision contract with a revise method that leaves the model untouched.
 */
package kd.hr.homs.business.service.orgfast.revise.fourlayer;

import kd.hr.homs.business.service.orgfast.revise.model.OrgReviseModel;

public class ZTZFourLayerRevise implements IFourLayerRevise {
    @Override
    public void revise(OrgReviseModel model) {
    }
}
