// Stand-in for the host platform's operation log service (kd.bos), written for this build.
package kd.bos.log.api;

public interface ILogService {
    void addLog(AppLogInfo logInfo);
}
