// Stand-in for Fabric Loader's Knot launcher: reads every fabric.mod.json (and, on the client, lists the stand-in mods that farplane.mods installs), applies the mods' mixins through its own class loader, runs the entrypoints.
package net.fabricmc.loader.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * {@link #launch} once per JVM, then reach the game and the mod only through the returned class loader
 * (by reflection): copies of those classes loaded by the application class loader are untransformed.
 */
public final class Knot extends FabricLoader {
    /** The host's and the mods' packages: loaded child-first, through the mixin transformer. */
    private static final List<String> GAME = List.of("net.minecraft.", "com.mojang.", "net.fabricmc.",
            "com.terraformersmc.", "net.caffeinemc.", "net.irisshaders.", "com.Cyritia.");
    /** The stand-in mods a client can have installed beside the mod (system property farplane.mods), by id. */
    private static final Map<String, String> STAND_IN_MODS = Map.of("sodium", "Sodium", "iris", "Iris");
    /** The loader's own classes under net.fabricmc, shared with the application class loader. */
    private static final List<String> OWN = List.of("net.fabricmc.loader.", "net.fabricmc.api.");
    private static Knot launched;

    private final EnvType side;
    private final List<ModContainer> mods;
    private final KnotClassLoader classLoader;
    private final Map<String, Object> instances = new HashMap<>();

    private Knot(EnvType side, List<ModContainer> mods, KnotClassLoader classLoader) {
        this.side = side;
        this.mods = List.copyOf(mods);
        this.classLoader = classLoader;
    }

    /**
     * Reads the mods, applies their mixin configs for {@code side}, loads the languages, runs the "main"
     * entrypoints (and "client" on the client) and returns the class loader to start the game through.
     * A second call for the same side returns the same loader.
     */
    public static synchronized ClassLoader launch(EnvType side) {
        if (launched != null) {
            if (launched.side != side) {
                throw new IllegalStateException("Already launched as " + launched.side);
            }
            return launched.classLoader;
        }
        ClassLoader app = Knot.class.getClassLoader();
        KnotClassLoader loader = new KnotClassLoader(app);
        List<ModContainer> mods = readMods(app);
        if (side == EnvType.CLIENT) {
            mods.addAll(installedStandIns());
        }
        loader.transformer = KnotMixinService.start(side, mods, loader);
        Knot knot = new Knot(side, mods, loader);
        launched = knot;
        FabricLoader.setInstance(knot);
        Thread.currentThread().setContextClassLoader(loader);
        try {
            List<String> namespaces = new ArrayList<>(List.of("minecraft"));
            mods.forEach(mod -> namespaces.add(mod.id()));
            Class.forName("net.minecraft.locale.Language", true, loader)
                    .getMethod("load", ClassLoader.class, Iterable.class).invoke(null, loader, namespaces);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not load the languages", e);
        }
        knot.getEntrypoints("main", ModInitializer.class).forEach(ModInitializer::onInitialize);
        if (side == EnvType.CLIENT) {
            // As in the game, the client starts before the client entrypoints run; Mod Menu and Sodium then
            // collect their entrypoints.
            try {
                knot.game("net.minecraft.client.Minecraft").getConstructor().newInstance();
                knot.getEntrypoints("client", ClientModInitializer.class).forEach(ClientModInitializer::onInitializeClient);
                knot.register("modmenu", "com.terraformersmc.modmenu.gui.ModsScreen", "com.terraformersmc.modmenu.api.ModMenuApi", false);
                if (knot.isModLoaded("sodium")) {
                    knot.register("sodium:config_api_user", "net.caffeinemc.mods.sodium.client.gui.VideoSettingsScreen",
                            "net.caffeinemc.mods.sodium.api.config.ConfigEntryPoint", true);
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Could not start the client", e);
            }
        }
        return loader;
    }

    private Class<?> game(String name) throws ReflectiveOperationException {
        return Class.forName(name, true, classLoader);
    }

    /** Hands each mod's {@code key} entrypoints to {@code screen}'s static register(name, api), or (id, name, api). */
    private void register(String key, String screen, String api, boolean withId) throws ReflectiveOperationException {
        Class<?> apiType = game(api);
        Method register = withId ? game(screen).getMethod("register", String.class, String.class, apiType)
                : game(screen).getMethod("register", String.class, apiType);
        for (ModContainer mod : mods) {
            for (Object entrypoint : getEntrypoints(mod, key, Object.class)) {
                if (withId) {
                    register.invoke(null, mod.id(), mod.name(), entrypoint);
                } else {
                    register.invoke(null, mod.name(), entrypoint);
                }
            }
        }
    }

    private static List<ModContainer> readMods(ClassLoader app) {
        List<ModContainer> mods = new ArrayList<>();
        try {
            for (URL url : Collections.list(app.getResources("fabric.mod.json"))) {
                try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                    Map<String, List<String>> entrypoints = new LinkedHashMap<>();
                    if (json.has("entrypoints")) {
                        json.getAsJsonObject("entrypoints").entrySet()
                                .forEach(e -> entrypoints.put(e.getKey(), strings(e.getValue())));
                    }
                    String id = json.get("id").getAsString();
                    mods.add(new ModContainer(id, json.has("name") ? json.get("name").getAsString() : id, Map.copyOf(entrypoints),
                            json.has("mixins") ? strings(json.get("mixins")) : List.of()));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return mods;
    }

    /** The stand-in mods named by the system property farplane.mods (comma-separated ids; none by default). */
    private static List<ModContainer> installedStandIns() {
        List<ModContainer> mods = new ArrayList<>();
        for (String named : System.getProperty("farplane.mods", "").split(",")) {
            String id = named.strip();
            if (id.isEmpty()) {
                continue;
            }
            String name = STAND_IN_MODS.get(id);
            if (name == null) {
                throw new IllegalArgumentException("No stand-in mod " + id + "; farplane.mods takes " + STAND_IN_MODS.keySet());
            }
            mods.add(new ModContainer(id, name, Map.of(), List.of()));
        }
        return mods;
    }

    private static List<String> strings(JsonElement array) {
        return array.getAsJsonArray().asList().stream().map(JsonElement::getAsString).toList();
    }

    static boolean isGame(String name) {
        return GAME.stream().anyMatch(name::startsWith) && OWN.stream().noneMatch(name::startsWith);
    }

    @Override
    public Collection<ModContainer> getAllMods() {
        return mods;
    }

    @Override
    public synchronized <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (ModContainer mod : mods) {
            found.addAll(getEntrypoints(mod, key, type));
        }
        return found;
    }

    private synchronized <T> List<T> getEntrypoints(ModContainer mod, String key, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (String name : mod.entrypoints().getOrDefault(key, List.of())) {
            Object instance = instances.get(name);
            if (instance == null) {
                try {
                    instance = Class.forName(name, true, classLoader).getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Could not create entrypoint " + name + " of " + mod.id(), e);
                }
                instances.put(name, instance);
            }
            found.add(type.cast(instance));
        }
        return found;
    }

    @Override
    public EnvType getEnvironmentType() {
        return side;
    }

    /** Child-first for the game's and the mods' packages, through the mixin transformer; parent-first otherwise. */
    static final class KnotClassLoader extends ClassLoader {
        static {
            registerAsParallelCapable();
        }

        private volatile IMixinTransformer transformer;

        KnotClassLoader(ClassLoader parent) {
            super("knot", parent);
        }

        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            if (!isGame(name)) {
                return super.loadClass(name, resolve);
            }
            synchronized (getClassLoadingLock(name)) {
                Class<?> loaded = findLoadedClass(name);
                if (loaded == null) {
                    if (transformer == null) {
                        throw new IllegalStateException("Game class " + name + " requested before the mixin transformer exists");
                    }
                    byte[] bytes;
                    try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
                        bytes = in == null ? transformer.generateClass(MixinEnvironment.getCurrentEnvironment(), name)
                                : transformer.transformClassBytes(name, name, in.readAllBytes());
                    } catch (IOException e) {
                        throw new ClassNotFoundException(name, e);
                    }
                    if (bytes == null) {
                        throw new ClassNotFoundException(name);
                    }
                    loaded = defineClass(name, bytes, 0, bytes.length);
                }
                if (resolve) {
                    resolveClass(loaded);
                }
                return loaded;
            }
        }
    }
}
