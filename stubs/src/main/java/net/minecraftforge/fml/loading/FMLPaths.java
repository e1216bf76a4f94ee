// Stand-in, not Forge: the game folder's paths, set by the stand-in server.
package net.minecraftforge.fml.loading;

import java.nio.file.Path;
import java.nio.file.Paths;

public enum FMLPaths {
    /**
     * Only CONFIGDIR here; Forge defines more.
     */
    CONFIGDIR("config");

    private static volatile Path gameDir = Paths.get("");

    private final String folder;

    FMLPaths(String folder) {
        this.folder = folder;
    }

    public Path get() {
        return gameDir.resolve(folder).toAbsolutePath();
    }

    /** Called by the host before the mods are constructed. */
    public static void setGameDir(Path dir) {
        gameDir = dir;
    }
}
