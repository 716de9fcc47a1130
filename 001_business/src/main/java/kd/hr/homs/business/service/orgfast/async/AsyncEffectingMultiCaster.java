package kd.hr.homs.business.service.orgfast.async;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.ServiceLoader;
import java.util.concurrent.ExecutionException;

import kd.hr.homs.business.service.orgfast.async.listener.AsyncEffectingListener;

/**
 * Hands every async effecting event to each listener registered for the async effect
 * (META-INF/services), in the order registered. The started listener comes first, because it
 * creates the operate task the others update.
 */
public class AsyncEffectingMultiCaster {

    private final List<AsyncEffectingListener> listeners = new ArrayList<>();

    public AsyncEffectingMultiCaster() {
        ServiceLoader.load(AsyncEffectingListener.class).forEach(listeners::add);
    }

    /**
     * The listeners run on the event-handle pool, each in a transaction of its own, so what they record
     * (the operate task and its steps) outlives a rollback of the effecting; the caller waits for them.
     */
    public void dispatchEvent(EventObject event) {
        try {
            AsyncEffectingReformHelper.EVENT_HANDLE_THREAD_POOL.submit(() -> {
                listeners.forEach(listener -> listener.onEvent(event));
                return null;
            }).get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            throw new IllegalStateException(e.getCause());
        }
    }
}
