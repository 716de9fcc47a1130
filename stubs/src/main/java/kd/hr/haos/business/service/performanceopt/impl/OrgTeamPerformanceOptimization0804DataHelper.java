// Stand-in for the admin-org module's structure and sort code copy onto org teams (kd.hr.haos), written for this build.
package kd.hr.haos.business.service.performanceopt.impl;

import kd.hr.haos.business.service.performanceopt.PerformanceOptimization0804DataHelper;

public class OrgTeamPerformanceOptimization0804DataHelper extends PerformanceOptimization0804DataHelper {
    @Override
    protected String getTargetEntity() {
        return "haos_adminorgteam";
    }
}
