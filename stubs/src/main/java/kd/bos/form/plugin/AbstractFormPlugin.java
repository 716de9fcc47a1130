// Stand-in for the host platform's form plug-in base (kd.bos), written for this build.
package kd.bos.form.plugin;

import kd.bos.form.IFormView;

public abstract class AbstractFormPlugin implements IFormPlugin {
    private IFormView view;

    public void setView(IFormView view) {
        this.view = view;
    }

    @Override
    public IFormView getView() {
        return view;
    }

    /** The plug-in's class name, which close and confirm callbacks name. */
    public String getPluginName() {
        return getClass().getName();
    }
}
