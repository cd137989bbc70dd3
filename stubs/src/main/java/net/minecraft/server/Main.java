// Stand-in for Minecraft's dedicated server main (net.minecraft.server.Main): a console for one operator player.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1304;
import net.minecraft.class_1646;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5250;
import net.minecraft.class_8113;

/**
 * Starts the server, then reads lines from standard input. A line starting with '/' runs as the
 * operator player; other lines are host verbs (see {@link #HELP}). After every line the world ticks
 * once and every line the player received is printed. Host verbs report with lines starting "* ".
 */
public final class Main {
    static final String HELP = String.join("\n",
            "/<command>            run a command as the player",
            "tick [N]              advance the world N ticks (default 1)",
            "use | use sneak       right-click the nearest villager with the held item (sneaking)",
            "hold ITEM [COUNT]     put COUNT (default 1) of ITEM in the main hand; ITEM is an item id"
                    + " (bread, diamond, air, ...) or a field name of class_1802",
            "hit                   attack the nearest villager (3 damage)",
            "kill                  attack the nearest villager with lethal damage",
            "save                  save every entity to NBT and load it back, as a restart does",
            "spawn TYPE [N]        put N (default 1) of zombie, cow, sheep, pig or chicken a few blocks away",
            "weather clear|rain|thunder   clear, or rain (with thunder) for half a day",
            "look                  what the player sees within 16 blocks: nameplates and floating texts",
            "help                  this list",
            "quit                  stop the server and exit (also at end of input)");

    private Main() {}

    public static void main(String[] args) throws IOException {
        MinecraftServer server = MinecraftServer.start();
        class_3222 player = server.getPlayer();
        System.out.println("Server ready: flat world, player " + player.method_5477().getString()
                + " (operator) at spawn " + player.method_24515().method_23854() + ". Type help for the host verbs.");
        for (String out : player.drainMessages()) System.out.println(out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.equals("quit")) break;
            for (String out : handle(server, line)) System.out.println(out);
            server.tick();
            for (String out : player.drainMessages()) System.out.println(out);
        }
        server.stop();
        for (String out : player.drainMessages()) System.out.println(out);
        System.out.println("Server stopped.");
    }

    /** Runs one console line (not quit); returns the host's own report lines. */
    static List<String> handle(MinecraftServer server, String line) {
        List<String> out = new ArrayList<>();
        if (line.isEmpty()) return out;
        if (line.startsWith("/")) {
            server.execute(server.getPlayer().getCommandSource(), line);
            return out;
        }
        String[] w = line.split("\\s+");
        try {
            switch (w[0].toLowerCase(Locale.ROOT)) {
                case "help" -> out.add(HELP);
                case "tick" -> {
                    int n = w.length > 1 ? Integer.parseInt(w[1]) : 1;
                    server.runTicks(n);
                    out.add("* advanced " + n + " ticks (world time " + server.method_30002().method_8510() + ")");
                }
                case "use" -> {
                    class_1646 v = nearestVillager(server);
                    if (v == null) out.add("* no villager");
                    else {
                        use(server, v, w.length > 1 && w[1].equals("sneak"));
                        out.add("* right-clicked " + name(v));
                    }
                }
                case "hold" -> {
                    class_1799 stack = hold(server, w[1], w.length > 2 ? Integer.parseInt(w[2]) : 1);
                    out.add(stack == null ? "* unknown item " + w[1] : "* holding " + stack);
                }
                case "hit", "kill" -> {
                    class_1646 v = nearestVillager(server);
                    if (v == null) out.add("* no villager");
                    else {
                        boolean hurt = attack(server, v, w[0].equals("kill") ? Float.MAX_VALUE : 3.0f);
                        out.add("* " + (hurt ? "hit " : "could not hurt ") + name(v) + ": "
                                + (v.method_5805() ? v.method_6032() + "/" + v.method_6063() + " health" : "dead"));
                    }
                }
                case "save" -> out.add("* saved and reloaded " + saveAndReload(server) + " entities");
                case "spawn" -> {
                    class_1299<?> type = SPAWNABLE.get(w[1].toLowerCase(Locale.ROOT));
                    int n = w.length > 2 ? Integer.parseInt(w[2]) : 1;
                    if (type == null) out.add("* unknown type " + w[1] + " (" + String.join(", ", SPAWNABLE.keySet()) + ")");
                    else out.add("* spawned " + spawn(server, type, n) + " " + type);
                }
                case "weather" -> {
                    if (!List.of("clear", "rain", "thunder").contains(w[1])) out.add("* bad arguments; type help");
                    else {
                        server.method_30002().method_27910(0, 12000, !w[1].equals("clear"), w[1].equals("thunder"));
                        out.add("* weather " + w[1]);
                    }
                }
                case "look" -> out.addAll(look(server));
                default -> out.add("* unknown verb '" + w[0] + "'; type help");
            }
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            out.add("* bad arguments; type help");
        }
        return out;
    }

    private static final Map<String, class_1299<?>> SPAWNABLE = new LinkedHashMap<>();
    static {
        SPAWNABLE.put("zombie", class_1299.field_6051);
        SPAWNABLE.put("cow", class_1299.field_6085);
        SPAWNABLE.put("sheep", class_1299.field_6115);
        SPAWNABLE.put("pig", class_1299.field_6093);
        SPAWNABLE.put("chicken", class_1299.field_6132);
    }

    /** As /summon does: {@code n} new grown entities of the type in a row 4 blocks east of the player. */
    public static int spawn(MinecraftServer server, class_1299<?> type, int n) {
        class_1657 p = server.getPlayer();
        int spawned = 0;
        for (int i = 0; i < n; i++) {
            class_1297 e = type.create(server.method_30002());
            e.method_5808(p.method_23317() + 4, p.method_23318(), p.method_23321() + i - n / 2, 0f, 0f);
            if (server.method_30002().method_8649(e)) spawned++;
        }
        return spawned;
    }

    /** The nameplates of named villagers and the texts of text displays within 16 blocks of the player. */
    static List<String> look(MinecraftServer server) {
        List<String> out = new ArrayList<>();
        class_1657 p = server.getPlayer();
        for (class_1297 e : server.method_30002().method_27909()) {
            if (p.method_5858(e) > 16 * 16) continue;
            if (e instanceof class_8113.class_8123 display) {
                out.add("* text at " + e.method_24515().method_23854() + ": " + shown(display.getText()));
            } else if (e instanceof class_1646 && e.method_5797() != null) {
                out.add("* nameplate at " + e.method_24515().method_23854() + ": " + shown(e.method_5797()));
            }
        }
        if (out.isEmpty()) out.add("* nothing to read within 16 blocks");
        return out;
    }

    /** A text as the client draws it: its colour as a § code before the literal, which keeps its own codes. */
    private static String shown(class_2561 text) {
        return text instanceof class_5250 m ? m.withColourCode() : text.getString();
    }

    private static String name(class_1297 e) {
        return e.method_5477().getString() + " at " + e.method_24515().method_23854();
    }

    /** The living villager nearest to the operator player, or null. */
    public static class_1646 nearestVillager(MinecraftServer server) {
        class_1657 p = server.getPlayer();
        class_1646 best = null;
        for (class_1297 e : server.method_30002().method_27909()) {
            if (e instanceof class_1646 v && v.method_5805() && (best == null || p.method_5858(v) < p.method_5858(best))) {
                best = v;
            }
        }
        return best;
    }

    /** The player right-clicks the villager with the main hand, sneaking or not. */
    public static class_1269 use(MinecraftServer server, class_1646 villager, boolean sneak) {
        class_3222 p = server.getPlayer();
        p.method_5660(sneak);
        try {
            return villager.interactMob(p, class_1268.field_5808);
        } finally {
            p.method_5660(false);
        }
    }

    /**
     * Puts {@code count} of the item in the player's main hand ("air" empties it); returns the
     * stack, or null for an unknown item.
     */
    public static class_1799 hold(MinecraftServer server, String item, int count) {
        class_1799 stack;
        if (item.equals("air")) {
            stack = class_1799.field_8037;
        } else {
            class_1792 it = class_1802.byId(item);
            if (it == null) {
                try {
                    it = (class_1792) class_1802.class.getField(item).get(null);
                } catch (ReflectiveOperationException | ClassCastException e) {
                    return null;
                }
            }
            stack = new class_1799(it, count);
        }
        server.getPlayer().method_5673(class_1304.field_6173, stack);
        return stack;
    }

    /** The player attacks the villager (a player damage source); true when it was hurt. */
    public static boolean attack(MinecraftServer server, class_1646 villager, float amount) {
        class_3218 world = server.method_30002();
        return villager.method_64397(world, world.method_48963().method_48802(server.getPlayer()), amount);
    }

    /**
     * As a restart does: SERVER_STOPPING fires, every entity but the players is written to NBT and
     * removed, fresh entities of the same types are loaded from that NBT, and SERVER_STARTED fires.
     * Returns how many were reloaded.
     */
    public static int saveAndReload(MinecraftServer server) {
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
        int n = 0;
        for (class_3218 world : server.method_3738()) {
            List<class_1297> saved = new ArrayList<>();
            List<class_2487> data = new ArrayList<>();
            for (class_1297 e : world.method_27909()) {
                if (e instanceof class_1657) continue;
                saved.add(e);
                data.add(e.method_5647(new class_2487()));
                e.method_31472();
            }
            for (int i = 0; i < saved.size(); i++) {
                class_1297 fresh = saved.get(i).method_5864().create(world);
                fresh.method_5651(data.get(i));
                if (world.method_8649(fresh)) n++;
            }
        }
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
        return n;
    }
}
