/*
 * Reads the loader, Minecraft version and mod version once, during class initialization, from a
 * properties resource on the class path; get hands out that single shared instance. A missing
 * resource, an unreadable stream or an absent key each yield "unknown".
 */
package eu.mc.sync.logic;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/** Build identity, read from a properties resource packaged in the jar. */
public final class BuildInfo {

    private static final String RESOURCE = "mcsync-build.properties";

    /**
     * Built once when the class initializes, so every get call returns this same object.
     */
    private static final BuildInfo INSTANCE = load();

    private final String loader;
    private final String minecraftVersion;
    private final String modVersion;

    private BuildInfo(String loader, String minecraftVersion, String modVersion) {
        this.loader = loader;
        this.minecraftVersion = minecraftVersion;
        this.modVersion = modVersion;
    }

    private static BuildInfo load() {
        Properties properties = new Properties();
        try (InputStream in = BuildInfo.class.getClassLoader().getResourceAsStream(RESOURCE)) {
            // A missing resource gives a null stream, which leaves the properties empty.
            if (in != null) {
                properties.load(in);
            }
        } catch (IOException e) {
            // unreadable build resource: fall back to "unknown" values
        }
        // Each key has its own default, so a file lacking only "minecraft" still keeps its other
        // values.
        return new BuildInfo(
                properties.getProperty("loader", "unknown"),
                properties.getProperty("minecraft", "unknown"),
                properties.getProperty("version", "unknown"));
    }

    public static BuildInfo get() {
        return INSTANCE;
    }

    public String getLoader() {
        return loader;
    }

    public String getMinecraftVersion() {
        return minecraftVersion;
    }

    public String getModVersion() {
        return modVersion;
    }

    /** One-line description of the build. */
    @Override
    public String toString() {
        // With no resource found this gives "MC-Sync unknown (unknown, Minecraft unknown)".
        return "MC-Sync " + modVersion + " (" + loader + ", Minecraft " + minecraftVersion + ")";
    }
}
