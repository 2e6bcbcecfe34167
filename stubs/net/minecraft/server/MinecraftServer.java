// Stand-in for the game's server: its worlds, players, command dispatcher and task queue.
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;
import java.io.PrintStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Executor;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_1937;
import net.minecraft.class_2168;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5321;
import net.minecraft.class_7924;

public class MinecraftServer implements Executor {
    public static final class_5321<class_1937> OVERWORLD =
            class_5321.method_29179(class_7924.field_41223, new class_2960("minecraft", "overworld"));

    private final Map<class_5321<class_1937>, class_3218> worlds = new LinkedHashMap<>();
    private final List<class_3222> players = new ArrayList<>();
    private final CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private final PrintStream out;

    public MinecraftServer(PrintStream out) {
        this.out = out;
        worlds.put(OVERWORLD, new class_3218(this, OVERWORLD));
    }

    /**
     * The world for that key, or null. A dimension other than the overworld exists where its
     * data/namespace/dimension/path.json is on the classpath, and is made the first time it is asked for.
     */
    public class_3218 method_3847(class_5321<class_1937> key) {
        class_2960 id = key.method_29177();
        String file = "data/" + id.namespace() + "/dimension/" + id.path() + ".json";
        if (!worlds.containsKey(key) && getClass().getClassLoader().getResource(file) != null) {
            worlds.put(key, new class_3218(this, key));
        }
        return worlds.get(key);
    }

    public class_3218 overworld() {
        return worlds.get(OVERWORLD);
    }

    public List<class_3222> players() {
        return players;
    }

    public CommandDispatcher<class_2168> dispatcher() {
        return dispatcher;
    }

    public PrintStream out() {
        return out;
    }

    /** Queues a task; it runs after the current player action, or at the next tick. */
    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public void runTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
    }

    /** One server tick: queued tasks, chunk loading and unloading in every world, then END_SERVER_TICK. */
    public void tick() {
        runTasks();
        for (class_3218 world : List.copyOf(worlds.values())) world.method_14178().tick();
        ServerTickEvents.END_SERVER_TICK.invoker().on(this);
    }
}
