/*
 * Declares a predicate factory that decides, per administrative org, between a dialog and a bill
 * page.
 */
package kd.hr.homs.business.service.position;

import java.util.Map;
import java.util.function.Predicate;

public interface IPositionValidateService {
    Predicate<Map<String,Object>> openDialogOrPositionBill(Long adminorgId);
}
