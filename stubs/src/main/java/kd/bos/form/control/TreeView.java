// Stand-in for the host platform's tree control (kd.bos), written for this build: keeps what is done to it.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;

public class TreeView extends Control {
    private final List<String> expanded = new ArrayList<>();
    private final List<TreeNode> updated = new ArrayList<>();
    private String shownNodeId;
    private TreeNode focusNode;

    public TreeView(String key) {
        super(key);
    }

    public void expand(String nodeId) {
        expanded.add(nodeId);
    }

    public void showNode(String nodeId) {
        shownNodeId = nodeId;
    }

    public void focusNode(TreeNode node) {
        focusNode = node;
    }

    public void updateNode(TreeNode node) {
        updated.add(node);
    }

    public List<String> getExpanded() {
        return expanded;
    }

    public List<TreeNode> getUpdated() {
        return updated;
    }

    public String getShownNodeId() {
        return shownNodeId;
    }

    public TreeNode getFocusNode() {
        return focusNode;
    }

    public TreeState getTreeState() {
        return new TreeState(focusNode);
    }

    /** The tree's state as the client reports it: the focused node as a map (id, text), null if none. */
    public static class TreeState {
        private final java.util.Map<String, Object> focusNode;

        TreeState(TreeNode node) {
            focusNode = node == null ? null : new java.util.HashMap<>();
            if (node != null) {
                focusNode.put("id", node.getId());
                focusNode.put("text", node.getText());
            }
        }

        public java.util.Map<String, Object> getFocusNode() {
            return focusNode;
        }
    }
}
