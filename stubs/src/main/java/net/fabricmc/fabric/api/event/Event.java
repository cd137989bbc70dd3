// Stand-in for Fabric API's Event (net.fabricmc.fabric.api.event.Event): listeners of one kind, called
// through one invoker.
package net.fabricmc.fabric.api.event;

public abstract class Event<T> {
    /** Calls every registered listener, in registration order. */
    protected volatile T invoker;

    public final T invoker() {
        return invoker;
    }

    public abstract void register(T listener);
}
