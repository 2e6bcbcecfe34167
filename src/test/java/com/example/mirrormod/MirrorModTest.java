/*
 * Drives the mod through a host server fed console lines and checks what they print. run starts a
 * new server on each call, feeds it the lines, keeps it in server and returns the printed lines.
 * The expected lists match the output line for line, so setblock, use, break, tick and goto print
 * nothing, while get, entities, where and command feedback print in command order. local maps an
 * entity line to its spot within a chunk, so an original and its copies compare alike.
 */
package com.example.mirrormod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;

/** Each test starts a new server through the start, gives it console lines and reads what they print. */
class MirrorModTest {
    private static final String PISTON_UP = "minecraft:piston[extended=false,facing=up]";
    private static final String EXTENDED_UP = "minecraft:piston[extended=true,facing=up]";

    /**
     * Server of the latest run; each run call replaces it, so a test must read it before running
     * again.
     */
    private MinecraftServer server;

    private List<String> run(String... lines) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // UTF-8 on both sides keeps the § codes and Cyrillic feedback exact, and autoflush leaves
        // nothing buffered when run returns.
        server = Main.run(new BufferedReader(new StringReader(String.join("\n", lines))), new PrintStream(bytes, true, StandardCharsets.UTF_8));
        return bytes.toString(StandardCharsets.UTF_8).lines().toList();
    }

    private static List<String> entities(List<String> out, String type) {
        return out.stream().filter(line -> line.startsWith(type + " ")).toList();
    }

    /** Where an entity line puts its entity within its chunk: 8.5 64 8.5. */
    private static String local(String line) {
        // floorMod keeps negatives in range: x -23.5 floors to -24 and floorMod(-24, 16) is 8,
        // giving 8.5, where % would give -8. The fraction is always replaced by .5, and y passes
        // through unchanged.
        String[] words = line.split(" ");
        return Math.floorMod((long) Math.floor(Double.parseDouble(words[1])), 16) + 0.5 + " " + words[2] + " "
                + (Math.floorMod((long) Math.floor(Double.parseDouble(words[3])), 16) + 0.5);
    }

    @Test
    void breakIsCopiedToLoadedAndTicketedChunksButBreakingAirIsNot() throws IOException {
        // 21, -11 and 517 each reduce to 5 within a chunk, so those gets read copies of break 5 64
        // 5; 26 reduces to 10, the spot of break 10 70 10, which hit air, so its stone stays.
        assertEquals(List.of("minecraft:air", "minecraft:air", "minecraft:stone"), run(
                "setblock 5 64 5 minecraft:stone", "setblock 21 64 -11 minecraft:stone", "setblock 517 64 5 minecraft:stone",
                "setblock 26 70 10 minecraft:stone", "break 5 64 5", "break 10 70 10", "tick 20",
                "get 21 64 -11", "get 517 64 5", "get 26 70 10"));
    }

    @Test
    void placingTillingAndRepeaterClicksAreCopied() throws IOException {
        // 16, -512 and 512 reduce to 0, so those spots hold the placed stone; the repeater copy's
        // delay goes from 1 to 2 through the stick click; the stick used on bare stone leaves the
        // dirt at 21 64 5.
        assertEquals(List.of("minecraft:stone", "minecraft:stone", "minecraft:farmland",
                "minecraft:repeater[delay=2,facing=north,powered=false]", "minecraft:dirt"), run(
                "setblock 0 63 0 minecraft:stone", "use 0 63 0 up minecraft:stone", "tick 20",
                "setblock 3 63 3 minecraft:dirt", "setblock 19 63 3 minecraft:dirt", "use 3 63 3 up minecraft:wooden_hoe", "tick 20",
                "use 0 64 0 up minecraft:repeater", "tick 20", "use 0 65 0 up minecraft:stick", "tick 20",
                "setblock 5 63 5 minecraft:stone", "setblock 21 64 5 minecraft:dirt", "use 5 63 5 up minecraft:stick", "tick 20",
                "get 16 64 0", "get -512 64 512", "get 19 63 3", "get 16 65 0", "get 21 64 5"));
    }

    @Test
    void chunksLoadedLaterGetTheTemplateOfTheirOwnWorldOnly() throws IOException {
        // 2000 reduces to 0 and 2003 to 3, so the chunk that goto loads gets the stone and
        // farmland; 800000 also reduces to 0, yet after create it reads air.
        assertEquals(List.of("minecraft:stone", "minecraft:farmland", "§aОтдельный мир 'alpha' успешно создан!", "minecraft:air"), run(
                "setblock 0 63 0 minecraft:stone", "use 0 63 0 up minecraft:stone",
                "setblock 3 63 3 minecraft:dirt", "use 3 63 3 up minecraft:wooden_hoe", "tick 20",
                "use 0 64 0 up minecraft:repeater", "tick 20", "use 0 65 0 up minecraft:stick", "tick 20",
                "goto 2000 64 2000", "tick 5", "get 2000 64 2000", "get 2003 63 2003",
                "/voidworld create alpha", "tick 5", "get 800000 64 0"));
    }

    @Test
    void litTntIsCopiedIntoLoadedChunksWithSpreadFusesAndNoMoreWithinTheWindow() throws IOException {
        List<String> out = run("setblock 8 63 8 minecraft:stone", "use 8 63 8 up minecraft:tnt", "tick 20",
                "use 8 64 8 up minecraft:flint_and_steel", "tick 3", "entities", "get 24 64 8",
                "summon minecraft:tnt 40.5 64 40.5", "tick 3", "entities");
        // Nothing prints before the first listing, so the lit TNT plus 24 copies fill indexes 0 to
        // 24, and index 25 is the get.
        List<String> first = out.subList(0, 25);
        assertEquals("minecraft:tnt 8.5 64 8.5 fuse=80 tags=[mirrored]", first.get(0));
        List<Integer> fuses = first.stream().skip(1).map(line -> {
            assertEquals("8.5 64 8.5", local(line));
            assertTrue(line.endsWith(" tags=[mirrored]"), line);
            return Integer.parseInt(line.split(" ")[4].substring("fuse=".length()));
        }).toList();
        // Copy fuses must lie in 80..119 and must not all be equal.
        assertTrue(fuses.stream().allMatch(fuse -> fuse >= 80 && fuse < 120), fuses.toString());
        assertTrue(fuses.stream().distinct().count() > 1, fuses.toString());
        assertEquals("minecraft:air", out.get(25));
        // The 25 from before plus the TNT summoned at 40.5, whose spot reduces to 8.5 8.5; inside
        // the window it gets no copies.
        assertEquals(26, entities(out.subList(26, out.size()), "minecraft:tnt").size());
    }

    @Test
    void tntIsSuppressedUntilTheWindowEndsAndASpotGoesOffOnce() throws IOException {
        List<String> out = run("summon minecraft:tnt 8.5 64 8.5", "tick 159", "summon minecraft:tnt 38.5 64 38.5",
                "tick 1", "summon minecraft:tnt 4.5 64 4.5", "tick 200", "summon minecraft:tnt 24.5 64 8.5", "tick 3", "entities");
        Map<String, Long> bySpot = entities(out, "minecraft:tnt").stream().collect(Collectors.groupingBy(MirrorModTest::local, Collectors.counting()));
        // The tick-0 summon at 8.5 gives 1 plus 24 copies, and the later summon at 24.5 64 8.5
        // lands on that spot without copies, making 26; the summon at 38.5 (local 6.5) comes 159
        // ticks in and stays alone; the one at 4.5 comes at tick 160 and gets 24 copies, making
        // 25.
        assertEquals(Map.of("8.5 64 8.5", 26L, "6.5 64 6.5", 1L, "4.5 64 4.5", 25L), bySpot);
    }

    @Test
    void mobsNearASpawnerAreCopiedAndOthersAreNot() throws IOException {
        List<String> out = run("setblock 0 63 0 minecraft:stone", "use 0 63 0 up minecraft:spawner", "tick 20",
                "summon minecraft:zombie 2.5 64 2.5", "tick 3", "entities", "summon minecraft:zombie 8.5 64 8.5", "tick 3", "entities");
        List<String> first = out.subList(0, 25);
        assertEquals("minecraft:zombie 2.5 64 2.5 tags=[mirrored]", first.get(0));
        first.stream().skip(1).forEach(line -> assertEquals("2.5 64 2.5 tags=[mirrored]", local(line) + " " + line.split(" ")[4]));
        // The second listing is the 25 zombies plus the one at 8.5 64 8.5, farther from the
        // spawner, printed last with no tag and no copies.
        assertEquals(26, out.size() - 25);
        assertEquals("minecraft:zombie 8.5 64 8.5 tags=[]", out.get(out.size() - 1));
    }

    @Test
    void signTextIsCopiedWhileItsWatchLasts() throws IOException {
        // Hello, set 22 ticks after placing, reaches two copies; Late, at tick 222, does not, so
        // 16 64 0 keeps Hello; after the stick click on the sign, Again reaches both the copy and
        // the chunk loaded later.
        assertEquals(List.of("minecraft:oak_sign \"Hello\"", "minecraft:oak_sign \"Hello\"", "minecraft:oak_sign \"Hello\"",
                "minecraft:oak_sign \"Again\"", "minecraft:oak_sign \"Again\""), run(
                "setblock 0 63 0 minecraft:stone", "use 0 63 0 up minecraft:oak_sign", "tick 20", "sign 0 64 0 Hello", "tick 2",
                "get 16 64 0", "get -32 64 32", "tick 200", "sign 0 64 0 Late", "tick 2", "get 16 64 0",
                "use 0 64 0 north minecraft:stick", "sign 0 64 0 Again", "tick 2", "get 16 64 0",
                "goto 2000 64 2000", "tick 5", "get 2000 64 2000"));
        // A sign placed again at the spot loads blank elsewhere; text written while the sign's
        // copies still wait behind a long block queue reaches them once they are written.
        assertEquals(List.of("minecraft:oak_sign \"\""), run("setblock 0 63 0 minecraft:stone", "use 0 63 0 up minecraft:oak_sign",
                "tick 20", "sign 0 64 0 Hello", "tick 2", "break 0 64 0", "use 0 63 0 up minecraft:oak_sign", "tick 20",
                "goto 2000 64 2000", "tick 5", "get 2000 64 2000"));
        List<String> busy = new ArrayList<>();
        for (int x = 1; x <= 32; x++) busy.addAll(List.of("setblock " + x + " 63 1 minecraft:stone", "use " + x + " 63 1 up minecraft:stone"));
        busy.addAll(List.of("setblock 0 63 0 minecraft:stone", "use 0 63 0 up minecraft:oak_sign", "sign 0 64 0 Hello", "tick 100", "get 512 64 512"));
        assertEquals(List.of("minecraft:oak_sign \"Hello\""), run(busy.toArray(String[]::new)));
    }

    @Test
    void signEditIsCopiedUpToTheWatchsLastTick() throws IOException {
        List<String> setup = List.of("setblock 0 63 0 minecraft:stone", "use 0 63 0 up minecraft:oak_sign");
        List<String> inTime = new ArrayList<>(setup);
        // The sign is placed at tick 0 with no wait: an edit at tick 199 still reaches 16 64 0,
        // and one at tick 200 leaves it blank.
        inTime.addAll(List.of("tick 199", "sign 0 64 0 Edge", "tick 1", "get 16 64 0"));
        assertEquals(List.of("minecraft:oak_sign \"Edge\""), run(inTime.toArray(String[]::new)));
        List<String> late = new ArrayList<>(setup);
        late.addAll(List.of("tick 200", "sign 0 64 0 Edge", "tick 1", "get 16 64 0"));
        assertEquals(List.of("minecraft:oak_sign \"\""), run(late.toArray(String[]::new)));
    }

    @Test
    void pistonStatesSpreadToLoadedChunksButNotThroughAnUnwatchedCopy() throws IOException {
        // Extending the copy at 16 64 0 spreads to the original and to -16 64 0, with a head above
        // the original; turning that copy into stone leaves the original extended.
        assertEquals(List.of(EXTENDED_UP, EXTENDED_UP, "minecraft:piston_head[facing=up,type=normal]", EXTENDED_UP), run(
                "setblock 0 63 0 minecraft:stone", "use 0 63 0 up minecraft:piston", "tick 20",
                "setblock 16 64 0 " + EXTENDED_UP, "tick 5", "get 0 64 0", "get -16 64 0", "get 0 65 0",
                "setblock 16 64 0 minecraft:stone", "tick 5", "get 0 64 0"));
    }

    @Test
    void stickyPistonHeadFollowsItsFacingAndType() throws IOException {
        assertEquals(List.of("minecraft:sticky_piston[extended=true,facing=north]", "minecraft:piston_head[facing=north,type=sticky]"), run(
                "setblock 0 63 0 minecraft:stone", "use 0 63 0 up minecraft:sticky_piston", "tick 20",
                "setblock 16 64 0 minecraft:sticky_piston[extended=true,facing=north]", "tick 5", "get 0 64 0", "get 0 64 -1"));
    }

    @Test
    void firstSightingOfAComponentOnlyRecordsIt() throws IOException {
        // The state changes before any tick runs, so the copy at 16 64 0 keeps the retracted
        // state.
        assertEquals(List.of(PISTON_UP), run("setblock 0 63 0 minecraft:stone", "use 0 63 0 up minecraft:piston",
                "setblock 0 64 0 " + EXTENDED_UP, "tick 5", "get 16 64 0"));
    }

    @Test
    void voidworldCreatesAndTeleportsByName() throws IOException {
        // create puts the player at 800000.5 64 0.5 in mirrormod:void above stone; tp alpha
        // returns there from 0 64 0; create with no name fails in the dispatcher; the where after
        // stop prints nothing.
        assertEquals(List.of("minecraft:overworld 0.5 64 0.5", "§aОтдельный мир 'alpha' успешно создан!", "mirrormod:void 800000.5 64 0.5",
                "minecraft:stone", "§eТелепортация в мир 'alpha'...", "mirrormod:void 800000.5 64 0.5", "Unknown or incomplete command"), run(
                "where", "/voidworld create alpha", "where", "get 800000 63 0", "goto 0 64 0", "/voidworld tp alpha", "where",
                "/voidworld create", "stop", "where"));
    }

    @Test
    void aNewServerStartsWithNothingOfTheOldOne() throws IOException {
        run("setblock 0 63 0 minecraft:stone", "use 0 63 0 up minecraft:stone");
        // server still holds the first run's server, whose overworld is expected to keep no
        // tickets once that run is over.
        assertEquals(0, server.overworld().method_14178().ticketCount());
        assertEquals(List.of("minecraft:air"), run("goto 2000 64 2000", "tick 5", "get 2000 64 2000"));
    }
}
