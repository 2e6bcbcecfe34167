// Stand-in for the game's start: loads the mods, starts a server with one player and runs console lines.
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1541;
import net.minecraft.class_1747;
import net.minecraft.class_1752;
import net.minecraft.class_1755;
import net.minecraft.class_1792;
import net.minecraft.class_1794;
import net.minecraft.class_1799;
import net.minecraft.class_1821;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2625;
import net.minecraft.class_2680;
import net.minecraft.class_2741;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3965;
import net.minecraft.class_7157;

public final class Main {
    /** Fabric's events are static, so the mods are initialised once per JVM. */
    private static boolean modsLoaded;

    /** Reads console lines from standard input and prints what they give, in UTF-8. */
    public static void main(String[] args) throws IOException {
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)), out);
    }

    /** Runs one server on these lines, until stop or the end of input, and hands it back. */
    public static MinecraftServer run(BufferedReader in, PrintStream out) throws IOException {
        loadMods();
        MinecraftServer server = new MinecraftServer(out);
        class_3222 player = new class_3222(server.overworld());
        player.method_5808(0.5, 64, 0.5, 0, 0);
        server.players().add(player);
        CommandRegistrationCallback.EVENT.invoker().register(server.dispatcher(), new class_7157(), class_2170.class_5364.DEDICATED);
        ServerLifecycleEvents.SERVER_STARTING.invoker().on(server);
        // As in the game, the chunks around the spawn load before the server counts as started.
        server.overworld().method_14178().tick();
        ServerLifecycleEvents.SERVER_STARTED.invoker().on(server);
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            if (line.isBlank()) continue;
            try {
                runLine(server, player, line.trim(), out);
            } catch (RuntimeException e) {
                out.println("Error: " + e.getMessage());
            }
            server.runTasks();
        }
        // SERVER_STOPPED never fires here, unlike the game, which fires it once the server has
        // shut down.
        ServerLifecycleEvents.SERVER_STOPPING.invoker().on(server);
        return server;
    }

    /** Fabric Loader's part: makes each main entrypoint of every fabric.mod.json and initialises it. */
    private static synchronized void loadMods() throws IOException {
        if (modsLoaded) return;
        modsLoaded = true;
        for (URL url : Collections.list(Main.class.getClassLoader().getResources("fabric.mod.json"))) {
            try (InputStreamReader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                // Each entry must be a plain class name string; Fabric Loader also accepts objects
                // with an adapter and a value, and references to a static field or method.
                for (JsonElement entrypoint : JsonParser.parseReader(reader).getAsJsonObject()
                        .getAsJsonObject("entrypoints").getAsJsonArray("main")) {
                    ((ModInitializer) Class.forName(entrypoint.getAsString()).getDeclaredConstructor().newInstance()).onInitialize();
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot start the mod of " + url, e);
            }
        }
    }

    private static void runLine(MinecraftServer server, class_3222 player, String line, PrintStream out) {
        String[] words = line.split(" +");
        class_3218 world = player.world();
        switch (words[0]) {
            case "tick" -> {
                for (int i = words.length > 1 ? Integer.parseInt(words[1]) : 1; i > 0; i--) server.tick();
            }
            case "break" -> {
                class_2338 pos = pos(words, 1);
                // Only BEFORE fires here; with Fabric in the game, AFTER also fires once the block
                // is gone, and CANCELED fires when BEFORE refuses.
                if (PlayerBlockBreakEvents.BEFORE.invoker().beforeBreak(world, player, pos, world.method_8320(pos), world.method_8321(pos))) {
                    world.method_8501(pos, class_2246.field_10124.method_9564());
                }
            }
            case "use" -> use(world, player, pos(words, 1), class_2350.valueOf(words[4].toUpperCase()), item(words[5]));
            case "sign" -> ((class_2625) world.method_8321(pos(words, 1))).setText(line.split(" +", 5)[4]);
            case "summon" -> {
                class_1297 entity = (words[1].equals("minecraft:tnt") ? class_1299.field_6063 : class_1299.ZOMBIE).method_5883(world);
                entity.method_5808(Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]), 0, 0);
                world.method_8649(entity);
            }
            case "setblock" -> world.method_8501(pos(words, 1), class_2680.parse(words[4]));
            case "get" -> {
                class_2338 pos = pos(words, 1);
                out.println(world.method_8320(pos) + (world.method_8321(pos) instanceof class_2625 sign ? " \"" + sign.text() + "\"" : ""));
            }
            case "entities" -> {
                for (class_1297 entity : world.entities()) {
                    out.println(entity.method_5864() + " " + at(entity) + (entity instanceof class_1541 tnt ? " fuse=" + tnt.method_6969() : "")
                            + " tags=" + entity.method_5752());
                }
            }
            case "goto" -> player.method_5808(Double.parseDouble(words[1]), Double.parseDouble(words[2]), Double.parseDouble(words[3]),
                    player.method_36454(), player.method_36455());
            case "where" -> out.println(world.method_27983().method_29177() + " " + at(player));
            default -> {
                if (!line.startsWith("/")) throw new IllegalArgumentException("Unknown line: " + line);
                try {
                    server.dispatcher().execute(line.substring(1), new class_2168(player, server));
                } catch (CommandSyntaxException e) {
                    out.println(e.getMessage());
                }
            }
        }
    }

    /** The player clicks a side of a block: the mods' callback, then, where it passed, the game's effect. */
    private static void use(class_3218 world, class_3222 player, class_2338 pos, class_2350 side, class_1792 item) {
        player.hold(new class_1799(item));
        if (UseBlockCallback.EVENT.invoker().interact(player, world, class_1268.field_5808, new class_3965(pos, side)) != class_1269.field_5811) return;
        class_2680 clicked = world.method_8320(pos);
        class_2248 block = clicked.method_26204();
        class_2338 placeAt = clicked.method_45474() || clicked.method_51176() ? pos : pos.method_10093(side);
        if (block == class_2246.field_10450) {
            world.method_8501(pos, clicked.method_11657(class_2741.DELAY, clicked.method_11654(class_2741.DELAY) % 4 + 1));
        } else if (block == class_2246.field_10377) {
            world.method_8501(pos, clicked.method_11657(class_2741.MODE, clicked.method_11654(class_2741.MODE).equals("compare") ? "subtract" : "compare"));
        } else if (item instanceof class_1747 blockItem) {
            // Places the block's default state at placeAt without the game's check that the cell
            // is replaceable, and without the state the game takes from the player's facing.
            world.method_8501(placeAt, blockItem.block().method_9564());
        } else if (item instanceof class_1755 bucket) {
            world.method_8501(placeAt, bucket.fluid().method_9564());
        } else if (item instanceof class_1794 && (block == class_2246.DIRT || block == class_2246.GRASS_BLOCK)) {
            // The game tills only when the clicked side is not the bottom and the block above is
            // air.
            world.method_8501(pos, class_2246.FARMLAND.method_9564());
        } else if (item instanceof class_1821 && block == class_2246.GRASS_BLOCK) {
            // The game makes a path only when the clicked side is not the bottom and the block
            // above is air.
            world.method_8501(pos, class_2246.DIRT_PATH.method_9564());
        } else if (item instanceof class_1752 && block == class_2246.GRASS_BLOCK) {
            // The game spreads grass and flowers at random around the block; here one short grass
            // goes on top, whatever is there.
            world.method_8501(pos.method_10093(class_2350.UP), class_2246.SHORT_GRASS.method_9564());
        } else if (item.id().equals("minecraft:flint_and_steel") && block == class_2246.field_10375) {
            world.method_8501(pos, class_2246.field_10124.method_9564());
            class_1541 tnt = class_1299.field_6063.method_5883(world);
            tnt.method_5808(pos.method_10263() + 0.5, pos.method_10264(), pos.method_10260() + 0.5, 0, 0);
            world.method_8649(tnt);
        }
    }

    /** The item with that id; a block's id is its block item. */
    private static class_1792 item(String id) {
        class_2248 block = class_2246.byId(id);
        if (block != null) return new class_1747(block);
        return switch (id) {
            case "minecraft:water_bucket" -> new class_1755(id, class_2246.WATER);
            case "minecraft:wooden_hoe" -> new class_1794(id);
            case "minecraft:wooden_shovel" -> new class_1821(id);
            case "minecraft:bone_meal" -> new class_1752(id);
            default -> new class_1792(id);
        };
    }

    private static class_2338 pos(String[] words, int first) {
        return new class_2338(Integer.parseInt(words[first]), Integer.parseInt(words[first + 1]), Integer.parseInt(words[first + 2]));
    }

    private static String at(class_1297 entity) {
        return number(entity.method_23317()) + " " + number(entity.method_23318()) + " " + number(entity.method_23321());
    }

    /** 64 rather than 64.0. */
    private static String number(double value) {
        return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
    }
}
