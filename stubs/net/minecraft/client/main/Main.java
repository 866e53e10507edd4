// Stand-in for Minecraft's net.minecraft.client.main.Main (not the real class): the host that plays Minecraft's part
// (mods' entrypoints, an integrated server with the world from the mod's data file, a client with one local player,
// the Fabric events in the game's order, ticking, and console lines), started by the stand-in Knot.
package net.minecraft.client.main;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.MapCodec;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Supplier;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.impl.launch.Knot;
import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.OptionsList;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NumericTag;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.WorldGenSettings;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.Vec3;

/**
 * One running game: an integrated server on its own thread and a client on its own thread, joined in this process.
 * Time moves only when asked ({@link #tick}): each tick is one server tick, then one client frame.
 * {@code java ... Knot <world>} runs it from the console; tests start the same thing with {@link #start}.
 */
public final class Main {
    /** The world's data file, shipped by the mod. */
    public static final String WORLD_PRESET = "data/mc3/worldgen/world_preset/layered.json";
    private static final long TICK_NANOS = 50_000_000L;
    /** The client's render distance when options.txt names none; the integrated server takes it as its view distance. */
    private static final int DEFAULT_VIEW_DISTANCE = 4;
    private static boolean modsLoaded;

    private final Path world;
    private final ExecutorService serverThread;
    private final ExecutorService clientThread;
    private final int viewDistance = renderDistance();
    private MinecraftServer server;
    private ServerLevel level;
    private Commands commands;
    private ServerPlayer player;
    private Minecraft client;
    private boolean stopped;
    /** Chat lines the player received and the host has not printed yet; any thread may add to it. */
    private final Queue<String> chat = new ConcurrentLinkedQueue<>();

    private Main(Path world) {
        this.world = world.toAbsolutePath().normalize();
        this.serverThread = Executors.newSingleThreadExecutor(runnable -> daemon(runnable, "Server thread"));
        this.clientThread = Executors.newSingleThreadExecutor(runnable -> daemon(runnable, "Render thread"));
    }

    private static Thread daemon(Runnable runnable, String name) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        return thread;
    }

    /** {@code Knot <world folder>}: starts the game on that folder and reads console lines until {@code stop}. */
    public static void main(String[] args) throws IOException {
        Path world = Path.of(args.length > 0 ? args[0] : "world");
        Main game = start(world);
        System.out.println("World " + game.world + " ready: /<command>, tick N, tp X Y Z, setblock X Y Z BLOCK, save, stop, options, click LABEL, slide LABEL N, esc, f3");
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (!game.stopped && (line = console.readLine()) != null) {
            try {
                game.run(line).forEach(System.out::println);
            } catch (RuntimeException failure) {
                System.out.println("Failed: " + failure);
                failure.printStackTrace();
            }
        }
        if (!game.stopped) {
            game.stop();
        }
        System.exit(0);
    }

    /** Starts the game on a world folder: mods initialised (once per process), server started, player joined and its column loaded. */
    public static Main start(Path world) {
        loadMods();
        Main game = new Main(world);
        game.onServer(() -> {
            game.startServer();
            return null;
        });
        game.onClient(() -> {
            game.client = new Minecraft();
            game.client.options.renderDistance().set(game.viewDistance);
            game.client.setSingleplayerServer(game.server);
            return null;
        });
        game.onServer(() -> {
            game.joinPlayer();
            return null;
        });
        game.onClient(() -> {
            game.client.runTick(0);
            return null;
        });
        // As the game's terrain loading screen: the player acts once its own column is loaded.
        for (int tick = 0; tick < 1200 && !game.onServer(() -> game.level.hasChunk(game.player.getBlockX() >> 4, game.player.getBlockZ() >> 4)); tick++) {
            game.tick(1);
        }
        return game;
    }

    /** Calls every mod's {@code main} entrypoints, then every {@code client} entrypoint, as Fabric Loader does. */
    private static synchronized void loadMods() {
        if (modsLoaded) {
            return;
        }
        modsLoaded = true;
        for (Object entrypoint : entrypoints("main")) {
            ((ModInitializer) entrypoint).onInitialize();
        }
        for (Object entrypoint : entrypoints("client")) {
            ((ClientModInitializer) entrypoint).onInitializeClient();
        }
    }

    private static List<Object> entrypoints(String kind) {
        List<Object> instances = new ArrayList<>();
        for (JsonObject mod : Knot.mods()) {
            JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
            if (entrypoints == null || !entrypoints.has(kind)) {
                continue;
            }
            for (JsonElement entry : entrypoints.getAsJsonArray(kind)) {
                String name = entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString() : entry.getAsString();
                try {
                    instances.add(Class.forName(name, true, Main.class.getClassLoader()).getDeclaredConstructor().newInstance());
                } catch (ReflectiveOperationException failure) {
                    throw new IllegalStateException("Cannot create entrypoint " + name, failure);
                }
            }
        }
        return instances;
    }

    // ---- the server ----

    /** On the server thread: the overworld from the mod's data file; LOAD fires as it is added, then SERVER_STARTED. */
    private void startServer() {
        CompoundTag data = this.readLevelData();
        long seed = data.getCompoundOrEmpty("WorldGenSettings").getLongOr("seed", ThreadLocalRandom.current().nextLong());
        JsonObject overworld = readPreset().getAsJsonObject("dimensions").getAsJsonObject("minecraft:overworld");
        DimensionType dimensionType = dimensionType(overworld.get("type").getAsString());
        ChunkGenerator generator = decodeGenerator(overworld.getAsJsonObject("generator"));
        RegistryAccess registries = new RegistryAccess.ImmutableRegistryAccess(List.of());
        this.server = new MinecraftServer(this.world, registries, new WorldGenSettings(new WorldOptions(seed, true, false)),
                new StructureTemplateManager(), new LevelData.RespawnData(GlobalPos.of(Level.OVERWORLD, BlockPos.ZERO), 0.0F, 0.0F),
                this.viewDistance);
        this.commands = new Commands(Commands.CommandSelection.INTEGRATED, CommandBuildContext.simple(registries));
        this.level = new ServerLevel(this.server, Level.OVERWORLD, dimensionType, generator, seed, new GameRules());
        int spawnY = generator.getBaseHeight(0, 0, Heightmap.Types.WORLD_SURFACE, this.level,
                this.level.getChunkSource().randomState());
        this.server.setRespawnData(new LevelData.RespawnData(GlobalPos.of(Level.OVERWORLD, new BlockPos(0, spawnY, 0)), 0.0F, 0.0F));
        this.server.addLevel(this.level);
        this.writeLevelData(seed, null);
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(this.server);
    }

    private static JsonObject readPreset() {
        JsonObject preset = readJson(WORLD_PRESET);
        if (preset == null) {
            throw new IllegalStateException("No world data file " + WORLD_PRESET + " on the class path");
        }
        return preset;
    }

    private static JsonObject readJson(String resource) {
        try (InputStream in = Main.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null) {
                return null;
            }
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                return JsonParser.parseReader(reader).getAsJsonObject();
            }
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
    }

    /** The generator's registered codec, found by its {@code type}, decodes the rest of the object. */
    private static ChunkGenerator decodeGenerator(JsonObject json) {
        Identifier type = Identifier.parse(json.get("type").getAsString());
        MapCodec<? extends ChunkGenerator> codec = BuiltInRegistries.CHUNK_GENERATOR.getValue(type);
        if (codec == null) {
            throw new IllegalStateException("Unknown chunk generator type " + type);
        }
        return codec.codec().parse(JsonOps.INSTANCE, json).getOrThrow();
    }

    /** A dimension type a world preset names: from a data file {@code data/<namespace>/dimension_type/<path>.json}, or built in. */
    private static DimensionType dimensionType(String name) {
        Identifier id = Identifier.parse(name);
        JsonObject json = readJson("data/" + id.getNamespace() + "/dimension_type/" + id.getPath() + ".json");
        if (json != null) {
            return new DimensionType(json.get("has_skylight").getAsBoolean(), json.get("has_ceiling").getAsBoolean(),
                    json.get("min_y").getAsInt(), json.get("height").getAsInt(), json.get("logical_height").getAsInt());
        }
        if (id.toString().equals("minecraft:overworld")) {
            return new DimensionType(true, false, -64, 384, 384);
        }
        throw new IllegalStateException("Unknown dimension type " + id);
    }

    /** On the server thread: the player joins; its client gets the level (the login) before any payload. */
    private void joinPlayer() {
        CompoundTag saved = this.readLevelData().getCompoundOrEmpty("Player");
        this.player = new ServerPlayer(this.level, new GameProfile(UUID.nameUUIDFromBytes("Player".getBytes(StandardCharsets.UTF_8)), "Player"));
        BlockPos spawn = this.server.getRespawnData().globalPos().pos();
        ListTag pos = saved.getListOrEmpty("Pos");
        if (pos.size() == 3) {
            this.player.setPos(number(pos, 0), number(pos, 1), number(pos, 2));
        } else {
            this.player.setPos(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5);
        }
        this.player.setRequestedViewDistance(this.viewDistance);
        Minecraft minecraft = this.client;
        ClientPacketListener[] clientConnection = new ClientPacketListener[1];
        ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl(this.server, this.player, true,
                packet -> clientConnection[0].handlePacket(packet));
        clientConnection[0] = new ClientPacketListener(minecraft, connection, this.server);
        ServerPlayer serverPlayer = this.player;
        ServerPlayNetworking.setSink(new ServerPlayNetworking.Sink() {
            @Override
            public boolean canReceive(ServerPlayer target, Identifier type) {
                return ClientPlayNetworking.hasReceiver(type);
            }

            @Override
            public void deliver(ServerPlayer target, CustomPacketPayload payload) {
                minecraft.execute(() -> ClientPlayNetworking.receive(minecraft, payload));
            }
        });
        ClientPlayNetworking.setSink(new ClientPlayNetworking.Sink() {
            @Override
            public boolean canReceive(Identifier type) {
                return ServerPlayNetworking.hasReceiver(type);
            }

            @Override
            public void deliver(CustomPacketPayload payload) {
                Main.this.server.execute(() -> ServerPlayNetworking.receive(serverPlayer, payload));
            }
        });
        this.server.getPlayerList().placeNewPlayer(this.player);
        Vec3 position = this.player.position();
        long seed = this.level.getSeed();
        DimensionType dimensionType = this.level.dimensionType();
        int viewDistance = this.server.getPlayerList().getViewDistance();
        minecraft.execute(() -> {
            ClientPacketListener listener = clientConnection[0];
            ClientLevel clientLevel = new ClientLevel(listener, Level.OVERWORLD, this.server.registryAccess(), dimensionType,
                    BiomeManager.obfuscateSeed(seed));
            LocalPlayer localPlayer = new LocalPlayer(minecraft, clientLevel, listener);
            localPlayer.setPos(position.x, position.y, position.z);
            clientLevel.addFreshEntity(localPlayer);
            minecraft.options.serverRenderDistance = viewDistance;
            minecraft.setLevel(clientLevel, listener, localPlayer);
            ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(listener, ClientPlayNetworking::send, minecraft);
        });
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(connection, payload -> ServerPlayNetworking.send(serverPlayer, payload),
                this.server);
    }

    private static double number(ListTag list, int index) {
        return ((NumericTag) list.get(index)).box().doubleValue();
    }

    // ---- what the console and the tests do ----

    /** One console line: {@code /command}, {@code tick N}, {@code tp X Y Z}, {@code setblock X Y Z BLOCK}, {@code save}, {@code stop}, or a click or key. */
    private List<String> act(String line) {
        String trimmed = line.trim();
        if (trimmed.isEmpty()) {
            return List.of();
        }
        if (trimmed.startsWith("/")) {
            return this.command(trimmed);
        }
        String[] words = trimmed.split("\\s+");
        try {
            switch (words[0]) {
                case "tick" -> {
                    this.tick(words.length > 1 ? Integer.parseInt(words[1]) : 1);
                    return List.of("Ticked to game time " + this.onServer(this.level::getGameTime));
                }
                case "tp" -> {
                    if (words.length == 4) {
                        this.tp(Double.parseDouble(words[1]), Double.parseDouble(words[2]), Double.parseDouble(words[3]));
                        return List.of("Teleported Player to " + words[1] + " " + words[2] + " " + words[3]);
                    }
                }
                case "setblock" -> {
                    if (words.length == 5) {
                        return List.of(this.setblock(Integer.parseInt(words[1]), Integer.parseInt(words[2]),
                                Integer.parseInt(words[3]), words[4]));
                    }
                }
                case "save" -> {
                    this.save();
                    return List.of("Saved the game");
                }
                case "stop" -> {
                    this.stop();
                    return List.of("Stopped");
                }
                case "options", "click", "slide", "esc", "f3" -> {
                    List<String> shown = this.userAction(words[0], trimmed.substring(words[0].length()).trim());
                    if (shown != null) {
                        return shown;
                    }
                }
                default -> {
                }
            }
        } catch (NumberFormatException failure) {
            return List.of("Not a number: " + failure.getMessage());
        }
        return List.of("Unknown: " + trimmed + " (try /<command>, tick N, tp X Y Z, setblock X Y Z BLOCK, save, stop, options, click LABEL, slide LABEL N, esc, f3)");
    }

    /** Runs a command as the player on the server thread; returns the chat received since the last print (its feedback last). */
    public List<String> command(String line) {
        return this.onServer(() -> {
            CommandSourceStack source = new CommandSourceStack(message -> this.chat.add(message.getString()),
                    this.player.position(), this.player.level(), 4, this.player);
            this.commands.performPrefixedCommand(source, line);
            return this.receivedChat();
        });
    }

    // ---- the user's clicks, keys and chat, as the client shows them ----

    /** One console line as the user types it; chat lines received meanwhile are printed first, as they arrived. */
    public List<String> run(String line) {
        List<String> result = this.act(line);
        List<String> lines = this.receivedChat();
        lines.addAll(result);
        return lines;
    }

    private List<String> receivedChat() {
        List<String> lines = new ArrayList<>();
        for (String line; (line = this.chat.poll()) != null; ) {
            lines.add(line);
        }
        return lines;
    }

    /** {@code options}, {@code click LABEL}, {@code slide LABEL N}, {@code esc}, {@code f3} on the client thread; null when malformed. */
    private List<String> userAction(String action, String argument) {
        switch (action) {
            case "options" -> {
                return this.onClient(() -> {
                    this.client.gui.setScreen(new OptionsScreen(this.client.gui.screen(), this.client.options));
                    return this.openScreen();
                });
            }
            case "click" -> {
                return argument.isEmpty() ? null : this.onClient(() -> this.click(argument));
            }
            case "slide" -> {
                int split = argument.lastIndexOf(' ');
                if (split < 0) {
                    return null;
                }
                int value = Integer.parseInt(argument.substring(split + 1));
                return this.onClient(() -> this.slide(argument.substring(0, split).trim(), value));
            }
            case "esc" -> {
                return this.onClient(() -> {
                    if (this.client.gui.screen() != null) {
                        this.client.gui.screen().onClose();
                    }
                    return this.openScreen();
                });
            }
            case "f3" -> {
                return this.onClient(() -> this.client.gui.getDebugOverlay().getGameInformation());
            }
            default -> {
                return null;
            }
        }
    }

    /** Presses the active button (or cycle button, or options-list row) with that label or caption. */
    private List<String> click(String label) {
        AbstractWidget widget = this.widget(label, AbstractButton.class);
        if (widget == null || !widget.active) {
            return List.of((widget == null ? "No button " : "Inactive: ") + label + this.onScreen());
        }
        ((AbstractButton) widget).onPress();
        return this.openScreen();
    }

    /** Drags a slider to a value; a value its option does not take is refused. */
    @SuppressWarnings("unchecked")
    private List<String> slide(String label, int value) {
        AbstractWidget widget = this.widget(label, OptionInstance.OptionInstanceSliderButton.class);
        if (widget == null || !widget.active) {
            return List.of((widget == null ? "No slider " : "Inactive: ") + label + this.onScreen());
        }
        OptionInstance.OptionInstanceSliderButton<Integer> slider = (OptionInstance.OptionInstanceSliderButton<Integer>) widget;
        if (slider.option().values().validateValue(value).isEmpty()) {
            return List.of("Refused: " + label + " takes " + range(slider.option().values()) + ", not " + value);
        }
        slider.setValue(value);
        return this.openScreen();
    }

    private String onScreen() {
        Screen screen = this.client.gui.screen();
        return screen == null ? " (no screen open)" : " on " + screen.getTitle().getString();
    }

    /** The open screen's widget of that kind whose label is {@code label} or starts with {@code "label: "}. */
    private AbstractWidget widget(String label, Class<?> kind) {
        Screen screen = this.client.gui.screen();
        for (AbstractWidget widget : screen == null ? List.<AbstractWidget>of() : widgets(screen)) {
            String message = widget.getMessage().getString();
            if (kind.isInstance(widget) && (message.equals(label) || message.startsWith(label + ": "))) {
                return widget;
            }
        }
        return null;
    }

    /** The screen's widgets in order, the rows of its options list in its place. */
    private static List<AbstractWidget> widgets(Screen screen) {
        List<AbstractWidget> widgets = new ArrayList<>();
        for (AbstractWidget child : screen.children()) {
            if (child instanceof OptionsList list) {
                widgets.addAll(list.rows());
            } else {
                widgets.add(child);
            }
        }
        return widgets;
    }

    /** The open screen's title and its widgets with their labels and values. */
    private List<String> openScreen() {
        Screen screen = this.client.gui.screen();
        if (screen == null) {
            return List.of("No screen open");
        }
        List<String> lines = new ArrayList<>();
        lines.add("Screen: " + screen.getTitle().getString());
        for (AbstractWidget widget : widgets(screen)) {
            String kind = widget instanceof AbstractButton ? "button"
                    : widget instanceof OptionInstance.OptionInstanceSliderButton<?> slider ? "slider " + range(slider.option().values())
                    : "text";
            lines.add("  " + kind + (widget.active ? "" : " (inactive)") + ": " + widget.getMessage().getString());
        }
        return lines;
    }

    private static String range(OptionInstance.ValueSet<?> values) {
        return values instanceof OptionInstance.IntRange range ? range.minInclusive() + ".." + range.maxInclusive() : values.toString();
    }

    /** Moves time: each tick is one server tick (with the tick's time budget), then one client frame. */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            this.onServer(() -> {
                long deadline = System.nanoTime() + TICK_NANOS;
                this.server.tickServer(() -> System.nanoTime() < deadline);
                // As the server's loop: the rest of the tick's time runs queued tasks until the next tick is due.
                this.server.managedBlock(() -> System.nanoTime() >= deadline);
                return null;
            });
            this.onClient(() -> {
                this.client.runTick(1);
                return null;
            });
        }
    }

    /** Teleports the player as the teleport command does; the client learns the new position as from a position packet. */
    public void tp(double x, double y, double z) {
        this.onServer(() -> {
            this.player.teleportTo(this.level, x, y, z, this.player.getYRot(), this.player.getXRot());
            Minecraft minecraft = this.client;
            minecraft.execute(() -> {
                if (minecraft.player != null) {
                    minecraft.player.setPos(x, y, z);
                }
            });
            return null;
        });
    }

    /** Places a block as the setblock command does (with block updates); the result line is returned. */
    public String setblock(int x, int y, int z, String blockName) {
        Identifier id = Identifier.tryParse(blockName);
        Block block = id == null ? null : BuiltInRegistries.BLOCK.getValue(id);
        if (block == null) {
            return "Unknown block " + blockName;
        }
        return this.onServer(() -> {
            BlockPos pos = new BlockPos(x, y, z);
            if (!this.level.hasChunk(x >> 4, z >> 4)) {
                return "That position is not loaded";
            }
            if (!this.level.setBlock(pos, block.defaultBlockState(), Block.UPDATE_ALL)) {
                return "Could not set the block";
            }
            return "Changed the block at " + x + ", " + y + ", " + z;
        });
    }

    /** Saves the world and the player, flushed to disk (as {@code save-all flush}). */
    public void save() {
        this.onServer(() -> {
            this.server.saveEverything(false, true, true);
            this.writeLevelData(this.level.getSeed(), this.player.position());
            return null;
        });
    }

    /** Leaves the world: the client disconnects, then the server saves and stops. */
    public void stop() {
        if (this.stopped) {
            return;
        }
        this.stopped = true;
        this.onClient(() -> {
            this.client.clearClientLevel();
            return null;
        });
        this.onServer(() -> {
            this.writeLevelData(this.level.getSeed(), this.player.position());
            this.server.stopServer();
            return null;
        });
        ServerPlayNetworking.setSink(null);
        ClientPlayNetworking.setSink(null);
        this.serverThread.shutdown();
        this.clientThread.shutdown();
    }

    public MinecraftServer server() {
        return this.server;
    }

    public ServerLevel level() {
        return this.level;
    }

    public ServerPlayer player() {
        return this.player;
    }

    public Minecraft client() {
        return this.client;
    }

    /** Runs on the server thread and waits for the result. */
    public <T> T onServer(Supplier<T> task) {
        return await(this.serverThread, task);
    }

    /** Runs on the client thread and waits for the result. */
    public <T> T onClient(Supplier<T> task) {
        return await(this.clientThread, task);
    }

    private static <T> T await(ExecutorService thread, Supplier<T> task) {
        try {
            return thread.submit(task::get).get();
        } catch (InterruptedException failure) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(failure);
        } catch (ExecutionException failure) {
            if (failure.getCause() instanceof RuntimeException runtime) {
                throw runtime;
            }
            if (failure.getCause() instanceof Error error) {
                throw error;
            }
            throw new IllegalStateException(failure.getCause());
        }
    }

    /** {@code renderDistance:N} from options.txt in the game folder, as the client reads its options. */
    private static int renderDistance() {
        Path options = FabricLoader.getInstance().getConfigDir().resolveSibling("options.txt");
        if (Files.exists(options)) {
            try {
                for (String line : Files.readAllLines(options, StandardCharsets.UTF_8)) {
                    if (line.startsWith("renderDistance:")) {
                        return Integer.parseInt(line.substring("renderDistance:".length()).trim());
                    }
                }
            } catch (IOException | NumberFormatException failure) {
                System.out.println("Failed to read " + options + ": " + failure);
            }
        }
        return DEFAULT_VIEW_DISTANCE;
    }

    // ---- level.dat: the seed and the player ----

    private CompoundTag readLevelData() {
        Path file = this.world.resolve("level.dat");
        if (!Files.exists(file)) {
            return new CompoundTag();
        }
        try {
            return NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap()).getCompoundOrEmpty("Data");
        } catch (IOException failure) {
            throw new UncheckedIOException("Cannot read " + file, failure);
        }
    }

    private void writeLevelData(long seed, Vec3 playerPos) {
        CompoundTag data = new CompoundTag();
        CompoundTag settings = new CompoundTag();
        settings.putLong("seed", seed);
        data.put("WorldGenSettings", settings);
        CompoundTag player = this.readLevelData().getCompoundOrEmpty("Player");
        if (playerPos != null) {
            ListTag pos = new ListTag();
            pos.add(DoubleTag.valueOf(playerPos.x));
            pos.add(DoubleTag.valueOf(playerPos.y));
            pos.add(DoubleTag.valueOf(playerPos.z));
            player.put("Pos", pos);
        }
        data.put("Player", player);
        CompoundTag root = new CompoundTag();
        root.put("Data", data);
        Path file = this.world.resolve("level.dat");
        try {
            Files.createDirectories(this.world);
            Path temp = file.resolveSibling("level.dat_new");
            try (OutputStream out = Files.newOutputStream(temp)) {
                NbtIo.writeCompressed(root, out);
            }
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException failure) {
            throw new UncheckedIOException("Cannot write " + file, failure);
        }
    }
}
