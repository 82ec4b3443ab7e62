// Stand-in for Fabric API's EventFactory: makes events whose invoker is built from the array of their listeners.
package net.fabricmc.fabric.api.event;

import java.util.function.Function;

public final class EventFactory {
    private EventFactory() {
    }

    /** {@code invokerFactory} gets the listeners in registration order and returns one listener calling them. */
    public static <T> Event<T> createArrayBacked(Class<? super T> type, Function<T[], T> invokerFactory) {
        return new Event<>(type, invokerFactory);
    }
}
