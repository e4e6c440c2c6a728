/*
 * Declares the mod's common config spec, mirrors its values into volatile static fields for the
 * rest of the mod, and turns the list of rule strings into the rules map keyed by entity id.
 * Values arrive by two paths. onLoad calls reloadFromSpec when a ModConfigEvent is for this spec,
 * while forceReloadFromDisk reads the TOML file itself and falls back to reloadFromSpec on any
 * error. Both paths end in parseRules, which must run after the default fields are set, because a
 * rule takes those defaults for any field it leaves out.
 */
package org.lanrera.lsentityclear;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.loading.FMLPaths;

@Mod.EventBusSubscriber(modid = Lsentityclear.MODID, bus = Mod.EventBusSubscriber.Bus.MOD)
public class Config {
    /**
     * Each push/pop pair nests the values defined between them under a section, so "debug" becomes
     * the key general.debug that forceReloadFromDisk reads.
     */
    private static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();

    public static final ForgeConfigSpec SPEC;
    public static final ForgeConfigSpec.BooleanValue DEBUG;
    public static final ForgeConfigSpec.IntValue DEFAULT_AREA_XZ;
    public static final ForgeConfigSpec.IntValue DEFAULT_AREA_Y;
    public static final ForgeConfigSpec.IntValue DEFAULT_DESPAWN_SECONDS;
    public static final ForgeConfigSpec.BooleanValue ENEMY_FILTER_ENABLED;
    public static final ForgeConfigSpec.IntValue ENEMY_FILTER_PER_TYPE_LIMIT;
    public static final ForgeConfigSpec.IntValue SPAWN_ATTEMPT_INTERVAL_TICKS;
    public static final ForgeConfigSpec.BooleanValue SPAWN_DEBUG_THROTTLE;
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> ENTITY_RULES;

    /**
     * Volatile copies of the spec values, so a write made by a command or a reload is seen by
     * other threads. debug can also be flipped by command without the file changing.
     */
    public static volatile boolean debug;
    public static volatile int defaultAreaXZ;
    public static volatile int defaultAreaY;
    public static volatile int defaultDespawnSeconds;
    public static volatile boolean enemyFilterEnabled;
    public static volatile int enemyFilterPerTypeLimit;
    public static volatile int spawnAttemptIntervalTicks;
    public static volatile boolean spawnDebugThrottle;

    /**
     * Cleared and refilled on every reload; when two lines share an id, the later one replaces the
     * earlier.
     */
    public static final Map<ResourceLocation, EntityRule> rules = new HashMap<>();

    static {
        BUILDER.push("general");
        DEBUG = BUILDER
                .comment("Enable debug logging")
                .define("debug", false);
        BUILDER.pop();

        BUILDER.push("defaults");
        DEFAULT_AREA_XZ = BUILDER
                .comment("Default half-extent along X and Z (blocks) around each player for counting entities")
                .defineInRange("xzHalfExtent", 48, 1, 512);
        DEFAULT_AREA_Y = BUILDER
                .comment("Default half-extent along Y (blocks) around each player for counting entities")
                .defineInRange("yHalfExtent", 24, 1, 512);
        // The range starts at 0 because 0 is the documented "no despawn" value.
        DEFAULT_DESPAWN_SECONDS = BUILDER
                .comment("Default despawn delay (seconds) for entities that moved outside the area. 0 disables despawn.")
                .defineInRange("despawnOutOfAreaSeconds", 0, 0, 86400);
        BUILDER.pop();

        BUILDER.push("enemyFilter");
        ENEMY_FILTER_ENABLED = BUILDER
                .comment("If true, apply default per-type limit to all hostile mobs (monster category)")
                .define("enabled", false);
        ENEMY_FILTER_PER_TYPE_LIMIT = BUILDER
                .comment("Per-type limit within default area when enemy filter is enabled (e.g., 3 -> 3 zombies, 3 skeletons, etc.)")
                .defineInRange("perTypeLimit", 3, 0, 10000);
        BUILDER.pop();

        BUILDER.push("spawning");
        SPAWN_ATTEMPT_INTERVAL_TICKS = BUILDER
                .comment("Global interval (in ticks) to allow natural spawn attempts.",
                        "1 = vanilla behavior (attempt each tick),",
                        ">1 = only every Nth tick will process NaturalSpawner.spawnForChunk.")
                .defineInRange("attemptIntervalTicks", 1, 1, 6000);
        SPAWN_DEBUG_THROTTLE = BUILDER
                .comment("Enable debug logging for spawn throttling (NaturalSpawner)")
                .define("debugThrottle", false);
        BUILDER.pop();

        BUILDER.push("entities");
        // The validator only checks that each element is a String; the line format is checked
        // later by parseEntry, so a malformed line passes here and is skipped at parse time.
        ENTITY_RULES = BUILDER
                .comment(
                        "Per-entity rules. One entry per line in the following format:",
                        "id=<namespace:path>; limit=<int>; xz=<int>; y=<int>; radius=<int>(Not exactly); despawn=<seconds>",
                        "Fields:",
                        " - id: required, entity type id (e.g., minecraft:zombie)",
                        " - limit: required, max number of this entity type in the player's area",
                        " - xz: optional, overrides default X/Z half-extent for this entity",
                        " - y: optional, overrides default Y half-extent for this entity",
                        " - radius: optional, uniform half-extent for all axes (Not exactly) (deprecated, kept for compatibility)",
                        " - despawn: optional, seconds outside the area before despawn; 0 disables despawn"
                )
                .defineListAllowEmpty(
                        "rules",
                        Collections.emptyList(),
                        obj -> obj instanceof String
                );
        BUILDER.pop();

        // Built once, after every section is defined; the mod constructor registers it as the
        // COMMON config.
        SPEC = BUILDER.build();
    }

    /**
     * A fully resolved rule: every optional field already has its default filled in, so readers of
     * rules need no null checks.
     */
    public record EntityRule(int perTypeLimit, int xzHalf, int yHalf, int despawnSeconds) { }

    @SubscribeEvent
    static void onLoad(final ModConfigEvent event) {
        // Compared by identity, so events for any other config spec are ignored.
        if (event.getConfig().getSpec() == SPEC) {
            reloadFromSpec();
        }
    }

    /**
     * Scalar fields are copied first and rules last, because parseRules reads defaultAreaXZ,
     * defaultAreaY and defaultDespawnSeconds as fallbacks.
     */
    public static void reloadFromSpec() {
        debug = DEBUG.get();
        defaultAreaXZ = DEFAULT_AREA_XZ.get();
        defaultAreaY = DEFAULT_AREA_Y.get();
        defaultDespawnSeconds = DEFAULT_DESPAWN_SECONDS.get();
        enemyFilterEnabled = ENEMY_FILTER_ENABLED.get();
        enemyFilterPerTypeLimit = ENEMY_FILTER_PER_TYPE_LIMIT.get();
        spawnAttemptIntervalTicks = SPAWN_ATTEMPT_INTERVAL_TICKS.get();
        spawnDebugThrottle = SPAWN_DEBUG_THROTTLE.get();

        parseRules(ENTITY_RULES.get());
    }

    public static void forceReloadFromDisk() {
        try {
            // The path is built from the mod id plus "-common.toml". If no file exists there, the
            // values the spec already holds are used instead.
            Path cfgPath = FMLPaths.CONFIGDIR.get().resolve(Lsentityclear.MODID + "-common.toml");
            if (!cfgPath.toFile().exists()) {
                reloadFromSpec();
                return;
            }
            try (CommentedFileConfig cfg = CommentedFileConfig.builder(cfgPath)
                    .sync()
                    .autosave()
                    .preserveInsertionOrder()
                    .build()) {
                cfg.load();
                // getOrElse returns the spec's current value when the key is missing, so a file
                // that lacks a key keeps that setting unchanged.
                debug = cfg.getOrElse("general.debug", DEBUG.get());
                int xz = DEFAULT_AREA_XZ.get();
                int y = DEFAULT_AREA_Y.get();
                Object xzObj = cfg.get("defaults.xzHalfExtent");
                Object yObj = cfg.get("defaults.yHalfExtent");
                // Only numeric values count; a missing key or a value of another type keeps the
                // spec value for that axis.
                if (xzObj instanceof Number n) xz = n.intValue();
                if (yObj instanceof Number n) y = n.intValue();
                // Legacy uniform radius fills in whichever extent is not set explicitly
                Object radiusObj = cfg.get("defaults.areaRadius");
                // Example: a file with areaRadius = 32 and xzHalfExtent = 40 but no yHalfExtent
                // gives xz 40 and y 32.
                if (radiusObj instanceof Number n) {
                    int uni = n.intValue();
                    if (!(xzObj instanceof Number)) xz = uni;
                    if (!(yObj instanceof Number)) y = uni;
                }
                defaultAreaXZ = xz;
                defaultAreaY = y;
                defaultDespawnSeconds = cfg.getOrElse("defaults.despawnOutOfAreaSeconds", DEFAULT_DESPAWN_SECONDS.get());
                enemyFilterEnabled = cfg.getOrElse("enemyFilter.enabled", ENEMY_FILTER_ENABLED.get());
                enemyFilterPerTypeLimit = cfg.getOrElse("enemyFilter.perTypeLimit", ENEMY_FILTER_PER_TYPE_LIMIT.get());
                spawnAttemptIntervalTicks = cfg.getOrElse("spawning.attemptIntervalTicks", SPAWN_ATTEMPT_INTERVAL_TICKS.get());
                spawnDebugThrottle = cfg.getOrElse("spawning.debugThrottle", SPAWN_DEBUG_THROTTLE.get());

                // When the entities section or its list is missing, get returns null; that is
                // replaced by an empty list, which leaves rules empty.
                List<String> entries = cfg.get("entities.rules");
                if (entries == null) entries = Collections.emptyList();
                parseRules(entries);
            }
        } catch (Throwable t) {
            Lsentityclear.debug("Failed to reload config from disk: {}", t.toString());
            reloadFromSpec();
        }
    }

    /**
     * Clears rules first, so an empty list removes every rule. Null or blank lines are skipped
     * silently, and invalid lines are logged. Each axis uses the explicit xz or y first, then
     * radius, then the defaults. Example: "id=minecraft:zombie; limit=5; radius=16; y=8" gives
     * EntityRule(5, 16, 8, defaultDespawnSeconds).
     */
    private static void parseRules(List<? extends String> entries) {
        rules.clear();
        for (String line : entries) {
            if (line == null || line.isBlank()) continue;
            Optional<ParsedRule> parsed = parseEntry(line);
            if (parsed.isEmpty()) {
                Lsentityclear.debug("Skip invalid rule entry: {}", line);
                continue;
            }
            ParsedRule p = parsed.get();
            int per = p.limit() != null ? p.limit() : enemyFilterPerTypeLimit;
            int xz = p.xz() != null ? p.xz() : (p.radius() != null ? p.radius() : defaultAreaXZ);
            int y = p.y() != null ? p.y() : (p.radius() != null ? p.radius() : defaultAreaY);
            int despawn = p.despawn() != null ? p.despawn() : defaultDespawnSeconds;
            rules.put(p.id(), new EntityRule(per, xz, y, despawn));
        }
    }

    /**
     * Splits on ';' and reads key=value pairs; keys are matched case-insensitively and unknown
     * keys are ignored. A number that fails to parse leaves its field null, and a key given twice
     * keeps its last parsable value.
     */
    private static Optional<ParsedRule> parseEntry(String line) {
        String[] parts = line.split(";");
        ResourceLocation id = null;
        Integer limit = null;
        Integer radius = null;
        Integer xz = null;
        Integer y = null;
        Integer despawn = null;
        for (String segment : parts) {
            String s = segment.trim();
            if (s.isEmpty()) continue;
            // eq is -1 when there is no '=' and 0 when the segment starts with '=', so a segment
            // like "=5" is also tried as an id.
            int eq = s.indexOf('=');
            if (eq <= 0) {
                // A bare segment without a key is taken as the id
                if (id == null) {
                    // A string ResourceLocation rejects throws, and the exception is swallowed,
                    // leaving id null; only the first bare segment is tried, and a later "id="
                    // pair can still set or replace it.
                    try { id = new ResourceLocation(s); } catch (Exception ignored) { }
                }
                continue;
            }
            String k = s.substring(0, eq).trim().toLowerCase(Locale.ROOT);
            // v may be empty, for example "limit="; parseInt then throws and the field stays as it
            // was.
            String v = s.substring(eq + 1).trim();
            switch (k) {
                case "id" -> {
                    try { id = new ResourceLocation(v); } catch (Exception ignored) { }
                }
                case "limit" -> {
                    try { limit = Integer.parseInt(v); } catch (NumberFormatException ignored) { }
                }
                case "radius" -> {
                    try { radius = Integer.parseInt(v); } catch (NumberFormatException ignored) { }
                }
                case "xz" -> {
                    try { xz = Integer.parseInt(v); } catch (NumberFormatException ignored) { }
                }
                case "y" -> {
                    try { y = Integer.parseInt(v); } catch (NumberFormatException ignored) { }
                }
                case "despawn" -> {
                    try { despawn = Integer.parseInt(v); } catch (NumberFormatException ignored) { }
                }
                default -> { }
            }
        }
        // Only id and limit are required; an entry missing either comes back empty and is logged
        // and skipped by parseRules.
        if (id == null || limit == null) {
            return Optional.empty();
        }
        return Optional.of(new ParsedRule(id, limit, radius, xz, y, despawn));
    }

    /**
     * Boxed Integer fields let null mean "not given", so parseRules can tell an omitted field from
     * an explicit 0.
     */
    private record ParsedRule(ResourceLocation id, Integer limit, Integer radius, Integer xz, Integer y,
                              Integer despawn) {
    }
}
