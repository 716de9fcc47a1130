// Stand-in for the HR base platform's version change result of one entity (kd.hr.hbp), written for this build.
package kd.hr.hbp.business.domain.model.newhismodel;

import kd.bos.dataentity.entity.DynamicObject;

/** The versions written for one entity: new history versions and refreshed current records. */
public class VersionChangeRespData {
    private final String entityNumber;
    private final DynamicObject[] newDynamicObjects;

    public VersionChangeRespData(String entityNumber, DynamicObject[] newDynamicObjects) {
        this.entityNumber = entityNumber;
        this.newDynamicObjects = newDynamicObjects;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public DynamicObject[] getNewDynamicObjects() {
        return newDynamicObjects;
    }
}
