/*
 * Connects the platform-neutral command interface to a running Fabric server for one command
 * source and one player. The constructor loads the per-world location data from the server's save
 * directory and then takes a one-time snapshot of the player: position, weather, health, biome,
 * inventory, and saved and death locations. Messages and action previews reach the player as
 * custom network payloads when the client can receive them, and always as ordinary chat text too.
 * World changes act on the player's current world, some through direct calls and some by
 * dispatching vanilla command strings. Location edits change the shared worldData maps and are
 * written to disk only when persistWorldData is called.
 */
package com.jay.chatmc.fabric.command;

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
import com.jay.chatmc.fabric.network.NexaActionPayload;
import com.jay.chatmc.fabric.network.NexaChatPayload;
import com.jay.chatmc.fabric.util.PrivilegeUtil;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.datafixers.util.Pair;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_124;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1588;
import net.minecraft.class_1799;
import net.minecraft.class_1928;
import net.minecraft.class_2168;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_2583;
import net.minecraft.class_2960;
import net.minecraft.class_3195;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5218;
import net.minecraft.class_5250;
import net.minecraft.class_5321;
import net.minecraft.class_6862;
import net.minecraft.class_6885;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FabricCommandContext implements PlatformCommandContext {
    private static final Logger LOGGER = LoggerFactory.getLogger(FabricCommandContext.class);
    /**
     * Built once when the class loads. registerRule stores every rule under both its camel-case
     * name and its lower-case name.
     */
    private static final Map<String, Function<class_3218, String>> GAME_RULE_READERS = createGameRuleReaders();
    /**
     * Receives command feedback and errors, and is the base source for the vanilla commands this
     * class dispatches.
     */
    private final class_2168 source;
    private final class_3222 player;
    private final NexaPlayerContext playerContext;
    private final WorldLocationData worldData;

    public FabricCommandContext(class_2168 source, class_3222 player) {
        this.source = source;
        this.player = player;
        // worldData must be assigned before buildPlayerContext runs, because that method reads
        // playerLocations and deathLocations from it and would fail on a null field.
        this.worldData = loadWorldData(player.method_51469());
        this.playerContext = buildPlayerContext();
    }

    @Override
    public NexaPlayerContext playerContext() {
        // The snapshot is taken once in the constructor, so it does not reflect later teleports,
        // saved locations or weather changes made through this same instance.
        return playerContext;
    }

    @Override
    public WorldLocationData worldData() {
        return worldData;
    }

    @Override
    public boolean hasCommandPrivileges() {
        return PrivilegeUtil.hasCommandPrivileges(source);
    }

    @Override
    public void sendMessage(MessageType type, String message) {
        // The payload goes only to clients that can receive the chat channel; other clients still
        // get the chat line below.
        boolean canSendPayload = ServerPlayNetworking.canSend(player, NexaChatPayload.ID);
        // Long messages are cut in the log to their first 50 characters plus "..."; for example, a
        // 120-character reply logs 50 characters.
        LOGGER.info("sendMessage: type={}, canSend={}, message={}", type, canSendPayload, message.length() > 50 ? message.substring(0, 50) + "..." : message);

        // Send network payload for chat panel
        if (canSendPayload) {
            // The message type travels as its enum ordinal, so reordering MessageType constants
            // changes the numbers a client receives.
            ServerPlayNetworking.send(player, new NexaChatPayload(message, "Nexa", type.ordinal()));
        }

        // Also send regular chat message
        switch (type) {
            // Echo and success feedback go through the command source as a supplier, while
            // assistant replies below go directly to the player.
            case PLAYER_ECHO -> source.method_9226(() -> class_2561.method_43470(message), false);
            case ASSISTANT_REPLY -> player.method_7353(class_2561.method_43470(message).method_27695(class_124.field_1075, class_124.field_1056), false);
            case SUCCESS -> source.method_9226(() -> class_2561.method_43470(message).method_27692(class_124.field_1054), false);
            // Errors use the source's error path, with no added formatting.
            case ERROR -> source.method_9213(class_2561.method_43470(message));
        }
    }

    @Override
    public void sendActionPreview(ActionPreview preview, int queuePosition, int timeoutSeconds) {
        boolean canSendActionPayload = ServerPlayNetworking.canSend(player, NexaActionPayload.ID);

        // Send network payload for action panel
        if (canSendActionPayload) {
            ServerPlayNetworking.send(player, NexaActionPayload.forAction(
                preview.title(),
                preview.summary(),
                preview.riskLevel(),
                timeoutSeconds
            ));
        }

        // Also send regular chat messages
        if (!preview.summary().isEmpty()) {
            // An empty summary is skipped in chat. The title is sent only in the network payload,
            // never as chat text.
            player.method_7353(class_2561.method_43470(preview.summary()).method_27695(class_124.field_1075, class_124.field_1056), false);
        }

        // Build clickable [Yes] button
        class_5250 yesButton = class_2561.method_43470("[Yes]").method_10862(class_2583.field_24360
                .method_10977(class_124.field_1060)
                .method_10982(true)
                .method_10958(new class_2558.class_10609("/nexa confirm"))
                .method_10949(new class_2568.class_10613(class_2561.method_43470("Approve action"))));

        // Build clickable [No] button
        class_5250 noButton = class_2561.method_43470("[No]").method_10862(class_2583.field_24360
                .method_10977(class_124.field_1061)
                .method_10982(true)
                .method_10958(new class_2558.class_10609("/nexa cancel"))
                .method_10949(new class_2568.class_10613(class_2561.method_43470("Cancel action"))));

        // Send clickable controls line
        class_5250 controls = class_2561.method_43470("Respond: ").method_27692(class_124.field_1080)
                .method_10852(yesButton)
                .method_10852(class_2561.method_43470(" "))
                .method_10852(noButton)
                .method_10852(class_2561.method_43470("  (" + timeoutSeconds + "s)"));
        // The controls line is sent whether or not the payload was delivered. Clicking a button
        // runs "/nexa confirm" or "/nexa cancel", and the timeout shows as, for example, "
        // (30s)".
        player.method_7353(controls, false);

        // The command hint is optional and prints only when it is non-empty.
        if (!preview.commandHint().isEmpty()) {
            player.method_7353(class_2561.method_43470(preview.commandHint()).method_27695(class_124.field_1063, class_124.field_1056), false);
        }
    }

    @Override
    public void clearActionPreview() {
        boolean canSendActionPayload = ServerPlayNetworking.canSend(player, NexaActionPayload.ID);
        if (canSendActionPayload) {
            // Sends a cleared payload so a client panel can drop the pending action; clients
            // without the channel get nothing here.
            ServerPlayNetworking.send(player, NexaActionPayload.createCleared());
        }
    }

    @Override
    public void runOnMainThread(Runnable runnable) {
        // On the server thread the runnable runs inline, before this method returns. From any
        // other thread it is queued and this method returns at once, so callers cannot assume it
        // has finished.
        if (source.method_9211().method_18854()) {
            runnable.run();
        } else {
            source.method_9211().execute(runnable);
        }
    }

    @Override
    public void teleport(BlockPosition position) {
        // Adding 0.5 puts the player at the block's center; for example, (10, 64, -3) becomes
        // 10.5, 64.5, -3.5. The current yaw and pitch are kept.
        player.field_13987.method_14363(position.x() + 0.5, position.y() + 0.5, position.z() + 0.5, player.method_36454(), player.method_36455());
    }

    @Override
    public BlockPosition locate(Optional<String> structure, Optional<String> biome) throws PlatformCommandException {
        class_3218 world = player.method_51469();
        class_2338 origin = player.method_24515();

        // A non-blank structure wins when both arguments are given. The biome is searched only
        // when the structure is absent or blank.
        if (structure.isPresent() && !structure.get().isBlank()) {
            String structureId = structure.get();
            // An id without a namespace is given "minecraft:"; for example, "village" becomes
            // "minecraft:village". A null parse result is reported as an invalid identifier.
            class_2960 id = class_2960.method_12829(structureId.contains(":") ? structureId : "minecraft:" + structureId);
            if (id == null) {
                throw new PlatformCommandException("Invalid structure identifier: " + structureId);
            }

            // The id is treated as a structure tag key first; an id with no tag of that name is
            // looked up as a single structure.
            class_6862<class_3195> structureTagKey = class_6862.method_40092(class_7924.field_41246, id);
            // Both lookups search from the player's block position with radius 100. The fallback
            // wraps the single registry entry in a holder set and keeps the first element of the
            // returned pair as the position.
            class_2338 foundPos = Optional.ofNullable(world.method_8487(structureTagKey, origin, 100, false))
                    .or(() -> world.method_30349().method_30530(class_7924.field_41246).method_40264(class_5321.method_29179(class_7924.field_41246, id))
                            .map(holder -> world.method_14178().method_12129().method_12103(world, class_6885.method_40246(holder), origin, 100, false))
                            .map(Pair::getFirst))
                    .orElse(null);
            
            if (foundPos != null) {
                // The feedback shows "~" in place of y, while the returned position keeps the
                // found y.
                source.method_9226(() -> class_2561.method_43470("Located structure #" + id + " at [" + foundPos.method_10263() + ", ~, " + foundPos.method_10260() + "]"), false);
                return new BlockPosition(foundPos.method_10263(), foundPos.method_10264(), foundPos.method_10260());
            } else {
                throw new PlatformCommandException("Could not find structure '" + structureId + "' nearby.");
            }
            
        } else if (biome.isPresent() && !biome.get().isBlank()) {
            String biomeIdRaw = biome.get();
            class_2960 biomeId = class_2960.method_12829(biomeIdRaw.contains(":") ? biomeIdRaw : "minecraft:" + biomeIdRaw);
            if (biomeId == null) {
                throw new PlatformCommandException("Invalid biome identifier: " + biomeIdRaw);
            }

            // Expanding ring search using biome API
            int maxRadius = 2048;
            // Rings run from 32 to 2048 blocks in steps of 32, which makes 64 rings. Each ring
            // samples every 32 blocks along all four edges, with corners sampled twice. A full
            // miss therefore makes 4·(r/16+1) checks per ring, 16896 biome lookups in total.
            int step = 32;
            class_2338 found = null;

            // Search growing rings (square band)
            for (int r = step; r <= maxRadius && found == null; r += step) {
                // Top and bottom edges
                for (int dx = -r; dx <= r; dx += step) {
                    // Top and bottom edges lie at z = origin ± r and use the player's own y. A hit
                    // breaks only this inner loop.
                    if (isBiomeAt(world, origin.method_10263() + dx, origin.method_10264(), origin.method_10260() + r, biomeId)) {
                        found = new class_2338(origin.method_10263() + dx, origin.method_10264(), origin.method_10260() + r);
                        break;
                    }
                    if (isBiomeAt(world, origin.method_10263() + dx, origin.method_10264(), origin.method_10260() - r, biomeId)) {
                        found = new class_2338(origin.method_10263() + dx, origin.method_10264(), origin.method_10260() - r);
                        break;
                    }
                }
                // The inner break leaves only the dx loop, so this check skips the side edges once
                // a hit is found; the outer loop condition then ends the ring search.
                if (found != null) break;
                // Left and right edges
                for (int dz = -r; dz <= r; dz += step) {
                    // Side edges at x = origin ± r repeat the corner points already checked on the
                    // top and bottom edges.
                    if (isBiomeAt(world, origin.method_10263() + r, origin.method_10264(), origin.method_10260() + dz, biomeId)) {
                        found = new class_2338(origin.method_10263() + r, origin.method_10264(), origin.method_10260() + dz);
                        break;
                    }
                    if (isBiomeAt(world, origin.method_10263() - r, origin.method_10264(), origin.method_10260() + dz, biomeId)) {
                        found = new class_2338(origin.method_10263() - r, origin.method_10264(), origin.method_10260() + dz);
                        break;
                    }
                }
            }

            if (found != null) {
                final int fx = found.method_10263();
                final int fy = found.method_10264();
                final int fz = found.method_10260();
                // Built outside the lambda from final copies of the found coordinates; as in the
                // structure message, y shows as "~".
                var msg = class_2561.method_43470("Located biome " + biomeId.toString() + " near [" + fx + ", ~, " + fz + "]");
                source.method_9226(() -> msg, false);
                return new BlockPosition(fx, fy, fz);
            } else {
                // Fall back to the vanilla locate command for feedback
                try {
                    // Runs vanilla "locate biome" with the caller's source so its own output
                    // reaches the player. A syntax error is ignored, and this branch throws either
                    // way.
                    source.method_9211().method_3734().method_9235().execute("locate biome " + biomeId.toString(), source);
                } catch (CommandSyntaxException ignored) {
                }
                throw new PlatformCommandException("Could not find biome '" + biomeIdRaw + "' within " + maxRadius + " blocks.");
            }
            
        } else {
            // Reached when both arguments are absent or blank.
            throw new PlatformCommandException("Locate requires a structure or biome argument.");
        }
    }

    @Override
    public void setTime(long time) {
        // Sets the world's time to the given absolute value rather than adding to it.
        player.method_51469().method_29199(time);
    }

    @Override
    public void changeWeather(WeatherType type, int duration) {
        class_3218 world = player.method_51469();
        switch (type) {
            // For CLEAR the duration goes in the first argument and 0 in the second. RAIN and
            // THUNDER put the duration in the second argument with the first boolean true, and
            // THUNDER also sets the second boolean.
            case CLEAR -> world.method_27910(duration, 0, false, false);
            case RAIN -> world.method_27910(0, duration, true, false);
            case THUNDER -> world.method_27910(0, duration, true, true);
        }
    }

    @Override
    public void saveLocation(String name, BlockPosition position) {
        // Creates the player's map on first save. Saving an existing name overwrites its position,
        // and nothing reaches disk until persistWorldData.
        Map<String, BlockPosition> map = worldData.playerLocations().computeIfAbsent(player.method_5667(), k -> new HashMap<>());
        map.put(name, position);
    }

    @Override
    public boolean removeLocation(String name) {
        // Returns false both when the player has no map yet and when the name is not in it.
        Map<String, BlockPosition> map = worldData.playerLocations().get(player.method_5667());
        if (map == null) {
            return false;
        }
        return map.remove(name) != null;
    }

    @Override
    public void clearLocations() {
        Map<String, BlockPosition> map = worldData.playerLocations().get(player.method_5667());
        if (map != null) {
            // Empties the player's map but leaves the player's entry in playerLocations.
            map.clear();
        }
    }

    @Override
    public void persistWorldData() {
        try {
            // Only IllegalStateException is caught, and it is logged rather than thrown, so
            // callers are not told that a save failed.
            worldData.save();
        } catch (IllegalStateException ex) {
            LOGGER.error("Failed to persist world data", ex);
        }
    }

    @Override
    public List<EntitySnapshot> getNearbyEntities(double radius) {
        class_3218 world = player.method_51469();
        class_243 center = player.method_19538();

        // The radius is clamped to at least 1; for example, 0 or -5 becomes 1.
        double r = Math.max(1.0, radius);
        double minX = center.field_1352 - r;
        // The lower bound follows the radius, so entities below y 0 are included when the radius
        // reaches them.
        double minY = center.field_1351 - r;
        double minZ = center.field_1350 - r;
        double maxX = center.field_1352 + r;
        double maxY = center.field_1351 + r;
        double maxZ = center.field_1350 + r;

        List<EntitySnapshot> snapshots = new ArrayList<>();
        // The query box is a cube with side 2r centered on the player, and the player is passed to
        // the query as the entity to leave out. Distance is reported, not used as a filter, so a
        // corner entity with r = 10 can be about 17.3 blocks away.
        for (class_1297 e : world.method_8335(player, new class_238(minX, minY, minZ, maxX, maxY, maxZ))) {
            // The square root turns the squared distance into blocks.
            double dist = Math.sqrt(e.method_5707(center));
            // Only class_1588 instances count as hostile; every other entity, living or not, is
            // labeled passive.
            String category = (e instanceof class_1588) ? "hostile" : "passive";
            // Keeps only the path of the registry id; for example, "minecraft:zombie" becomes
            // "zombie".
            String name = class_7923.field_41177.method_10221(e.method_5864()).method_12832();
            Integer current = null;
            Integer max = null;
            // Health is filled only for class_1309 entities and is rounded to the nearest integer;
            // other entities report null for both values.
            if (e instanceof class_1309 le) {
                current = Math.round(le.method_6032());
                max = Math.round(le.method_6063());
            }
            snapshots.add(new EntitySnapshot(name, category, dist, current, max));
        }
        // Nearest first, in ascending distance order.
        snapshots.sort(Comparator.comparingDouble(EntitySnapshot::distance));
        return snapshots;
    }

    private WorldLocationData loadWorldData(class_3218 world) {
        // The data directory is resolved from the server's save root using class_5218.field_24188.
        Path worldDir = world.method_8503().method_27050(class_5218.field_24188);
        return WorldLocationData.load(worldDir);
    }

    @Override
    public Optional<String> getGameRuleValue(String ruleName) {
        // Null or blank names return empty rather than throwing.
        if (ruleName == null || ruleName.isBlank()) {
            return Optional.empty();
        }

        String trimmed = ruleName.trim();
        // Exact names are tried first, then the lower-case form. Because every rule is also stored
        // lower-case, "KEEPINVENTORY" matches "keepinventory".
        Function<class_3218, String> reader = GAME_RULE_READERS.get(trimmed);
        if (reader == null) {
            reader = GAME_RULE_READERS.get(trimmed.toLowerCase(Locale.ROOT));
        }

        if (reader == null) {
            return Optional.empty();
        }

        // Unknown rules return empty. A known rule returns "true" or "false".
        return Optional.ofNullable(reader.apply(player.method_51469()));
    }

    @Override
    public void applyStatusEffect(String effectId, int durationSeconds, int amplifier, boolean showParticles, boolean showIcon) throws PlatformCommandException {
        if (effectId == null || effectId.isBlank()) {
            throw new PlatformCommandException("Effect identifier is required.");
        }

        // Ids without a namespace are lower-cased and prefixed, so "Speed" becomes
        // "minecraft:speed". An id that already has a namespace is kept exactly as given.
        String normalized = effectId.contains(":") ? effectId : "minecraft:" + effectId.toLowerCase(Locale.ROOT);
        class_2960 identifier = class_2960.method_12829(normalized);
        if (identifier == null) {
            throw new PlatformCommandException("Invalid effect identifier '" + effectId + "'.");
        }
        // Checks the effect registry before a command string is built, so unknown effects fail
        // with a clear message.
        if (!class_7923.field_41174.method_10250(identifier)) {
            throw new PlatformCommandException("Unknown status effect '" + effectId + "'.");
        }

        // Duration is raised to at least 1 second and amplifier to at least 0; neither has an
        // upper bound.
        int duration = Math.max(1, durationSeconds);
        int level = Math.max(0, amplifier);
        boolean hideParticles = !showParticles;

        // Produces, for example, "effect give <name> minecraft:speed 30 1 false". The last token
        // is the inverted showParticles flag.
        String command = String.format(Locale.ROOT,
            "effect give %s %s %d %d %s",
                player.method_5477().getString(),
                normalized,
                duration,
                level,
                hideParticles);

        try {
            // Dispatched with the source adjusted by method_9206(2) and method_9217, not with the
            // caller's source. A syntax error becomes a PlatformCommandException that keeps the
            // cause.
            source.method_9211().method_3734().method_9235().execute(command, source.method_9206(2).method_9217());
        } catch (CommandSyntaxException ex) {
            throw new PlatformCommandException("Failed to apply effect: " + ex.getMessage(), ex);
        }
    }

    @Override
    public void spawnEntity(String entityId, BlockPosition position, int count) throws PlatformCommandException {
        if (entityId == null || entityId.isBlank()) {
            throw new PlatformCommandException("Entity identifier is required.");
        }

        // Applies the same normalization as effects: names without a namespace are lower-cased and
        // given "minecraft:".
        String normalized = entityId.contains(":") ? entityId : "minecraft:" + entityId.toLowerCase(Locale.ROOT);
        class_2960 identifier = class_2960.method_12829(normalized);

        if (identifier == null) {
            throw new PlatformCommandException("Invalid entity identifier '" + entityId + "'.");
        }
        // Checks the entity type registry before anything is summoned.
        if (!class_7923.field_41177.method_10250(identifier)) {
            throw new PlatformCommandException("Unknown entity type '" + entityId + "'.");
        }

        class_2338 spawnPos = new class_2338(position.x(), position.y(), position.z());
        // The count is clamped to 1 through 10; for example, 0 becomes 1 and 25 becomes 10.
        int spawnCount = Math.max(1, Math.min(count, 10));

        // Locale.ROOT keeps '.' as the decimal separator whatever the server's default locale is.
        // x and z are centered, and y stays on the block's floor; for example, (5, 70, 8) becomes
        // "5.50 70.00 8.50".
        String summon = String.format(Locale.ROOT, "summon %s %.2f %.2f %.2f", normalized,
                spawnPos.method_10263() + 0.5,
                (double) spawnPos.method_10264(),
                spawnPos.method_10260() + 0.5);

        // Each entity is summoned by its own command. A failure partway throws, and entities
        // already summoned remain.
        for (int i = 0; i < spawnCount; i++) {
            try {
                source.method_9211().method_3734().method_9235().execute(summon, source.method_9206(2).method_9217());
            } catch (CommandSyntaxException ex) {
                throw new PlatformCommandException("Failed to spawn entity: " + ex.getMessage(), ex);
            }
        }
    }

    private static Map<String, Function<class_3218, String>> createGameRuleReaders() {
        Map<String, Function<class_3218, String>> map = new HashMap<>();
        // Six rules are supported, each read as a boolean and returned as "true" or "false".
        registerRule(map, "keepInventory", world -> Boolean.toString(world.method_64395().method_8355(class_1928.field_19389)));
        registerRule(map, "doDaylightCycle", world -> Boolean.toString(world.method_64395().method_8355(class_1928.field_19396)));
        registerRule(map, "doWeatherCycle", world -> Boolean.toString(world.method_64395().method_8355(class_1928.field_19406)));
        registerRule(map, "doMobSpawning", world -> Boolean.toString(world.method_64395().method_8355(class_1928.field_19390)));
        registerRule(map, "doFireTick", world -> Boolean.toString(world.method_64395().method_8355(class_1928.field_19387)));
        registerRule(map, "naturalRegeneration", world -> Boolean.toString(world.method_64395().method_8355(class_1928.field_19395)));
        return map;
    }

    private static void registerRule(Map<String, Function<class_3218, String>> map, String canonicalName, Function<class_3218, String> reader) {
        // Both keys share one reader. A rule name that is already lower-case is simply written
        // twice.
        map.put(canonicalName, reader);
        map.put(canonicalName.toLowerCase(Locale.ROOT), reader);
    }

    private NexaPlayerContext buildPlayerContext() {
        class_2338 pos = player.method_24515();
        BlockPosition position = new BlockPosition(pos.method_10263(), pos.method_10264(), pos.method_10260());
        class_3218 world = player.method_51469();
        // Players with no saved locations get an empty Map.of().
        Map<String, BlockPosition> savedLocations = worldData.playerLocations().getOrDefault(player.method_5667(), Map.of());

        // The death location comes from a map lookup and is null when none is recorded for this
        // player.
        return new NexaPlayerContext(
            player.method_5667(),
            player.method_5477().getString(),
            position,
            world.method_27983().method_29177().toString(),
            world.method_8532(),
            new WeatherSnapshot(world.method_8419(), world.method_8546()),
            player.field_13974.method_14257().method_15434(),
            world.method_8407().method_5460(),
            savedLocations,
            worldData.deathLocations().get(player.method_5667()),
            player.method_6032(),
            player.method_6063(),
            player.method_5735().method_15434(),
            world.method_23753(pos).method_40230()
                .map(key -> key.method_29177().toString())
                .orElse("Unknown Biome"),
            buildInventorySnapshot()
        );
    }

    private InventorySnapshot buildInventorySnapshot() {
        String mainHand = describeItem(player.method_6047());
        String offHand = describeItem(player.method_6079());
        List<String> armor = new ArrayList<>();
        // Slots 36 to 39 are read as armor. Empty slots are skipped, so the list holds zero to
        // four entries.
        for (int slot = 36; slot <= 39; slot++) {
            class_1799 stack = player.method_31548().method_5438(slot);
            if (!stack.method_7960()) {
                armor.add(describeItem(stack));
            }
        }
        List<String> topItems = new ArrayList<>();
        int listed = 0;
        // Takes the first five non-empty slots among 0 to 35, in slot order rather than by stack
        // size.
        for (int slot = 0; slot < 36 && listed < 5; slot++) {
            class_1799 stack = player.method_31548().method_5438(slot);
            if (!stack.method_7960()) {
                topItems.add(describeItem(stack));
                listed++;
            }
        }
        return new InventorySnapshot(mainHand, offHand, armor, topItems);
    }

    private String describeItem(class_1799 stack) {
        if (stack.method_7960()) {
            return "Empty";
        }
        String name = stack.method_7964().getString();
        // Counts above one get a prefix, so a stack of 16 becomes "16x " followed by the display
        // name.
        return stack.method_7947() > 1 ? stack.method_7947() + "x " + name : name;
    }

    private boolean isBiomeAt(class_3218 world, int x, int y, int z, class_2960 target) {
        // The biome is sampled at the given y, so a player below y 0 samples it at their own depth.
        class_2338 pos = new class_2338(x, y, z);
        // A biome holder with no registry key counts as no match.
        return world.method_23753(pos).method_40230()
                .map(key -> key.method_29177().equals(target))
                .orElse(false);
    }
}
