// Stand-in for Forge's Channel: only its nested VersionTest is used (the version checks are not run).
package net.minecraftforge.network;

public final class Channel {
    private Channel() {}

    public interface VersionTest {
        boolean accepts(int remoteVersion);

        static VersionTest exact(int version) {
            return remote -> remote == version;
        }
    }
}
