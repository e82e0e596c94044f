// Stand-in for NeoForge's IModInfo: a mod's id and version as read from neoforge.mods.toml.
package net.neoforged.neoforgespi.language;

public interface IModInfo {
    String getModId();

    /**
     * NeoForge returns an ArtifactVersion here, not Object.
     */
    Object getVersion();
}
