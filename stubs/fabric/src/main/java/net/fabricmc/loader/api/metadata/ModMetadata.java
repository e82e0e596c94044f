// Stand-in for Fabric Loader's ModMetadata: what fabric.mod.json says about a mod (only its version here).
package net.fabricmc.loader.api.metadata;

import net.fabricmc.loader.api.Version;

public interface ModMetadata {
    Version getVersion();
}
