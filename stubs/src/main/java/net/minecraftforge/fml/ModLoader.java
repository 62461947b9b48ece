package net.minecraftforge.fml;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;

import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Stand-in for Forge's mod loading. Every mod declared in a META-INF/mods.toml on the class path
 * joins the ModList; the @Mod class of each, searched for beside its mods.toml, is constructed;
 * registered configs are read from {@code config/} under the game folder; then FMLCommonSetupEvent
 * is posted on each mod bus and the work enqueued there runs.
 */
public final class ModLoader {
    private static final Logger LOGGER = LogManager.getLogger();
    private static final String MODS_TOML = "META-INF/mods.toml";
    private static final List<ModConfig> CONFIGS = new ArrayList<>();

    private ModLoader() {}

    static void registerConfig(ModConfig config) {
        CONFIGS.add(config);
    }

    public static void loadMods(Path gameDir) {
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            Map<ModContainer, Path> roots = new LinkedHashMap<>();
            for (URL url : Collections.list(loader.getResources(MODS_TOML))) {
                Config toml;
                try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    toml = new TomlParser().parse(reader);
                }
                Path root = url.getProtocol().equals("jar")
                        ? FileSystems.newFileSystem(Path.of(((JarURLConnection) url.openConnection()).getJarFileURL().toURI())).getPath("/")
                        : Path.of(url.toURI()).getParent().getParent();
                for (Config mod : toml.<List<Config>>get("mods")) {
                    ModContainer container = new ModContainer(mod.get("modId"), mod.getOrElse("version", "1"));
                    ModList.get().add(container);
                    roots.put(container, root);
                }
            }
            Map<Path, Map<String, Class<?>>> modClasses = new HashMap<>();
            for (Map.Entry<ModContainer, Path> entry : roots.entrySet()) {
                Class<?> type = modClasses.computeIfAbsent(entry.getValue(), root -> modClasses(root, loader))
                        .get(entry.getKey().getModInfo().modId());
                if (type == null) continue;
                ModLoadingContext.get().setActiveContainer(entry.getKey());
                type.getConstructor().newInstance();
                ModLoadingContext.get().setActiveContainer(null);
            }
            // Every registered config is read from config/, whatever its type; Forge reads SERVER
            // configs from each world's serverconfig folder instead.
            for (ModConfig config : CONFIGS) config.spec().load(gameDir.resolve("config").resolve(config.getFileName()));
            List<Runnable> work = new ArrayList<>();
            // Forge posts common setup to mods in parallel; here each mod bus gets it in turn,
            // then the enqueued work runs on this thread.
            for (ModContainer container : roots.keySet()) container.getEventBus().post(new FMLCommonSetupEvent(work));
            work.forEach(Runnable::run);
            LOGGER.info("Loaded mods: {}", roots.keySet().stream().map(c -> c.getModInfo().modId()).toList());
        } catch (Exception e) {
            throw new IllegalStateException("Mod loading failed", e);
        }
    }

    /** The @Mod classes under a mods.toml's root, by the mod id each names. */
    private static Map<String, Class<?>> modClasses(Path root, ClassLoader loader) {
        Map<String, Class<?>> found = new HashMap<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : files.filter(path -> path.toString().endsWith(".class")).toList()) {
                // Only classes that name the @Mod annotation are loaded.
                if (!new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1).contains("Lnet/minecraftforge/fml/common/Mod;")) continue;
                String name = root.relativize(file).toString().replace('/', '.').replaceAll("\\.class$", "");
                Class<?> type = Class.forName(name, true, loader);
                Mod mod = type.getAnnotation(Mod.class);
                if (mod != null) found.put(mod.value(), type);
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("Cannot read the mod classes under " + root, e);
        }
        return found;
    }
}
