/*
 * Holds the three kinds of cascade parts that are edited together for an org: company parts,
 * structure long-number parts and sort-code parts. It hands them to the CascadeBo machinery
 * through extractor functions. Callers fill the lists through the setters and may attach extra
 * values with setParam. clone deep-copies the part lists so that a copy can be cascaded on its
 * own.
 */
package kd.hr.homs.business.service.orgfast.revise.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.hr.haos.common.model.cascade.CascadeBo;
import kd.hr.haos.common.model.cascade.PartBo;

/**
 * @Description 编辑时需要级联同步修改的三部分：组织、组织结构、排序码
 */
public class OrgCascadeBo extends CascadeBo {

    private List<OrgPartBo> orgList;
    private List<OrgStructPartBo> structList;
    private List<OrgSortCodePartBo> sortCodeList;
    /**
     * Free-form values attached by callers; clone below does not copy this map.
     */
    private final Map<String, Object> paramMap = new HashMap<>(2);

    @Override
    public List<Function<CascadeBo, List<? extends PartBo>>> getPartCascadeBoFunctionList() {
        // The extractors come in a fixed order: org, structure, sort code. Each one casts its
        // argument, so it only works on OrgCascadeBo instances.
        List<Function<CascadeBo, List<? extends PartBo>>> list = new ArrayList<>(3);
        list.add(adCascadeBo -> ((OrgCascadeBo) adCascadeBo).orgList);
        list.add(adCascadeBo -> ((OrgCascadeBo) adCascadeBo).structList);
        list.add(adCascadeBo -> ((OrgCascadeBo) adCascadeBo).sortCodeList);
        return list;
    }

    @Override
    public CascadeBo clone() throws CloneNotSupportedException {
        OrgCascadeBo clone = (OrgCascadeBo) super.clone();
        // All three lists must be set before cloning, or stream() fails on null. Each part is
        // copied, so changing the clone's parts leaves the original's untouched.
        clone.orgList = orgList.stream().map(OrgPartBo::clone).collect(Collectors.toList());
        clone.structList = structList.stream().map(OrgStructPartBo::clone).collect(Collectors.toList());
        clone.sortCodeList = sortCodeList.stream().map(OrgSortCodePartBo::clone).collect(Collectors.toList());
        return clone;
    }

    public Map<String, Object> getParamMap() {
        return paramMap;
    }

    public void setParam(String key, Object value) {
        paramMap.put(key, value);
    }

    public void setOrgList(List<OrgPartBo> orgList) {
        this.orgList = orgList;
    }

    public void setStructList(List<OrgStructPartBo> structList) {
        this.structList = structList;
    }

    public void setSortCodeList(List<OrgSortCodePartBo> sortCodeList) {
        this.sortCodeList = sortCodeList;
    }
}
