// Stand-in, not Forge: a server that loads the mod jars from <game folder>/mods,
// constructs each @Mod class listed in its META-INF/mods.toml, posts the server start,
// then turns typed lines into player events on the server thread until "stop".
package standin;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.AdvancementEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

public final class ForgeServer {

    private static final String USAGE = "join NAME | quit NAME | chat NAME TEXT | death NAME [how] | advancement NAME ID | stop";

    public static void main(String[] args) throws Exception {
        // The mod logs through log4j-api; print INFO and above to the console.
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        System.setProperty("org.apache.logging.log4j.simplelog.level", "INFO");

        Path gameDir = Paths.get(args.length > 0 ? args[0] : ".").toAbsolutePath().normalize();
        FMLPaths.setGameDir(gameDir);
        loadMods(gameDir.resolve("mods"));

        MinecraftServer server = new MinecraftServer();
        Thread serverThread = new Thread(() -> {
            try {
                server.runServer();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }, "Server thread");
        serverThread.start();
        server.execute(() -> ServerStartingEvent.BUS.post(new ServerStartingEvent(server)));
        System.out.println("Server started in " + gameDir + ". Type: " + USAGE);

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            String[] words = line.trim().split("\\s+", 3);
            Runnable event = event(words);
            if (event == null) {
                System.out.println("Unknown line. Type: " + USAGE);
            } else {
                server.execute(event);
            }
        }
        server.execute(() -> {
            ServerStoppingEvent.BUS.post(new ServerStoppingEvent());
            server.halt();
        });
        serverThread.join();
        System.out.println("Server stopped.");
    }

    private static Runnable event(String[] words) {
        if (words.length < 2) {
            return null;
        }
        // A new ServerPlayer is built from the typed name for every line, so two lines about one
        // name never share a player object, as one connected player would on a real server.
        ServerPlayer player = new ServerPlayer(words[1]);
        String rest = words.length > 2 ? words[2] : null;
        switch (words[0]) {
            case "join":
                return () -> PlayerEvent.PlayerLoggedInEvent.BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
            case "quit":
                return () -> PlayerEvent.PlayerLoggedOutEvent.BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
            case "chat":
                return rest == null ? null
                        : () -> ServerChatEvent.BUS.post(new ServerChatEvent(words[1], Component.literal(rest)));
            case "death":
                DamageSource source = new DamageSource(rest == null ? "died" : rest);
                return () -> LivingDeathEvent.BUS.post(new LivingDeathEvent(player, source));
            case "advancement":
                return rest == null ? null : () -> AdvancementEvent.AdvancementEarnEvent.BUS.post(
                        new AdvancementEvent.AdvancementEarnEvent(player, new AdvancementHolder(rest)));
            default:
                return null;
        }
    }

    /** Constructs every @Mod class of the jars in the folder whose id the jar's mods.toml lists. */
    private static void loadMods(Path modsDir) throws Exception {
        List<Path> jars = new ArrayList<>();
        if (Files.isDirectory(modsDir)) {
            try (Stream<Path> files = Files.list(modsDir)) {
                files.filter(file -> file.toString().endsWith(".jar")).sorted().forEach(jars::add);
            }
        }
        List<URL> urls = new ArrayList<>();
        for (Path jar : jars) {
            urls.add(jar.toUri().toURL());
        }
        ClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), ForgeServer.class.getClassLoader());
        for (Path jar : jars) {
            try (JarFile file = new JarFile(jar.toFile())) {
                JarEntry toml = file.getJarEntry("META-INF/mods.toml");
                String modsToml = toml == null ? "" : new String(file.getInputStream(toml).readAllBytes(), StandardCharsets.UTF_8);
                Enumeration<JarEntry> entries = file.entries();
                while (entries.hasMoreElements()) {
                    String name = entries.nextElement().getName();
                    if (!name.endsWith(".class")) {
                        continue;
                    }
                    Class<?> type = Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false, loader);
                    Mod mod = type.getAnnotation(Mod.class);
                    // Only the exact text modId="id" without spaces counts here, unlike a TOML
                    // reader, which also accepts spaces around the equals sign.
                    if (mod != null && modsToml.contains("modId=\"" + mod.value() + "\"")) {
                        type.getConstructor().newInstance();
                        System.out.println("Loaded mod " + mod.value() + " from " + jar.getFileName());
                    } else if (mod != null) {
                        System.out.println("Skipped " + type.getName() + ": mod " + mod.value() + " is not in " + jar.getFileName() + "'s META-INF/mods.toml");
                    }
                }
            }
        }
    }
}
