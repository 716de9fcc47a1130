// Stand-in for the host platform's tree list plug-in base (kd.bos), written for this build.
package kd.bos.list.plugin;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.list.ITreeListView;

public abstract class AbstractTreeListPlugin {
    private IFormView view;
    private ITreeListView treeListView;

    /** Host's part: the view and tree list the plug-in serves. */
    public void setView(IFormView view, ITreeListView treeListView) {
        this.view = view;
        this.treeListView = treeListView;
    }

    public IFormView getView() {
        return view;
    }

    public ITreeListView getTreeListView() {
        return treeListView;
    }

    public IPageCache getPageCache() {
        return view.getPageCache();
    }
}
