/*
 * Groups the new current versions of a bill's entry orgs into four lists by change type and joins
 * them in one fixed order.
 */
package kd.hr.homs.business.service.batcheffect.bo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The new current versions of the bill's entry orgs, by change type.
 */
public class AdminOrgDataEntryBO {

    public List<AdminOrgData> addAdminOrgDataList = new ArrayList<>();
    public List<AdminOrgData> infoChangeAdminOrgDataList = new ArrayList<>();
    public List<AdminOrgData> parentChangeAdminOrgDataList = new ArrayList<>();
    public List<AdminOrgData> disableAdminOrgDataList = new ArrayList<>();

    /**
     * Returns a new list in the order added, info change, parent change, disable; lists are joined
     * without removing duplicates, so an org in two lists shows up twice.
     */
    public List<AdminOrgData> getAll() {
        return Stream.of(addAdminOrgDataList, infoChangeAdminOrgDataList, parentChangeAdminOrgDataList, disableAdminOrgDataList)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
    }
}
