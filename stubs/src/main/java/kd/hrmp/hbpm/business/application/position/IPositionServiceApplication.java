// Stand-in for the position module's position application service (kd.hrmp.hbpm), written for this build.
package kd.hrmp.hbpm.business.application.position;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public interface IPositionServiceApplication {
    void setMustInputFieldDefaultValue(DynamicObject[] positionBills);

    void positionFutureRevoke(List<Long> positionBoIds, boolean sendMsg);

    void setFutureEffectChangeProp(DynamicObject[] positionBills);

    void revisePosition(DynamicObject[] positions);

    void batchAddPosition(List<DynamicObject> positions);

    void batchChangePosition(List<DynamicObject> positions);
}
