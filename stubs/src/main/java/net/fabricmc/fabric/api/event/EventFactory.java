// Stand-in for Fabric API's EventFactory (net.fabricmc.fabric.api.event.EventFactory), only what is used.
package net.fabricmc.fabric.api.event;

import java.lang.reflect.Array;
import java.util.function.Function;

public final class EventFactory {
    private EventFactory() {}

    /** An event whose invoker is rebuilt from the array of listeners each time one registers. */
    public static <T> Event<T> createArrayBacked(Class<? super T> type, Function<T[], T> invokerFactory) {
        return new Event<T>() {
            @SuppressWarnings("unchecked")
            private T[] listeners = (T[]) Array.newInstance(type, 0);

            {
                invoker = invokerFactory.apply(listeners);
            }

            @Override
            public synchronized void register(T listener) {
                T[] grown = java.util.Arrays.copyOf(listeners, listeners.length + 1);
                grown[listeners.length] = listener;
                listeners = grown;
                invoker = invokerFactory.apply(listeners);
            }
        };
    }
}
