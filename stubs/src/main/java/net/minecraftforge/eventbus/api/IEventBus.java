package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

/** Stand-in for Forge's IEventBus. */
public interface IEventBus {
    /** Subscribes the public static @SubscribeEvent methods of a class, each to its parameter type. */
    void register(Object target);

    /** Subscribes a listener; it receives every event posted on this bus. */
    <T extends Event> void addListener(Consumer<T> listener);

    void post(Event event);
}
