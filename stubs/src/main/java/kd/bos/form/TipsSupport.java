// Stand-in for the host platform's controls that carry tips (kd.bos), written for this build.
package kd.bos.form;

import kd.bos.entity.Tips;

public interface TipsSupport {
    void addTips(Tips tips);
}
