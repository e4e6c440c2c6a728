// Stand-in for Minecraft's dedicated server: loads the mods on the classpath into one overworld and
// reads console commands, one a line, from standard input until "stop" or the end of input.
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.NaturalSpawner;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.fml.ModLoader;

/**
 * Time advances only when a tick line is handled, unlike Minecraft's dedicated server, which ticks
 * its levels on its own loop about twenty times a second.
 */
public final class Main {
    private final ServerLevel level = new ServerLevel(Level.OVERWORLD);
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public Main(Path gameDir) throws Exception {
        ModLoader.load(gameDir);
        ModLoader.FORGE_BUS.post(new RegisterCommandsEvent(dispatcher));
    }

    public static void main(String[] args) throws Exception {
        int dir = Arrays.asList(args).indexOf("--gameDir");
        Main server = new Main(Path.of(dir >= 0 ? args[dir + 1] : "run"));
        System.out.println("Done. Commands: join, tp, summon, load, spawn, kill, tick, list, as, stop, or a server command");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            if (!line.isBlank()) {
                server.handle(line.trim());
            }
        }
    }

    /** Runs one console line; replies and the log go to standard output. */
    public void handle(String line) {
        String[] words = line.split("\\s+");
        try {
            switch (words[0]) {
                case "join" -> {
                    ServerPlayer player = new ServerPlayer(level, words[1]);
                    place(player, words);
                    // Players go straight into the list without an EntityJoinLevelEvent, unlike a
                    // Forge server, which posts that event for joining players too.
                    level.m_6907_().add(player);
                    System.out.println(words[1] + " joined");
                }
                case "tp" -> place(player(words[1]), words);
                case "summon" -> {
                    LivingEntity mob = new LivingEntity(type(words[1]), level);
                    place(mob, words);
                    System.out.println((level.m_7967_(mob) ? "Summoned " : "Refused ") + words[1]);
                }
                case "load" -> {
                    LivingEntity mob = new LivingEntity(type(words[1]), level);
                    place(mob, words);
                    System.out.println((level.loadEntity(mob) ? "Loaded " : "Refused ") + words[1]);
                }
                case "spawn" -> {
                    double x = Double.parseDouble(words[2]), z = Double.parseDouble(words[4]);
                    var state = new NaturalSpawner.SpawnState(type(words[1]), x, Double.parseDouble(words[3]), z);
                    LevelChunk chunk = new LevelChunk(new ChunkPos((int) Math.floor(x) >> 4, (int) Math.floor(z) >> 4));
                    NaturalSpawner.spawnForChunk(level, chunk, state, true, true, true);
                    System.out.println("Spawn " + words[1] + ": " + state.outcome());
                }
                case "kill" -> {
                    EntityType<?> type = type(words[1]);
                    level.entities().stream().filter(e -> e.m_6095_() == type).forEach(Entity::m_146870_);
                }
                case "tick" -> {
                    for (int i = Integer.parseInt(words[1]); i > 0; i--) {
                        level.tick();
                    }
                }
                case "list" -> {
                    Map<String, Integer> counts = new TreeMap<>();
                    level.entities().forEach(e -> counts.merge(e.m_6095_().getId().toString(), 1, Integer::sum));
                    level.m_6907_().forEach(p -> System.out.printf("%s at %.1f %.1f %.1f%n", p.m_36316_().getName(),
                            p.m_20185_(), p.m_20186_(), p.m_20189_()));
                    System.out.println("Entities: " + counts + " at t=" + level.m_46467_());
                }
                case "as" -> {
                    player(words[1]);
                    dispatcher.execute(line.split("\\s+", 3)[2], new CommandSourceStack(0));
                }
                default -> dispatcher.execute(line, new CommandSourceStack(4));
            }
        } catch (CommandSyntaxException | RuntimeException e) {
            System.out.println(e.getMessage());
        }
    }

    private ServerPlayer player(String name) {
        return level.m_6907_().stream().filter(p -> p.m_36316_().getName().equals(name)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No player " + name));
    }

    private EntityType<?> type(String id) {
        EntityType<?> type = EntityType.byId(id);
        if (type == null || type == EntityType.PLAYER) {
            throw new IllegalArgumentException("Unknown mob type " + id);
        }
        return type;
    }

    private static void place(Entity entity, String[] words) {
        entity.setPos(Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]));
    }
}
