// Stand-in for the HR base platform's history version parameter (kd.hr.hbp), written for this build.
package kd.hr.hbp.business.domain.model.newhismodel;

import kd.bos.dataentity.entity.DynamicObject;

/** The versions of one entity to save; firstVersionIds gives, by position, the id of a new bo's first version. */
public class HisVersionParamBo {
    private String entityNumber;
    private DynamicObject[] hisDyns;
    private long[] firstVersionIds;
    private boolean needProcessAttachment = true;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public DynamicObject[] getHisDyns() {
        return hisDyns;
    }

    public void setHisDyns(DynamicObject[] hisDyns) {
        this.hisDyns = hisDyns;
    }

    public long[] getFirstVersionIds() {
        return firstVersionIds;
    }

    public void setFirstVersionIds(long[] firstVersionIds) {
        this.firstVersionIds = firstVersionIds;
    }

    public void setNeedProcessAttachment(boolean needProcessAttachment) {
        this.needProcessAttachment = needProcessAttachment;
    }
}
