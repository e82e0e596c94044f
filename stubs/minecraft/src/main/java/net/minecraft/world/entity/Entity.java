// Stand-in for Minecraft's Entity: a thing in the level with a type, position and rotation.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

import java.util.UUID;

public class Entity {
    private final EntityType<?> type;
    private final ServerLevel level;
    private final UUID uuid;
    private volatile double x;
    private volatile double y;
    private volatile double z;
    private float yRot;
    private float xRot;
    private volatile boolean removed;

    public Entity(EntityType<?> type, ServerLevel level) {
        this(type, level, UUID.randomUUID());
    }

    protected Entity(EntityType<?> type, ServerLevel level, UUID uuid) {
        this.type = type;
        this.level = level;
        this.uuid = uuid;
    }

    public EntityType<?> getType() {
        return type;
    }

    public ServerLevel level() {
        return level;
    }

    public UUID getUUID() {
        return uuid;
    }

    public Component getName() {
        // Minecraft gives the type's translatable name, but this stub capitalizes the registry
        // path and turns underscores into spaces, so zombie_villager gives Zombie villager.
        String path = BuiltInRegistries.ENTITY_TYPE.getKey(type).getPath();
        return Component.literal(Character.toUpperCase(path.charAt(0)) + path.substring(1).replace('_', ' '));
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void teleportTo(double x, double y, double z) {
        setPos(x, y, z);
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(x, y, z);
    }

    public float getYRot() {
        return yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    public Direction getDirection() {
        return Direction.fromYRot(yRot);
    }

    public double distanceToSqr(Vec3 point) {
        double dx = x - point.x;
        double dy = y - point.y;
        double dz = z - point.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public boolean isRemoved() {
        return removed;
    }

    /** Stand-in: marks the entity removed or back in the world. */
    public void setRemoved(boolean removed) {
        this.removed = removed;
    }

    public void discard() {
        removed = true;
    }

    public boolean isAlive() {
        return !removed;
    }
}
