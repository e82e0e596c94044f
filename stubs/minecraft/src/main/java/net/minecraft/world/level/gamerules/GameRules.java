// Stand-in for Minecraft's GameRules: the current value of each rule.
package net.minecraft.world.level.gamerules;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GameRules {
    public static final GameRule<Boolean> KEEP_INVENTORY = new GameRule<>("keep_inventory", false);
    public static final GameRule<Boolean> ADVANCE_TIME = new GameRule<>("advance_time", true);
    public static final GameRule<Boolean> ADVANCE_WEATHER = new GameRule<>("advance_weather", true);
    public static final GameRule<Boolean> SPAWN_MOBS = new GameRule<>("spawn_mobs", true);
    public static final GameRule<Boolean> NATURAL_HEALTH_REGENERATION = new GameRule<>("natural_health_regeneration", true);
    public static final GameRule<Integer> FIRE_SPREAD_RADIUS_AROUND_PLAYER = new GameRule<>("fire_spread_radius_around_player", 128);
    /** Stand-in: every rule above, for lookup by id. */
    public static final List<GameRule<?>> ALL = List.of(KEEP_INVENTORY, ADVANCE_TIME, ADVANCE_WEATHER, SPAWN_MOBS,
            NATURAL_HEALTH_REGENERATION, FIRE_SPREAD_RADIUS_AROUND_PLAYER);

    private final Map<GameRule<?>, Object> values = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T get(GameRule<T> rule) {
        return (T) values.getOrDefault(rule, rule.defaultValue());
    }

    public <T> void set(GameRule<T> rule, T value) {
        values.put(rule, value);
    }

    public <T> String getAsString(GameRule<T> rule) {
        return String.valueOf(get(rule));
    }
}
