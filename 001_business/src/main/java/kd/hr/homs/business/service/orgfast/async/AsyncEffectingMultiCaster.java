package kd.hr.homs.business.service.orgfast.async;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.ServiceLoader;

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

    public void dispatchEvent(EventObject event) {
        listeners.forEach(listener -> listener.onEvent(event));
    }
}
