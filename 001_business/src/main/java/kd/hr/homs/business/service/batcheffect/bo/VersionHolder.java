package kd.hr.homs.business.service.batcheffect.bo;

/**
 * The new version ids of one org after the effect, 0 where that part got no new version.
 */
public class VersionHolder {

    public long masterData;
    public long struct;
    public long group;
    public long company;
    public long department;
}
