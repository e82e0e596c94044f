// Stand-in for Forge's ModList: the loaded mods by id (the host adds them before constructing mods).
package net.minecraftforge.fml;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public final class ModList {
    private static final Map<String, ModContainer> MODS = new ConcurrentHashMap<>();

    private ModList() {}

    public static void add(ModContainer container) {
        MODS.put(container.getModInfo().getModId(), container);
    }

    public static Optional<? extends ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(MODS.get(modId));
    }
}
