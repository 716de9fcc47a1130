/*
 * Maps each AdminTypeChange to the IFourLayerRevise class that rewrites the dimension records for
 * that change. The map is filled once in a static initializer with sixteen entries, one for each
 * ordered pair among GROUP, COMPANY, DEPARTMENT and ZONE, same-type pairs included. Callers ask
 * getFourLayerRevise for a handler and then call its revise method with an OrgReviseModel.
 */
package kd.hr.homs.business.service.orgfast.revise.fourlayer;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import kd.hr.homs.business.service.orgfast.revise.AdminTypeChange;

/**
 * 四层维度实现类创建工厂
 **/
public class FourLayerReviseFactory {

    /**
     * This uses double-brace initialization, which creates an anonymous HashMap subclass. Each
     * value is a constructor reference wrapped in Optional.of, so the map stores factories, not
     * handler instances.
     */
    private static Map<AdminTypeChange, Optional<Supplier<IFourLayerRevise>>> fourLayerSupplier
            = new HashMap<AdminTypeChange, Optional<Supplier<IFourLayerRevise>>>() {{
        put(AdminTypeChange.GROUP_TO_GROUP, Optional.of((Supplier<IFourLayerRevise>) GTGFourLayerRevise::new));
        put(AdminTypeChange.GROUP_TO_COMPANY, Optional.of((Supplier<IFourLayerRevise>) GTCFourLayerRevise::new));
        put(AdminTypeChange.GROUP_TO_DEPARTMENT, Optional.of((Supplier<IFourLayerRevise>) GTDFourLayerRevise::new));
        put(AdminTypeChange.GROUP_TO_ZONE, Optional.of((Supplier<IFourLayerRevise>) GTZFourLayerRevise::new));
        put(AdminTypeChange.COMPANY_TO_COMPANY, Optional.of((Supplier<IFourLayerRevise>) CTCFourLayerRevise::new));
        put(AdminTypeChange.COMPANY_TO_GROUP, Optional.of((Supplier<IFourLayerRevise>) CTGFourLayerRevise::new));
        put(AdminTypeChange.COMPANY_TO_DEPARTMENT, Optional.of((Supplier<IFourLayerRevise>) CTDFourLayerRevise::new));
        put(AdminTypeChange.COMPANY_TO_ZONE, Optional.of((Supplier<IFourLayerRevise>) CTZFourLayerRevise::new));
        put(AdminTypeChange.DEPARTMENT_TO_DEPARTMENT, Optional.of((Supplier<IFourLayerRevise>) DTDFourLayerRevise::new));
        put(AdminTypeChange.DEPARTMENT_TO_GROUP, Optional.of((Supplier<IFourLayerRevise>) DTGFourLayerRevise::new));
        put(AdminTypeChange.DEPARTMENT_TO_COMPANY, Optional.of((Supplier<IFourLayerRevise>) DTCFourLayerRevise::new));
        put(AdminTypeChange.DEPARTMENT_TO_ZONE, Optional.of((Supplier<IFourLayerRevise>) DTZFourLayerRevise::new));
        put(AdminTypeChange.ZONE_TO_ZONE, Optional.of((Supplier<IFourLayerRevise>) ZTZFourLayerRevise::new));
        put(AdminTypeChange.ZONE_TO_GROUP, Optional.of((Supplier<IFourLayerRevise>) ZTGFourLayerRevise::new));
        put(AdminTypeChange.ZONE_TO_COMPANY, Optional.of((Supplier<IFourLayerRevise>) ZTCFourLayerRevise::new));
        put(AdminTypeChange.ZONE_TO_DEPARTMENT, Optional.of((Supplier<IFourLayerRevise>) ZTDFourLayerRevise::new));
    }};


    /**
     * Supplier::get builds a new handler on every call, so no handler state is shared between
     * calls.
     */
    public static IFourLayerRevise getFourLayerRevise(AdminTypeChange adminTypeChange) {
        return fourLayerSupplier.get(adminTypeChange)
                .map(Supplier::get)
                .orElse(null);
    }
}
