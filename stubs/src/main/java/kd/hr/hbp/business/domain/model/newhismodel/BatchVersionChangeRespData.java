// Stand-in for the HR base platform's batch version change result (kd.hr.hbp), written for this build.
package kd.hr.hbp.business.domain.model.newhismodel;

import java.util.ArrayList;
import java.util.List;

public class BatchVersionChangeRespData {
    private final List<VersionChangeRespData> versionChangeRespDataList = new ArrayList<>();

    public List<VersionChangeRespData> getVersionChangeRespDataList() {
        return versionChangeRespDataList;
    }
}
