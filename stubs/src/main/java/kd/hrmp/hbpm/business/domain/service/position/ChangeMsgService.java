// Stand-in for the position module's change message service (kd.hrmp.hbpm), written for this build.
package kd.hrmp.hbpm.business.domain.service.position;

public interface ChangeMsgService {
    void sendMsg();
}
