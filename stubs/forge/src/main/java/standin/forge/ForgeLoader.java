// Stand-in for Forge's mod loading (FML) and its two event buses: reads META-INF/mods.toml, finds the @Mod class and
// the @Mod.EventBusSubscriber classes of that mod file, constructs the mod, and posts events to the static
// @SubscribeEvent methods of the mod bus or the game bus whose parameter type matches the event.
package standin.forge;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.listener.SubscribeEvent;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.Mod.EventBusSubscriber.Bus;
import net.minecraftforge.forgespi.language.IModInfo;
import standin.host.ModsToml;

public final class ForgeLoader {
    public final String modId;
    public final String version;
    public final Object mod;
    private final Map<Bus, List<Method>> listeners = new EnumMap<>(Bus.class);

    private record ModInfo(String getModId, Object getVersion) implements IModInfo {
    }

    /** Loads the mod whose mods.toml is on the class path, as the given side would. */
    public ForgeLoader(Dist dist) throws Exception {
        URL toml = ForgeLoader.class.getClassLoader().getResource("META-INF/mods.toml");
        if (toml == null) {
            throw new IllegalStateException("No META-INF/mods.toml on the class path");
        }
        Map<String, String> info = ModsToml.readFirstMod(toml);
        modId = info.get("modId");
        version = info.get("version");
        ModList.add(new ModContainer(new ModInfo(modId, version)));

        listeners.put(Bus.MOD, new ArrayList<>());
        listeners.put(Bus.FORGE, new ArrayList<>());
        Class<?> modClass = null;
        for (Class<?> type : ModsToml.classesBeside(toml)) {
            Mod mod = type.getAnnotation(Mod.class);
            if (mod != null && mod.value().equals(modId)) {
                modClass = type;
            }
            // The subscriber's modid is not checked here, while Forge registers only subscribers
            // naming this mod.
            Mod.EventBusSubscriber subscriber = type.getAnnotation(Mod.EventBusSubscriber.class);
            // A subscriber limited to other sides is never loaded here.
            if (subscriber == null || (subscriber.value().length > 0 && !Arrays.asList(subscriber.value()).contains(dist))) {
                continue;
            }
            for (Method method : type.getDeclaredMethods()) {
                if (method.isAnnotationPresent(SubscribeEvent.class) && Modifier.isStatic(method.getModifiers())
                        && method.getParameterCount() == 1) {
                    listeners.get(subscriber.bus()).add(method);
                }
            }
        }
        if (modClass == null) {
            throw new IllegalStateException("No @Mod(\"" + modId + "\") class beside mods.toml");
        }
        mod = modClass.getDeclaredConstructor().newInstance();
    }

    /** Delivers the event to every listener on that bus that takes its type. */
    public void post(Bus bus, Object event) {
        // Listeners run in the order found, with no priority or cancellation check, unlike Forge's
        // event bus.
        for (Method method : listeners.get(bus)) {
            if (method.getParameterTypes()[0].isInstance(event)) {
                try {
                    method.invoke(null, event);
                } catch (InvocationTargetException e) {
                    throw new IllegalStateException("Listener " + method + " failed", e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }
}
