// Stand-in for Fabric Loader's API, written from Forever Bank's calls.
package net.fabricmc.loader.api;

import java.nio.file.Path;

/** The game directory the host was started in, and config/ under it. */
public final class FabricLoader {
    private static FabricLoader instance;
    private final Path gameDir;

    public FabricLoader(Path gameDir) { this.gameDir = gameDir; instance = this; }
    /**
     * Null until the constructor has run, unlike Fabric Loader's.
     */
    public static FabricLoader getInstance() { return instance; }
    public Path getGameDir() { return gameDir; }
    public Path getConfigDir() { return gameDir.resolve("config"); }
}
