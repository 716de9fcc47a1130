/*
 * Defines the event types that the async effecting flow dispatches, each a subclass of
 * java.util.EventObject whose source is the context state at that point. AsyncEffectingTask
 * dispatches Started, SaveChangeDetail, RollBack, SendMessage and HandleOther. Each uses the
 * object returned by a context reset call as its source. The other types, including the exception
 * variants, carry no extra data and differ only by class, so listeners can pick them out by type.
 */
package kd.hr.homs.business.service.orgfast.async.event;

import java.util.EventObject;

public class AsyncEffectingEvent extends EventObject {

    /**
     * EventObject rejects a null source with IllegalArgumentException, so every reset call that
     * feeds an event must return non-null.
     */
    public AsyncEffectingEvent(Object source) {
        super(source);
    }


    public static class AsyncEffectingStartedEvent extends AsyncEffectingEvent {

        public AsyncEffectingStartedEvent(Object source) {
            super(source);
        }
    }
    public static class AsyncEffectingHandleCascadeEvent extends AsyncEffectingEvent {

        public AsyncEffectingHandleCascadeEvent(Object source) {
            super(source);
        }
    }

    public static class AsyncEffectingSaveAdminEvent extends AsyncEffectingEvent {

        public AsyncEffectingSaveAdminEvent(Object source) {
            super(source);
        }
    }
    public static class AsyncEffectingSaveOtherEvent extends AsyncEffectingEvent {

        public AsyncEffectingSaveOtherEvent(Object source) {
            super(source);
        }
    }
    public static class AsyncEffectingHandleOtherEvent extends AsyncEffectingEvent {

        public AsyncEffectingHandleOtherEvent(Object source) {
            super(source);
        }
    }
    /**
     * The task sends this one type at both the start and the end of the change detail step, so a
     * listener tells the two apart only through the context it receives as source.
     */
    public static class AsyncEffectingSaveChangeDetailEvent extends AsyncEffectingEvent {

        public AsyncEffectingSaveChangeDetailEvent(Object source) {
            super(source);
        }
    }
    /**
     * The task builds the source for this event from the caught Throwable.
     */
    public static class AsyncEffectingSaveRollBackEvent extends AsyncEffectingEvent {

        public AsyncEffectingSaveRollBackEvent(Object source) {
            super(source);
        }
    }
    public static class AsyncEffectingInternalHandleEvent extends AsyncEffectingEvent {

        public AsyncEffectingInternalHandleEvent(Object source) {
            super(source);
        }
    }
    /**
     * Like the change detail event, this is sent at both the start and the end of the message
     * step.
     */
    public static class AsyncEffectingSendMessageEvent extends AsyncEffectingEvent {

        public AsyncEffectingSendMessageEvent(Object source) {
            super(source);
        }
    }

    public static class AsyncEffectingStartedExceptionEvent extends AsyncEffectingEvent {

        public AsyncEffectingStartedExceptionEvent(Object source) {
            super(source);
        }
    }
    public static class AsyncEffectingHandleCascadeExceptionEvent extends AsyncEffectingEvent {

        public AsyncEffectingHandleCascadeExceptionEvent(Object source) {
            super(source);
        }
    }

    public static class AsyncEffectingSaveAdminExceptionEvent extends AsyncEffectingEvent {

        public AsyncEffectingSaveAdminExceptionEvent(Object source) {
            super(source);
        }
    }
    public static class AsyncEffectingSaveOtherExceptionEvent extends AsyncEffectingEvent {

        public AsyncEffectingSaveOtherExceptionEvent(Object source) {
            super(source);
        }
    }
    public static class AsyncEffectingSendMessageExceptionEvent extends AsyncEffectingEvent {

        public AsyncEffectingSendMessageExceptionEvent(Object source) {
            super(source);
        }
    }

}
