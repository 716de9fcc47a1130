// Stand-in for the HR base platform's structure permission result (kd.hr.hbp), written for this build.
package kd.hr.hbp.common.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AuthorizedStructResult implements Serializable {
    private static final long serialVersionUID = 1L;
    private final boolean hasAllStruct;
    private final List<Long> authorizedStructs;

    public AuthorizedStructResult(boolean hasAllStruct, List<Long> authorizedStructs) {
        this.hasAllStruct = hasAllStruct;
        this.authorizedStructs = authorizedStructs == null ? new ArrayList<>() : authorizedStructs;
    }

    public boolean isHasAllStruct() {
        return hasAllStruct;
    }

    public List<Long> getAuthorizedStructs() {
        return authorizedStructs;
    }
}
