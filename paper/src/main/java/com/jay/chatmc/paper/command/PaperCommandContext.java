/*
 * Adapts the shared command interface to a Paper server for one player and the sender who issued
 * the command. The constructor loads the stored location data for the player's current world, then
 * builds a player context from it and from the live player and world: position, time, weather,
 * health, facing, biome and inventory. Action methods work on the live player and world directly.
 * Saved-location edits change the loaded world data in memory and are written to disk only when
 * persistWorldData runs. Echoes, assistant replies and previews go to the player; success and
 * error messages go to the sender.
 */
package com.jay.chatmc.paper.command;

import com.jay.chatmc.common.core.PlatformCommandContext;
import com.jay.chatmc.common.core.PlatformCommandException;
import com.jay.chatmc.common.data.WorldLocationData;
import com.jay.chatmc.common.model.ActionPreview;
import com.jay.chatmc.common.model.BlockPosition;
import com.jay.chatmc.common.model.EntitySnapshot;
import com.jay.chatmc.common.model.InventorySnapshot;
import com.jay.chatmc.common.model.MessageType;
import com.jay.chatmc.common.model.NexaPlayerContext;
import com.jay.chatmc.common.model.WeatherSnapshot;
import com.jay.chatmc.common.model.WeatherType;
import com.jay.chatmc.paper.util.PaperPrivilegeUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.Biome;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class PaperCommandContext implements PlatformCommandContext {

    private final JavaPlugin plugin;
    private final CommandSender sender;
    /**
     * Target of every world action, echo and preview; only success and error messages use sender
     * instead.
     */
    private final Player player;
    private final WorldLocationData worldData;
    private final NexaPlayerContext context;
    /**
     * Built once when the class loads, and shared by every instance; each rule is stored under its
     * camelCase name and its lowercase form.
     */
    private static final Map<String, GameRule<?>> GAME_RULE_LOOKUP = createGameRuleLookup();

    public PaperCommandContext(JavaPlugin plugin, CommandSender sender, Player player) {
        this.plugin = plugin;
        this.sender = sender;
        this.player = player;
        // Uses the world the player is in at construction time; if the player later changes world,
        // this object keeps the data of the first world.
        this.worldData = WorldLocationData.load(player.getWorld().getWorldFolder().toPath());
        // Must follow the worldData assignment, because buildContext reads saved and death
        // locations from it.
        this.context = buildContext();
    }

    @Override
    public NexaPlayerContext playerContext() {
        return context;
    }

    @Override
    public WorldLocationData worldData() {
        return worldData;
    }

    @Override
    public boolean hasCommandPrivileges() {
        return PaperPrivilegeUtil.hasCommandPrivileges(sender);
    }

    @Override
    public void sendMessage(MessageType type, String message) {
        Component component = Component.text(message);
        switch (type) {
            case PLAYER_ECHO -> player.sendMessage(component);
            case ASSISTANT_REPLY -> player.sendMessage(component.color(NamedTextColor.AQUA).decorate(TextDecoration.ITALIC));
            case SUCCESS -> sender.sendMessage(component.color(NamedTextColor.YELLOW));
            case ERROR -> sender.sendMessage(component.color(NamedTextColor.RED));
        }
    }

    @Override
    public void sendActionPreview(ActionPreview preview, int queuePosition, int timeoutSeconds) {
        // An empty summary line is skipped rather than sent as a blank message.
        if (!preview.summary().isEmpty()) {
            player.sendMessage(Component.text(preview.summary())
                    .color(NamedTextColor.AQUA)
                    .decorate(TextDecoration.ITALIC));
        }
        // The buttons run the confirm and cancel subcommands as whoever clicks them, so the
        // approval goes back through the normal command path.
        Component yesButton = Component.text("[Yes]", NamedTextColor.GREEN, TextDecoration.BOLD)
                .hoverEvent(HoverEvent.showText(Component.text("Approve action", NamedTextColor.GREEN)))
                .clickEvent(ClickEvent.runCommand("/nexa confirm"));
        Component noButton = Component.text("[No]", NamedTextColor.RED, TextDecoration.BOLD)
                .hoverEvent(HoverEvent.showText(Component.text("Cancel action", NamedTextColor.RED)))
                .clickEvent(ClickEvent.runCommand("/nexa cancel"));
        // The timeout is only printed, for example "(30s)"; this method does not count down or
        // expire the preview itself.
        Component controls = Component.text("Respond: ", NamedTextColor.GRAY)
                .append(yesButton)
                .append(Component.text(" "))
                .append(noButton)
                .append(Component.text("  (" + timeoutSeconds + "s)", NamedTextColor.DARK_GRAY));
        player.sendMessage(controls);
        if (!preview.commandHint().isEmpty()) {
            player.sendMessage(Component.text(preview.commandHint(), NamedTextColor.DARK_GRAY)
                    .decorate(TextDecoration.ITALIC));
        }
    }

    @Override
    public void clearActionPreview() {
        // Paper shows no preview card, so there is nothing to dismiss.
    }

    @Override
    public void runOnMainThread(Runnable runnable) {
        // On the main thread the task runs right away; from any other thread it is queued for the
        // next server tick, so callers cannot assume it has finished when this returns.
        if (plugin.getServer().isPrimaryThread()) {
            runnable.run();
        } else {
            plugin.getServer().getScheduler().runTask(plugin, runnable);
        }
    }

    @Override
    public void teleport(BlockPosition position) {
        // Adding 0.5 centres the player in the block, so (10, 64, -3) becomes (10.5, 64.5, -2.5);
        // the player's current yaw and pitch are kept.
        player.teleport(new Location(player.getWorld(), position.x() + 0.5, position.y() + 0.5, position.z() + 0.5,
                player.getLocation().getYaw(), player.getLocation().getPitch()));
    }

    @Override
    public Optional<String> getGameRuleValue(String ruleName) {
        if (ruleName == null || ruleName.isBlank()) {
            return Optional.empty();
        }
        String trimmed = ruleName.trim();
        // The exact name is tried first, then its lowercase form, so "keepInventory",
        // "keepinventory" and "KEEPINVENTORY" all resolve; rules outside the six registered ones
        // return empty.
        GameRule<?> rule = GAME_RULE_LOOKUP.get(trimmed);
        if (rule == null) {
            rule = GAME_RULE_LOOKUP.get(trimmed.toLowerCase(Locale.ROOT));
        }
        if (rule == null) {
            return Optional.empty();
        }
        World world = player.getWorld();
        // All six registered rules are boolean, so the value comes back as "true" or "false".
        Object value = world.getGameRuleValue(rule);
        return value == null ? Optional.empty() : Optional.of(value.toString());
    }

    @Override
    public void applyStatusEffect(String effectId, int durationSeconds, int amplifier, boolean showParticles, boolean showIcon)
            throws PlatformCommandException {
        if (effectId == null || effectId.isBlank()) {
            throw new PlatformCommandException("Effect identifier is required.");
        }
        PotionEffectType type = resolvePotionEffect(effectId);
        if (type == null) {
            throw new PlatformCommandException("Unknown status effect '" + effectId + "'.");
        }
        // Converts seconds to ticks at 20 per second, with a floor of one second: 0 gives 20 ticks
        // and 30 gives 600.
        int ticks = Math.max(1, durationSeconds) * 20;
        int level = Math.max(0, amplifier);
        // The effect is created as non-ambient, and negative amplifiers are raised to 0 first;
        // addPotionEffect returning false is reported as an error.
        PotionEffect effect = new PotionEffect(type, ticks, level, false, showParticles, showIcon);
        if (!player.addPotionEffect(effect)) {
            throw new PlatformCommandException("Failed to apply effect '" + effectId + "'.");
        }
    }

    @Override
    public void spawnEntity(String entityId, BlockPosition position, int count) throws PlatformCommandException {
        if (entityId == null || entityId.isBlank()) {
            throw new PlatformCommandException("Entity identifier is required.");
        }
        EntityType type = resolveEntityType(entityId);
        if (type == null) {
            throw new PlatformCommandException("Unknown entity type '" + entityId + "'.");
        }
        // Clamps the count to 1..10, so 0 or a negative number spawns one entity and 50 spawns
        // ten.
        int spawnCount = Math.max(1, Math.min(count, 10));
        World world = player.getWorld();
        // X and Z are centred in the block while Y is kept as given, so entities start on the
        // floor of that block space.
        Location location = new Location(world, position.x() + 0.5, position.y(), position.z() + 0.5,
                player.getLocation().getYaw(), player.getLocation().getPitch());
        for (int i = 0; i < spawnCount; i++) {
            world.spawnEntity(location, type, CreatureSpawnEvent.SpawnReason.COMMAND);
        }
    }

    @Override
    public BlockPosition locate(Optional<String> structure, Optional<String> biome) throws PlatformCommandException {
        // When both arguments are given, the biome search wins and the structure is ignored.
        if (biome.isPresent() && !biome.get().isBlank()) {
            // Normalises user text to key form, so "Dark Forest" or "dark-forest" becomes
            // "dark_forest".
            String needle = biome.get().toLowerCase(Locale.ROOT).replace(' ', '_').replace('-', '_');
            World world = player.getWorld();
            Location origin = player.getLocation();

            int maxRadius = 2048; // blocks
            int step = 64;        // search step
            // Clamps the player's Y into the world's build range so biome sampling never leaves
            // the world.
            int sampleY = Math.max(world.getMinHeight(), Math.min(world.getMaxHeight() - 1, origin.getBlockY()));

            BlockPosition found = null;
            // Grows square rings from 64 to 2048 blocks in 64-block steps, which is 32 rings,
            // sampling perimeter points 64 blocks apart. At r = 64 the first loop samples 3 x
            // values on two edges and the second loop does the same on the other two; corner
            // points are checked by both loops. The first match ends the search.
            for (int r = step; r <= maxRadius; r += step) {
                // scan square perimeter at radius r
                for (int dx = -r; dx <= r; dx += step) {
                    // top edge
                    int x = origin.getBlockX() + dx;
                    int z = origin.getBlockZ() + r;
                    // The break leaves only this inner loop; the found check after it stops the
                    // ring loop.
                    if (isBiomeMatch(world, x, sampleY, z, needle)) { found = surfaceAt(world, x, z); break; }
                    z = origin.getBlockZ() - r;
                    if (isBiomeMatch(world, x, sampleY, z, needle)) { found = surfaceAt(world, x, z); break; }
                }
                if (found != null) break;
                // left/right edges
                for (int dz = -r; dz <= r; dz += step) {
                    int x = origin.getBlockX() + r;
                    int z = origin.getBlockZ() + dz;
                    if (isBiomeMatch(world, x, sampleY, z, needle)) { found = surfaceAt(world, x, z); break; }
                    x = origin.getBlockX() - r;
                    if (isBiomeMatch(world, x, sampleY, z, needle)) { found = surfaceAt(world, x, z); break; }
                }
                if (found != null) break;
            }
            if (found != null) {
                int fx = found.x();
                int fz = found.z();
                String biomeName = biome.get();
                // The Y is printed as "~" even though the returned position holds the surface
                // height.
                sendMessage(MessageType.SUCCESS,
                        "Located biome " + biomeName + " near [" + fx + ", ~, " + fz + "]");
                return found;
            }
            // Fallback to vanilla command if nothing matched
            String fallback = "locate biome " + biome.get();
            // Before failing, the server's own locate command runs as the player, so the player
            // may still see a result that this coarse grid search missed.
            player.performCommand(fallback);
            throw new PlatformCommandException("Could not find biome '" + biome.get() + "' within 2048 blocks.");
        } else {
            // Arguments starting with "#" are passed through unchanged as tags; anything else is
            // resolved by structureArgument.
            String command = structure
                    .filter(s -> !s.isBlank())
                    .map(s -> "locate structure " + (s.startsWith("#") ? s : structureArgument(s)))
                    .orElse(null);
            if (command == null) {
                throw new PlatformCommandException("Locate requires a structure or biome argument.");
            }
            boolean success = player.performCommand(command);
            if (!success) {
                throw new PlatformCommandException("Failed to execute locate command.");
            }
            // The locate command only reports in chat, so the position returned here is the
            // player's own current block, not the structure's location.
            Location loc = player.getLocation();
            return new BlockPosition(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
        }
    }

    /**
     * Chooses between a single structure and a structure tag: "Village" becomes
     * "minecraft:village" if that key is a registered structure, and "#minecraft:village"
     * otherwise. Text that cannot be parsed as a key is prefixed with "#minecraft:" unchanged.
     */
    private String structureArgument(String structure) {
        NamespacedKey key = NamespacedKey.fromString(structure.toLowerCase(Locale.ROOT));
        if (key == null) {
            return "#minecraft:" + structure;
        }
        return Registry.STRUCTURE.get(key) != null ? key.toString() : "#" + key;
    }

    /**
     * Matches when the biome key's path contains the whole needle, or any needle token of four or
     * more letters. For example, "dark_forest" matches "forest" through the "forest" token. Short
     * words like "ice" still match through the whole-needle check.
     */
    private boolean isBiomeMatch(World world, int x, int y, int z, String needle) {
        Biome b = world.getBiome(x, y, z);
        org.bukkit.NamespacedKey key = b.getKey();
        String path = key.value().toLowerCase(Locale.ROOT);
        if (path.contains(needle)) return true;
        // Basic forgiving tokens: match underscore-separated words
        for (String t : needle.split("[_:]+")) {
            if (t.length() >= 4 && path.contains(t)) return true;
        }
        return false;
    }

    private BlockPosition surfaceAt(World world, int x, int z) {
        // Raises the highest block's Y to at least the world minimum, so columns with no blocks
        // never fall below the world.
        int y = Math.max(world.getMinHeight(), world.getHighestBlockYAt(x, z));
        return new BlockPosition(x, y, z);
    }

    @Override
    public void setTime(long time) {
        // Sets the world's absolute tick count, not only the time of day, so the passed value also
        // sets the day number.
        player.getWorld().setFullTime(time);
    }

    @Override
    public void changeWeather(WeatherType type, int duration) {
        World world = player.getWorld();
        // Clear turns off rain and thunder, rain sets only the storm flag, thunder sets both; any
        // other type leaves the weather as it is.
        switch (type) {
            case CLEAR -> {
                world.setStorm(false);
                world.setThundering(false);
            }
            case RAIN -> {
                world.setStorm(true);
                world.setThundering(false);
            }
            case THUNDER -> {
                world.setStorm(true);
                world.setThundering(true);
            }
            default -> {}
        }
    }

    @Override
    public void saveLocation(String name, BlockPosition position) {
        // Each player's map is created on the first save, and saving an existing name replaces its
        // position; nothing reaches disk until persistWorldData.
        Map<String, BlockPosition> map = worldData.playerLocations().computeIfAbsent(player.getUniqueId(), k -> new HashMap<>());
        map.put(name, position);
    }

    @Override
    public boolean removeLocation(String name) {
        // Returns false both when the player has never saved a location and when the name is not
        // among their saved ones.
        Map<String, BlockPosition> map = worldData.playerLocations().get(player.getUniqueId());
        if (map == null) {
            return false;
        }
        return map.remove(name) != null;
    }

    @Override
    public void clearLocations() {
        // Leaves the player's now-empty map in place rather than removing the entry.
        Map<String, BlockPosition> map = worldData.playerLocations().get(player.getUniqueId());
        if (map != null) {
            map.clear();
        }
    }

    @Override
    public void persistWorldData() {
        try {
            worldData.save();
        } catch (IllegalStateException ex) {
            plugin.getLogger().log(Level.SEVERE, "Failed to persist Nexa data", ex);
        }
    }

    @Override
    public List<EntitySnapshot> getNearbyEntities(double radius) {
        // Radii below 1 are raised to 1. The nearby query covers a cube of half-size r, so
        // entities in its corners can report a distance larger than r.
        double r = Math.max(1.0, radius);
        List<EntitySnapshot> list = new ArrayList<>();
        org.bukkit.Location center = player.getLocation();
        for (Entity e : player.getNearbyEntities(r, r, r)) {
            double dist = e.getLocation().distance(center);
            // Any Monster counts as hostile; every other entity, including non-living ones, is
            // labelled passive.
            String category = (e instanceof Monster) ? "hostile" : "passive";
            String name = formatEnumName(e.getType().name());
            Integer current = null, max = null;
            if (e instanceof LivingEntity le) {
                current = (int) Math.round(le.getHealth());
                // Falls back to 20 when the entity has no max-health attribute; both values are
                // rounded to whole numbers.
                double maxHealth = le.getAttribute(Attribute.MAX_HEALTH) != null ? le.getAttribute(Attribute.MAX_HEALTH).getValue() : 20.0;
                max = (int) Math.round(maxHealth);
            }
            // The type name is title-cased and then lowercased, so ZOMBIE_VILLAGER becomes "zombie
            // villager".
            list.add(new EntitySnapshot(name.toLowerCase(Locale.ROOT), category, dist, current, max));
        }
        // Sorted nearest first.
        list.sort(Comparator.comparingDouble(EntitySnapshot::distance));
        return list;
    }

    private NexaPlayerContext buildContext() {
        org.bukkit.Location loc = player.getLocation();
        BlockPosition position = new BlockPosition(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
        World world = player.getWorld();
        // Players with no saved locations get an empty immutable map instead of null.
        Map<String, BlockPosition> saved = worldData.playerLocations()
                .getOrDefault(player.getUniqueId(), Map.of());
        double maxHealth = player.getAttribute(Attribute.MAX_HEALTH) != null
                ? player.getAttribute(Attribute.MAX_HEALTH).getValue()
                : 20.0;
        String biomeName = formatBiomeName(world.getBiome(loc).getKey());

        // Arguments are positional, so their order must match NexaPlayerContext's declaration; the
        // death location may be null when none is stored.
        return new NexaPlayerContext(
                player.getUniqueId(),
                player.getName(),
                position,
                world.getKey().toString(),
                world.getFullTime(),
                new WeatherSnapshot(world.hasStorm(), world.isThundering()),
                player.getGameMode().name().toLowerCase(Locale.ROOT),
                world.getDifficulty().name().toLowerCase(Locale.ROOT),
                saved,
                worldData.deathLocations().get(player.getUniqueId()),
                player.getHealth(),
                maxHealth,
                player.getFacing().name().toLowerCase(Locale.ROOT),
                biomeName,
                buildInventorySnapshot()
        );
    }

    /**
     * Only these six rules can be read through getGameRuleValue.
     */
    private static Map<String, GameRule<?>> createGameRuleLookup() {
        Map<String, GameRule<?>> map = new HashMap<>();
        registerGameRule(map, "keepInventory", GameRule.KEEP_INVENTORY);
        registerGameRule(map, "doDaylightCycle", GameRule.DO_DAYLIGHT_CYCLE);
        registerGameRule(map, "doWeatherCycle", GameRule.DO_WEATHER_CYCLE);
        registerGameRule(map, "doMobSpawning", GameRule.DO_MOB_SPAWNING);
        registerGameRule(map, "doFireTick", GameRule.DO_FIRE_TICK);
        registerGameRule(map, "naturalRegeneration", GameRule.NATURAL_REGENERATION);
        return map;
    }

    private static void registerGameRule(Map<String, GameRule<?>> map, String key, GameRule<?> rule) {
        map.put(key, rule);
        map.put(key.toLowerCase(Locale.ROOT), rule);
    }

    private PotionEffectType resolvePotionEffect(String effectId) {
        NamespacedKey key = parseKey(effectId);
        return key == null ? null : Registry.POTION_EFFECT_TYPE.get(key);
    }

    private EntityType resolveEntityType(String entityId) {
        NamespacedKey key = parseKey(entityId);
        return key == null ? null : Registry.ENTITY_TYPE.get(key);
    }

    private NamespacedKey parseKey(String identifier) {
        if (identifier == null || identifier.isBlank()) {
            return null;
        }
        // Identifiers are lowercased and parsed as namespaced keys; text without a valid namespace
        // is placed under "minecraft", so "Speed" becomes "minecraft:speed".
        NamespacedKey key = NamespacedKey.fromString(identifier.toLowerCase(Locale.ROOT));
        if (key != null) {
            return key;
        }
        return NamespacedKey.minecraft(identifier.toLowerCase(Locale.ROOT));
    }

    private InventorySnapshot buildInventorySnapshot() {
        PlayerInventory inv = player.getInventory();
        String mainHand = describeItem(inv.getItemInMainHand());
        String offHand = describeItem(inv.getItemInOffHand());
        List<String> armor = new ArrayList<>();
        for (ItemStack stack : inv.getArmorContents()) {
            // Empty armor slots are skipped, so the list can hold fewer than four entries.
            if (stack != null && !stack.getType().isAir()) {
                armor.add(describeItem(stack));
            }
        }
        List<String> topItems = new ArrayList<>();
        int listed = 0;
        // Lists the first five non-empty slots among 0..35, the hotbar and main inventory, so
        // hotbar items come first and may repeat the main-hand item.
        for (int slot = 0; slot < 36 && listed < 5; slot++) {
            ItemStack stack = inv.getItem(slot);
            if (stack != null && !stack.getType().isAir()) {
                topItems.add(describeItem(stack));
                listed++;
            }
        }
        return new InventorySnapshot(mainHand, offHand, armor, topItems);
    }

    private String describeItem(ItemStack stack) {
        if (stack == null || stack.getType().isAir()) {
            return "Empty";
        }
        String name;
        // A custom display name wins over the material name and is flattened to plain text without
        // formatting.
        if (stack.hasItemMeta()) {
            ItemMeta meta = stack.getItemMeta();
            Component dn = meta.displayName();
            if (dn != null) {
                name = PlainTextComponentSerializer.plainText().serialize(dn);
            } else {
                name = prettifyMaterial(stack.getType());
            }
        } else {
            name = prettifyMaterial(stack.getType());
        }
        // Stack sizes above one are prefixed, so 16 torches become "16x Torch".
        return stack.getAmount() > 1 ? stack.getAmount() + "x " + name : name;
    }

    private String prettifyMaterial(Material material) {
        return formatEnumName(material.name());
    }

    /**
     * Turns enum-style names into title case: "DIAMOND_SWORD" becomes "Diamond Sword". Doubled
     * underscores leave empty parts that still get a separating space.
     */
    private String formatEnumName(String rawEnumName) {
        String raw = rawEnumName.toLowerCase(Locale.ROOT).replace('_', ' ');
        String[] parts = raw.split(" ");
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            if (!part.isEmpty()) {
                builder.append(Character.toUpperCase(part.charAt(0)))
                        .append(part.substring(1));
            }
            if (i < parts.length - 1) {
                builder.append(' ');
            }
        }
        return builder.toString();
    }

    private String formatBiomeName(NamespacedKey key) {
        String full = key.value();
        int colonIndex = full.indexOf(':');
        // Drops anything up to a colon, then reuses the enum formatter, so "dark_forest" becomes
        // "Dark Forest".
        String path = colonIndex >= 0 ? full.substring(colonIndex + 1) : full;
        return formatEnumName(path.toUpperCase(Locale.ROOT));
    }
}
