/*
 * Adapts the shared command context to a NeoForge server for one command source and one server
 * player. The constructor loads the world's location data from the world root folder, then takes a
 * single snapshot of the player's position, weather, inventory, and saved and death locations, so
 * later calls to playerContext do not see later changes. Output to the player goes two ways: a
 * custom network payload whose failures are swallowed, then ordinary chat. Time, effects and
 * summons run as vanilla commands through the server dispatcher, while locate, weather and entity
 * queries call the level directly. Saved-location edits change the in-memory data and reach disk
 * only through persistWorldData.
 */
package com.jay.chatmc.neoforge.command;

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
import com.jay.chatmc.neoforge.network.NexaActionPayload;
import com.jay.chatmc.neoforge.network.NexaChatPayload;
import com.jay.chatmc.neoforge.util.NeoForgePrivilegeUtil;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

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
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NeoForgeCommandContext implements PlatformCommandContext {
    private static final Logger LOGGER = LoggerFactory.getLogger(NeoForgeCommandContext.class);
    /**
     * Built once per class load; each supported rule is reachable under its listed name and its
     * lowercase form.
     */
    private static final Map<String, Function<ServerLevel, String>> GAME_RULE_READERS = createGameRuleReaders();

    private final CommandSourceStack source;
    private final ServerPlayer player;
    private final NexaPlayerContext playerContext;
    private final WorldLocationData worldData;

    public NeoForgeCommandContext(CommandSourceStack source, ServerPlayer player) {
        this.source = source;
        this.player = player;
        // worldData must be set before buildPlayerContext runs, because that method reads saved
        // and death locations from it and would hit a null field otherwise.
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
        return NeoForgePrivilegeUtil.hasPermission(source, permission);
    }

    @Override
    public boolean hasCommandPrivileges() {
        return NeoForgePrivilegeUtil.hasCommandPrivileges(source);
    }

    @Override
    public void sendMessage(MessageType type, String message) {
        // Send via packet
        try {
            // The type travels as its ordinal, so reordering the MessageType constants changes
            // what the client receives. Any exception is swallowed so the chat copy below is still
            // sent.
            PacketDistributor.sendToPlayer(player, new NexaChatPayload(message, "Nexa", type.ordinal()));
        } catch (Exception e) {
            // Packet send failures are ignored
        }

        // Send via chat as well
        switch (type) {
            // SUCCESS and ERROR go through the command source rather than straight to the player.
            // The false flag keeps the success line from being broadcast to operators. A type with
            // no case here reaches the player only through the packet.
            case PLAYER_ECHO -> player.sendSystemMessage(Component.literal(message));
            case ASSISTANT_REPLY -> player.sendSystemMessage(Component.literal(message).withStyle(ChatFormatting.AQUA, ChatFormatting.ITALIC));
            case SUCCESS -> source.sendSuccess(() -> Component.literal(message).withStyle(ChatFormatting.YELLOW), false);
            case ERROR -> source.sendFailure(Component.literal(message));
        }
    }

    @Override
    public void sendActionPreview(ActionPreview preview, int queuePosition, int timeoutSeconds) {
        // Send Packet
        try {
            // The payload carries title, summary, risk level and timeout. In chat, only the
            // summary, the buttons and the hint are shown.
            PacketDistributor.sendToPlayer(player, NexaActionPayload.forAction(
                preview.title(),
                preview.summary(),
                preview.riskLevel(),
                timeoutSeconds
            ));
        } catch (Exception e) {
            // Ignore
        }

        // Send Chat
        if (!preview.summary().isEmpty()) {
            // The summary is echoed in chat only when non-empty, matching the assistant-reply
            // style used by sendMessage.
            player.sendSystemMessage(Component.literal(preview.summary()).withStyle(ChatFormatting.AQUA, ChatFormatting.ITALIC));
        }

        // Clicking [Yes] makes the client run /nexa confirm as the player, so the confirm and
        // cancel subcommands must exist under exactly these strings.
        Style yesStyle = Style.EMPTY
                .withColor(ChatFormatting.GREEN)
                .withBold(true)
                .withClickEvent(new ClickEvent.RunCommand("/nexa confirm"))
                .withHoverEvent(new HoverEvent.ShowText(Component.literal("Approve action")));
        MutableComponent yesButton = Component.literal("[Yes]").setStyle(yesStyle);

        Style noStyle = Style.EMPTY
                .withColor(ChatFormatting.RED)
                .withBold(true)
                .withClickEvent(new ClickEvent.RunCommand("/nexa cancel"))
                .withHoverEvent(new HoverEvent.ShowText(Component.literal("Cancel action")));
        MutableComponent noButton = Component.literal("[No]").setStyle(noStyle);

        // With timeoutSeconds 30 this renders as "Respond: [Yes] [No]  (30s)".
        MutableComponent controls = Component.literal("Respond: ")
                .withStyle(ChatFormatting.GRAY)
                .append(yesButton)
                .append(Component.literal(" "))
                .append(noButton)
                .append(Component.literal("  (" + timeoutSeconds + "s)"));
        player.sendSystemMessage(controls);

        if (!preview.commandHint().isEmpty()) {
            // The command hint is printed dim and only when present, so empty hints add no blank
            // line.
            player.sendSystemMessage(Component.literal(preview.commandHint()).withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
        }
    }

    @Override
    public void clearActionPreview() {
        try {
            // Tells the client to drop any shown preview. There is no chat counterpart, and a
            // failed send is ignored.
            PacketDistributor.sendToPlayer(player, NexaActionPayload.createCleared());
        } catch (Exception e) {
            // Ignore
        }
    }

    @Override
    public void runOnMainThread(Runnable runnable) {
        // Runs inline when already on the server thread, keeping the caller's order of effects.
        // Otherwise the task is queued to the server thread and runs later.
        if (source.getServer().isSameThread()) {
            runnable.run();
        } else {
            source.getServer().execute(runnable);
        }
    }

    @Override
    public void teleport(BlockPosition position) {
        // Adding 0.5 on each axis centres the player in the block. For example, (10, 64, -3)
        // becomes (10.5, 64.5, -2.5).
        player.teleportTo(position.x() + 0.5, position.y() + 0.5, position.z() + 0.5);
    }

    @Override
    public BlockPosition locate(Optional<String> structure, Optional<String> biome) throws PlatformCommandException {
        // A non-blank structure argument wins; a biome argument is then ignored even if given.
        ServerLevel world = player.level();
        BlockPos origin = player.blockPosition();

        if (structure.isPresent() && !structure.get().isBlank()) {
            String structureId = structure.get();
            // automatically append minecraft: if no namespace
            Identifier id = Identifier.tryParse(structureId.contains(":") ? structureId : "minecraft:" + structureId);
            if (id == null) {
                throw new PlatformCommandException("Invalid structure identifier: " + structureId);
            }

            Registry<Structure> structureRegistry = world.registryAccess().lookupOrThrow(Registries.STRUCTURE);
            ResourceKey<Structure> key = ResourceKey.create(Registries.STRUCTURE, id);
            
            Optional<Holder.Reference<Structure>> structureHolderOpt = structureRegistry.get(key);
            // An unregistered key gives an empty Optional, which is reported as an unknown
            // structure rather than an invalid one.
            if (structureHolderOpt.isEmpty()) {
                 throw new PlatformCommandException("Unknown structure '" + structureId + "'.");
            }
            Holder.Reference<Structure> structureHolder = structureHolderOpt.get();

            // Search radius of 100 chunks
            var found = world
                    .getChunkSource()
                    .getGenerator()
                    .findNearestMapStructure(world, HolderSet.direct(structureHolder), origin, 100, false);

            // The result is null when nothing lies within range; otherwise its first element is
            // the position. Chat shows "~" for Y, but the generator's Y is returned unchanged.
            if (found != null) {
                BlockPos foundPos = found.getFirst();
                source.sendSuccess(() -> Component.literal("Located structure " + id + " at [" + foundPos.getX() + ", ~, " + foundPos.getZ() + "]"), false);
                return new BlockPosition(foundPos.getX(), foundPos.getY(), foundPos.getZ());
            }
            throw new PlatformCommandException("Could not find structure '" + structureId + "' nearby.");
        }

        // Reached only when no non-blank structure was given.
        if (biome.isPresent() && !biome.get().isBlank()) {
            String biomeIdRaw = biome.get();
            Identifier biomeId = Identifier.tryParse(biomeIdRaw.contains(":") ? biomeIdRaw : "minecraft:" + biomeIdRaw);
            if (biomeId == null) {
                throw new PlatformCommandException("Invalid biome identifier: " + biomeIdRaw);
            }

            // Search in a 32 * 64 block radius (2048 blocks)
            int maxRadius = 2048;
            // The search walks square rings at r = 32, 64, … 2048 (64 rings), sampling every 32
            // blocks along each edge. The origin itself is never tested, and corners are tested
            // twice. A biome patch that falls between grid points can be missed. The first match
            // in scan order is returned, which is not always the nearest point. At r = 32 each
            // edge checks the offsets -32, 0 and 32.
            int step = 32; // step size for coarse search
            BlockPos found = null;

            // Square search with growing radius, from 32 up to 2048
            for (int r = step; r <= maxRadius; r += step) {
                // Check the square at radius r
                for (int dx = -r; dx <= r; dx += step) {
                    // Check top and bottom of square
                    if (isBiomeAt(world, origin.getX() + dx, origin.getY(), origin.getZ() + r, biomeId)) {
                         // This break leaves only the inner loop; the check after the loop leaves
                         // the ring loop.
                         found = new BlockPos(origin.getX() + dx, origin.getY(), origin.getZ() + r);
                         break;
                    }
                    if (isBiomeAt(world, origin.getX() + dx, origin.getY(), origin.getZ() - r, biomeId)) {
                         found = new BlockPos(origin.getX() + dx, origin.getY(), origin.getZ() - r);
                         break;
                    }
                }
                if (found != null) break; // if found in X check, break
                
                for (int dz = -r; dz <= r; dz += step) {
                    // Check left and right
                    if (isBiomeAt(world, origin.getX() + r, origin.getY(), origin.getZ() + dz, biomeId)) {
                        found = new BlockPos(origin.getX() + r, origin.getY(), origin.getZ() + dz);
                        break;
                    }
                    if (isBiomeAt(world, origin.getX() - r, origin.getY(), origin.getZ() + dz, biomeId)) {
                        found = new BlockPos(origin.getX() - r, origin.getY(), origin.getZ() + dz);
                        break;
                    }
                }
                if (found != null) break;
            }

            if (found != null) {
                int fx = found.getX();
                int fy = found.getY();
                int fz = found.getZ();
                // The message is built before the lambda, so the supplier only returns an existing
                // component.
                net.minecraft.network.chat.Component msg = net.minecraft.network.chat.Component
                        .literal("Located biome " + biomeId.toString() + " near [" + fx + ", ~, " + fz + "]");
                source.sendSuccess(() -> msg, false);
                return new BlockPosition(fx, fy, fz);
            }
            try {
                // As a fallback, vanilla "locate biome" runs with unsuppressed output so its own
                // result reaches the player. The method still throws below whatever that command
                // reports, and syntax errors are dropped.
                source.getServer().getCommands().getDispatcher().execute("locate biome " + biomeId.toString(), source);
            }catch (CommandSyntaxException ignored){}

            throw new PlatformCommandException("Could not find biome '" + biomeIdRaw + "' within 2048 blocks.");
        }

        // Both arguments were empty or blank.
        throw new PlatformCommandException("Locate requires a structure or biome argument.");
    }

    @Override
    public void setTime(long time) {
        try {
            // Output is suppressed so vanilla feedback is hidden. A syntax error is only logged,
            // so the caller cannot tell that the time did not change.
            source.getServer().getCommands().getDispatcher().execute("time set " + time, source.withSuppressedOutput());
        } catch (com.mojang.brigadier.exceptions.CommandSyntaxException ex) {
            LOGGER.error("Failed to set time to " + time, ex);
        }
    }

    @Override
    public void changeWeather(WeatherType type, int duration) {
        ServerLevel world = player.level();
        switch (type) {
            // The arguments are clear time, weather time, raining and thundering. CLEAR sets only
            // a clear duration, and THUNDER also sets raining, since thunder needs rain.
            case CLEAR -> world.getServer().setWeatherParameters(duration, 0, false, false);
            case RAIN -> world.getServer().setWeatherParameters(0, duration, true, false);
            case THUNDER -> world.getServer().setWeatherParameters(0, duration, true, true);
        }
    }

    @Override
    public Optional<String> getGameRuleValue(String ruleName) {
        // Null or blank names return empty instead of failing.
        if (ruleName == null || ruleName.isBlank()) {
            return Optional.empty();
        }
        String trimmed = ruleName.trim();
        // An exact match is tried first, then a lowercase one. Because registerRule also stores
        // lowercase keys, "KeepInventory" lowercases to "keepinventory" and finds the reader.
        // Rules outside the five listed return empty.
        Function<ServerLevel, String> reader = GAME_RULE_READERS.get(trimmed);
        if (reader == null) {
            reader = GAME_RULE_READERS.get(trimmed.toLowerCase(Locale.ROOT));
        }
        if (reader == null) {
            return Optional.empty();
        }
        return Optional.ofNullable(reader.apply(player.level()));
    }

    @Override
    public void applyStatusEffect(String effectId, int durationSeconds, int amplifier, boolean showParticles, boolean showIcon)
        throws PlatformCommandException {
        if (effectId == null || effectId.isBlank()) {
            throw new PlatformCommandException("Effect identifier is required.");
        }
        // Only names without a namespace are lowercased. "Speed" becomes "minecraft:speed", while
        // "minecraft:Speed" is kept and then fails tryParse, because identifiers reject uppercase.
        String normalized = effectId.contains(":") ? effectId : "minecraft:" + effectId.toLowerCase(Locale.ROOT);
        Identifier identifier = Identifier.tryParse(normalized);
        if (identifier == null) {
            throw new PlatformCommandException("Invalid effect identifier \'" + effectId + "\'.");
        }
        // Checking the registry first gives a clear "unknown" message instead of a command syntax
        // error.
        if (!BuiltInRegistries.MOB_EFFECT.containsKey(identifier)) {
            throw new PlatformCommandException("Unknown status effect \'" + effectId + "\'.");
        }
        // Duration is clamped to at least 1 second and amplifier to at least 0. For example,
        // showParticles false builds "effect give <player> minecraft:speed 30 1 true", where the
        // last argument hides particles.
        int duration = Math.max(1, durationSeconds);
        int level = Math.max(0, amplifier);
        boolean hideParticles = !showParticles;
        String command = "effect give " + player.getName().getString() + " " + normalized + " " + duration + " " + level + " " + hideParticles;
        try {
            // Unlike setTime, a failure here is rethrown to the caller, keeping the dispatcher's
            // message.
            source.getServer().getCommands().getDispatcher().execute(command, source.withSuppressedOutput());
        } catch (CommandSyntaxException ex) {
            throw new PlatformCommandException("Failed to apply effect: " + ex.getMessage(), ex);
        }
    }

    @Override
    public void spawnEntity(String entityId, BlockPosition position, int count) throws PlatformCommandException {
        if (entityId == null || entityId.isBlank()) {
            throw new PlatformCommandException("Entity identifier is required.");
        }
        // Uses the same normalization and registry check as applyStatusEffect.
        String normalized = entityId.contains(":") ? entityId : "minecraft:" + entityId.toLowerCase(Locale.ROOT);
        Identifier identifier = Identifier.tryParse(normalized);
        if (identifier == null) {
            throw new PlatformCommandException("Invalid entity identifier \'" + entityId + "\'.");
        }
        if (!BuiltInRegistries.ENTITY_TYPE.containsKey(identifier)) {
            throw new PlatformCommandException("Unknown entity type \'" + entityId + "\'.");
        }
        net.minecraft.core.BlockPos spawnPos = new net.minecraft.core.BlockPos(position.x(), position.y(), position.z());
        // Count is clamped to 1..20, so 0 spawns one entity and 50 spawns twenty.
        int spawnCount = Math.max(1, Math.min(count, 20));
        // X and Z are centred in the block and Y stays at its floor. Locale.ROOT keeps '.' as the
        // decimal mark so the command parses under any default locale. For example, (10, 64, -3)
        // gives "summon minecraft:zombie 10.50 64.00 -2.50".
        String summon = String.format(Locale.ROOT, "summon %s %.2f %.2f %.2f", normalized, spawnPos.getX() + 0.5, (double) spawnPos.getY(), spawnPos.getZ() + 0.5);
        // A failure partway through stops the loop and throws, leaving entities already summoned
        // in the world.
        for (int i = 0; i < spawnCount; i++) {
            try {
                source.getServer().getCommands().getDispatcher().execute(summon, source.withSuppressedOutput());
            } catch (CommandSyntaxException ex) {
                throw new PlatformCommandException("Failed to spawn entity: " + ex.getMessage(), ex);
            }
        }
    }

    @Override
    public void saveLocation(String name, BlockPosition position) {
        // The player's map is created on first save; saving an existing name overwrites its
        // position. Nothing is written to disk until persistWorldData.
        Map<String, BlockPosition> map = worldData.playerLocations().computeIfAbsent(player.getUUID(), k -> new HashMap<>());
        map.put(name, position);
    }

    @Override
    public boolean removeLocation(String name) {
        // Returns false both when the player has never saved a location and when the name is
        // absent.
        Map<String, BlockPosition> map = worldData.playerLocations().get(player.getUUID());
        if (map == null) {
            return false;
        }
        return map.remove(name) != null;
    }

    @Override
    public void clearLocations() {
        // The map is emptied but left in place, so later lookups find an empty map rather than
        // none.
        Map<String, BlockPosition> map = worldData.playerLocations().get(player.getUUID());
        if (map != null) {
            map.clear();
        }
    }

    @Override
    public void persistWorldData() {
        try {
            // Only IllegalStateException is caught and logged; other exceptions propagate to the
            // caller.
            worldData.save();
        } catch (IllegalStateException ex) {
            LOGGER.error("Failed to persist world data", ex);
        }
    }

    @Override
    public List<EntitySnapshot> getNearbyEntities(double radius) {
        ServerLevel world = player.level();
        Vec3 center = player.position();
        // Radius is raised to at least 1, and the box is a cube of side 2r around the player's
        // feet.
        double r = Math.max(1.0, radius);
        double minX = center.x - r;
        // The box floor sits r blocks below the player, the same as the other sides.
        double minY = center.y - r;
        double minZ = center.z - r;
        double maxX = center.x + r;
        double maxY = center.y + r;
        double maxZ = center.z + r;

        List<EntitySnapshot> snapshots = new ArrayList<>();
        // Passing the player as the excluded entity leaves the player out. Because the box is a
        // cube but dist is straight-line, corner entities can exceed the radius: at r = 10 a
        // corner lies about 17.3 blocks away.
        for (Entity e : world.getEntities(player, new net.minecraft.world.phys.AABB(minX, minY, minZ, maxX, maxY, maxZ))) {
            double dist = Math.sqrt(e.distanceToSqr(center));
            // Every Enemy counts as "hostile" and every other entity as "passive", including items
            // and projectiles.
            String category = e instanceof net.minecraft.world.entity.monster.Enemy ? "hostile" : "passive";
            // Only the path is kept, so "minecraft:zombie" and a modded entity with the same path
            // both read "zombie".
            String name = net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).getPath();
            Integer current = null;
            Integer max = null;
            // Health values stay null for non-living entities and are rounded to whole numbers
            // otherwise.
            if (e instanceof net.minecraft.world.entity.LivingEntity le) {
                current = Math.round(le.getHealth());
                max = Math.round(le.getMaxHealth());
            }
            snapshots.add(new EntitySnapshot(name, category, dist, current, max));
        }
        // Nearest first.
        snapshots.sort(Comparator.comparingDouble(EntitySnapshot::distance));
        return snapshots;
    }

    private WorldLocationData loadWorldData(net.minecraft.server.level.ServerLevel world) {
        // Location data lives under the world's root folder, so all dimensions and players share
        // one data set.
        java.nio.file.Path worldDir = world.getServer().getWorldPath(LevelResource.ROOT);
        return WorldLocationData.load(worldDir);
    }

    private static Map<String, Function<ServerLevel, String>> createGameRuleReaders() {
        Map<String, Function<ServerLevel, String>> map = new HashMap<>();
        // Each listed name reads the current rule constant behind it; for example, doDaylightCycle
        // reads ADVANCE_TIME and doMobSpawning reads SPAWN_MOBS.
        registerRule(map, "keepInventory", world -> world.getGameRules().getAsString(GameRules.KEEP_INVENTORY));
        registerRule(map, "doDaylightCycle", world -> world.getGameRules().getAsString(GameRules.ADVANCE_TIME));
        registerRule(map, "doWeatherCycle", world -> world.getGameRules().getAsString(GameRules.ADVANCE_WEATHER));
        registerRule(map, "doMobSpawning", world -> world.getGameRules().getAsString(GameRules.SPAWN_MOBS));
        registerRule(map, "naturalRegeneration", world -> world.getGameRules().getAsString(GameRules.NATURAL_HEALTH_REGENERATION));
        return map;
    }

    private static void registerRule(Map<String, Function<ServerLevel, String>> map, String canonicalName, Function<ServerLevel, String> reader) {
        map.put(canonicalName, reader);
        // The lowercase copy enables the case-insensitive fallback in getGameRuleValue. Two names
        // that differ only in case would overwrite each other.
        map.put(canonicalName.toLowerCase(Locale.ROOT), reader);
    }

    private NexaPlayerContext buildPlayerContext() {
        BlockPos pos = player.blockPosition();
        BlockPosition position = new BlockPosition(pos.getX(), pos.getY(), pos.getZ());
        ServerLevel world = player.level();
        // A player with no saved locations gets an immutable empty map. The death location passed
        // below is null when none is recorded.
        Map<String, BlockPosition> savedLocations = worldData.playerLocations().getOrDefault(player.getUUID(), Map.of());
        // Time comes from the overworld clock whatever dimension the player is in, and the biome
        // falls back to "Unknown Biome" when its holder has no registry key.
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
            world.getBiome(pos).unwrapKey().map(key -> key.identifier().toString()).orElse("Unknown Biome"),
            buildInventorySnapshot()
        );
    }
    /**
     * Slots 36 to 39 hold armor, and 0 to 35 hold the hotbar and main inventory. Empty armor slots
     * are skipped rather than listed as "Empty".
     */
    private InventorySnapshot buildInventorySnapshot() {
        String mainHand = describeItem(player.getMainHandItem());
        String offHand = describeItem(player.getOffhandItem());
        java.util.List<String> armor = new java.util.ArrayList<>();
        for (int slot = 36; slot <= 39; slot++) {
            ItemStack s = player.getInventory().getItem(slot);
            if (!s.isEmpty()) armor.add(describeItem(s));
        }
        java.util.List<String> topItems = new java.util.ArrayList<>();
        int listed = 0;
        // Lists the first five non-empty slots in index order, so hotbar slots come first and the
        // main-hand item can appear again here.
        for (int slot = 0; slot < 36 && listed < 5; slot++) {
            ItemStack s = player.getInventory().getItem(slot);
            if (!s.isEmpty()) {
                topItems.add(describeItem(s));
                listed++;
            }
        }
        return new InventorySnapshot(mainHand, offHand, armor, topItems);
    }

    private String describeItem(ItemStack stack) {
        if (stack.isEmpty()) return "Empty";
        String name = stack.getDisplayName().getString();
        // A stack of 16 reads "16x Oak Planks"; a single item shows only its display name.
        return stack.getCount() > 1 ? stack.getCount() + "x " + name : name;
    }


    private boolean isBiomeAt(ServerLevel world, int x, int y, int z, Identifier target) {
        // The biome is sampled at the given Y, so a negative origin Y reads the biome at that depth.
        BlockPos pos = new BlockPos(x, y, z);
        // A biome holder with no registry key never matches.
        return world.getBiome(pos)
            .unwrapKey()
            .map(key -> key.identifier().equals(target))
            .orElse(false);
    }
}
