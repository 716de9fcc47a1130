/*
 * Rejects a revision whose new parent would make the revised org its own ancestor, and does so by
 * throwing a KDBizException rather than by adding a CalibratorBean. valid builds a version-level
 * tree from the overlap array, with the revised org's versions re-parented, and stores the revised
 * and new-parent boids in fields. It then runs a depth-first walk that keeps the current path in a
 * deque. backTrack reads those fields, so they must be set before it runs, and concurrent calls on
 * one instance would overwrite each other's values. By default the chain continues to
 * ReviseDateReviseValidator.
 */
package kd.hr.homs.business.service.orgfast.revise;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.hr.haos.business.util.LocalDateRangeUtils;
import kd.hr.haos.common.util.LocalDateRange;

public class ParentCyclicReviseValidator extends ReviseValidator {
    private Long boId;
    private Long parentBoId;
    /**
     * Caps the recursion depth; a branch deeper than this ends silently and reports no cycle.
     */
    private static final int MAX_DEPTH = 5000;

    public ParentCyclicReviseValidator() {
        setNext(new ReviseDateReviseValidator());
    }

    @Override
    protected void valid(ReviseValidateData reviseValidateData) {
        //判断父子关系，是否存在闭环

        DynamicObject[] overLapAdminArray = reviseValidateData.getOverLapAdminArray();
        DynamicObject needRevisedHisOrg = reviseValidateData.getNeedRevisedHisOrg();
        DynamicObject parentorg = needRevisedHisOrg.getDynamicObject("parentorg");
        if (parentorg == null) {
            return;
        }
        TreeNode treeNode = buildTree(overLapAdminArray, needRevisedHisOrg.getLong("boid"), parentorg);
        this.boId = needRevisedHisOrg.getLong("boid");
        this.parentBoId = parentorg.getLong("boid");
        try {
            // backTrack signals a cycle with IllegalArgumentException, which is turned into the
            // user-facing business exception here.
            backTrack(treeNode, new LinkedList<>(), 0);
        } catch (IllegalArgumentException ex) {
            String errorMessage = ResManager.loadKDString("不能选择自己或自己的下级行政组织为上级行政组织，请修改。", "ParentCyclicReviseValidator_0", "odc-homs-business", new Object[0]);
            throw new KDBizException(errorMessage);
        }
    }

    /**
     * A node counts as revisited when an equal node, with the same boid, parent and range, is
     * already on the path. Only revisits whose parent is the revised org, or whose boid is the new
     * parent, throw. Example: org 1 is moved under org 2, whose parent is 1. The walk goes root,
     * 1, 2, 1, and at the next 2 that node is on the path with parent 1, so it throws.
     */
    private void backTrack(TreeNode treeNode, Deque<TreeNode> set, int i) {

        if (treeNode == null) {
            return;
        }
        if (i > MAX_DEPTH) {
            return;
        }
        List<TreeNode> children = treeNode.getChildren();

        for (TreeNode node : children) {

            if (set.contains(node) && (node.getPid().equals(boId) || node.getBoId().equals(parentBoId))) {
                // 发现闭环，处理闭环节点
                throw new IllegalArgumentException("cyclic circle");
            }
            set.addLast(node);
            backTrack(node, set, i + 1);
            // Removing the node after the recursive call keeps the deque equal to the path from
            // the root to the current node.
            set.removeLast();
        }
    }

    /**
     * There is one node per version, and the revised org's versions take the new parent. A version
     * hangs under every parent version whose range overlaps its own, or under the virtual root
     * (-1) when none does. The revised org's versions also hang under the root, so a cycle through
     * them is reached even when no other version of the cycle hangs there.
     */
    private TreeNode buildTree(DynamicObject[] overLapAdminArray, Long boId, DynamicObject newParentDyn) {

        TreeNode virtualRoot = new TreeNode(-1L, -1L, LocalDateRange.ALL);
        Map<Long, List<TreeNode>> map = new HashMap<>(16);
        Arrays.stream(overLapAdminArray).forEach(dyn -> {
            List<TreeNode> treeNodes = map.computeIfAbsent(dyn.getLong("boid"), k -> new ArrayList<>());
            if (boId.equals(dyn.getLong("boid"))) {
                treeNodes.add(new TreeNode(dyn.getLong("boid"), newParentDyn.getLong("boid"), LocalDateRangeUtils.getEffectRange(dyn)));
            } else {
                treeNodes.add(new TreeNode(dyn.getLong("boid"), dyn.getLong("parentorg.id"), LocalDateRangeUtils.getEffectRange(dyn)));

            }
        });
        map.values().forEach(treeNode -> {
            treeNode.forEach(node -> {
                // A parent boid absent from the array gives an empty list, so the version goes
                // under the virtual root.
                List<TreeNode> parentNodeList = map.getOrDefault(node.getPid(), new ArrayList<>());
                AtomicBoolean noRealRoot = new AtomicBoolean(true);
                parentNodeList.forEach(parentNode -> {
                    if (node.getPid().equals(parentNode.getBoId())) {
                        //判断时间是否有交叉

                        if (parentNode.getDataRange().overlaps(node.getDataRange())) {
                            // A version can hang under several parent versions and under the root,
                            // so the walk may visit it more than once.
                            parentNode.getChildren().add(node);
                            noRealRoot.set(false);
                        }
                    }
                });
                if (noRealRoot.get() || boId.equals(node.getBoId())) {
                    virtualRoot.getChildren().add(node);
                }

            });
        });

        return virtualRoot;
    }

    /**
     * One org version in the tree. Equality over boid, parent id and range lets the path deque
     * recognise the same version when it is reached again.
     */
    public static class TreeNode {
        private Long boId;
        private Long pid;
        LocalDateRange dataRange;
        private List<TreeNode> children;

        public TreeNode(Long boId, Long pid, LocalDateRange dataRange) {
            this.children = new ArrayList<>();
            this.boId = boId;
            this.pid = pid;
            this.dataRange = dataRange;
        }

        public LocalDateRange getDataRange() {
            return dataRange;
        }

        public void setDataRange(LocalDateRange dataRange) {
            this.dataRange = dataRange;
        }

        public Long getBoId() {
            return boId;
        }

        public void setBoId(Long boId) {
            this.boId = boId;
        }

        public Long getPid() {
            return pid;
        }

        public void setPid(Long pid) {
            this.pid = pid;
        }

        public List<TreeNode> getChildren() {
            return children;
        }

        public void setChildren(List<TreeNode> children) {
            this.children = children;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            TreeNode node = (TreeNode) o;
            return Objects.equals(boId, node.boId) &&
                    Objects.equals(pid, node.pid) &&
                    Objects.equals(dataRange, node.dataRange);
        }

        @Override
        public int hashCode() {
            return Objects.hash(boId, pid, dataRange);
        }
    }
}
