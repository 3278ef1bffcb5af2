// Stand-in for a Forge dedicated server starting the mods on its class path, and no more. Run it
// with the game directory as the working directory. The real Forge does this part in a game.
package net.minecraftforge.server;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;

public class StandInServer {
    /**
     * Mod ids come from modId = "..." pairs matched by this pattern anywhere in the raw text,
     * while Forge parses mods.toml as TOML.
     */
    private static final Pattern MOD_ID = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"");

    public static void main(String[] args) throws Exception {
        ClassLoader loader = StandInServer.class.getClassLoader();
        List<Class<?>> modBus = new ArrayList<>();
        List<Class<?>> forgeBus = new ArrayList<>();
        // Each META-INF/mods.toml names its mods; its classes folder is where their classes are.
        for (URL url : Collections.list(loader.getResources("META-INF/mods.toml"))) {
            Path toml = Paths.get(url.toURI());
            Set<String> modIds = new HashSet<>();
            Matcher m = MOD_ID.matcher(Files.readString(toml));
            while (m.find()) {
                modIds.add(m.group(1));
            }
            Path root = toml.getParent().getParent();
            try (Stream<Path> files = Files.walk(root)) {
                for (Path file : (Iterable<Path>) files::iterator) {
                    String name = root.relativize(file).toString();
                    if (!name.endsWith(".class")) {
                        continue;
                    }
                    name = name.substring(0, name.length() - 6).replace(file.getFileSystem().getSeparator(), ".");
                    Class<?> c = Class.forName(name, false, loader);
                    Mod mod = c.getAnnotation(Mod.class);
                    if (mod != null && modIds.contains(mod.value())) {
                        c.getDeclaredConstructor().newInstance();
                    }
                    Mod.EventBusSubscriber sub = c.getAnnotation(Mod.EventBusSubscriber.class);
                    if (sub != null && modIds.contains(sub.modid())) {
                        (sub.bus() == Mod.EventBusSubscriber.Bus.MOD ? modBus : forgeBus).add(c);
                    }
                }
            }
        }
        // Only these two events are posted, once each, with the mod bus first; Forge posts many
        // other lifecycle events around them.
        post(modBus, new FMLCommonSetupEvent());
        post(forgeBus, new ServerAboutToStartEvent());
    }

    private static void post(List<Class<?>> subscribers, Object event) throws Exception {
        for (Class<?> c : subscribers) {
            for (Method method : c.getMethods()) {
                if (method.isAnnotationPresent(SubscribeEvent.class) && Modifier.isStatic(method.getModifiers())
                        && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    method.invoke(null, event);
                }
            }
        }
    }
}
