// Stand-in for Fabric API's server lifecycle events.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;

public final class ServerLifecycleEvents {
    public static final Event<Listener> SERVER_STARTING = new Event<>(listeners -> server -> listeners.forEach(l -> l.on(server)));
    public static final Event<Listener> SERVER_STARTED = new Event<>(listeners -> server -> listeners.forEach(l -> l.on(server)));
    public static final Event<Listener> SERVER_STOPPING = new Event<>(listeners -> server -> listeners.forEach(l -> l.on(server)));

    /**
     * Fabric gives each event its own interface; here all three share one.
     */
    public interface Listener {
        void on(MinecraftServer server);
    }
}
