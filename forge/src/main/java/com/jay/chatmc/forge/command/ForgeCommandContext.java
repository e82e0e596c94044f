/*
 * Implements the platform command interface on a Forge server for one player and the command
 * source that issued the action. The constructor loads the per-world location store and then
 * captures a snapshot of the player's position, weather, health, biome and inventory, which later
 * calls read through playerContext. Output goes two ways: a packet on the mod's channel for the
 * client GUI, plus plain or clickable chat messages as a fallback. World changes either call
 * server methods directly or dispatch vanilla commands with full permissions and suppressed
 * output. Saved-location edits change the loaded store in memory and are written out only when
 * persistWorldData runs.
 */
package com.jay.chatmc.forge.command;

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
import com.jay.chatmc.forge.network.NexaActionPacket;
import com.jay.chatmc.forge.network.NexaChatPacket;
import com.jay.chatmc.forge.network.NexaNetworkForge;
import com.jay.chatmc.forge.util.ForgePrivilegeUtil;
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

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Forge implementation of {@link PlatformCommandContext}.
 */
public class ForgeCommandContext implements PlatformCommandContext {
    private static final Logger LOGGER = LoggerFactory.getLogger(ForgeCommandContext.class);
    /**
     * Built once for the class. Each supported rule is stored under its given name and its
     * all-lowercase form, so five rules give ten keys, and every reader returns the rule's value
     * as a string.
     */
    private static final Map<String, Function<ServerLevel, String>> GAME_RULE_READERS = createGameRuleReaders();

    /**
     * Used for permission checks, success and failure feedback and server access, and as the base
     * for elevated command dispatch.
     */
    private final CommandSourceStack source;
    private final ServerPlayer player;
    /**
     * Captured once in the constructor, so position, health and inventory reflect the moment this
     * context was created, not later changes.
     */
    private final NexaPlayerContext playerContext;
    /**
     * Loaded separately for each instance from the world's root folder. The location methods below
     * change this object, and only persistWorldData writes it out.
     */
    private final WorldLocationData worldData;

    public ForgeCommandContext(CommandSourceStack source, ServerPlayer player) {
        this.source = source;
        this.player = player;
        // World data must be loaded before the player context is built, because buildPlayerContext
        // reads saved and death locations from it; with the order swapped, worldData would still
        // be null there.
        this.worldData = loadWorldData(player.level());
        this.playerContext = buildPlayerContext();
    }

    @Override
    public NexaPlayerContext playerContext() {
        return playerContext;
    }

    @Override
    public WorldLocationData worldData() {
        return worldData;
    }

    @Override
    public boolean hasPermission(String permission) {
        // The check uses the issuing source, not the player field.
        return ForgePrivilegeUtil.hasPermission(source, permission);
    }

    @Override
    public boolean hasCommandPrivileges() {
        return ForgePrivilegeUtil.hasCommandPrivileges(source);
    }

    @Override
    public void sendMessage(MessageType type, String message) {
        // Try to send via network for GUI display
        try {
            // The GUI packet goes first, and any exception from the send is swallowed so the chat
            // fallback below still runs. The type is sent by its ordinal, so reordering
            // MessageType changes what the client receives.
            NexaNetworkForge.CHANNEL.send(
                new NexaChatPacket(message, "Nexa", type.ordinal()),
                PacketDistributor.PLAYER.with(player)
            );
        } catch (Exception ignored) {
            // Client might not have mod installed
        }
        
        // Also send to chat as fallback
        switch (type) {
            // The chat fallback runs whether or not the packet was sent, so a client with the GUI
            // gets the text both ways. Echoes are unstyled and replies are aqua italic. Successes
            // go through the source with broadcasting to operators turned off, and errors use the
            // source's failure channel.
            case PLAYER_ECHO -> player.sendSystemMessage(Component.literal(message));
            case ASSISTANT_REPLY -> player.sendSystemMessage(
                Component.literal(message)
                    .withStyle(ChatFormatting.AQUA, ChatFormatting.ITALIC)
            );
            case SUCCESS -> source.sendSuccess(
                () -> Component.literal(message).withStyle(ChatFormatting.YELLOW),
                false
            );
            case ERROR -> source.sendFailure(Component.literal(message));
        }
    }

    @Override
    public void sendActionPreview(ActionPreview preview, int queuePosition, int timeoutSeconds) {
        // Send to GUI first
        try {
            // Only the title, summary, risk level and timeout go to the client; the command hint
            // appears only in the chat fallback.
            NexaNetworkForge.CHANNEL.send(
                NexaActionPacket.forAction(preview.title(), preview.summary(), preview.riskLevel(), timeoutSeconds),
                PacketDistributor.PLAYER.with(player)
            );
        } catch (Exception ignored) {
            // Client might not have mod installed
        }
        
        // Send to chat as fallback with Yes/No buttons
        if (!preview.summary().isEmpty()) {
            // The summary line is skipped when empty, so no blank message appears before the
            // buttons.
            player.sendSystemMessage(
                Component.literal(preview.summary())
                    .withStyle(ChatFormatting.AQUA, ChatFormatting.ITALIC)
            );
        }
        
        // Create clickable Yes/No buttons
        MutableComponent yesButton = Component.literal("[Yes]")
            .setStyle(Style.EMPTY
                .withColor(ChatFormatting.GREEN)
                .withBold(true)
                .withClickEvent(new ClickEvent.RunCommand("/nexa confirm"))
                .withHoverEvent(new HoverEvent.ShowText(Component.literal("Approve action")))
            );
        
        MutableComponent noButton = Component.literal("[No]")
            .setStyle(Style.EMPTY
                .withColor(ChatFormatting.RED)
                .withBold(true)
                .withClickEvent(new ClickEvent.RunCommand("/nexa cancel"))
                .withHoverEvent(new HoverEvent.ShowText(Component.literal("Cancel action")))
            );
        
        // Clicking a button makes the client run /nexa confirm or /nexa cancel as the player. With
        // a timeout of 30 the line reads "Respond: [Yes] [No]  (30s)". This method only displays
        // the timeout.
        MutableComponent controls = Component.literal("Respond: ")
            .withStyle(ChatFormatting.GRAY)
            .append(yesButton)
            .append(Component.literal(" "))
            .append(noButton)
            .append(Component.literal("  (" + timeoutSeconds + "s)"));
        
        player.sendSystemMessage(controls);
        
        // The command hint is shown last, and only when it is non-empty.
        if (!preview.commandHint().isEmpty()) {
            player.sendSystemMessage(
                Component.literal(preview.commandHint())
                    .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC)
            );
        }
    }

    @Override
    public void clearActionPreview() {
        // Clear the GUI preview
        try {
            // Only the GUI preview is cleared; chat lines already sent by sendActionPreview stay
            // in the player's chat.
            NexaNetworkForge.CHANNEL.send(
                NexaActionPacket.createCleared(),
                PacketDistributor.PLAYER.with(player)
            );
        } catch (Exception ignored) {
            // Client might not have mod installed
        }
    }

    @Override
    public void runOnMainThread(Runnable runnable) {
        MinecraftServer server = source.getServer();
        // On the server thread the runnable runs inline and the call stays synchronous. From any
        // other thread it is queued with execute, and this method may return before it runs.
        if (server.isSameThread()) {
            runnable.run();
        } else {
            server.execute(runnable);
        }
    }

    @Override
    public void teleport(BlockPosition position) {
        // Adding 0.5 to each axis puts the player in the middle of the block: position (10, 64,
        // -3) becomes (10.5, 64.5, -2.5).
        player.teleportTo(position.x() + 0.5, position.y() + 0.5, position.z() + 0.5);
    }

    /**
     * A non-blank structure takes priority over a biome. A bare name such as "village_plains" gets
     * the minecraft namespace, while a namespaced id is used as typed. A hit sends a message
     * through the source and returns the found block.
     */
    @Override
    public BlockPosition locate(Optional<String> structure, Optional<String> biome) throws PlatformCommandException {
        ServerLevel world = player.level();
        BlockPos origin = player.blockPosition();
        
        // 1. Structure Search
        if (structure.isPresent() && !structure.get().isBlank()) {
            String structureId = structure.get();
            // tryParse returns null for characters an identifier may not contain, which leads to
            // the "Invalid" error. A well-formed but unregistered id fails the registry lookup
            // below instead.
            Identifier id = Identifier.tryParse(structureId.contains(":") ? structureId : "minecraft:" + structureId);
            if (id == null) {
                throw new PlatformCommandException("Invalid structure identifier: " + structureId);
            }

            Registry<Structure> structureRegistry = world.registryAccess().lookupOrThrow(Registries.STRUCTURE);
            ResourceKey<Structure> key = ResourceKey.create(Registries.STRUCTURE, id);
            Optional<Holder.Reference<Structure>> structureHolderOpt = structureRegistry.get(key);

            if (structureHolderOpt.isEmpty()) {
                throw new PlatformCommandException("Unknown structure '" + structureId + "'.");
            }

            // The search covers only this one structure. The false argument tells the generator
            // not to skip structures that were already located.
            Holder.Reference<Structure> structureHolder = structureHolderOpt.get();
            // 100 chunk search radius
            Pair<BlockPos, Holder<Structure>> found = world.getChunkSource().getGenerator().findNearestMapStructure(
                world, HolderSet.direct(structureHolder), origin, 100, false
            );

            // A null result means nothing was found in range. The message shows Y as ~, while the
            // returned position keeps the generator's Y.
            if (found != null) {
                BlockPos foundPos = found.getFirst();
                source.sendSuccess(() -> Component.literal("Located structure " + id + " at [" + foundPos.getX() + ", ~, " + foundPos.getZ() + "]"), false);
                return new BlockPosition(foundPos.getX(), foundPos.getY(), foundPos.getZ());
            }
            
            throw new PlatformCommandException("Could not find structure '" + structureId + "' nearby.");
        }

        // 2. Biome Search, with the vanilla command as fallback
        if (biome.isPresent() && !biome.get().isBlank()) {
            String biomeIdRaw = biome.get();
            // Uses the same namespace defaulting as the structure branch: a bare name gets
            // minecraft: added.
            Identifier biomeId = Identifier.tryParse(biomeIdRaw.contains(":") ? biomeIdRaw : "minecraft:" + biomeIdRaw);
            if (biomeId == null) {
                throw new PlatformCommandException("Invalid biome identifier: " + biomeIdRaw);
            }

            // Manual search around the player in expanding square rings up to maxRadius
            int maxRadius = 2048;
            // Rings grow by 32 blocks from 32 to 2048, giving 64 rings, and each ring's edges are
            // sampled every 32 blocks at the player's Y. For r = 32, the rows test dx = -32, 0, 32
            // at z ± 32, then the columns test dz = -32, 0, 32 at x ± 32, so corners are sampled
            // twice.
            int step = 32; // Ring step in blocks
            BlockPos found = null;

            // A break leaves only the inner loop; the found == null conditions stop the others.
            // Rows are tried before columns, so the result is the first match in scan order, which
            // may not be the nearest point on that ring.
            for (int r = step; r <= maxRadius && found == null; r += step) {
                // Top and bottom rows
                for (int dx = -r; dx <= r && found == null; dx += step) {
                    if (isBiomeAt(world, origin.getX() + dx, origin.getY(), origin.getZ() + r, biomeId)) {
                        found = new BlockPos(origin.getX() + dx, origin.getY(), origin.getZ() + r);
                        break;
                    }
                    if (isBiomeAt(world, origin.getX() + dx, origin.getY(), origin.getZ() - r, biomeId)) {
                        found = new BlockPos(origin.getX() + dx, origin.getY(), origin.getZ() - r);
                        break;
                    }
                }
                // Side columns
                for (int dz = -r; dz <= r && found == null; dz += step) {
                    if (isBiomeAt(world, origin.getX() + r, origin.getY(), origin.getZ() + dz, biomeId)) {
                        found = new BlockPos(origin.getX() + r, origin.getY(), origin.getZ() + dz);
                        break;
                    }
                    if (isBiomeAt(world, origin.getX() - r, origin.getY(), origin.getZ() + dz, biomeId)) {
                        found = new BlockPos(origin.getX() - r, origin.getY(), origin.getZ() + dz);
                        break;
                    }
                }
            }

            // Coordinates go into final locals and the message is built once, because the lambda
            // given to sendSuccess needs effectively final values and found is reassigned.
            if (found != null) {
                final int fx = found.getX();
                final int fy = found.getY();
                final int fz = found.getZ();
                Component msg = Component.literal("Located biome " + biomeId.toString() + " near [" + fx + ", ~, " + fz + "]");
                source.sendSuccess(() -> msg, false);
                return new BlockPosition(fx, fy, fz);
            }
            
            // If the manual search failed, run the vanilla locate command as a last effort
            try {
                // The vanilla command reports its result through the source's own feedback, and a
                // syntax error is ignored. The exception below still follows, because the
                // dispatcher gives no position back.
                source.getServer().getCommands().getDispatcher().execute("locate biome " + biomeId.toString(), source);
            } catch (CommandSyntaxException ignored) {}
            
            throw new PlatformCommandException("Could not find biome '" + biomeIdRaw + "' within 2048 blocks.");
        }

        // Reached when neither argument is present or both are blank.
        throw new PlatformCommandException("Locate requires a structure or biome argument.");
    }

    @Override
    public void setTime(long time) {
        // The time command runs with full permissions and suppressed output, so it works for a
        // source without operator rights and prints no vanilla feedback. A syntax failure is only
        // logged, and the caller gets no exception.
        try {
            source.getServer().getCommands().getDispatcher().execute(
                "time set " + time,
                source.withPermission(PermissionSet.ALL_PERMISSIONS).withSuppressedOutput()
            );
        } catch (CommandSyntaxException ex) {
            LOGGER.error("Failed to set time to " + time, ex);
        }
    }

    @Override
    public void changeWeather(WeatherType type, int duration) {
        ServerLevel world = player.level();

        switch (type) {
            // The arguments are the clear duration, the weather duration, raining and thundering.
            // CLEAR sets only the clear timer; RAIN and THUNDER zero it and set the weather timer,
            // and THUNDER also sets the thunder flag.
            case CLEAR -> world.getServer().setWeatherParameters(duration, 0, false, false);
            case RAIN -> world.getServer().setWeatherParameters(0, duration, true, false);
            case THUNDER -> world.getServer().setWeatherParameters(0, duration, true, true);
        }
    }

    @Override
    public Optional<String> getGameRuleValue(String ruleName) {
        // Null or blank names give an empty result instead of an exception, as do names not in the
        // reader table.
        if (ruleName == null || ruleName.isBlank()) {
            return Optional.empty();
        }

        String trimmed = ruleName.trim();
        // The trimmed name is tried first, then its lowercase form: "KeepInventory" misses the
        // exact key and matches "keepinventory", so any casing of a supported rule resolves.
        Function<ServerLevel, String> reader = GAME_RULE_READERS.get(trimmed);
        if (reader == null) {
            reader = GAME_RULE_READERS.get(trimmed.toLowerCase(Locale.ROOT));
        }

        if (reader == null) {
            return Optional.empty();
        }

        // A reader that returns null also yields an empty result.
        return Optional.ofNullable(reader.apply(player.level()));
    }

    @Override
    public void applyStatusEffect(String effectId, int durationSeconds, int amplifier, boolean showParticles, boolean showIcon)
        throws PlatformCommandException {
        if (effectId == null || effectId.isBlank()) {
            throw new PlatformCommandException("Effect identifier is required.");
        }

        // Only bare names are lowercased and given the minecraft namespace: "Speed" becomes
        // "minecraft:speed", while a namespaced id passes through with its casing unchanged.
        String normalized = effectId.contains(":") ? effectId : "minecraft:" + effectId.toLowerCase(Locale.ROOT);
        Identifier identifier = Identifier.tryParse(normalized);
        if (identifier == null) {
            throw new PlatformCommandException("Invalid effect identifier '" + effectId + "'.");
        }

        // Checking the registry first turns an unknown effect into a clear error rather than a
        // command syntax failure.
        if (!BuiltInRegistries.MOB_EFFECT.containsKey(identifier)) {
            throw new PlatformCommandException("Unknown status effect '" + effectId + "'.");
        }

        // Duration is at least one second and the amplifier at least zero, so inputs of 0 and -2
        // become 1 and 0.
        int duration = Math.max(1, durationSeconds);
        int level = Math.max(0, amplifier);
        boolean hideParticles = !showParticles;

        // The command targets the player by name, and its last argument is the hide-particles
        // flag, hence the negation of showParticles. For example: "effect give <player>
        // minecraft:speed 30 1 false".
        String command = "effect give " + player.getName().getString() + " " + normalized + " " + duration + " " + level + " " + hideParticles;

        // Runs with full permissions and suppressed output. A syntax failure becomes a
        // PlatformCommandException carrying the parser's message.
        try {
            source.getServer().getCommands().getDispatcher().execute(
                command,
                source.withPermission(PermissionSet.ALL_PERMISSIONS).withSuppressedOutput()
            );
        } catch (CommandSyntaxException ex) {
            throw new PlatformCommandException("Failed to apply effect: " + ex.getMessage(), ex);
        }
    }

    @Override
    public void spawnEntity(String entityId, BlockPosition position, int count) throws PlatformCommandException {
        if (entityId == null || entityId.isBlank()) {
            throw new PlatformCommandException("Entity identifier is required.");
        }

        // Uses the same normalization as effects: bare names are lowercased and given the
        // minecraft namespace.
        String normalized = entityId.contains(":") ? entityId : "minecraft:" + entityId.toLowerCase(Locale.ROOT);
        Identifier identifier = Identifier.tryParse(normalized);
        if (identifier == null) {
            throw new PlatformCommandException("Invalid entity identifier '" + entityId + "'.");
        }

        if (!BuiltInRegistries.ENTITY_TYPE.containsKey(identifier)) {
            throw new PlatformCommandException("Unknown entity type '" + entityId + "'.");
        }

        BlockPos spawnPos = new BlockPos(position.x(), position.y(), position.z());
        // The count is clamped to between 1 and 10: 0 becomes 1 and 25 becomes 10.
        int spawnCount = Math.max(1, count);
        spawnCount = Math.min(spawnCount, 10);

        // Locale.ROOT keeps a dot as the decimal separator, so the command parses under any
        // default locale. X and Z are centred by adding 0.5 and Y stays at the block's floor:
        // block (4, 70, -9) gives "summon minecraft:cow 4.50 70.00 -8.50".
        String summon = String.format(Locale.ROOT, "summon %s %.2f %.2f %.2f",
            normalized,
            (double) spawnPos.getX() + 0.5,
            (double) spawnPos.getY(),
            (double) spawnPos.getZ() + 0.5);

        // Each entity needs its own summon. A failure stops the loop and throws, and entities
        // already summoned stay in the world.
        for (int i = 0; i < spawnCount; i++) {
            try {
                source.getServer().getCommands().getDispatcher().execute(
                    summon,
                    source.withPermission(PermissionSet.ALL_PERMISSIONS).withSuppressedOutput()
                );
            } catch (CommandSyntaxException ex) {
                throw new PlatformCommandException("Failed to spawn entity: " + ex.getMessage(), ex);
            }
        }
    }

    @Override
    public void saveLocation(String name, BlockPosition position) {
        // Creates the player's map on first use, and a repeated name overwrites the earlier
        // position. The change stays in memory until persistWorldData saves it.
        Map<String, BlockPosition> map = worldData.playerLocations().computeIfAbsent(
            player.getUUID(),
            k -> new HashMap<>()
        );
        map.put(name, position);
    }

    @Override
    public boolean removeLocation(String name) {
        // Returns false both when the player has no saved locations and when the name is absent.
        Map<String, BlockPosition> map = worldData.playerLocations().get(player.getUUID());
        if (map == null) {
            return false;
        }
        return map.remove(name) != null;
    }

    @Override
    public void clearLocations() {
        // Removes the player's entries but leaves the empty map stored under their UUID.
        Map<String, BlockPosition> map = worldData.playerLocations().get(player.getUUID());
        if (map != null) {
            map.clear();
        }
    }

    @Override
    public void persistWorldData() {
        // Only an IllegalStateException from save is caught and logged, so the caller is not told
        // that the save failed.
        try {
            worldData.save();
        } catch (IllegalStateException ex) {
            LOGGER.error("Failed to persist world data", ex);
        }
    }

    @Override
    public List<EntitySnapshot> getNearbyEntities(double radius) {
        ServerLevel world = player.level();
        Vec3 center = player.position();
        // The radius is at least 1. The search box is a cube centred on the player, and
        // getEntities leaves out the player itself.
        double r = Math.max(1.0, radius);

        double minX = center.x - r;
        // The lower Y bound follows the player, so entities below Y 0 are included too.
        double minY = center.y - r;
        double minZ = center.z - r;
        double maxX = center.x + r;
        double maxY = center.y + r;
        double maxZ = center.z + r;

        List<EntitySnapshot> snapshots = new ArrayList<>();
        for (Entity e : world.getEntities(player, new AABB(minX, minY, minZ, maxX, maxY, maxZ))) {
            // Distance is measured in a straight line from the player, so entities in the cube's
            // corners can be up to r times the square root of 3 away and are still listed.
            double dist = Math.sqrt(e.distanceToSqr(center));
            // Anything that does not implement Enemy counts as passive, including non-living
            // entities. The name is the registry path without its namespace.
            String category = (e instanceof Enemy) ? "hostile" : "passive";
            String name = BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).getPath();
            Integer current = null;
            Integer max = null;
            // Health is rounded to whole numbers; non-living entities keep null for both values.
            if (e instanceof LivingEntity le) {
                current = Math.round(le.getHealth());
                max = Math.round(le.getMaxHealth());
            }
            snapshots.add(new EntitySnapshot(name, category, dist, current, max));
        }

        // Sorted nearest first.
        snapshots.sort(Comparator.comparingDouble(EntitySnapshot::distance));
        return snapshots;
    }

    private WorldLocationData loadWorldData(ServerLevel world) {
        // Each context reads the store anew from the world's root folder, so all players in a
        // world use the same location data.
        Path worldDir = world.getServer().getWorldPath(LevelResource.ROOT);
        return WorldLocationData.load(worldDir);
    }

    private static Map<String, Function<ServerLevel, String>> createGameRuleReaders() {
        Map<String, Function<ServerLevel, String>> map = new HashMap<>();

        // Each key is the name callers use, and its reader reads the GameRules entry shown; for
        // example, doDaylightCycle reads ADVANCE_TIME.
        registerRule(map, "keepInventory", world -> world.getGameRules().getAsString(GameRules.KEEP_INVENTORY));
        registerRule(map, "doDaylightCycle", world -> world.getGameRules().getAsString(GameRules.ADVANCE_TIME));
        registerRule(map, "doWeatherCycle", world -> world.getGameRules().getAsString(GameRules.ADVANCE_WEATHER));
        registerRule(map, "doMobSpawning", world -> world.getGameRules().getAsString(GameRules.SPAWN_MOBS));
        registerRule(map, "naturalRegeneration", world -> world.getGameRules().getAsString(GameRules.NATURAL_HEALTH_REGENERATION));

        return map;
    }

    private static void registerRule(Map<String, Function<ServerLevel, String>> map, String canonicalName, Function<ServerLevel, String> reader) {
        // Storing both the given name and its lowercase form lets getGameRuleValue match any
        // casing with at most two lookups.
        map.put(canonicalName, reader);
        map.put(canonicalName.toLowerCase(Locale.ROOT), reader);
    }

    private NexaPlayerContext buildPlayerContext() {
        BlockPos pos = player.blockPosition();
        BlockPosition position = new BlockPosition(pos.getX(), pos.getY(), pos.getZ());
        ServerLevel world = player.level();
        // A player with no saved locations gets an empty immutable map, and the death location is
        // null when none has been recorded.
        Map<String, BlockPosition> savedLocations = worldData.playerLocations().getOrDefault(player.getUUID(), Map.of());

        // Dimension and biome are given as full namespaced ids, and the biome falls back to
        // "Unknown Biome" when its holder has no registry key.
        return new NexaPlayerContext(
            player.getUUID(),
            player.getName().getString(),
            position,
            world.dimension().identifier().toString(),
            world.getOverworldClockTime(),
            new WeatherSnapshot(world.isRaining(), world.isThundering()),
            player.gameMode.getGameModeForPlayer().getName(),
            world.getDifficulty().getSerializedName(),
            savedLocations,
            worldData.deathLocations().get(player.getUUID()),
            player.getHealth(),
            player.getMaxHealth(),
            player.getDirection().getName(),
            world.getBiome(pos).unwrapKey()
                .map(key -> key.identifier().toString())
                .orElse("Unknown Biome"),
            buildInventorySnapshot()
        );
    }

    private InventorySnapshot buildInventorySnapshot() {
        String mainHand = describeItem(player.getMainHandItem());
        String offHand = describeItem(player.getOffhandItem());

        List<String> armor = new ArrayList<>();
        // Slots 36 to 39 are read as armor, and only filled slots are listed, so the list holds
        // zero to four entries in slot order.
        for (int slot = 36; slot <= 39; slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (!stack.isEmpty()) {
                armor.add(describeItem(stack));
            }
        }

        List<String> topItems = new ArrayList<>();
        int listed = 0;
        // Lists the first five filled stacks from slots 0 to 35 in slot order. Later stacks are
        // left out, and fewer appear when the inventory is sparse.
        for (int slot = 0; slot < 36 && listed < 5; slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (!stack.isEmpty()) {
                topItems.add(describeItem(stack));
                listed += 1;
            }
        }

        return new InventorySnapshot(mainHand, offHand, armor, topItems);
    }

    private String describeItem(ItemStack stack) {
        // An empty stack reads "Empty". A stack of 12 shows as "12x" before the display name, and
        // a single item shows the name alone.
        if (stack.isEmpty()) {
            return "Empty";
        }

        String name = stack.getDisplayName().getString();
        return stack.getCount() > 1 ? stack.getCount() + "x " + name : name;
    }

    private boolean isBiomeAt(ServerLevel world, int x, int y, int z, Identifier target) {
        // The biome is looked up at the given Y, so samples below Y 0 read the biome there.
        BlockPos pos = new BlockPos(x, y, z);
        // A biome holder without a registry key counts as no match.
        return world.getBiome(pos).unwrapKey()
            .map(key -> key.identifier().equals(target))
            .orElse(false);
    }
}
