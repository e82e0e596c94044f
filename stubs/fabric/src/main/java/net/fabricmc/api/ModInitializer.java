// Stand-in for Fabric Loader's ModInitializer: the "main" entrypoint; the stand-in host calls onInitialize once.
package net.fabricmc.api;

public interface ModInitializer {
    void onInitialize();
}
