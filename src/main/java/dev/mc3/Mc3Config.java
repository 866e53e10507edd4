package dev.mc3;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.mc3.worldgen.DecorationStrategy;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.IntConsumer;
import java.util.function.UnaryOperator;

import net.fabricmc.loader.api.FabricLoader;

public final class Mc3Config {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    public static final int CONFIG_VERSION = 2;

    // The auto far-terrain sentinel. Constants (not enum) so Gson reads and
    // writes the bare number.
    public static final int FAR_TERRAIN_AUTO = -1;
    public static final int FAR_TERRAIN_OFF = 0;
    public static final int FAR_TERRAIN_MIN = 16;
    /**
     * Ceiling for an explicit far-terrain distance, in chunks (256 chunks is
     * 4096 blocks).
     */
    public static final int FAR_TERRAIN_MAX = 256;

    /**
     * Ceiling for the derived feed distance: a wider far-terrain radius feeds
     * at {@code FAR_FEED_MAX}.
     */
    static final int FAR_FEED_MAX = 128;
    /** Fallback far-terrain distance when no AUTO source can be read. */
    static final int FAR_TERRAIN_FALLBACK = FAR_FEED_MAX;
    /** The widest radius the AUTO sentinel can resolve to. */
    public static final int FAR_TERRAIN_AUTO_MAX = 128;

    // Clamp range for a manual vertical-view override; FAR_TERRAIN_AUTO (the
    // default) instead follows the render distance.
    public static final int VERTICAL_VIEW_MIN = 2;
    public static final int VERTICAL_VIEW_MAX = 16;

    public int configVersion = CONFIG_VERSION;

    private static Path configPath() {
        return FabricLoader.getInstance().getConfigDir().resolve("mc3.json");
    }

    // === Player-facing settings ===========================================

    public int verticalViewDistance = FAR_TERRAIN_AUTO;
    public int farTerrainDistance = FAR_TERRAIN_AUTO;

    // --- Derived renderer settings (transient; farTerrainDistance is the only authored LOD value) ---
    public transient boolean farLodEnabled = true;
    public transient int voxyViewDistance = 64;
    public transient int farLodRadius = 0;

    // === Advanced settings ==================================================
    // The in-game preset and generation-speed dropdowns write exact values
    // into this group; a mix that matches no preset reads "Custom".

    // Far-terrain workers: 0 = auto.
    public int farLodWorkers = 0;
    public int farLodSurfaceDepthCubes = 2;
    // Far-terrain sends per tick.
    public int farLodSendsPerTick = 40;
    public boolean farLodExactSky = false;
    // Optional LoD-only surface decoration pass. OFF by default.
    public boolean farLodDecorate = false;
    // Distant Horizons LoD contribution.
    public boolean dhLodEnabled = true;
    // Vertical floor of the Distant Horizons window.
    public int dhWindowMinY = -64;

    /**
     * When true, an MC³ cube traffic line is shown for diagnostics. Default
     * off.
     */
    public boolean debugCubeTraffic = false;

    /**
     * When true, a diagnostic overlay of the tracked cubes' worker states is
     * drawn. Default off; which states show and their fill colors are set in
     * {@link #debugCubeStateOverlayStates}.
     */
    public boolean debugCubeStateOverlay = false;
    public CubeStateOverlaySettings debugCubeStateOverlayStates = new CubeStateOverlaySettings();

    public static final class CubeStateOverlaySettings {
        public boolean showNotStarted = true;
        public boolean showMirrorPending = true;
        public boolean showRenderWait = true;
        public boolean showMirrored = true;
        public boolean showRelight = true;

        public int fillNotStarted = 0x4D9E9E9E;
        public int fillMirrorPending = 0x4DFFD60A;
        public int fillRenderWait = 0x4DFF8800;
        public int fillMirrored = 0x4D2ECC40;
        public int fillRelight = 0x4D3498DB;
    }

    // === Authored advanced values ===========================================

    public int maxCubeUpdatesPerTick = 4096; // Cubes updated per server tick

    public int generationQueueLimit = 32768;
    public int generationConcurrency = 48;
    public int generationStartsPerTick = 48;

    // === Developer settings (text file only) ================================

    public boolean suppressHaloColumnGeneration = true;
    public boolean windowedColumnSections = true;
    public boolean haloColumnsPrimaryBandOnly = true;
    public boolean elideCanonicalAirSections = true;
    public boolean stubCoveredColumnSaves = true;
    public boolean skipCubeOwnedColumnSaveLight = true;
    public boolean skipGenerationOnlyColumnSaves = true;
    public int generationOnlySaveMaxInhabitedTicks = 6000;

    // === Generation pipeline (text file only) ===============================
    public static final String MODE_PER_CUBE = "per_cube";
    public static final String MODE_UNIFIED = "unified";
    public static final String MODE_DEFERRED_BAND = "deferred_band";

    public String generationMode = MODE_PER_CUBE;

    /** The configured mode, with any unrecognized value read as per_cube. */
    public String generationMode() {
        return MODE_UNIFIED.equals(generationMode) || MODE_DEFERRED_BAND.equals(generationMode)
                ? generationMode
                : MODE_PER_CUBE;
    }

    /** True only for the deferred_band pipeline. */
    public boolean usesDeferredBands() {
        return MODE_DEFERRED_BAND.equals(generationMode());
    }

    // Decoration strategy name, parsed by DecorationStrategy.parse.
    public String decorationStrategy = "halo";

    public DecorationStrategy decorationStrategy() {
        return DecorationStrategy.parse(decorationStrategy);
    }

    // Opt-in disk-safety trade-off; OFF by default.
    public boolean fastSaves = false;

    public String worldgenWorkerAffinity = "";
    public int worldgenBackgroundWorkers = 0;

    // Unknown keys kept verbatim so they survive a rewrite.
    private transient JsonObject extraKeys = new JsonObject();

    private transient List<String> migrationNotes = new ArrayList<>();
    private transient boolean needsRewrite;

    boolean needsRewriteForTest() {
        return needsRewrite;
    }

    // Keys read only for migration; they are not carried into rewritten files.
    private static final Set<String> LEGACY_KEYS = Set.of(
            "voxyViewDistance",
            "farLodEnabled",
            "farLodRadius",
            "unifiedGeneration",
            "maxQueuedLayerGenerations",
            "maxActiveLayerGenerations",
            "maxLayerGenerationStartsPerTick");

    // Written file layout: player-facing keys first, then the advanced group,
    // then everything else as developer keys.
    private static final List<String> PLAYER_KEYS = List.of("configVersion", "verticalViewDistance",
            "farTerrainDistance", "fastSaves", "debugCubeStateOverlay");
    // Keys the in-game advanced screen writes.
    private static final List<String> ADVANCED_KEYS = List.of("decorationStrategy",
            "farLodDecorate", "farLodExactSky", "worldgenWorkerAffinity", "worldgenBackgroundWorkers",
            "maxCubeUpdatesPerTick", "farLodSendsPerTick", "generationConcurrency",
            "generationStartsPerTick", "debugCubeStateOverlayStates");

    private static Mc3Config instance = new Mc3Config();

    public static Mc3Config get() {
        return instance;
    }

    static synchronized void set(Mc3Config replacement) {
        instance = replacement;
    }

    public static synchronized void load() {
        Path path = configPath();
        if (!Files.isRegularFile(path)) {
            instance.applyFarTerrain();
            save();
            return;
        }
        try (Reader reader = Files.newBufferedReader(path)) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            Mc3Config loaded = decode(json);
            if (loaded != null) {
                if (!json.has("generationMode")) {
                    Mc3.LOGGER.info("Config {} predates generationMode: derived {} from the legacy unifiedGeneration flag (select the mode explicitly to override)", path, loaded.generationMode);
                }
                for (String note : loaded.migrationNotes) {
                    Mc3.LOGGER.info("Config migration: {}", note);
                }
                instance = loaded;
                if (loaded.needsRewrite) {
                    backUpLegacyFile(path);
                    loaded.needsRewrite = false;
                    save();
                }
                describeOverrides(System::getProperty, System::getenv, loaded).forEach(line -> Mc3.LOGGER.info("{}", line));
            }
        } catch (IOException | RuntimeException e) {
            Mc3.LOGGER.warn("Failed to read {}, using defaults", path, e);
        }
    }

    /** Keeps a copy of the pre-v2 file once, before it is rewritten. */
    private static void backUpLegacyFile(Path path) {
        Path backup = path.resolveSibling(path.getFileName() + ".v1.bak");
        try {
            if (!Files.exists(backup)) {
                Files.copy(path, backup, StandardCopyOption.COPY_ATTRIBUTES);
                Mc3.LOGGER.info("Config migration: kept the original file as {}", backup);
            }
        } catch (IOException e) {
            Mc3.LOGGER.warn("Could not back up {} to {}", path, backup, e);
        }
    }

    /**
     * Describes the active JVM-property and environment overrides, each with
     * the config value it supersedes.
     */
    static List<String> describeOverrides(UnaryOperator<String> property,
            UnaryOperator<String> environment, Mc3Config config) {
        List<String> lines = new ArrayList<>();
        String fastSaves = property.apply("mc3.fastSaves");
        if (fastSaves != null) {
            lines.add("Effective fastSaves=" + Boolean.parseBoolean(fastSaves)
                    + " from JVM property -Dmc3.fastSaves (config value " + config.fastSaves + " is ignored)");
        }
        String workers = property.apply("mc3.worldgen.backgroundWorkers");
        if (workers != null) {
            lines.add("Effective worldgenBackgroundWorkers=" + workers.trim()
                    + " from JVM property -Dmc3.worldgen.backgroundWorkers (config value "
                    + config.worldgenBackgroundWorkers + " is ignored)");
        }
        String affinity = environment.apply("MC3_WORKER_AFFINITY");
        if (affinity != null && !affinity.isBlank()) {
            lines.add("Effective worldgenWorkerAffinity=" + affinity.trim()
                    + " from environment variable MC3_WORKER_AFFINITY (config value '"
                    + config.worldgenWorkerAffinity + "' is ignored)");
        }
        return lines;
    }

    /** {@link #describeOverrides} against the live process/configuration. */
    public static List<String> activeOverrides() {
        return describeOverrides(System::getProperty, System::getenv, get());
    }

    static Mc3Config decode(JsonObject json) {
        Mc3Config loaded = GSON.fromJson(json, Mc3Config.class);
        if (loaded == null) {
            return null;
        }
        // A file without configVersion counts as version 1 and is rewritten
        // as the current version after migration.
        int version = json.has("configVersion") && json.get("configVersion").isJsonPrimitive()
                ? json.get("configVersion").getAsInt() : 1;
        loaded.needsRewrite = version < CONFIG_VERSION;
        loaded.configVersion = CONFIG_VERSION;
        loaded.migrationNotes = new ArrayList<>();

        // Without an explicit generationMode, derive it from the legacy
        // unifiedGeneration flag.
        if (!json.has("generationMode")) {
            boolean unified = !json.has("unifiedGeneration")
                    || !json.get("unifiedGeneration").isJsonPrimitive()
                    || json.get("unifiedGeneration").getAsBoolean();
            loaded.generationMode = unified ? MODE_PER_CUBE : MODE_DEFERRED_BAND;
        }
        renameInt(json, loaded, "maxActiveLayerGenerations", "generationConcurrency",
                value -> loaded.generationConcurrency = value);
        renameInt(json, loaded, "maxLayerGenerationStartsPerTick", "generationStartsPerTick",
                value -> loaded.generationStartsPerTick = value);
        renameInt(json, loaded, "maxQueuedLayerGenerations", "generationQueueLimit",
                value -> loaded.generationQueueLimit = value);

        // A config that predates farTerrainDistance derives it from the legacy
        // renderer fields when any of them is present.
        if (!json.has("farTerrainDistance") && (json.has("farLodEnabled")
                || json.has("voxyViewDistance") || json.has("farLodRadius"))) {
            boolean enabled = !json.has("farLodEnabled") || json.get("farLodEnabled").getAsBoolean();
            int feed = json.has("voxyViewDistance") ? json.get("voxyViewDistance").getAsInt() : 64;
            int radius = json.has("farLodRadius") ? json.get("farLodRadius").getAsInt() : 0;
            loaded.farTerrainDistance = legacyFarTerrain(enabled, feed, radius);
            loaded.migrationNotes.add("farLodEnabled=" + enabled + ", voxyViewDistance=" + feed
                    + ", farLodRadius=" + radius + " -> farTerrainDistance="
                    + describeFarTerrain(loaded.farTerrainDistance));
        }

        // Unknown keys (neither fields, legacy names nor comments) round-trip
        // verbatim.
        JsonObject extras = new JsonObject();
        Set<String> known = knownKeys();
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            String key = entry.getKey();
            if (!known.contains(key) && !LEGACY_KEYS.contains(key) && !key.startsWith("_comment")) {
                extras.add(key, entry.getValue());
            }
        }
        loaded.extraKeys = extras;
        loaded.applyFarTerrain();
        return loaded;
    }

    private static void renameInt(JsonObject json, Mc3Config loaded, String legacyKey,
            String newKey, IntConsumer setter) {
        if (json.has(legacyKey) && !json.has(newKey)) {
            int value = json.get(legacyKey).getAsInt();
            setter.accept(value);
            loaded.migrationNotes.add(legacyKey + "=" + value + " -> " + newKey);
        }
    }

    /** Maps the legacy renderer trio to a single farTerrainDistance. */
    static int legacyFarTerrain(boolean enabled, int feed, int radius) {
        if (!enabled || feed <= 0) {
            return FAR_TERRAIN_OFF;
        }
        return radius > 0 ? Math.clamp(radius, 1, FAR_TERRAIN_MAX) : FAR_TERRAIN_AUTO;
    }

    static String describeFarTerrain(int distance) {
        return distance == FAR_TERRAIN_AUTO ? "auto" : distance == FAR_TERRAIN_OFF ? "off" : distance + " chunks";
    }

    private static Set<String> knownKeys() {
        Set<String> keys = new LinkedHashSet<>();
        for (Field field : Mc3Config.class.getDeclaredFields()) {
            int modifiers = field.getModifiers();
            if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()) {
                continue;
            }
            keys.add(field.getName());
        }
        return keys;
    }

    /** Derives the transient renderer fields from farTerrainDistance: OFF disables far terrain, a positive value sets the radius directly, anything else resolves AUTO. */
    public void applyFarTerrain() {
        int distance = farTerrainDistance;
        if (distance == FAR_TERRAIN_OFF) {
            farLodEnabled = false;
            voxyViewDistance = 0;
            farLodRadius = 0;
            return;
        }
        int effective = distance > FAR_TERRAIN_AUTO ? Math.clamp(distance, 1, FAR_TERRAIN_MAX)
                : autoFarTerrainDistance();
        farLodEnabled = true;
        farLodRadius = effective;
        voxyViewDistance = Math.min(effective, FAR_FEED_MAX);
    }

    /**
     * AUTO resolution: Voxy's render distance from {@code voxy.json}, else
     * Distant Horizons' LOD radius, else {@code generationRadius} from
     * {@code voxyworldgenv2.json}, capped by {@link #capAuto}; 128 chunks when
     * none of them can be read.
     */
    public static int autoFarTerrainDistance() {
        try {
            Path dir = FabricLoader.getInstance().getConfigDir();
            Path voxyFile = dir.resolve("voxy.json");
            if (Files.isRegularFile(voxyFile)) {
                int chunks = parseVoxyRenderDistanceChunks(Files.readString(voxyFile));
                if (chunks > 0) {
                    return capAuto(chunks);
                }
            }
            Path dhFile = dir.resolve("DistantHorizons.toml");
            if (Files.isRegularFile(dhFile)) {
                int radius = parseDistantHorizonsRadius(Files.readString(dhFile));
                if (radius > 0) {
                    return capAuto(radius);
                }
            }
            Path voxyWorldgenFile = dir.resolve("voxyworldgenv2.json");
            if (!Files.isRegularFile(voxyWorldgenFile)) {
                return FAR_TERRAIN_AUTO_MAX;
            }
            int radius = parseGenerationRadius(Files.readString(voxyWorldgenFile));
            if (radius <= 0) {
                return FAR_TERRAIN_AUTO_MAX;
            }
            return capAuto(radius);
        } catch (IOException | RuntimeException | LinkageError e) {
            return FAR_TERRAIN_AUTO_MAX;
        }
    }

    /** Clamps an AUTO-sourced radius (in chunks) to the AUTO range. */
    static int capAuto(int chunks) {
        return Math.clamp(chunks, FAR_TERRAIN_MIN, FAR_TERRAIN_AUTO_MAX);
    }

    /** Reads {@code lodChunkRenderDistanceRadius} from a Distant Horizons TOML config; 0 when absent or unreadable. */
    static int parseDistantHorizonsRadius(String toml) {
        try {
            for (String line : toml.split("\\R")) {
                String trimmed = line.strip();
                if (!trimmed.startsWith("lodChunkRenderDistanceRadius")) {
                    continue;
                }
                int eq = trimmed.indexOf('=');
                if (eq <= 0 || !trimmed.substring(0, eq).strip().equals("lodChunkRenderDistanceRadius")) {
                    continue; // longer keys sharing the prefix do not match exactly
                }
                String value = trimmed.substring(eq + 1);
                int hash = value.indexOf('#');
                return Integer.parseInt((hash >= 0 ? value.substring(0, hash) : value).strip());
            }
            return 0;
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /**
     * {@code sectionRenderDistance} from voxy.json, converted to chunks (32
     * chunks per section); 0 when absent or unreadable.
     */
    static int parseVoxyRenderDistanceChunks(String json) {
        try {
            JsonElement value = JsonParser.parseString(json).getAsJsonObject().get("sectionRenderDistance");
            return value == null ? 0 : Math.round(value.getAsFloat() * 32.0F);
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** Reads {@code generationRadius}; 0 when absent or unreadable. */
    static int parseGenerationRadius(String json) {
        try {
            JsonElement value = JsonParser.parseString(json).getAsJsonObject().get("generationRadius");
            return value == null ? 0 : value.getAsInt();
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** True when Distant Horizons is installed. */
    public static boolean distantHorizonsInstalled() {
        try {
            return FabricLoader.getInstance().isModLoaded("distanthorizons");
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    /** True when Voxy or Distant Horizons is installed. */
    public static boolean lodModInstalled() {
        return voxyInstalled() || distantHorizonsInstalled();
    }

    /** True when Voxy is installed. */
    public static boolean voxyInstalled() {
        try {
            return FabricLoader.getInstance().isModLoaded("voxy");
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    JsonObject toJson() {
        JsonObject tree = GSON.toJsonTree(this).getAsJsonObject();
        JsonObject out = new JsonObject();
        copy(out, tree, PLAYER_KEYS, "_comment_player",
                "Player-facing settings: edit these in-game under Options > MC3 Settings. farTerrainDistance: -1 = auto (follow Voxy), 0 = off, otherwise chunks. verticalViewDistance: -1 = auto (follow render distance), otherwise 2..16.");
        copy(out, tree, ADVANCED_KEYS, "_comment_advanced",
                "Advanced settings (Options > MC3 Settings > Advanced). The performance preset and generation speed shown in-game are derived from these values; a mix that matches no preset shows as Custom.");
        List<String> developer = new ArrayList<>();
        for (String key : tree.keySet()) {
            if (!PLAYER_KEYS.contains(key) && !ADVANCED_KEYS.contains(key)) {
                developer.add(key);
            }
        }
        copy(out, tree, developer, "_comment_developer",
                "DEVELOPER keys: kill-switches (including dhLodEnabled, dhWindowMinY for Distant Horizons), pipeline selection and tuning constants for comparative debugging. Not shown in-game; leave at the defaults unless asked. generationQueueLimit, generationConcurrency and generationStartsPerTick apply to generationMode deferred_band only.");
        for (Map.Entry<String, JsonElement> entry : extraKeys.entrySet()) {
            if (!out.has(entry.getKey())) {
                out.add(entry.getKey(), entry.getValue());
            }
        }
        return out;
    }

    private static void copy(JsonObject out, JsonObject tree, List<String> keys,
            String commentKey, String comment) {
        // The first section also carries the schema version, so the file a
        // player opens declares it above the settings.
        if (!commentKey.equals("_comment_player")) {
            out.addProperty(commentKey, comment);
        } else {
            out.addProperty("configVersion", CONFIG_VERSION);
            out.addProperty(commentKey, comment);
        }
        for (String key : keys) {
            // configVersion already written above; skip the dup.
            if (tree.has(key) && !key.equals("configVersion")) {
                out.add(key, tree.get(key));
            }
        }
    }

    /** Best-effort: a failed write is logged, never thrown. */
    public static synchronized void save() {
        Path path = configPath();
        try {
            Files.createDirectories(path.getParent());
            try (Writer writer = Files.newBufferedWriter(path)) {
                GSON.toJson(instance.toJson(), writer);
            }
        } catch (IOException e) {
            Mc3.LOGGER.warn("Failed to write {}", path, e);
        }
    }
}
