// Stand-in for the admin-org module's multi-version cascade (kd.hr.haos), written for this build.
package kd.hr.haos.business.util.cascade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.hr.haos.common.model.cascade.CascadeBo;
import kd.hr.haos.common.model.cascade.CascadeResult;
import kd.hr.haos.common.model.cascade.FollowModel;
import kd.hr.haos.common.model.cascade.PartBo;
import kd.hr.haos.common.util.LocalDateRange;

/**
 * Passes parts down the tree of the given versions: a bo whose parent is not among them keeps its
 * parts; every other bo's part follows, over each overlapping date range, the parent's part of the
 * same list. The result holds, by bo, the followed parts that differ from what the bo had.
 */
public final class MultiVersionCascadeHelper {
    private MultiVersionCascadeHelper() {
    }

    public static CascadeResult getCascadeResult(List<CascadeBo> cascadeBos) {
        Map<Long, List<CascadeBo>> byBo = cascadeBos.stream()
                .collect(Collectors.groupingBy(CascadeBo::getBo, LinkedHashMap::new, Collectors.toList()));
        Map<Long, List<List<PartBo>>> resolved = new HashMap<>();
        Map<Long, List<PartBo>> changed = new LinkedHashMap<>();
        for (Long bo : byBo.keySet()) {
            resolve(bo, byBo, resolved, changed, new HashSet<>());
        }
        return new CascadeResult(changed);
    }

    private static List<List<PartBo>> resolve(Long bo, Map<Long, List<CascadeBo>> byBo,
                                              Map<Long, List<List<PartBo>>> resolved, Map<Long, List<PartBo>> changed, Set<Long> path) {
        if (resolved.containsKey(bo)) {
            return resolved.get(bo);
        }
        if (!path.add(bo)) {
            throw new IllegalStateException("cyclic parent relation at bo " + bo);
        }
        List<List<PartBo>> result = new ArrayList<>();
        for (CascadeBo version : byBo.get(bo)) {
            List<List<PartBo>> parentParts = byBo.containsKey(version.getParentBo()) && version.getParentBo() != bo
                    ? resolve(version.getParentBo(), byBo, resolved, changed, path) : null;
            for (int i = 0; i < version.getPartCascadeBoFunctionList().size(); i++) {
                List<? extends PartBo> parts = version.getPartCascadeBoFunctionList().get(i).apply(version);
                while (result.size() <= i) {
                    result.add(new ArrayList<>());
                }
                for (PartBo part : parts == null ? new ArrayList<PartBo>() : parts) {
                    result.get(i).addAll(follow(part, version, parentParts == null ? null : parentParts.get(i), changed));
                }
            }
        }
        path.remove(bo);
        resolved.put(bo, result);
        return result;
    }

    private static List<PartBo> follow(PartBo part, CascadeBo version, List<PartBo> parentParts, Map<Long, List<PartBo>> changed) {
        List<PartBo> out = new ArrayList<>();
        LocalDateRange range = part.getEffectRange();
        if (!range.overlaps(version.getEffectRange())) {
            return out;
        }
        range = range.intersection(version.getEffectRange());
        List<LocalDateRange> covered = new ArrayList<>();
        if (parentParts != null) {
            for (PartBo parentPart : parentParts) {
                if (!parentPart.getEffectRange().overlaps(range)) {
                    continue;
                }
                LocalDateRange piece = parentPart.getEffectRange().intersection(range);
                covered.add(piece);
                PartBo child = part.copyPart();
                child.setEffectRange(piece);
                child.followParent(new FollowModel(parentPart, child, version.getParamMap()));
                if (child.isChanged(part)) {
                    changed.computeIfAbsent(version.getBo(), k -> new ArrayList<>()).add(child);
                }
                out.add(child);
            }
        }
        for (LocalDateRange rest : range.subtract(covered)) {
            PartBo same = part.copyPart();
            same.setEffectRange(rest);
            out.add(same);
        }
        return out;
    }
}
