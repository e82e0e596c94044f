// Stand-in host player for the Paper server: one player with a place, health, inventory, effects
// and op status; what it is sent goes to the host.
package standin.paper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.text.Component;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.potion.PotionEffect;

/**
 * Passes this player's messages and commands to the host, checks permissions against its own
 * grants and then the host's declared defaults, and keeps its place, inventory and effects in
 * fields.
 */
public class PaperPlayer implements Player {
    private final PaperHost host;
    private final String name;
    private final UUID id;
    private final PlayerInventory inventory = new PlayerInventory();
    private final List<PotionEffect> effects = new CopyOnWriteArrayList<>();
    private final Set<String> grants = new HashSet<>();
    private Location location;
    private GameMode gameMode = GameMode.SURVIVAL;
    private boolean op = true;
    private boolean online;

    PaperPlayer(PaperHost host, World world, String name) {
        this.host = host;
        this.name = name;
        this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes());
        this.location = new Location(world, 0.5, 64, 0.5, 0, 0);
        inventory.setItemInMainHand(new ItemStack(Material.DIAMOND_SWORD, 1, new ItemMeta(Component.text("Trusty Blade"))));
        inventory.setItemInOffHand(new ItemStack(Material.SHIELD, 1, null));
        inventory.setArmor(3, new ItemStack(Material.IRON_HELMET, 1, null));
        inventory.setItem(0, new ItemStack(Material.OAK_LOG, 16, null));
        inventory.setItem(1, new ItemStack(Material.BREAD, 5, null));
        inventory.setItem(2, new ItemStack(Material.TORCH, 32, null));
    }

    public List<PotionEffect> effects() {
        return effects;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    public void setGameMode(GameMode gameMode) {
        this.gameMode = gameMode;
    }

    /** Grants a permission node outright, as a permissions plugin would. */
    public void grant(String node) {
        grants.add(node);
    }

    void setOnline(boolean online) {
        this.online = online;
    }

    @Override
    public void sendMessage(Component message) {
        host.deliver(message);
    }

    /** Granted nodes, then plugin.yml defaults (true / op / false); undeclared nodes need op. */
    @Override
    public boolean hasPermission(String node) {
        if (grants.contains(node)) return true;
        String def = host.permissionDefault(node);
        return "true".equals(def) || (!"false".equals(def) && op);
    }

    @Override
    public boolean isOp() {
        return op;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public GameMode getGameMode() {
        return gameMode;
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public boolean performCommand(String command) {
        return host.dispatch(this, command);
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public EntityType getType() {
        return EntityType.PLAYER;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public boolean teleport(Location target) {
        // Only the stored location changes and the call always succeeds, whereas Bukkit fires a
        // teleport event that can cancel it.
        location = target;
        return true;
    }

    @Override
    public List<Entity> getNearbyEntities(double x, double y, double z) {
        return ((PaperWorld) getWorld()).near(this, location, x, y, z);
    }

    /** Yaw 0 faces south, 90 west, 180 north, 270 east. */
    @Override
    public BlockFace getFacing() {
        int quarter = Math.floorMod(Math.round(location.getYaw() / 90f), 4);
        return new BlockFace[] {BlockFace.SOUTH, BlockFace.WEST, BlockFace.NORTH, BlockFace.EAST}[quarter];
    }

    @Override
    public double getHealth() {
        // Health is always 20 in this stub, unlike Bukkit, which returns the player's current
        // health.
        return 20;
    }

    @Override
    public AttributeInstance getAttribute(Attribute attribute) {
        // Every attribute gives 20 here, unlike Bukkit, which gives the player's own value or null
        // where the attribute does not apply.
        return () -> 20.0;
    }

    @Override
    public boolean addPotionEffect(PotionEffect effect) {
        effects.add(effect);
        return true;
    }
}
