// Stand-in for the game's server chunk manager: its loaded chunks and chunk tickets.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents;

public class class_3215 {
    private static final int PLAYER_CHUNK_RADIUS = 2;

    private final class_3218 world;
    private final Map<class_1923, class_2818> loaded = new LinkedHashMap<>();
    private final Set<class_1923> tickets = new HashSet<>();

    class_3215(class_3218 world) {
        this.world = world;
    }

    public class_2818 method_21730(int x, int z) {
        return loaded.get(new class_1923(x, z));
    }

    public boolean method_12123(int x, int z) {
        return loaded.containsKey(new class_1923(x, z));
    }

    /**
     * Type, radius and argument are ignored, and a chunk holds at most one ticket, so one removal
     * frees a chunk the game would keep for its other tickets, and no neighbouring chunks load.
     */
    public <T> void method_17297(class_3230<T> type, class_1923 pos, int radius, T argument) {
        tickets.add(pos);
    }

    public <T> void method_17300(class_3230<T> type, class_1923 pos, int radius, T argument) {
        tickets.remove(pos);
    }

    /** Marks a block for sending to clients; there are none here. */
    public void method_14128(class_2338 pos) {
    }

    public int ticketCount() {
        return tickets.size();
    }

    /** Loads every chunk that holds a ticket or lies within 2 chunks of a player in this world; unloads the rest. */
    public void tick() {
        Set<class_1923> wanted = new HashSet<>(tickets);
        for (class_3222 player : world.method_8503().players()) {
            if (player.world() != world) continue;
            class_1923 center = player.method_31476();
            for (int dx = -PLAYER_CHUNK_RADIUS; dx <= PLAYER_CHUNK_RADIUS; dx++)
                for (int dz = -PLAYER_CHUNK_RADIUS; dz <= PLAYER_CHUNK_RADIUS; dz++)
                    wanted.add(new class_1923(center.field_9181 + dx, center.field_9180 + dz));
        }
        List<class_2818> unloading = new ArrayList<>();
        loaded.values().removeIf(chunk -> !wanted.contains(chunk.method_12004()) && unloading.add(chunk));
        unloading.forEach(chunk -> ServerChunkEvents.CHUNK_UNLOAD.invoker().on(world, chunk));
        for (class_1923 pos : wanted) {
            if (loaded.containsKey(pos)) continue;
            class_2818 chunk = new class_2818(pos);
            loaded.put(pos, chunk);
            ServerChunkEvents.CHUNK_LOAD.invoker().on(world, chunk);
        }
    }
}
