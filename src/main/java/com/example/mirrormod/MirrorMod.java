/*
 * Mirrors block edits, sign text, spawner mobs and TNT from one chunk into every chunk within
 * RADIUS chunks of it in the same dimension, and keeps a per-dimension template of chunk-local
 * block states that is written into chunks as they load. Event handlers for block breaks, block
 * use, entity loads and chunk loads only record snapshots and fill queues. The end-of-tick handler
 * drains those queues under separate time budgets, with IS_MIRRORING set so the mod's own writes
 * and spawns are not picked up again. CHUNK_ORDER, PENDING_BLOCKS_BY_CHUNK, QUEUED_CHUNK_KEYS and
 * TICKETED_CHUNKS describe one per-chunk work list and must change together, which
 * enqueueBlockTask and releaseChunkTicket do. A voidworld command also sends players to
 * name-derived spots in a separate dimension.
 */
package com.example.mirrormod;

import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1541;
import net.minecraft.class_1657;
import net.minecraft.class_1747;
import net.minecraft.class_1752;
import net.minecraft.class_1755;
import net.minecraft.class_1792;
import net.minecraft.class_1794;
import net.minecraft.class_1799;
import net.minecraft.class_1821;
import net.minecraft.class_1923;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2478;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_2625;
import net.minecraft.class_2636;
import net.minecraft.class_2680;
import net.minecraft.class_2741;
import net.minecraft.class_2764;
import net.minecraft.class_2818;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3230;
import net.minecraft.class_5321;
import net.minecraft.class_7924;

/**
 * All state is static and shared by every dimension, and dimensions are told apart by the
 * identifier string held in each key record.
 */
public class MirrorMod implements ModInitializer {

    /**
     * Chunk-relative position. x and z come from floorMod and lie in 0..15, while y stays
     * absolute, so one entry stands for the same spot in every chunk of that dimension.
     */
    public record LocalPos(String dimension, int x, int y, int z) {}
    /**
     * One pending block write. blockEntityNbt is null when no block entity data should be loaded
     * after the state is set.
     */
    public record BlockTask(class_3218 world, class_2338 pos, class_2680 state, class_2487 blockEntityNbt) {}
    /**
     * Chunk coordinates plus dimension string. Used as the key for the per-chunk queues, tickets
     * and loaded-chunk tracking.
     */
    public record DimChunkPos(String dimension, int cx, int cz) {}
    /**
     * localX and localZ are offsets from the source chunk's origin. They are added to the target
     * chunk's origin (cx << 4, cz << 4) when the copy is spawned.
     */
    public record EntityTask(class_3218 world, int cx, int cz, double localX, double y, double localZ, float yaw, float pitch, class_1299<?> type) {}
    /**
     * The copy's final fuse is fuse + extraDelay, so copies of one TNT do not all go off on the
     * same tick.
     */
    public record TntTask(class_3218 world, int cx, int cz, double localX, double y, double localZ, int fuse, int extraDelay) {}

    /**
     * Latest state seen at each chunk-local spot. It is written into every chunk of that dimension
     * that loads, not only those within RADIUS, and it is only emptied by clearData.
     */
    private static final Map<LocalPos, class_2680> CHUNK_TEMPLATE = new ConcurrentHashMap<>();
    /**
     * Sign data per chunk-local spot, loaded into the block entity after the templated state is
     * placed.
     */
    private static final Map<LocalPos, class_2487> CHUNK_TEMPLATE_NBT = new ConcurrentHashMap<>();

    /**
     * A sign is checked for text changes for this many ticks after it is clicked or placed.
     */
    private static final int SIGN_WATCH_TICKS = 200;

    /**
     * Mutable record for one watched sign. lastNbt and ticksLeft are changed only by the tick
     * handler.
     */
    private static final class SignWatch {
        final class_3218 world;
        final class_2338 pos;
        class_2487 lastNbt;
        int ticksLeft;

        SignWatch(class_3218 world, class_2338 pos, class_2487 lastNbt, int ticksLeft) {
            this.world = world;
            this.pos = pos;
            this.lastNbt = lastNbt;
            this.ticksLeft = ticksLeft;
        }
    }

    /**
     * Keyed by dimension plus the packed position, so watching the same sign again replaces the
     * entry and restarts its countdown.
     */
    private static final Map<String, SignWatch> SIGN_WATCH_LIST = new ConcurrentHashMap<>();

    /**
     * FIFO of block writes for each chunk, drained in insertion order once that chunk is loaded.
     */
    private static final Map<DimChunkPos, Queue<BlockTask>> PENDING_BLOCKS_BY_CHUNK = new ConcurrentHashMap<>();

    /**
     * Round-robin order of chunks with pending writes. QUEUED_CHUNK_KEYS keeps each key in here at
     * most once.
     */
    private static final Queue<DimChunkPos> CHUNK_ORDER = new ConcurrentLinkedQueue<>();

    /**
     * Guard for CHUNK_ORDER. Set.add returns true only for a key not already present, and that is
     * when the key is appended and a ticket is taken.
     */
    private static final Set<DimChunkPos> QUEUED_CHUNK_KEYS = ConcurrentHashMap.newKeySet();

    /**
     * Ticket type used for every chunk the mod holds loaded while it still has writes pending
     * there.
     */
    private static final class_3230<class_1923> MIRROR_TICKET = class_3230.field_14031;

    /**
     * Passed both as the ticket level argument and with the position as ticket argument, so adding
     * and removing use identical parameters.
     */
    private static final int TICKET_RADIUS = 0;
    /**
     * Chunks that currently hold a ticket, mapped to their world, so releaseChunkTicket and
     * clearData can remove the ticket later.
     */
    private static final Map<DimChunkPos, class_3218> TICKETED_CHUNKS = new ConcurrentHashMap<>();

    /**
     * Spawner-mob copies waiting to be spawned. Each entry is dropped if its chunk is not loaded
     * when it is polled.
     */
    private static final Queue<EntityTask> ENTITY_TASK_QUEUE = new ConcurrentLinkedQueue<>();

    /**
     * TNT copies waiting to be spawned. Like entity tasks, these are dropped rather than retried
     * when the chunk is not loaded.
     */
    private static final Queue<TntTask> TNT_TASK_QUEUE = new ConcurrentLinkedQueue<>();

    /**
     * Chunks seen loaded on the server side, maintained by the chunk load and unload handlers and
     * read by pollRedstoneComponents.
     */
    private static final Set<DimChunkPos> LOADED_CHUNKS = ConcurrentHashMap.newKeySet();
    /**
     * World for each chunk in LOADED_CHUNKS, so polling can read block states there.
     */
    private static final Map<DimChunkPos, class_3218> LOADED_CHUNK_WORLDS = new ConcurrentHashMap<>();

    /**
     * Last state seen for each template spot in each loaded chunk, keyed by a string that combines
     * both. It is used to notice changes made by redstone rather than by players.
     */
    private static final Map<String, class_2680> REDSTONE_LAST_STATE = new ConcurrentHashMap<>();
    /**
     * Redstone polling budget per tick: 5 ms.
     */
    private static final long MAX_NANO_TIME_REDSTONE = 5_000_000L;

    // Set while the mod itself changes the world, so its own changes are not mirrored again
    private static final ThreadLocal<Boolean> IS_MIRRORING = ThreadLocal.withInitial(() -> false);

    /**
     * Fan-out radius in chunks. One change targets (2*32+1)^2 - 1 = 4224 chunks, because the
     * source chunk itself is skipped.
     */
    private static final int RADIUS = 32;
    /**
     * Flag value passed with every block write the mod performs.
     */
    private static final int FAST_FLAG = 19;

    /**
     * Per-tick budgets: 25 ms for block writes and 3 ms each for entity and TNT spawns, checked
     * before each step.
     */
    private static final long MAX_NANO_TIME_BLOCKS = 25_000_000L;
    private static final long MAX_NANO_TIME_ENTITIES = 3_000_000L;
    private static final long MAX_NANO_TIME_TNT = 3_000_000L;

    /**
     * Copies get an extra fuse delay drawn from 0..39 ticks.
     */
    private static final int FUSE_SPREAD_TICKS = 40;
    private static final Random RANDOM = new Random();

    /**
     * Extra ticks added to the suppression window beyond the longest possible copy fuse.
     */
    private static final int TNT_SUPPRESS_MARGIN_TICKS = 40;

    /**
     * Per dimension, the tick until which newly loaded TNT is not mirrored, so exploding copies
     * and what they set off do not start new fan-outs.
     */
    private static final Map<String, Long> TNT_SUPPRESS_UNTIL_TICK = new ConcurrentHashMap<>();
    /**
     * Incremented at the end of every server tick and reset to 0 by clearData. It is only compared
     * with TNT_SUPPRESS_UNTIL_TICK.
     */
    private static volatile long currentTick = 0;

    /**
     * Chunk-local spots where TNT was already mirrored. A spot in this set is never mirrored again
     * in this run, and processBlockChange also ignores block edits there.
     */
    private static final Set<LocalPos> DETONATED_TNT_POSITIONS = ConcurrentHashMap.newKeySet();

    /**
     * Registers every handler. Nothing is mirrored until these events fire.
     */
    @Override
    public void onInitialize() {
        // Clearing on both start, before the first chunks load, and stop keeps queues, tickets and
        // world references from carrying over between server runs.
        ServerLifecycleEvents.SERVER_STARTING.register(server -> clearData());
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> clearData());

        // Runs in a fixed order each tick: block writes, entity spawns, TNT spawns, sign watches,
        // then redstone polling. Each phase has its own budget, except the sign loop, which has
        // none.
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // Counted before the early return so the suppression window keeps advancing on idle
            // ticks.
            currentTick++;

            // Once CHUNK_TEMPLATE holds anything, this never returns early again, so redstone
            // polling runs every tick from then on.
            if (CHUNK_ORDER.isEmpty() && ENTITY_TASK_QUEUE.isEmpty() && TNT_TASK_QUEUE.isEmpty() && SIGN_WATCH_LIST.isEmpty() && CHUNK_TEMPLATE.isEmpty()) return;

            // Reset in finally so an exception in any phase cannot leave the event handlers
            // switched off.
            IS_MIRRORING.set(true);
            try {
                long blocksStart = System.nanoTime();
                // The outer loop works on the chunk at the head of CHUNK_ORDER. A chunk left
                // unfinished when the budget ends stays at the head for the next tick.
                while (!CHUNK_ORDER.isEmpty() && (System.nanoTime() - blocksStart) < MAX_NANO_TIME_BLOCKS) {
                    DimChunkPos key = CHUNK_ORDER.peek();
                    Queue<BlockTask> chunkTasks = PENDING_BLOCKS_BY_CHUNK.get(key);

                    // Covers keys whose queue was dropped by the unload handler. All bookkeeping
                    // for the chunk goes away, along with its ticket.
                    if (chunkTasks == null || chunkTasks.isEmpty()) {
                        CHUNK_ORDER.poll();
                        PENDING_BLOCKS_BY_CHUNK.remove(key);
                        QUEUED_CHUNK_KEYS.remove(key);
                        releaseChunkTicket(key);
                        continue;
                    }

                    // Chunk not loaded yet: move it to the back of the queue
                    BlockTask firstTask = chunkTasks.peek();
                    // A null result means the chunk is not loaded yet, and its ticket should load
                    // it. If no queued chunk is loaded, the loop keeps rotating keys until the 25
                    // ms budget runs out.
                    if (firstTask.world().method_14178().method_21730(key.cx(), key.cz()) == null) {
                        CHUNK_ORDER.poll();
                        CHUNK_ORDER.add(key);
                        continue;
                    }

                    // Shares blocksStart with the outer loop, so one chunk may be only partly
                    // written in a tick. The rest of its tasks stay queued.
                    while (!chunkTasks.isEmpty() && (System.nanoTime() - blocksStart) < MAX_NANO_TIME_BLOCKS) {
                        BlockTask task = chunkTasks.poll();
                        if (task != null) {
                            task.world().method_8652(task.pos(), task.state(), FAST_FLAG);
                            // Block entity data is loaded only after the state is set, because the
                            // block entity exists only once the block is in place. The result is
                            // marked changed and its position is reported to the chunk manager.
                            if (task.blockEntityNbt() != null) {
                                class_2586 mirrorBlockEntity = task.world().method_8321(task.pos());
                                if (mirrorBlockEntity != null) {
                                    mirrorBlockEntity.method_11014(task.blockEntityNbt());
                                    mirrorBlockEntity.method_5431();
                                    task.world().method_14178().method_14128(task.pos());
                                }
                            }
                        }
                    }

                    // The ticket is released only when the chunk's queue is empty, so a partly
                    // written chunk stays held across ticks.
                    if (chunkTasks.isEmpty()) {
                        CHUNK_ORDER.poll();
                        PENDING_BLOCKS_BY_CHUNK.remove(key);
                        QUEUED_CHUNK_KEYS.remove(key);
                        releaseChunkTicket(key);
                    }
                }

                // Copies are placed at the target chunk's origin plus the source offset. For
                // example, cx 3 and localX 5.5 give x = 48 + 5.5 = 53.5.
                long entitiesStart = System.nanoTime();
                while (!ENTITY_TASK_QUEUE.isEmpty() && (System.nanoTime() - entitiesStart) < MAX_NANO_TIME_ENTITIES) {
                    EntityTask task = ENTITY_TASK_QUEUE.poll();
                    if (task == null) continue;
                    // A task whose chunk is not loaded is discarded, not requeued.
                    if (!task.world().method_14178().method_12123(task.cx(), task.cz())) continue;

                    class_1297 duplicate = task.type().method_5883(task.world());
                    if (duplicate != null) {
                        duplicate.method_5808(
                                (task.cx() << 4) + task.localX(),
                                task.y(),
                                (task.cz() << 4) + task.localZ(),
                                task.yaw(),
                                task.pitch()
                        );
                        // The tag makes the entity-load handler skip this copy, in addition to the
                        // IS_MIRRORING check.
                        duplicate.method_5780("mirrored");
                        task.world().method_8649(duplicate);
                    }
                }

                // TNT copies use the same offset rule as entities. The block cell is computed by
                // casting each coordinate to int.
                long tntStart = System.nanoTime();
                while (!TNT_TASK_QUEUE.isEmpty() && (System.nanoTime() - tntStart) < MAX_NANO_TIME_TNT) {
                    TntTask task = TNT_TASK_QUEUE.poll();
                    if (task == null) continue;
                    if (!task.world().method_14178().method_12123(task.cx(), task.cz())) continue;

                    class_2338 blockPos = new class_2338(
                            (task.cx() << 4) + (int) task.localX(),
                            (int) task.y(),
                            (task.cz() << 4) + (int) task.localZ()
                    );

                    // Only a TNT block at the copy's cell is cleared. Any other
                    // block is left in place.
                    if (task.world().method_8320(blockPos).method_26204() == class_2246.field_10375) {
                        task.world().method_8652(blockPos, class_2246.field_10124.method_9564(), FAST_FLAG);
                    }

                    // Copy fuse example: a source fuse of 80 with extraDelay 17 gives 97 ticks.
                    class_1297 duplicate = class_1299.field_6063.method_5883(task.world());
                    if (duplicate instanceof class_1541 tnt) {
                        tnt.method_5808(
                                (task.cx() << 4) + task.localX(),
                                task.y(),
                                (task.cz() << 4) + task.localZ(),
                                0.0f,
                                0.0f
                        );
                        tnt.method_6967(task.fuse() + task.extraDelay());
                        tnt.method_5780("mirrored");
                        task.world().method_8649(tnt);
                    }
                }

                // The countdown runs on every tick, even while the sign's chunk is unloaded. A
                // watch therefore lasts at most SIGN_WATCH_TICKS ticks, and on its last tick the
                // text is still compared before it is removed.
                if (!SIGN_WATCH_LIST.isEmpty()) {
                    Iterator<Map.Entry<String, SignWatch>> it = SIGN_WATCH_LIST.entrySet().iterator();
                    while (it.hasNext()) {
                        SignWatch watch = it.next().getValue();
                        watch.ticksLeft--;

                        // Block coordinates shifted right by 4 give chunk coordinates, rounding
                        // toward negative infinity. For example, x = -1 gives chunk -1.
                        if (watch.world.method_14178().method_12123(watch.pos.method_10263() >> 4, watch.pos.method_10260() >> 4)) {
                            class_2586 watchedEntity = watch.world.method_8321(watch.pos);
                            // The watch ends as soon as the position no longer holds a sign
                            // block entity.
                            if (!(watchedEntity instanceof class_2625)) {
                                it.remove();
                                continue;
                            }

                            class_2487 currentNbt = watchedEntity.method_38244();
                            // Text is mirrored only when the sign data differs from the last copy
                            // taken, so an unchanged sign causes no fan-out.
                            if (!currentNbt.equals(watch.lastNbt)) {
                                watch.lastNbt = currentNbt;
                                mirrorSignText(watch.world, watch.pos, currentNbt);
                            }
                        }

                        if (watch.ticksLeft <= 0) {
                            it.remove();
                        }
                    }
                }

                // Runs while IS_MIRRORING is still set, so its writes, like every other phase's,
                // do not trigger the block event handlers.
                pollRedstoneComponents();
            } finally {
                IS_MIRRORING.set(false);
            }
        });

        // Both subcommands map a name to the same spot with the same formula, so tp reaches the
        // spot create prepared.
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            dispatcher.register(class_2170.method_9247("voidworld")
                    .then(class_2170.method_9247("create")
                            .then(class_2170.method_9244("name", StringArgumentType.word())
                                    .executes(context -> {
                                        String name = StringArgumentType.getString(context, "name");
                                        class_2168 source = context.getSource();
                                        class_3222 player = source.method_44023();
                                        // Returns 0 when the command does not come from a player,
                                        // for example from the console.
                                        if (player == null) return 0;

                                        // Each name maps to its own far-apart spot in the void dimension
                                        int hash = Math.abs(name.hashCode()) % 290;
                                        // For example, a remainder of 3 gives a target of (300000,
                                        // 64, 0), with the support block at y 63 and the player at
                                        // (300000.5, 64, 300000... no, 0.5).
                                        class_2338 targetPos = new class_2338(hash * 100000, 64, 0);

                                        // The dimension is looked up by the identifier
                                        // mirrormod:void. A null world means it is not registered
                                        // on this server.
                                        class_3218 voidDim = source.method_9211().method_3847(class_5321.method_29179(class_7924.field_41223, new class_2960("mirrormod", "void")));
                                        if (voidDim != null) {
                                            // A single block is placed just below the target so
                                            // the player has something to land on, then the player
                                            // is teleported with their current yaw and pitch.
                                            voidDim.method_8501(targetPos.method_10074(), class_2246.field_10340.method_9564());
                                            player.method_14251(voidDim, targetPos.method_10263() + 0.5, targetPos.method_10264(), targetPos.method_10260() + 0.5, player.method_36454(), player.method_36455());
                                            source.method_9226(() -> class_2561.method_43470("§aОтдельный мир '" + name + "' успешно создан!"), false);
                                        } else {
                                            source.method_9226(() -> class_2561.method_43470("§cОшибка: Измерение пустоты не загружено!"), false);
                                        }
                                        // Returns 1 even when the dimension is missing. The
                                        // failure is only reported in chat.
                                        return 1;
                                    })
                            )
                    )
                    .then(class_2170.method_9247("tp")
                            .then(class_2170.method_9244("name", StringArgumentType.word())
                                    .executes(context -> {
                                        String name = StringArgumentType.getString(context, "name");
                                        class_2168 source = context.getSource();
                                        class_3222 player = source.method_44023();
                                        if (player == null) return 0;

                                        // Must stay identical to the formula in create, or tp will
                                        // no longer land on the placed block.
                                        int hash = Math.abs(name.hashCode()) % 290;
                                        class_2338 targetPos = new class_2338(hash * 100000, 64, 0);

                                        class_3218 voidDim = source.method_9211().method_3847(class_5321.method_29179(class_7924.field_41223, new class_2960("mirrormod", "void")));
                                        if (voidDim != null) {
                                            // Unlike create, no block is placed here, so tp relies
                                            // on create having run for that name before.
                                            player.method_14251(voidDim, targetPos.method_10263() + 0.5, targetPos.method_10264(), targetPos.method_10260() + 0.5, player.method_36454(), player.method_36455());
                                            source.method_9226(() -> class_2561.method_43470("§eТелепортация в мир '" + name + "'..."), false);
                                        } else {
                                            source.method_9226(() -> class_2561.method_43470("§cОшибка: Измерение пустоты не найдено!"), false);
                                        }
                                        return 1;
                                    })
                            )
                    )
            );
        });

        // Records every server-side chunk load, then queues the whole template for that chunk,
        // whatever its distance from where the changes were made.
        ServerChunkEvents.CHUNK_LOAD.register((world, chunk) -> {
            if (world.method_8608()) return;

            class_1923 chunkPos = chunk.method_12004();
            String currentDimension = world.method_27983().method_29177().toString();

            // Added before the template check so redstone polling knows about chunks that loaded
            // while the template was still empty.
            DimChunkPos dimChunkKey = new DimChunkPos(currentDimension, chunkPos.field_9181, chunkPos.field_9180);
            LOADED_CHUNKS.add(dimChunkKey);
            LOADED_CHUNK_WORLDS.put(dimChunkKey, world);

            if (CHUNK_TEMPLATE.isEmpty()) return;

            // Apply the recorded template to the freshly loaded chunk
            for (Map.Entry<LocalPos, class_2680> entry : CHUNK_TEMPLATE.entrySet()) {
                LocalPos local = entry.getKey();

                // Template entries from other dimensions are skipped. Each entry is keyed by its
                // own dimension string.
                if (!local.dimension().equals(currentDimension)) continue;

                // For example, chunk (2, -1) with local (4, 70, 9) gives world position (32 + 4,
                // 70, -16 + 9) = (36, 70, -7).
                class_2338 worldPos = new class_2338(
                        (chunkPos.field_9181 << 4) + local.x(),
                        local.y(),
                        (chunkPos.field_9180 << 4) + local.z()
                );

                class_2487 signTemplateNbt = CHUNK_TEMPLATE_NBT.get(local);
                // Queued rather than written here, so the writes happen in the tick handler with
                // IS_MIRRORING set. The first task for this chunk also takes a ticket.
                enqueueBlockTask(dimChunkKey, new BlockTask(world, worldPos, entry.getValue(), signTemplateNbt));
            }
        });

        // Drops the pending writes for the chunk and releases its ticket. The key may still sit in
        // CHUNK_ORDER, and the tick loop removes it when it finds no queue.
        ServerChunkEvents.CHUNK_UNLOAD.register((world, chunk) -> {
            if (world.method_8608()) return;

            String dimension = world.method_27983().method_29177().toString();
            DimChunkPos key = new DimChunkPos(dimension, chunk.method_12004().field_9181, chunk.method_12004().field_9180);
            LOADED_CHUNKS.remove(key);
            LOADED_CHUNK_WORLDS.remove(key);
            PENDING_BLOCKS_BY_CHUNK.remove(key);
            QUEUED_CHUNK_KEYS.remove(key);
            releaseChunkTicket(key);
        });

        // Records the broken block and its six neighbours before the break, so indirect changes
        // such as blocks that pop off with it are mirrored too.
        PlayerBlockBreakEvents.BEFORE.register((world, player, pos, state, blockEntity) -> {
            if (world.method_8608() || IS_MIRRORING.get()) return true;

            class_3218 serverWorld = (class_3218) world;

            Map<class_2338, class_2680> oldStates = new HashMap<>();
            oldStates.put(pos, state);
            for (class_2350 direction : class_2350.values()) {
                class_2338 neighborPos = pos.method_10093(direction);
                oldStates.put(neighborPos, serverWorld.method_8320(neighborPos));
            }

            // Compare after the break has been applied and mirror whatever changed
            serverWorld.method_8503().execute(() -> {
                for (Map.Entry<class_2338, class_2680> entry : oldStates.entrySet()) {
                    class_2338 checkPos = entry.getKey();
                    class_2680 oldState = entry.getValue();
                    class_2680 actualState = serverWorld.method_8320(checkPos);

                    if (oldState != actualState) {
                        processBlockChange(serverWorld, checkPos, actualState);
                    }
                }
            });

            // Always returns true, so this handler never cancels a break.
            return true;
        });

        UseBlockCallback.EVENT.register((player, world, hand, hitResult) -> {
            // Only the main hand is handled, so one click is not processed twice.
            if (world.method_8608() || IS_MIRRORING.get() || hand != class_1268.field_5808) return class_1269.field_5811;

            class_1799 stack = player.method_5998(hand);
            class_2338 clickedPos = hitResult.method_17777();
            class_2350 side = hitResult.method_17780();
            class_3218 serverWorld = (class_3218) world;

            class_2680 clickedState = serverWorld.method_8320(clickedPos);
            class_1792 item = stack.method_7909();

            // By default the watched spot is the neighbour on the clicked face, where a placed
            // item would end up.
            class_2338 finalPos = clickedPos.method_10093(side);

            // For clicked states that pass either check, and for class_1752 items, the change
            // happens at the clicked block itself, so that block is watched instead.
            if (clickedState.method_51176() || clickedState.method_45474() || item instanceof class_1752) {
                finalPos = clickedPos;
            }

            // Only these item classes, or a click on one of the two listed blocks, trigger a
            // snapshot. Other right-clicks are not mirrored.
            boolean isModifier = item instanceof class_1747 || item instanceof class_1755 || item instanceof class_1794 || item instanceof class_1821 || item instanceof class_1752;
            boolean isRedstoneInteractable = clickedState.method_26204() == class_2246.field_10450 || clickedState.method_26204() == class_2246.field_10377;

            if (isModifier || isRedstoneInteractable) {
                // Clicking one of the two listed blocks changes that block itself, so the clicked
                // position is watched whatever face was hit.
                final class_2338 posToWatch = isRedstoneInteractable ? clickedPos : finalPos;

                Map<class_2338, class_2680> oldStates = new HashMap<>();

                oldStates.put(posToWatch, serverWorld.method_8320(posToWatch));

                for (class_2350 direction : class_2350.values()) {
                    class_2338 neighborPos = posToWatch.method_10093(direction);
                    oldStates.put(neighborPos, serverWorld.method_8320(neighborPos));
                }

                // Runs after the use has been applied, like the break handler. A sign that has
                // just appeared at the watched spot gets a watch, so text typed into it is
                // mirrored.
                serverWorld.method_8503().execute(() -> {
                    for (Map.Entry<class_2338, class_2680> entry : oldStates.entrySet()) {
                        class_2338 checkPos = entry.getKey();
                        class_2680 oldState = entry.getValue();
                        class_2680 actualState = serverWorld.method_8320(checkPos);

                        if (oldState != actualState) {
                            processBlockChange(serverWorld, checkPos, actualState);
                        }
                    }

                    class_2680 mainActualState = serverWorld.method_8320(posToWatch);
                    if (mainActualState.method_26204() instanceof class_2478) {
                        watchSign(serverWorld, posToWatch);
                    }
                });
            }

            // Clicking an existing sign without a modifier item starts a watch at
            // once.
            if (!isModifier && clickedState.method_26204() instanceof class_2478) {
                watchSign(serverWorld, clickedPos);
            }

            // Returns the same result on every path, so the mod never replaces the normal outcome
            // of the click.
            return class_1269.field_5811;
        });

        // Handles two kinds of newly loaded entities, TNT and mobs near a spawner. The mirrored
        // tag and IS_MIRRORING keep copies from being handled again.
        ServerEntityEvents.ENTITY_LOAD.register((entity, world) -> {
            if (world.method_8608() || IS_MIRRORING.get()) return;

            if (entity.method_5752().contains("mirrored")) return;

            // The source TNT is tagged first, so loading it again later does not repeat the
            // fan-out.
            if (entity instanceof class_1541 tnt) {
                entity.method_5780("mirrored");

                String currentDimension = world.method_27983().method_29177().toString();

                class_2338 entityBlockPos = entity.method_24515();
                // floorMod keeps the local coordinate in 0..15 for negative positions. For
                // example, x = -3 gives 13, which matches chunk -1, where -16 + 13 = -3.
                int templateLocalX = Math.floorMod(entityBlockPos.method_10263(), 16);
                int templateLocalY = entityBlockPos.method_10264();
                int templateLocalZ = Math.floorMod(entityBlockPos.method_10260(), 16);

                LocalPos templateKey = new LocalPos(currentDimension, templateLocalX, templateLocalY, templateLocalZ);

                // Each chunk-local spot is mirrored once per server run. Later TNT at the same
                // spot in any chunk of the dimension is ignored.
                if (DETONATED_TNT_POSITIONS.contains(templateKey)) return;

                // Ignore TNT spawned while a mirrored detonation is still in progress
                Long suppressUntil = TNT_SUPPRESS_UNTIL_TICK.get(currentDimension);
                if (suppressUntil != null && currentTick < suppressUntil) return;

                // Recorded before the suppression check only passes, so TNT that was suppressed
                // does not claim the spot.
                DETONATED_TNT_POSITIONS.add(templateKey);

                // Chunks loaded later get air at this spot from the template.
                CHUNK_TEMPLATE.put(templateKey, class_2246.field_10124.method_9564());

                int fuse = tnt.method_6969();
                // The offset from the chunk origin keeps the fraction. For example, x = -20.3 in
                // chunk -2 (origin -32) gives 11.7.
                double localX = entity.method_23317() - (entity.method_31476().field_9181 << 4);
                double localZ = entity.method_23321() - (entity.method_31476().field_9180 << 4);
                double y = entity.method_23318();
                int centerChunkX = entity.method_31476().field_9181;
                int centerChunkZ = entity.method_31476().field_9180;

                // Example: at tick 1000 with fuse 80, suppression lasts until tick 1000 + 80 + 40
                // + 40 = 1160. That covers the longest copy fuse of fuse + 39 plus the margin.
                TNT_SUPPRESS_UNTIL_TICK.put(currentDimension, currentTick + fuse + FUSE_SPREAD_TICKS + TNT_SUPPRESS_MARGIN_TICKS);

                // Queues 4224 copies whatever their chunks' load state. Copies whose chunks are
                // unloaded when polled are dropped.
                for (int cx = centerChunkX - RADIUS; cx <= centerChunkX + RADIUS; cx++) {
                    for (int cz = centerChunkZ - RADIUS; cz <= centerChunkZ + RADIUS; cz++) {
                        if (cx == centerChunkX && cz == centerChunkZ) continue;

                        int extraDelay = RANDOM.nextInt(FUSE_SPREAD_TICKS);
                        TNT_TASK_QUEUE.add(new TntTask(world, cx, cz, localX, y, localZ, fuse, extraDelay));
                    }
                }
            } else if (entity instanceof class_1308 && !(entity instanceof class_1657)) {
                class_2338 entityPos = entity.method_24515();
                boolean comesFromSpawner = false;

                // Scans an 11 x 7 x 11 box (847 positions) for a spawner block entity. Only
                // mobs near one are mirrored.
                for (class_2338 checkPos : class_2338.method_10097(entityPos.method_10069(-5, -3, -5), entityPos.method_10069(5, 3, 5))) {
                    if (world.method_8321(checkPos) instanceof class_2636) {
                        comesFromSpawner = true;
                        break;
                    }
                }

                // The source mob is tagged so it is not fanned out again if it loads a second
                // time.
                if (comesFromSpawner) {
                    entity.method_5780("mirrored");

                    double localX = entity.method_23317() - (entity.method_31476().field_9181 << 4);
                    double localZ = entity.method_23321() - (entity.method_31476().field_9180 << 4);
                    double y = entity.method_23318();
                    float yaw = entity.method_36454();
                    float pitch = entity.method_36455();

                    int centerChunkX = entity.method_31476().field_9181;
                    int centerChunkZ = entity.method_31476().field_9180;

                    for (int cx = centerChunkX - RADIUS; cx <= centerChunkX + RADIUS; cx++) {
                        for (int cz = centerChunkZ - RADIUS; cz <= centerChunkZ + RADIUS; cz++) {
                            if (cx == centerChunkX && cz == centerChunkZ) continue;

                            // Each copy is spawned with the source's type, position offset, yaw
                            // and pitch. Other entity data is not carried over.
                            ENTITY_TASK_QUEUE.add(new EntityTask(world, cx, cz, localX, y, localZ, yaw, pitch, entity.method_5864()));
                        }
                    }
                }
            }
        });
    }

    /**
     * Tickets are released before the maps are cleared, because TICKETED_CHUNKS holds the only
     * record of which chunks still carry one. The IS_MIRRORING reset affects only the calling
     * thread.
     */
    private static void clearData() {
        for (Map.Entry<DimChunkPos, class_3218> entry : TICKETED_CHUNKS.entrySet()) {
            class_1923 pos = new class_1923(entry.getKey().cx(), entry.getKey().cz());
            entry.getValue().method_14178().method_17300(MIRROR_TICKET, pos, TICKET_RADIUS, pos);
        }
        TICKETED_CHUNKS.clear();
        CHUNK_TEMPLATE.clear();
        CHUNK_TEMPLATE_NBT.clear();
        PENDING_BLOCKS_BY_CHUNK.clear();
        CHUNK_ORDER.clear();
        QUEUED_CHUNK_KEYS.clear();
        ENTITY_TASK_QUEUE.clear();
        TNT_TASK_QUEUE.clear();
        TNT_SUPPRESS_UNTIL_TICK.clear();
        DETONATED_TNT_POSITIONS.clear();
        SIGN_WATCH_LIST.clear();
        LOADED_CHUNKS.clear();
        LOADED_CHUNK_WORLDS.clear();
        REDSTONE_LAST_STATE.clear();
        currentTick = 0;
        IS_MIRRORING.set(false);
    }

    /**
     * Starts a watch from the sign's current data, so only later edits count as changes. An empty
     * compound stands in when no block entity is present.
     */
    private static void watchSign(class_3218 world, class_2338 pos) {
        String dimension = world.method_27983().method_29177().toString();
        String key = dimension + "@" + pos.method_10063();
        class_2586 blockEntity = world.method_8321(pos);
        class_2487 initialNbt = blockEntity != null ? blockEntity.method_38244() : new class_2487();
        SIGN_WATCH_LIST.put(key, new SignWatch(world, pos, initialNbt, SIGN_WATCH_TICKS));
    }

    /**
     * Fans new sign text out to loaded chunks within RADIUS at the same chunk-local spot, and
     * stores it for chunks that load later.
     */
    private static void mirrorSignText(class_3218 world, class_2338 pos, class_2487 nbt) {
        int localX = Math.floorMod(pos.method_10263(), 16);
        int localZ = Math.floorMod(pos.method_10260(), 16);
        int y = pos.method_10264();

        String dimension = world.method_27983().method_29177().toString();

        LocalPos templateKey = new LocalPos(dimension, localX, y, localZ);
        // Stored for chunks loaded later. Chunks loaded now are written directly below, or, where
        // their sign copy still waits in the block queue, get the text queued behind it.
        CHUNK_TEMPLATE_NBT.put(templateKey, nbt);
        // Read only to decide whether a queued copy at this spot is a sign that can take the text.
        class_2680 templateState = CHUNK_TEMPLATE.get(templateKey);

        int centerChunkX = pos.method_10263() >> 4;
        int centerChunkZ = pos.method_10260() >> 4;

        for (int cx = centerChunkX - RADIUS; cx <= centerChunkX + RADIUS; cx++) {
            for (int cz = centerChunkZ - RADIUS; cz <= centerChunkZ + RADIUS; cz++) {
                if (cx == centerChunkX && cz == centerChunkZ) continue;

                // Only loaded chunks that have a sign block entity at the spot, or a queued
                // sign copy, receive the text.
                if (world.method_14178().method_12123(cx, cz)) {
                    class_2338 mirrorPos = new class_2338((cx << 4) + localX, y, (cz << 4) + localZ);
                    class_2586 mirrorBlockEntity = world.method_8321(mirrorPos);

                    // Text is written directly when the copy already has a sign block entity.
                    if (mirrorBlockEntity instanceof class_2625) {
                        mirrorBlockEntity.method_11014(nbt);
                        mirrorBlockEntity.method_5431();
                        world.method_14178().method_14128(mirrorPos);
                    } else if (templateState != null && templateState.method_26204() instanceof class_2478
                            && QUEUED_CHUNK_KEYS.contains(new DimChunkPos(dimension, cx, cz))) {
                        enqueueBlockTask(new DimChunkPos(dimension, cx, cz), new BlockTask(world, mirrorPos, templateState, nbt));
                    }
                }
            }
        }
    }

    /**
     * Adds a task to its chunk's queue. Only the first task for a chunk puts the key in
     * CHUNK_ORDER and takes a ticket. Later tasks share both until the tick loop drains the chunk.
     */
    private static void enqueueBlockTask(DimChunkPos key, BlockTask task) {
        PENDING_BLOCKS_BY_CHUNK.computeIfAbsent(key, k -> new ConcurrentLinkedQueue<>()).add(task);
        if (QUEUED_CHUNK_KEYS.add(key)) {
            CHUNK_ORDER.add(key);
            acquireChunkTicket(key, task.world());
        }
    }

    /**
     * Holds the chunk loaded until releaseChunkTicket is called for the same key, and records the
     * world for that release.
     */
    private static void acquireChunkTicket(DimChunkPos key, class_3218 world) {
        class_1923 pos = new class_1923(key.cx(), key.cz());
        world.method_14178().method_17297(MIRROR_TICKET, pos, TICKET_RADIUS, pos);
        TICKETED_CHUNKS.put(key, world);
    }

    /**
     * Does nothing for keys without a ticket, so calling it twice for one key or for an untracked
     * key is harmless.
     */
    private static void releaseChunkTicket(DimChunkPos key) {
        class_3218 world = TICKETED_CHUNKS.remove(key);
        if (world != null) {
            class_1923 pos = new class_1923(key.cx(), key.cz());
            world.method_14178().method_17300(MIRROR_TICKET, pos, TICKET_RADIUS, pos);
        }
    }

    /**
     * Records the new state in the template and queues it for every chunk within RADIUS, loaded or
     * not. Each of those chunks may then get a ticket, and with it be loaded.
     */
    private static void processBlockChange(class_3218 world, class_2338 pos, class_2680 newState) {
        int localX = Math.floorMod(pos.method_10263(), 16);
        int localZ = Math.floorMod(pos.method_10260(), 16);
        int y = pos.method_10264();

        String dimension = world.method_27983().method_29177().toString();

        LocalPos localPosKey = new LocalPos(dimension, localX, y, localZ);

        // Spots where TNT was mirrored are excluded, so the air placed there is not overwritten by
        // later edits.
        if (DETONATED_TNT_POSITIONS.contains(localPosKey)) return;

        CHUNK_TEMPLATE.put(localPosKey, newState);
        // Sign text stays only while the spot still holds a sign.
        if (!(newState.method_26204() instanceof class_2478)) CHUNK_TEMPLATE_NBT.remove(localPosKey);

        int centerChunkX = pos.method_10263() >> 4;
        int centerChunkZ = pos.method_10260() >> 4;

        for (int cx = centerChunkX - RADIUS; cx <= centerChunkX + RADIUS; cx++) {
            for (int cz = centerChunkZ - RADIUS; cz <= centerChunkZ + RADIUS; cz++) {
                if (cx == centerChunkX && cz == centerChunkZ) continue;

                class_2338 mirrorPos = new class_2338((cx << 4) + localX, y, (cz << 4) + localZ);
                // Block entity data is not copied here. Only sign text reaches copies, through
                // mirrorSignText.
                enqueueBlockTask(new DimChunkPos(dimension, cx, cz), new BlockTask(world, mirrorPos, newState, null));
            }
        }
    }

    /**
     * Five blocks count as redstone parts for polling. The first two are the ones whose changes
     * also trigger syncPistonHead.
     */
    private static boolean isWatchedRedstoneBlock(class_2248 block) {
        return block == class_2246.field_10560
                || block == class_2246.field_10615
                || block == class_2246.field_10282
                || block == class_2246.field_10377
                || block == class_2246.field_10450;
    }

    /**
     * Finds redstone-driven changes that raise no player event by comparing each loaded copy of a
     * templated redstone spot with the state seen last time.
     */
    private static void pollRedstoneComponents() {
        if (CHUNK_TEMPLATE.isEmpty() || LOADED_CHUNKS.isEmpty()) return;

        long start = System.nanoTime();

        for (Map.Entry<LocalPos, class_2680> templateEntry : CHUNK_TEMPLATE.entrySet()) {
            // The budget is checked only between template entries, so the inner loop over every
            // loaded chunk always finishes for the current entry.
            if ((System.nanoTime() - start) >= MAX_NANO_TIME_REDSTONE) return;

            LocalPos local = templateEntry.getKey();
            if (!isWatchedRedstoneBlock(templateEntry.getValue().method_26204())) continue;

            for (DimChunkPos chunkKey : LOADED_CHUNKS) {
                if (!chunkKey.dimension().equals(local.dimension())) continue;

                class_3218 world = LOADED_CHUNK_WORLDS.get(chunkKey);
                if (world == null) continue;

                class_2338 worldPos = new class_2338(
                        (chunkKey.cx() << 4) + local.x(),
                        local.y(),
                        (chunkKey.cz() << 4) + local.z()
                );

                class_2680 actualState = world.method_8320(worldPos);
                if (!isWatchedRedstoneBlock(actualState.method_26204())) continue;

                // For example, local (3, 64, 7) in minecraft:overworld, seen in chunk (5, -2),
                // gives the key minecraft:overworld@3,64,7@5,-2.
                String watchKey = local.dimension() + "@" + local.x() + "," + local.y() + "," + local.z() + "@" + chunkKey.cx() + "," + chunkKey.cz();
                class_2680 lastState = REDSTONE_LAST_STATE.get(watchKey);

                // First sighting only records the state
                if (lastState == null) {
                    REDSTONE_LAST_STATE.put(watchKey, actualState);
                    continue;
                }

                // A change seen in any copy updates the template and is fanned out around the
                // chunk where it was seen, not around the original source.
                if (!lastState.equals(actualState)) {
                    REDSTONE_LAST_STATE.put(watchKey, actualState);
                    // A copy that now matches the template is the mod's own write, not a new change.
                    if (actualState.equals(CHUNK_TEMPLATE.get(local))) continue;
                    CHUNK_TEMPLATE.put(local, actualState);

                    enqueueChunkUpdates(world, chunkKey.cx(), chunkKey.cz(), local.x(), local.y(), local.z(), actualState);

                    if (actualState.method_26204() == class_2246.field_10560 || actualState.method_26204() == class_2246.field_10615) {
                        // The piston body state alone leaves the head spot stale, so the head is
                        // templated and queued as well.
                        syncPistonHead(world, chunkKey, worldPos, actualState);
                    }
                }
            }
        }
    }

    /**
     * Returns early unless the state has both properties it reads. When the boolean property is
     * set, a head state matching the body's facing and kind is built. Otherwise the current block
     * at the head spot is copied.
     */
    private static void syncPistonHead(class_3218 world, DimChunkPos bodyChunkKey, class_2338 bodyPos, class_2680 bodyState) {
        if (!bodyState.method_28498(class_2741.field_12525) || !bodyState.method_28498(class_2741.field_12552)) return;

        class_2350 facing = bodyState.method_11654(class_2741.field_12525);
        class_2338 headPos = bodyPos.method_10093(facing);

        class_2680 headActualState;
        if (bodyState.method_11654(class_2741.field_12552)) {
            class_2764 type = bodyState.method_26204() == class_2246.field_10615 ? class_2764.field_12634 : class_2764.field_12637;
            headActualState = class_2246.field_10379.method_9564()
                    .method_11657(class_2741.field_12525, facing)
                    .method_11657(class_2741.field_12492, type);
        } else {
            headActualState = world.method_8320(headPos);
        }

        // The head can lie in another chunk than the body. For example, a body at x 15 with the
        // head one block further along x puts the head at x 16, which is local 0 in chunk 1.
        int headLocalX = Math.floorMod(headPos.method_10263(), 16);
        int headLocalZ = Math.floorMod(headPos.method_10260(), 16);
        int headChunkX = headPos.method_10263() >> 4;
        int headChunkZ = headPos.method_10260() >> 4;

        LocalPos headLocal = new LocalPos(bodyChunkKey.dimension(), headLocalX, headPos.method_10264(), headLocalZ);
        CHUNK_TEMPLATE.put(headLocal, headActualState);

        enqueueChunkUpdates(world, headChunkX, headChunkZ, headLocalX, headPos.method_10264(), headLocalZ, headActualState);

        String headWatchKey = bodyChunkKey.dimension() + "@" + headLocalX + "," + headPos.method_10264() + "," + headLocalZ +
                "@" + headChunkX + "," + headChunkZ;
        // Recording the head state under its watch key stops the next poll from taking this write
        // as a new change.
        REDSTONE_LAST_STATE.put(headWatchKey, headActualState);
    }

    /**
     * Unlike processBlockChange, this queues writes only for chunks that are loaded when it is
     * called, so it takes no tickets on unloaded chunks.
     */
    private static void enqueueChunkUpdates(class_3218 world, int centerChunkX, int centerChunkZ, int localX, int y, int localZ, class_2680 state) {
        String dimension = world.method_27983().method_29177().toString();
        for (int cx = centerChunkX - RADIUS; cx <= centerChunkX + RADIUS; cx++) {
            for (int cz = centerChunkZ - RADIUS; cz <= centerChunkZ + RADIUS; cz++) {
                if (cx == centerChunkX && cz == centerChunkZ) continue;

                class_2818 chunk = world.method_14178().method_21730(cx, cz);
                if (chunk != null) {
                    class_2338 mirrorPos = new class_2338((cx << 4) + localX, y, (cz << 4) + localZ);
                    enqueueBlockTask(new DimChunkPos(dimension, cx, cz), new BlockTask(world, mirrorPos, state, null));
                }
            }
        }
    }
}
