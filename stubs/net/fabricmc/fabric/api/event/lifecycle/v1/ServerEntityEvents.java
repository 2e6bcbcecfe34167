// Stand-in for Fabric API's server entity events.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_1297;
import net.minecraft.class_3218;

public final class ServerEntityEvents {
    public static final Event<Listener> ENTITY_LOAD = new Event<>(listeners -> (entity, world) -> listeners.forEach(l -> l.on(entity, world)));

    /**
     * Fabric's listener interface here is named Load.
     */
    public interface Listener {
        void on(class_1297 entity, class_3218 world);
    }
}
