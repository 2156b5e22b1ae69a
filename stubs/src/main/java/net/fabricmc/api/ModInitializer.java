// Stand-in for Fabric Loader's API, written from Forever Bank's calls.
package net.fabricmc.api;

public interface ModInitializer {
    void onInitialize();
}
