/*
 * Base class for repositories: it builds one HRBaseServiceHelper for the entity name given to the
 * constructor. Subclasses query through the protected serviceHelper, and save and saveOne pass
 * writes straight to it.
 */
package kd.hr.homs.business.service.repository;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class HOMSBaseRepository {
    protected HRBaseServiceHelper serviceHelper;

    public HOMSBaseRepository(String entityName){
        serviceHelper =  new HRBaseServiceHelper(entityName);
    }

    public void save(DynamicObject[] dynamicObjects){
        this.serviceHelper.save(dynamicObjects);
    }

    public void saveOne(DynamicObject dynamicObject){
        this.serviceHelper.saveOne(dynamicObject);
    }

    public HRBaseServiceHelper getServiceHelper() {
        return serviceHelper;
    }
}
