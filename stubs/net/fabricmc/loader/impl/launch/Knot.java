// Stand-in for Fabric Loader's launch (not the real loader): reads fabric.mod.json, applies the mixin configs with
// the served Mixin library and MixinExtras, then hands over to the host named on the command line.
package net.fabricmc.loader.impl.launch;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.llamalad7.mixinextras.MixinExtrasBootstrap;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * Starts the host through the game class loader. On the first game class, it boots Mixin from
 * every fabric.mod.json on the class path and records the mods in FabricLoader. It then builds the
 * transformer that later classes pass through.
 */
public final class Knot {
    /** The host that plays Minecraft's part; loaded through the game class loader. */
    public static final String HOST = "net.minecraft.client.main.Main";

    private static volatile IMixinTransformer transformer;
    private static volatile boolean booting;
    private static final List<JsonObject> MODS = new ArrayList<>();

    private Knot() {
    }

    /** {@code java -Djava.system.class.loader=...KnotClassLoader ... Knot <worldDir>}: starts the host. */
    public static void main(String[] args) throws Throwable {
        ClassLoader loader = ClassLoader.getSystemClassLoader();
        if (!(loader instanceof KnotClassLoader)) {
            throw new IllegalStateException("start with -Djava.system.class.loader=" + KnotClassLoader.class.getName());
        }
        try {
            Class.forName(HOST, true, loader).getMethod("main", String[].class).invoke(null, (Object) args);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /** The mods' fabric.mod.json documents, read at boot. */
    public static List<JsonObject> mods() {
        return Collections.unmodifiableList(MODS);
    }

    static byte[] transform(String name, byte[] bytes) {
        IMixinTransformer t = transformer;
        return t == null ? bytes : t.transformClassBytes(name, name, bytes);
    }

    static synchronized void boot(KnotClassLoader loader) {
        if (transformer != null || booting) return;
        booting = true;
        try {
            System.setProperty("mixin.service", MixinServiceKnot.class.getName());
            MixinServiceKnot.loader = loader;
            MixinBootstrap.init();
            for (URL url : Collections.list(loader.getResources("fabric.mod.json"))) {
                try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    JsonObject mod = JsonParser.parseReader(reader).getAsJsonObject();
                    MODS.add(mod);
                    if (!mod.has("mixins")) continue;
                    for (JsonElement config : mod.getAsJsonArray("mixins")) {
                        // An object entry's environment field is ignored, so every listed config
                        // is added; Fabric Loader skips configs meant for the other side.
                        Mixins.addConfiguration(config.isJsonObject()
                                ? config.getAsJsonObject().get("config").getAsString() : config.getAsString());
                    }
                }
            }
            // The mods are known before Mixin asks the config plugins (named by string: a game-side class)
            Class<?> fabricLoader = Class.forName("net.fabricmc.loader.api.FabricLoader", true, loader);
            Object instance = fabricLoader.getMethod("getInstance").invoke(null);
            for (JsonObject mod : MODS) {
                fabricLoader.getMethod("addMod", String.class, String.class)
                        .invoke(instance, mod.get("id").getAsString(), mod.get("version").getAsString());
            }
            // The side is always CLIENT here; Fabric Loader sets it from the environment it
            // launches in.
            MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
            MixinServiceKnot.enterDefaultPhase();
            IMixinTransformer created = MixinServiceKnot.createTransformer();
            MixinExtrasBootstrap.init();
            transformer = created;
        } catch (java.io.IOException e) {
            throw new IllegalStateException("cannot read fabric.mod.json", e);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot record the mods", e);
        } finally {
            booting = false;
        }
    }
}
