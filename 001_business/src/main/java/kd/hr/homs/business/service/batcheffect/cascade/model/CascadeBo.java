/*
 * Holds one admin org master version for the cascade framework of the parent class. The three part
 * lists reach the framework through getter functions, and paramMap carries values of this version
 * ("structnumber", "index") that the part models read when they follow their parent.
 */
package kd.hr.homs.business.service.batcheffect.cascade.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.hr.haos.common.model.cascade.PartBo;

/**
 * One master version of an admin org (bo) under its parent (pid) over its date range, with the
 * master, structure and sort code parts that cascade from the parent.
 */
public class CascadeBo extends kd.hr.haos.common.model.cascade.CascadeBo {

    private List<MasterCascadeModel> masterList = new ArrayList<>();
    private List<StructCascadeModel> structList = new ArrayList<>();
    private List<SortCodeCascadeModel> sortCodeList = new ArrayList<>();
    /**
     * Sized for the two keys that MultiVersionTree.buildTree puts into it.
     */
    private final Map<String, Object> paramMap = new HashMap<>(2);

    @Override
    public List<Function<kd.hr.haos.common.model.cascade.CascadeBo, List<? extends PartBo>>> getPartCascadeBoFunctionList() {
        // The order of the functions is master, structure, sort code. Each function casts to this
        // subclass, so passing any other CascadeBo type throws ClassCastException.
        List<Function<kd.hr.haos.common.model.cascade.CascadeBo, List<? extends PartBo>>> list = new ArrayList<>(3);
        list.add(bo -> ((CascadeBo) bo).masterList);
        list.add(bo -> ((CascadeBo) bo).structList);
        list.add(bo -> ((CascadeBo) bo).sortCodeList);
        return list;
    }

    @Override
    public Map<String, Object> getParamMap() {
        return paramMap;
    }

    public long getPid() {
        return getParentBo();
    }

    public List<MasterCascadeModel> getMasterList() {
        return masterList;
    }

    /**
     * The setters replace the list rather than fill it, which is how MultiVersionTree swaps in the
     * cut pieces after following the parent.
     */
    public void setMasterList(List<MasterCascadeModel> masterList) {
        this.masterList = masterList;
    }

    public List<StructCascadeModel> getStructList() {
        return structList;
    }

    public void setStructList(List<StructCascadeModel> structList) {
        this.structList = structList;
    }

    public List<SortCodeCascadeModel> getSortCodeList() {
        return sortCodeList;
    }

    public void setSortCodeList(List<SortCodeCascadeModel> sortCodeList) {
        this.sortCodeList = sortCodeList;
    }
}
