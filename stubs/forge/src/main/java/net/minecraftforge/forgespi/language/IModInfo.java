// Stand-in for Forge's IModInfo: a mod's metadata as read from mods.toml.
package net.minecraftforge.forgespi.language;

public interface IModInfo {
    String getModId();

    /** The real one returns a version object; only its toString is read. */
    Object getVersion();
}
