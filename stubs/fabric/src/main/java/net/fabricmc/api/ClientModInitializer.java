// Stand-in for Fabric Loader's ClientModInitializer: the "client" entrypoint, called once on the client side.
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
