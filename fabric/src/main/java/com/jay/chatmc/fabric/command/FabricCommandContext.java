/*
 * Adapts the platform-neutral command contract to a Fabric server by binding one command source
 * and one server player. The constructor loads the per-world location store from the world root
 * and then builds a player context from it, so that context reflects the player's state only at
 * construction time. Chat replies and action previews go out as custom network payloads when the
 * client can receive them, and also as plain chat text. Time, effect and summon changes are run
 * through the server command dispatcher with all permissions and suppressed output. Screenshot
 * requests are tracked in a static map of pending futures keyed by request id, which every
 * instance shares.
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
import com.jay.chatmc.fabric.network.NexaScreenshotRequestPayload;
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
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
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
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FabricCommandContext implements PlatformCommandContext {

	private static final Logger LOGGER = LoggerFactory.getLogger(FabricCommandContext.class);

	/**
	 * Built once at class load; holds each rule under both its canonical spelling and its
	 * lower-case spelling, so lookups can ignore case.
	 */
	private static final Map<String, Function<ServerLevel, String>> GAME_RULE_READERS = createGameRuleReaders();

	private final CommandSourceStack source;
	private final ServerPlayer player;
	private final NexaPlayerContext playerContext;
	private final WorldLocationData worldData;

	public FabricCommandContext(CommandSourceStack source, ServerPlayer player) {
		this.source = source;
		this.player = player;
		// worldData must be assigned before buildPlayerContext runs, because that method reads the
		// saved and death locations from it and would fail on a null field if the two lines were
		// swapped.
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
		return PrivilegeUtil.hasPermission(source, permission);
	}

	@Override
	public boolean hasCommandPrivileges() {
		return PrivilegeUtil.hasCommandPrivileges(source);
	}

	@Override
	public void sendMessage(MessageType type, String message) {
		// Check if player accepts Nexa payloads
		boolean canSendPayload = ServerPlayNetworking.canSend(player, NexaChatPayload.TYPE);
		
		// Log the message being sent for debugging
		LOGGER.info("sendMessage: type={}, canSend={}, message={}", type, canSendPayload, 
				message.length() > 50 ? message.substring(0, 50) + "..." : message);
		
		// Send network packet with the message type (if player has mod)
		if (canSendPayload) {
			// The enum ordinal is sent as a plain int, so reordering MessageType changes what each
			// number means to the receiving client.
			ServerPlayNetworking.send(player, new NexaChatPayload(message, "Nexa", type.ordinal()));
		}
		
		// Also send the message as styled chat text
		switch (type) {
			case PLAYER_ECHO -> {
				player.sendSystemMessage(Component.literal(message), false);
			}
			case ASSISTANT_REPLY -> {
				player.sendSystemMessage(Component.literal(message)
						.withStyle(ChatFormatting.AQUA, ChatFormatting.ITALIC), false);
			}
			case SUCCESS -> {
				source.sendSuccess(() -> Component.literal(message)
						.withStyle(ChatFormatting.YELLOW), false);
			}
			case ERROR -> {
				source.sendFailure(Component.literal(message));
			}
		}
	}
	
	@Override
	public void sendActionPreview(ActionPreview preview, int queuePosition, int timeoutSeconds) {
		// Send custom payload to the client mod
		boolean canSendActionPayload = ServerPlayNetworking.canSend(player, NexaActionPayload.TYPE);
		if (canSendActionPayload) {
			// This payload carries the title, summary, risk level and timeout but not the queue
			// position.
			ServerPlayNetworking.send(player, NexaActionPayload.forAction(
					preview.title(), preview.summary(), preview.riskLevel(), timeoutSeconds));
		}
		
		// Also send chat fallback messages with clickable Yes/No buttons
		// Show the summary if present
		if (!preview.summary().isEmpty()) {
			// summary must be non-null; an empty summary skips this line.
			player.sendSystemMessage(Component.literal(preview.summary())
					.withStyle(ChatFormatting.AQUA, ChatFormatting.ITALIC), false);
		}
		
		// Send clickable confirmation buttons
		MutableComponent yesButton = Component.literal("[Yes]")
				.setStyle(Style.EMPTY
						.withColor(ChatFormatting.GREEN)
						.withBold(true)
						.withClickEvent(new ClickEvent.RunCommand("/nexa confirm"))
						.withHoverEvent(new HoverEvent.ShowText(Component.literal("Approve action"))));
		
		MutableComponent noButton = Component.literal("[No]")
				.setStyle(Style.EMPTY
						.withColor(ChatFormatting.RED)
						.withBold(true)
						.withClickEvent(new ClickEvent.RunCommand("/nexa cancel"))
						.withHoverEvent(new HoverEvent.ShowText(Component.literal("Cancel action"))));
		
		// With a 30-second timeout this renders as "Respond: [Yes] [No]  (30s)".
		MutableComponent controls = Component.literal("Respond: ")
				.withStyle(ChatFormatting.GRAY)
				.append(yesButton)
				.append(Component.literal(" "))
				.append(noButton)
				.append(Component.literal("  (" + timeoutSeconds + "s)"));
		
		player.sendSystemMessage(controls, false);
		
		// Show command hint in dark gray italic text
		if (!preview.commandHint().isEmpty()) {
			player.sendSystemMessage(Component.literal(preview.commandHint())
					.withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC), false);
		}
	}
	
	@Override
	public void clearActionPreview() {
		// Send cleared action to the client mod
		boolean canSendActionPayload = ServerPlayNetworking.canSend(player, NexaActionPayload.TYPE);
		if (canSendActionPayload) {
			// Only the client payload is cleared; chat lines already sent stay visible.
			ServerPlayNetworking.send(player, NexaActionPayload.createCleared());
		}
	}

	@Override
	public void runOnMainThread(Runnable runnable) {
		// On the server thread the task runs at once, before this method returns. From any other
		// thread it is queued on the server executor and runs later.
		if (source.getServer().isSameThread()) {
			runnable.run();
		} else {
			source.getServer().execute(runnable);
		}
	}

	@Override
	public void teleport(BlockPosition position) {
		// The block coordinates become the block's center on every axis, e.g. (10, 64, -3) becomes
		// (10.5, 64.5, -2.5). The player's current yaw and pitch are kept.
		player.connection.teleport(position.x() + 0.5, position.y() + 0.5, position.z() + 0.5,
				player.getYRot(), player.getXRot());
	}

	@Override
	public BlockPosition locate(Optional<String> structure, Optional<String> biome) throws PlatformCommandException {
		ServerLevel world = player.level();
		BlockPos origin = player.blockPosition();

		// A non-blank structure takes precedence; when one is given, the biome argument is never
		// looked at.
		if (structure.isPresent() && !structure.get().isBlank()) {
			String structureId = structure.get();
			// A bare id gets the "minecraft" namespace, e.g. "village" becomes
			// "minecraft:village".
			Identifier id = Identifier.tryParse(structureId.contains(":") ? structureId : "minecraft:" + structureId);
			if (id == null) {
				throw new PlatformCommandException("Invalid structure identifier: " + structureId);
			}

			// The id is looked up as a structure tag first; an id with no tag of that name is
			// looked up as a single structure.
			TagKey<Structure> structureTagKey = TagKey.create(Registries.STRUCTURE, id);
			Registry<Structure> structureRegistry = world.registryAccess().lookupOrThrow(Registries.STRUCTURE);
			Optional<HolderSet<Structure>> structuresOpt = structureRegistry.get(structureTagKey).<HolderSet<Structure>>map(tag -> tag)
					.or(() -> structureRegistry.get(ResourceKey.create(Registries.STRUCTURE, id)).map(holder -> HolderSet.direct(holder)));

			if (structuresOpt.isPresent()) {
				HolderSet<Structure> structures = structuresOpt.get();
				// Searches outward from the player's block with a radius argument of 100; a null
				// pair means nothing was found.
				Pair<BlockPos, Holder<Structure>> pair = world.getChunkSource().getGenerator().findNearestMapStructure(world, structures, origin, 100, false);
				
				if (pair != null) {
					BlockPos foundPos = pair.getFirst();
					// A "#" prefix marks a match made through a tag. The chat text shows Y as "~",
					// but the returned position carries the generator's Y.
					source.sendSuccess(() -> Component.literal("Located structure " + (structures instanceof HolderSet.Named ? "#" : "") + id + " at [" + foundPos.getX() + ", ~, " + foundPos.getZ() + "]"), false);
					return new BlockPosition(foundPos.getX(), foundPos.getY(), foundPos.getZ());
				}
			}

			// Reached both when the id names neither a tag nor a structure and when the search
			// finds nothing.
			throw new PlatformCommandException("Could not find structure '" + structureId + "' nearby.");
		}

		if (biome.isPresent() && !biome.get().isBlank()) {
			String biomeIdRaw = biome.get();
			Identifier biomeId = Identifier.tryParse(biomeIdRaw.contains(":") ? biomeIdRaw : "minecraft:" + biomeIdRaw);
			if (biomeId == null) {
				throw new PlatformCommandException("Invalid biome identifier: " + biomeIdRaw);
			}

			// Rings are checked at r = 32, 64, ... 2048, so 64 rings in all. Each ring samples its
			// four edges every 32 blocks. At r = 32 each edge is sampled at offsets -32, 0 and 32,
			// and corners are sampled twice. The first hit wins, so south and north edges are
			// tried before east and west at the same ring.
			int maxRadius = 2048;
			int step = 32;
			BlockPos found = null;
			// Sample the edges of growing squares around the player
			outer:
			for (int r = step; r <= maxRadius; r += step) {
				for (int dx = -r; dx <= r; dx += step) {
					if (isBiomeAt(world, origin.getX() + dx, origin.getY(), origin.getZ() + r, biomeId)) {
						found = new BlockPos(origin.getX() + dx, origin.getY(), origin.getZ() + r);
						break outer;
					}

					if (isBiomeAt(world, origin.getX() + dx, origin.getY(), origin.getZ() - r, biomeId)) {
						found = new BlockPos(origin.getX() + dx, origin.getY(), origin.getZ() - r);
						break outer;
					}
				}

				for (int dz = -r; dz <= r; dz += step) {
					if (isBiomeAt(world, origin.getX() + r, origin.getY(), origin.getZ() + dz, biomeId)) {
						found = new BlockPos(origin.getX() + r, origin.getY(), origin.getZ() + dz);
						break outer;
					}

					if (isBiomeAt(world, origin.getX() - r, origin.getY(), origin.getZ() + dz, biomeId)) {
						found = new BlockPos(origin.getX() - r, origin.getY(), origin.getZ() + dz);
						break outer;
					}
				}
			}

			if (found != null) {
				int fx = found.getX();
				int fy = found.getY();
				int fz = found.getZ();
				Component msg = Component.literal("Located biome " + biomeId.toString() + " near [" + fx + ", ~, " + fz + "]");
				source.sendSuccess(() -> msg, false);
				return new BlockPosition(fx, fy, fz);
			}

			// When sampling finds nothing, the vanilla locate command runs with the caller's own
			// source and permissions, so its feedback reaches the caller. Its syntax errors are
			// ignored and the exception below is thrown either way.
			try {
				source.getServer().getCommands().getDispatcher().execute("locate biome " + biomeId.toString(), source);
			} catch (CommandSyntaxException ignored) {
			}

			throw new PlatformCommandException("Could not find biome '" + biomeIdRaw + "' within 2048 blocks.");
		}

		throw new PlatformCommandException("Locate requires a structure or biome argument.");
	}

	@Override
	public void setTime(long time) {
		try {
			// All permissions let callers without operator rights change the time, and suppressed
			// output hides the vanilla feedback. A failure is only logged, so the caller is not
			// told.
			source.getServer().getCommands().getDispatcher().execute("time set " + time, source.withPermission(PermissionSet.ALL_PERMISSIONS).withSuppressedOutput());
		} catch (CommandSyntaxException ex) {
			LOGGER.error("Failed to set time to " + time, ex);
		}
	}

	@Override
	public void changeWeather(WeatherType type, int duration) {
		ServerLevel world = player.level();
		switch (type) {
			// Arguments are clear time, rain time, raining and thundering. CLEAR spends the
			// duration as clear time, and RAIN and THUNDER spend it as rain time.
			case CLEAR -> world.getServer().setWeatherParameters(duration, 0, false, false);
			case RAIN -> world.getServer().setWeatherParameters(0, duration, true, false);
			case THUNDER -> world.getServer().setWeatherParameters(0, duration, true, true);
		}
	}

	@Override
	public void saveLocation(String name, BlockPosition position) {
		// Creates the player's map on first use; a repeated name overwrites its earlier position.
		// Changes live in memory until persistWorldData is called.
		Map<String, BlockPosition> map = worldData.playerLocations().computeIfAbsent(player.getUUID(), k -> new java.util.HashMap<>());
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
		Map<String, BlockPosition> map = worldData.playerLocations().get(player.getUUID());
		if (map != null) {
			map.clear();
		}
	}

	@Override
	public void persistWorldData() {
		try {
			// Only IllegalStateException is caught and logged; any other exception from save
			// propagates to the caller.
			worldData.save();
		} catch (IllegalStateException ex) {
			LOGGER.error("Failed to persist world data", ex);
		}
	}

	@Override
	public List<EntitySnapshot> getNearbyEntities(double radius) {
		ServerLevel world = player.level();
		Vec3 center = player.position();
		// The radius is at least 1 block.
		double r = Math.max(1.0, radius);
		// The box is a cube with half-side r, so an entity in a corner can be up to r times the
		// square root of 3 away. The reported distance is measured exactly.
		double minX = center.x - r;
		double minY = center.y - r;
		double minZ = center.z - r;
		double maxX = center.x + r;
		double maxY = center.y + r;
		double maxZ = center.z + r;

		final var snapshots = new ArrayList<EntitySnapshot>();

		// Passing the player as the excluded entity keeps the player out of the results.
		for (var e : world.getEntities(player, new AABB(minX, minY, minZ, maxX, maxY, maxZ))) {
			double dist = Math.sqrt(e.distanceToSqr(center));
			// Only Monster subclasses count as hostile; every other entity, including non-living
			// ones, is labelled passive.
			String category = (e instanceof Monster) ? "hostile" : "passive";

			// Get entity type name from registry
			String name = BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).getPath();

			Integer current = null;
			Integer max = null;
			if (e instanceof LivingEntity le) {
				// Health is rounded to whole points, e.g. 19.5 becomes 20. Non-living entities
				// keep null for both values.
				current = Math.round(le.getHealth());
				max = Math.round(le.getMaxHealth());
			}

			snapshots.add(new EntitySnapshot(name, category, dist, current, max));
		}

		// Sort by distance
		snapshots.sort(Comparator.comparingDouble(EntitySnapshot::distance));

		return snapshots;
	}

	// Registry for pending screenshots
	public static final Map<String, CompletableFuture<String>> PENDING_SCREENSHOTS = new ConcurrentHashMap<>();

	@Override
	public CompletableFuture<String> requestScreenshotAsync(String requestId) {
		CompletableFuture<String> future = new CompletableFuture<>();
		// Putting a request id that is already pending replaces the earlier future in the map.
		PENDING_SCREENSHOTS.put(requestId, future);

		// Safety: automatically remove/timeout after 30 seconds
		future.orTimeout(30, TimeUnit.SECONDS).whenComplete((res, ex) -> PENDING_SCREENSHOTS.remove(requestId));

		// Send request to client
		NexaScreenshotRequestPayload payload = new NexaScreenshotRequestPayload(requestId);
		if (ServerPlayNetworking.canSend(player, NexaScreenshotRequestPayload.TYPE)) {
			ServerPlayNetworking.send(player, payload);
		} else {
			// Failing here also fires the removal callback above, so an unsupported client leaves
			// no entry behind.
			future.completeExceptionally(new PlatformCommandException("Client does not support screenshots."));
		}
		return future;
	}

	private WorldLocationData loadWorldData(ServerLevel world) {
		// The store is read from the server's world root directory, so every player on the server
		// shares the same file.
		Path worldDir = world.getServer().getWorldPath(LevelResource.ROOT);
		return WorldLocationData.load(worldDir);
	}

	@Override
	public Optional<String> getGameRuleValue(String ruleName) {
		if (ruleName == null || ruleName.isBlank()) {
			return Optional.empty();
		}

		// The exact trimmed name is tried first, then its lower-case form; e.g. " KEEPINVENTORY "
		// is trimmed, misses, and matches the "keepinventory" key.
		String trimmed = ruleName.trim();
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
	public void applyStatusEffect(String effectId, int durationSeconds, int amplifier, boolean showParticles,
			boolean showIcon) throws PlatformCommandException {
		if (effectId == null || effectId.isBlank()) {
			throw new PlatformCommandException("Effect identifier is required.");
		}

		// Only ids without a namespace are lower-cased, e.g. "Speed" becomes "minecraft:speed". An
		// id like "Minecraft:Speed" is kept as given and fails if tryParse rejects the upper-case
		// letters.
		String normalized = effectId.contains(":") ? effectId : "minecraft:" + effectId.toLowerCase(Locale.ROOT);
		Identifier identifier = Identifier.tryParse(normalized);
		if (identifier == null) {
			throw new PlatformCommandException("Invalid effect identifier '" + effectId + "'.");
		}

		// Checking the registry first turns an unknown effect into a clear message instead of a
		// dispatcher syntax error.
		if (!BuiltInRegistries.MOB_EFFECT.containsKey(identifier)) {
			throw new PlatformCommandException("Unknown status effect '" + effectId + "'.");
		}

		// Duration is at least 1 and the amplifier at least 0, e.g. -5 seconds becomes 1.
		int duration = Math.max(1, durationSeconds);
		int level = Math.max(0, amplifier);
		boolean hideParticles = !showParticles;

		// The player is targeted by name, and the last token is the hide-particles flag. For
		// example, showParticles false gives "effect give Steve minecraft:speed 30 1 true".
		final String command = "effect give " + player.getName().getString() + " " + normalized + " " + duration + " "
				+ level + " " + hideParticles;

		try {
			source.getServer().getCommands().getDispatcher().execute(command,
					source.withPermission(PermissionSet.ALL_PERMISSIONS).withSuppressedOutput());
		} catch (CommandSyntaxException ex) {
			throw new PlatformCommandException("Failed to apply effect: " + ex.getMessage(), ex);
		}
	}

	@Override
	public void spawnEntity(String entityId, BlockPosition position, int count) throws PlatformCommandException {
		if (entityId == null || entityId.isBlank()) {
			throw new PlatformCommandException("Entity identifier is required.");
		}

		String normalized = entityId.contains(":") ? entityId : "minecraft:" + entityId.toLowerCase(Locale.ROOT);
		Identifier identifier = Identifier.tryParse(normalized);
		if (identifier == null) {
			throw new PlatformCommandException("Invalid entity identifier '" + entityId + "'.");
		}

		if (!BuiltInRegistries.ENTITY_TYPE.containsKey(identifier)) {
			throw new PlatformCommandException("Unknown entity type '" + entityId + "'.");
		}

		BlockPos spawnPos = new BlockPos(position.x(), position.y(), position.z());
		// The count is clamped to 1..10, e.g. 0 becomes 1 and 25 becomes 10.
		int spawnCount = Math.max(1, Math.min(count, 10));
		// Locale.ROOT keeps "." as the decimal mark. X and Z are centered and Y stays at the block
		// floor, e.g. (3, 70, -8) gives "summon minecraft:zombie 3.50 70.00 -7.50".
		String summon = String.format(Locale.ROOT, "summon %s %.2f %.2f %.2f", normalized, spawnPos.getX() + 0.5,
				(double) spawnPos.getY(), spawnPos.getZ() + 0.5);

		// Each entity is a separate summon; a failure partway leaves the ones already spawned in
		// the world.
		for (int i = 0; i < spawnCount; i++) {
			try {
				source.getServer().getCommands().getDispatcher().execute(summon,
						source.withPermission(PermissionSet.ALL_PERMISSIONS).withSuppressedOutput());
			} catch (CommandSyntaxException ex) {
				throw new PlatformCommandException("Failed to spawn entity: " + ex.getMessage(), ex);
			}
		}
	}

	private static Map<String, Function<ServerLevel, String>> createGameRuleReaders() {
		Map<String, Function<ServerLevel, String>> map = new HashMap<>();

		registerRule(map, "keepInventory",
				world -> world.getGameRules().getAsString(GameRules.KEEP_INVENTORY));
		// These older rule names are mapped onto the current rule constants, e.g. doDaylightCycle
		// reads ADVANCE_TIME.
		registerRule(map, "doDaylightCycle",
				world -> world.getGameRules().getAsString(GameRules.ADVANCE_TIME));
		registerRule(map, "doWeatherCycle",
				world -> world.getGameRules().getAsString(GameRules.ADVANCE_WEATHER));
		registerRule(map, "doMobSpawning",
				world -> world.getGameRules().getAsString(GameRules.SPAWN_MOBS));
		registerRule(map, "doFireTick", world -> {
			try {
				// The rule is reported as a boolean derived from the fire spread radius, e.g.
				// "128" gives "true" and "0" gives "false". A non-numeric value gives "false".
				int radius = Integer.parseInt(world.getGameRules()
						.getAsString(GameRules.FIRE_SPREAD_RADIUS_AROUND_PLAYER));
				return Boolean.toString(radius > 0);
			} catch (NumberFormatException e) {
				return Boolean.toString(false);
			}
		});
		registerRule(map, "naturalRegeneration",
				world -> world.getGameRules().getAsString(GameRules.NATURAL_HEALTH_REGENERATION));

		return map;
	}

	private static void registerRule(Map<String, Function<ServerLevel, String>> map, String canonicalName,
			Function<ServerLevel, String> reader) {
		// Both spellings share one reader, e.g. "doMobSpawning" and "domobspawning".
		map.put(canonicalName, reader);
		map.put(canonicalName.toLowerCase(Locale.ROOT), reader);
	}

	private NexaPlayerContext buildPlayerContext() {
		final BlockPos pos = player.blockPosition();
		final BlockPosition position = new BlockPosition(pos.getX(), pos.getY(), pos.getZ());
		final ServerLevel world = player.level();
		// If the player has no map yet, this is an immutable empty map, so locations saved later
		// by saveLocation are not seen through this context.
		final Map<String, BlockPosition> savedLocations = worldData.playerLocations()
				.getOrDefault(player.getUUID(), java.util.Map.of());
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
				buildInventorySnapshot());
	}

	private InventorySnapshot buildInventorySnapshot() {
		String mainHand = describeItem(player.getMainHandItem());
		String offHand = describeItem(player.getOffhandItem());
		java.util.List<String> armor = new java.util.ArrayList<>();
		// Slots 36 to 39 are read as the armor slots. Empty ones are skipped, so the list holds
		// zero to four entries.
		for (int slot = 36; slot <= 39; slot++) {
			ItemStack stack = player.getInventory().getItem(slot);
			if (!stack.isEmpty()) {
				armor.add(describeItem(stack));
			}
		}

		java.util.List<String> topItems = new java.util.ArrayList<>();
		int listed = 0;
		// Takes the first five non-empty stacks of slots 0 to 35 in slot order, so lower slots are
		// listed first.
		for (int slot = 0; slot < 36 && listed < 5; slot++) {
			ItemStack stack = player.getInventory().getItem(slot);
			if (!stack.isEmpty()) {
				topItems.add(describeItem(stack));
				listed++;
			}
		}

		return new InventorySnapshot(mainHand, offHand, armor, topItems);
	}

	private String describeItem(ItemStack stack) {
		if (stack.isEmpty()) {
			return "Empty";
		}
		String name = stack.getHoverName().getString();
		// Stacks of more than one show their count, e.g. "16x Cobblestone"; a single item shows
		// only its name.
		return stack.getCount() > 1 ? stack.getCount() + "x " + name : name;
	}

	private boolean isBiomeAt(ServerLevel world, int x, int y, int z, Identifier target) {
		// The biome is sampled at the given Y, so for a player below Y 0 it is read at that depth.
		BlockPos pos = new BlockPos(x, y, z);
		// A biome holder without a key never matches the target.
		return world.getBiome(pos).unwrapKey()
				.map(key -> key.identifier().equals(target))
				.orElse(false);
	}
}
