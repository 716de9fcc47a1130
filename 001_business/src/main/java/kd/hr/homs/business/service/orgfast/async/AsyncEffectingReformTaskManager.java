/*
 * Declares an empty public class with no fields or methods.
 */
package kd.hr.homs.business.service.orgfast.async;

public class AsyncEffectingReformTaskManager {
}
