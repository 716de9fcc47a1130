// Stand-in for the host platform's form plug-in interface (kd.bos), written for this build.
package kd.bos.form.plugin;

import kd.bos.form.IFormView;

public interface IFormPlugin {
    IFormView getView();
}
