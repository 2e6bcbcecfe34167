// Stand-in for the game's server world: its key, blocks, block entities, entities and chunk manager.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.minecraft.server.MinecraftServer;

public class class_3218 extends class_1937 {
    private final MinecraftServer server;
    private final class_5321<class_1937> key;
    private final Map<class_2338, class_2680> blocks = new HashMap<>();
    private final Map<class_2338, class_2586> blockEntities = new HashMap<>();
    private final List<class_1297> entities = new ArrayList<>();
    private final class_3215 chunkManager = new class_3215(this);

    public class_3218(MinecraftServer server, class_5321<class_1937> key) {
        this.server = server;
        this.key = key;
    }

    public MinecraftServer method_8503() {
        return server;
    }

    public class_5321<class_1937> method_27983() {
        return key;
    }

    public class_3215 method_14178() {
        return chunkManager;
    }

    /** Air where no block was set. */
    public class_2680 method_8320(class_2338 pos) {
        return blocks.getOrDefault(pos, class_2246.field_10124.method_9564());
    }

    public class_2586 method_8321(class_2338 pos) {
        return blockEntities.get(pos);
    }

    public boolean method_8501(class_2338 pos, class_2680 state) {
        return method_8652(pos, state, 3);
    }

    /** Sets the block; a new block drops the old block entity and brings its own, if it carries one. */
    public boolean method_8652(class_2338 pos, class_2680 state, int flags) {
        class_2680 old = blocks.put(pos, state);
        if (old == null || old.method_26204() != state.method_26204()) {
            blockEntities.remove(pos);
            class_2586 blockEntity = state.method_26204().newBlockEntity();
            if (blockEntity != null) blockEntities.put(pos, blockEntity);
        }
        // Always true, and flags are ignored; the game returns false when the state is unchanged
        // or outside the height limit, and uses flags for neighbour updates and client updates.
        return true;
    }

    public boolean method_8649(class_1297 entity) {
        entities.add(entity);
        ServerEntityEvents.ENTITY_LOAD.invoker().on(entity, this);
        return true;
    }

    public List<class_1297> entities() {
        return entities;
    }
}
