/*
 * Turns master, structure and sort code rows into one CascadeBo per master version, listed by org
 * bo. It then settles the orgs with parents first, so each version's parts are cut by its parent's
 * parts and take their values. The calls go buildTree, then traverse, then
 * getChangedCascadeResult. A second traverse adds a second set of results.
 */
package kd.hr.homs.business.service.batcheffect.cascade.tree;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.haos.business.util.LocalDateRangeUtils;
import kd.hr.haos.common.model.cascade.FollowModel;
import kd.hr.haos.common.util.LocalDateRange;
import kd.hr.homs.business.service.batcheffect.cascade.model.CascadeBo;
import kd.hr.homs.business.service.batcheffect.cascade.model.CascadeModel;
import kd.hr.homs.business.service.batcheffect.cascade.model.CascadeResult;
import kd.hr.homs.business.service.batcheffect.cascade.model.MasterCascadeModel;
import kd.hr.homs.business.service.batcheffect.cascade.model.SortCodeCascadeModel;
import kd.hr.homs.business.service.batcheffect.cascade.model.StructCascadeModel;
import kd.hr.homs.business.service.batcheffect.constant.EffectBillConstant;

/**
 * The admin org versions as a tree over time: each master version is a node under the versions of
 * its parent org. Traversing it passes the belong company, structure long number and sort code
 * down from parents to subordinates, version by version, and records per version the parts that
 * changed.
 */
public class MultiVersionTree {

    /**
     * Insertion order follows the master rows, which sets the order in which traversal starts from
     * each org.
     */
    private final Map<Long, List<DateRangeNode<CascadeBo>>> boVsNodeList = new LinkedHashMap<>();
    /**
     * Filled by traverse with one result per master version; a parent's versions come before their
     * children's.
     */
    private final List<CascadeResult> changedCascadeResult = new ArrayList<>();

    public static MultiVersionTree buildTree(List<DynamicObject> masterDyList, List<DynamicObject> structDyList,
                                             List<DynamicObject> sortCodeDyList) {
        MultiVersionTree tree = new MultiVersionTree();
        // Rows are grouped by org once, so each master version scans only its own org's rows.
        Map<Long, List<DynamicObject>> boVsStructs = structDyList.stream().collect(Collectors.groupingBy(dy -> dy.getLong("adminorg.id")));
        Map<Long, List<DynamicObject>> boVsSortCodes = sortCodeDyList.stream().collect(Collectors.groupingBy(dy -> dy.getLong("adminorg.id")));
        for (DynamicObject master : masterDyList) {
            long bo = master.getLong("boid");
            LocalDateRange range = LocalDateRangeUtils.getEffectRange(master);
            CascadeBo cascadeBo = new CascadeBo();
            cascadeBo.setBo(bo);
            cascadeBo.setParentBo(master.getLong("parentorg.id"));
            cascadeBo.setEffectRange(range);
            cascadeBo.getParamMap().put("structnumber", master.getString("structnumber"));
            // These two params are read by followParent of the structure and sort code models.
            cascadeBo.getParamMap().put("index", master.getInt("index"));
            MasterCascadeModel masterModel = new MasterCascadeModel();
            masterModel.setVid(master.getLong("id"));
            masterModel.setEffectRange(range);
            masterModel.setBelongCompany(master.getLong("belongcompany.id"));
            // Whether an org follows is decided by the standard type of its org type; orgs of
            // other types keep their stored company.
            masterModel.setFollowCompany(EffectBillConstant.BELONG_COMPANY_FOLLOW_TYPE.contains(master.getLong("adminorgtype.adminorgtypestd.id")));
            cascadeBo.getMasterList().add(masterModel);
            // Parts are clipped to the version's range: for example, a structure row over months
            // 1–12 and a version over months 7–18 give one part over months 7–12.
            cascadeBo.setStructList(parts(boVsStructs.get(bo), range, dy -> {
                StructCascadeModel model = new StructCascadeModel();
                model.setStructLongNumber(dy.getString("structlongnumber"));
                model.setLevel(dy.getInt("level"));
                return model;
            }));
            cascadeBo.setSortCodeList(parts(boVsSortCodes.get(bo), range, dy -> {
                SortCodeCascadeModel model = new SortCodeCascadeModel();
                model.setSortCode(dy.getString("sortcode"));
                return model;
            }));
            tree.boVsNodeList.computeIfAbsent(bo, key -> new ArrayList<>()).add(new DateRangeNode<>(range, cascadeBo));
        }
        return tree;
    }

    /** The rows' parts over the part of their range that lies in the version's range. */
    private static <M extends CascadeModel> List<M> parts(List<DynamicObject> dyList, LocalDateRange range,
                                                         Function<DynamicObject, M> creator) {
        List<M> parts = new ArrayList<>();
        // An org with no rows of this kind gets an empty list, so nothing of this kind is followed
        // for it.
        if (dyList == null) {
            return parts;
        }
        for (DynamicObject dy : dyList) {
            LocalDateRange dyRange = LocalDateRangeUtils.getEffectRange(dy);
            if (dyRange.overlaps(range)) {
                M model = creator.apply(dy);
                model.setVid(dy.getLong("id"));
                model.setEffectRange(dyRange.intersection(range));
                parts.add(model);
            }
        }
        return parts;
    }

    /** Passes the parts down from every root of the tree; parents are always settled first. */
    public void traverse() {
        // done is shared across all starts, so each org is settled once. path is new for each
        // start and holds the current chain of parents.
        Set<Long> done = new HashSet<>();
        for (Long bo : new ArrayList<>(boVsNodeList.keySet())) {
            settle(bo, done, new HashSet<>());
        }
    }

    private void settle(long bo, Set<Long> done, Set<Long> path) {
        if (done.contains(bo)) {
            return;
        }
        // Meeting an org again on the current chain means a parent loop, such as A under B and B
        // under A; the loop throws instead of recursing forever.
        if (!path.add(bo)) {
            throw new IllegalStateException("cyclic parent relation at org " + bo);
        }
        for (DateRangeNode<CascadeBo> node : boVsNodeList.get(bo)) {
            long pid = node.getVal().getPid();
            // A version whose parent is itself, or whose parent has no versions in the tree, gets
            // no parent to follow and so keeps its parts. Any other parent is settled first, so
            // its pieces already hold final values.
            if (pid != bo && boVsNodeList.containsKey(pid)) {
                settle(pid, done, path);
            }
        }
        for (DateRangeNode<CascadeBo> node : boVsNodeList.get(bo)) {
            CascadeBo cascadeBo = node.getVal();
            List<DateRangeNode<CascadeBo>> parentNodes = cascadeBo.getPid() == bo ? null : boVsNodeList.get(cascadeBo.getPid());
            List<CascadeModel> changed = new ArrayList<>();
            if (parentNodes != null) {
                // The stored parts are replaced by the cut pieces, so this org's children later
                // follow these pieces.
                cascadeBo.setMasterList(follow(cascadeBo.getMasterList(), parentNodes, CascadeBo::getMasterList, cascadeBo, changed));
                cascadeBo.setStructList(follow(cascadeBo.getStructList(), parentNodes, CascadeBo::getStructList, cascadeBo, changed));
                cascadeBo.setSortCodeList(follow(cascadeBo.getSortCodeList(), parentNodes, CascadeBo::getSortCodeList, cascadeBo, changed));
            }
            // Every version gets its result, empty when nothing changed, so that each entry org
            // finds the one of its current version.
            changedCascadeResult.add(new CascadeResult(bo, node.getDateRange(), changed));
        }
        // Taking the org off the path lets another chain reach it, and done stops it from being
        // settled again.
        path.remove(bo);
        done.add(bo);
    }

    /**
     * Cuts each part by the parent's parts of the same kind and lets each piece follow its parent
     * piece; the pieces no parent part covers keep their value.
     */
    @SuppressWarnings("unchecked")
    private <M extends CascadeModel> List<M> follow(List<M> parts, List<DateRangeNode<CascadeBo>> parentNodes,
                                                    Function<CascadeBo, List<M>> partGetter, CascadeBo cascadeBo,
                                                    List<CascadeModel> changed) {
        // Example: a part over months 1–12 with parent parts over months 1–6 and 7–9 gives two
        // following pieces (1–6, 7–9) and one unchanged piece (10–12) from subtract.
        List<M> result = new ArrayList<>();
        for (M part : parts) {
            List<LocalDateRange> covered = new ArrayList<>();
            for (DateRangeNode<CascadeBo> parentNode : parentNodes) {
                for (M parentPart : partGetter.apply(parentNode.getVal())) {
                    if (!parentPart.getEffectRange().overlaps(part.getEffectRange())) {
                        continue;
                    }
                    LocalDateRange piece = parentPart.getEffectRange().intersection(part.getEffectRange());
                    covered.add(piece);
                    // Each piece is a clone with its own range, so the original part stays intact
                    // as the base for isChanged.
                    M child = (M) part.copyModel();
                    child.setEffectRange(piece);
                    child.followParent(new FollowModel(parentPart, child, cascadeBo.getParamMap()));
                    // A piece is recorded as changed only when its followed value differs from the
                    // part it was cut from; it joins the result either way.
                    if (child.isChanged(part)) {
                        changed.add(child);
                    }
                    result.add(child);
                }
            }
            for (LocalDateRange rest : part.getEffectRange().subtract(covered)) {
                M same = (M) part.copyModel();
                same.setEffectRange(rest);
                result.add(same);
            }
        }
        return result;
    }

    public Map<Long, List<DateRangeNode<CascadeBo>>> getBoVsNodeList() {
        return boVsNodeList;
    }

    public List<CascadeResult> getChangedCascadeResult() {
        return changedCascadeResult;
    }
}
