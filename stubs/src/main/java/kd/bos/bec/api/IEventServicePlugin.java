// Stand-in for the host platform's business event plug-in interface (kd.bos), written for this build.
package kd.bos.bec.api;

import kd.bos.bec.model.KDBizEvent;

public interface IEventServicePlugin {
    Object handleEvent(KDBizEvent event);
}
