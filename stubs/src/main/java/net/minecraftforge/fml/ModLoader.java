// Stand-in for Forge's mod loader: finds each mod through META-INF/mods.toml on the classpath,
// registers its event subscribers, constructs its @Mod class and loads the configs it registered.
// It also plays Mixin's part: the HEAD injectors of the Mixin configs that jar manifests name are
// called by the stand-in methods they target.
package net.minecraftforge.fml;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.loading.FMLPaths;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

public final class ModLoader {
    public static final EventBus FORGE_BUS = new EventBus();
    public static final EventBus MOD_BUS = new EventBus();
    /** "target class.method" to the HEAD injectors aimed at it. */
    private static final Map<String, List<Method>> INJECTORS = new HashMap<>();
    private static boolean loaded;

    private ModLoader() {
    }

    /** Mods load once a process: a server started later in it (another world opened) finds them loaded. */
    public static void load(Path gameDir) throws Exception {
        if (loaded) {
            return;
        }
        loaded = true;
        FMLPaths.setGameDir(gameDir);
        ClassLoader loader = ModLoader.class.getClassLoader();
        for (URL manifest : Collections.list(loader.getResources("META-INF/MANIFEST.MF"))) {
            try (InputStream in = manifest.openStream()) {
                String configs = new Manifest(in).getMainAttributes().getValue("MixinConfigs");
                for (String config : configs == null ? new String[0] : configs.split(",")) {
                    applyMixinConfig(loader, config.trim());
                }
            }
        }
        ModLoadingContext context = ModLoadingContext.get();
        for (URL modsToml : Collections.list(loader.getResources("META-INF/mods.toml"))) {
            List<Config> mods;
            try (InputStream in = modsToml.openStream()) {
                mods = TomlFormat.instance().createParser().parse(in).get("mods");
            }
            List<Class<?>> classes = scan(modsToml.toURI(), loader);
            for (Config mod : mods) {
                String modId = mod.get("modId");
                for (Class<?> type : classes) {
                    Mod.EventBusSubscriber subscriber = type.getAnnotation(Mod.EventBusSubscriber.class);
                    if (subscriber != null && subscriber.modid().equals(modId)) {
                        (subscriber.bus() == Mod.EventBusSubscriber.Bus.MOD ? MOD_BUS : FORGE_BUS).register(type);
                    }
                }
                context.activeModId = modId;
                for (Class<?> type : classes) {
                    Mod main = type.getAnnotation(Mod.class);
                    if (main != null && main.value().equals(modId)) {
                        type.getDeclaredConstructor().newInstance();
                    }
                }
            }
        }
        for (ModConfig config : context.configs) {
            config.load();
            // A single MOD_BUS serves every mod, so each Loading event reaches the MOD listeners
            // of all mods, where Forge posts it only on the owning mod's bus.
            MOD_BUS.post(new ModConfigEvent.Loading(config));
        }
    }

    /** The classes of the jar or folder that holds this mods.toml. */
    private static List<Class<?>> scan(URI modsToml, ClassLoader loader) throws Exception {
        Path root = modsToml.getScheme().equals("jar")
                ? FileSystems.newFileSystem(modsToml, Map.of()).getPath("/")
                : Path.of(modsToml).getParent().getParent();
        List<Class<?>> classes = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                String name = root.relativize(file).toString();
                if (name.endsWith(".class") && !name.startsWith("META-INF") && !name.endsWith("module-info.class")) {
                    classes.add(Class.forName(name.replace('/', '.').replace(".class", ""), false, loader));
                }
            }
        }
        return classes;
    }

    private static void applyMixinConfig(ClassLoader loader, String config) throws Exception {
        JsonObject json;
        try (InputStream in = loader.getResourceAsStream(config)) {
            json = new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        String pkg = json.get("package").getAsString();
        // Only the mixins array is read; Mixin also applies the client and server arrays on their
        // sides.
        for (JsonElement element : json.getAsJsonArray("mixins")) {
            String mixin = pkg + "." + element.getAsString();
            ClassNode node = new ClassNode();
            try (InputStream in = loader.getResourceAsStream(mixin.replace('.', '/') + ".class")) {
                new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
            }
            List<String> targets = new ArrayList<>();
            for (AnnotationNode annotation : node.invisibleAnnotations) {
                if (annotation.desc.equals(Type.getDescriptor(Mixin.class))) {
                    for (int i = 0; i < annotation.values.size(); i += 2) {
                        // Only class literals in value count; Mixin also takes class names given
                        // as strings in targets.
                        if (annotation.values.get(i).equals("value")) {
                            for (Object target : (List<?>) annotation.values.get(i + 1)) {
                                targets.add(((Type) target).getClassName());
                            }
                        }
                    }
                }
            }
            for (Method method : Class.forName(mixin, false, loader).getDeclaredMethods()) {
                Inject inject = method.getAnnotation(Inject.class);
                // Only HEAD injectors, judged by the first @At, are kept; Mixin would weave
                // injectors at every other point too.
                if (inject == null || !inject.at()[0].value().equals("HEAD")) {
                    continue;
                }
                method.setAccessible(true);
                for (String target : targets) {
                    for (String name : inject.method()) {
                        INJECTORS.computeIfAbsent(target + "." + name, k -> new ArrayList<>()).add(method);
                    }
                }
            }
        }
    }

    /**
     * Runs the HEAD injectors aimed at this method with its arguments and a CallbackInfo. Returns
     * whether one of them cancelled it.
     */
    public static boolean injectHead(Class<?> target, String method, Object... args) {
        for (Method injector : INJECTORS.getOrDefault(target.getName() + "." + method, List.of())) {
            CallbackInfo ci = new CallbackInfo(method, injector.getAnnotation(Inject.class).cancellable());
            Object[] withCallback = Arrays.copyOf(args, args.length + 1);
            withCallback[args.length] = ci;
            try {
                // Each injector is called reflectively with no instance, where Mixin merges the
                // handler into the target class and calls it there.
                injector.invoke(null, withCallback);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(injector + " failed", e);
            }
            if (ci.isCancelled()) {
                return true;
            }
        }
        return false;
    }
}
