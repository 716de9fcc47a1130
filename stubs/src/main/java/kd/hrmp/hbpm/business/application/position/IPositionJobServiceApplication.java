// Stand-in for the position module's job information service (kd.hrmp.hbpm), written for this build.
package kd.hrmp.hbpm.business.application.position;

import java.util.Date;
import java.util.List;
import java.util.Map;

public interface IPositionJobServiceApplication {
    /** Job data of each position on the date (jobinfo, jobseq, jobfamily, jobclass, grade and level ranges). */
    Map<Long, Map<String, Object>> queryPositionRefJobHisInfo(List<Long> positionIds, Date date);
}
