package kd.hr.homs.business.service.batcheffect.constant;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Constants of the batch change bill's effect: the org change type ids that sort the entries, the
 * standard org types whose belong company is the org itself or follows the parent, and the fields
 * kept when bill values are copied onto stored rows.
 */
public interface EffectBillConstant {

    Long ADD = 1010L;
    Long PARENT = 1020L;
    Long INFO = 1030L;
    Long DISABLE = 1040L;

    /** Group and company orgs are their own belong company. */
    Set<Long> BELONG_COMPANY_SELF_TYPE = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(1010L, 1020L)));
    /** Region and department orgs take the belong company of their parent. */
    Set<Long> BELONG_COMPANY_FOLLOW_TYPE = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(1030L, 1040L)));

    Set<String> ID_IGNORE_KEYS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList("id", "boid")));
}
