// Stand-in for the admin-org module's staffing service (kd.hr.haos), written for this build.
package kd.hr.haos.business.service.staff.occupy;

import java.util.Date;
import java.util.List;
import java.util.Map;

public interface IStaffOccupyService {
    /** Staffing of each org on the date (staffNum, remainStaffNum), by org id as text. */
    Map<String, Map<String, Object>> queryUseStaffInfo(Date date, List<Long> orgIds);

    /** Staffing of each position on the date, by position id as text. */
    Map<String, Map<String, Object>> queryPositionStaffInfo(Date date, List<Long> positionIds);
}
