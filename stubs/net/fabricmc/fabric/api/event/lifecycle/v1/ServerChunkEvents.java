// Stand-in for Fabric API's server chunk events.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_2818;
import net.minecraft.class_3218;

public final class ServerChunkEvents {
    public static final Event<Listener> CHUNK_LOAD = new Event<>(listeners -> (world, chunk) -> listeners.forEach(l -> l.on(world, chunk)));
    public static final Event<Listener> CHUNK_UNLOAD = new Event<>(listeners -> (world, chunk) -> listeners.forEach(l -> l.on(world, chunk)));

    /**
     * Fabric has separate Load and Unload interfaces; here both share one.
     */
    public interface Listener {
        void on(class_3218 world, class_2818 chunk);
    }
}
