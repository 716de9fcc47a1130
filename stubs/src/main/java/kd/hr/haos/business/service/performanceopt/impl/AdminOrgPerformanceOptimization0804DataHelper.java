// Stand-in for the admin-org module's structure and sort code copy onto admin orgs (kd.hr.haos), written for this build.
package kd.hr.haos.business.service.performanceopt.impl;

import kd.hr.haos.business.service.performanceopt.PerformanceOptimization0804DataHelper;

public class AdminOrgPerformanceOptimization0804DataHelper extends PerformanceOptimization0804DataHelper {
    @Override
    protected String getTargetEntity() {
        return "haos_adminorgdetail";
    }
}
