// Stand-in host: plain versions of the vanilla commands the project runs (time, effect, summon, locate) plus weather and gamerule.
package standin.host;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.gamerules.GameRule;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.phys.Vec3;

import java.util.Map;

public final class VanillaCommands {
    private static final Map<String, Long> TIMES = Map.of("day", 1000L, "noon", 6000L, "night", 13000L, "midnight", 18000L);

    private VanillaCommands() {
    }

    /** All need operator level 2, as in the game. */
    public static void register(CommandDispatcher<CommandSourceStack> d) {
        d.register(Commands.literal("time").requires(VanillaCommands::op)
                .then(Commands.literal("set").then(Commands.argument("time", StringArgumentType.word())
                        .executes(c -> setTime(c.getSource(), StringArgumentType.getString(c, "time"))))));
        d.register(Commands.literal("effect").requires(VanillaCommands::op)
                .then(Commands.literal("give").then(Commands.argument("args", StringArgumentType.greedyString())
                        .executes(c -> effectGive(c.getSource(), args(c))))));
        d.register(Commands.literal("summon").requires(VanillaCommands::op)
                .then(Commands.argument("args", StringArgumentType.greedyString())
                        .executes(c -> summon(c.getSource(), args(c)))));
        d.register(Commands.literal("locate").requires(VanillaCommands::op)
                .then(Commands.literal("biome").then(Commands.argument("biome", StringArgumentType.greedyString())
                        .executes(c -> locateBiome(c.getSource(), StringArgumentType.getString(c, "biome"))))));
        d.register(Commands.literal("weather").requires(VanillaCommands::op)
                .then(Commands.literal("clear").executes(c -> weather(c.getSource(), "clear", false, false)))
                .then(Commands.literal("rain").executes(c -> weather(c.getSource(), "rain", true, false)))
                .then(Commands.literal("thunder").executes(c -> weather(c.getSource(), "rain & thunder", true, true))));
        d.register(Commands.literal("gamerule").requires(VanillaCommands::op)
                .then(Commands.argument("rule", StringArgumentType.word())
                        .executes(c -> gamerule(c.getSource(), StringArgumentType.getString(c, "rule"), null))
                        .then(Commands.argument("value", StringArgumentType.word())
                                .executes(c -> gamerule(c.getSource(), StringArgumentType.getString(c, "rule"),
                                        StringArgumentType.getString(c, "value"))))));
    }

    private static boolean op(CommandSourceStack source) {
        return source.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
    }

    private static String[] args(CommandContext<CommandSourceStack> c) {
        return StringArgumentType.getString(c, "args").trim().split("\\s+");
    }

    private static int setTime(CommandSourceStack source, String value) throws CommandSyntaxException {
        // The game's time argument also takes d, s and t unit suffixes, but this reads only a bare
        // number and rounds it, so 12.6 sets the time to 13.
        long time = TIMES.containsKey(value) ? TIMES.get(value) : number(value);
        source.getLevel().setDayTime(time);
        source.sendSuccess(() -> Component.literal("Set the time to " + time), true);
        return 1;
    }

    /** effect give <player> <effect> [seconds] [amplifier] [hideParticles] */
    private static int effectGive(CommandSourceStack source, String[] a) throws CommandSyntaxException {
        if (a.length < 2) {
            throw new CommandSyntaxException("Usage: effect give <player> <effect> [seconds] [amplifier] [hideParticles]");
        }
        // Only @s or an exact player name is accepted here, whereas the game's target argument
        // takes any entity selector, such as @a or @p.
        ServerPlayer target = a[0].equals("@s") ? source.getPlayerOrException() : source.getServer().getPlayerList().getPlayerByName(a[0]);
        if (target == null) {
            throw new CommandSyntaxException("No player was found");
        }
        Identifier id = Identifier.tryParse(a[1]);
        if (id == null || !BuiltInRegistries.MOB_EFFECT.containsKey(id)) {
            throw new CommandSyntaxException("Can't find element '" + a[1] + "' of type 'minecraft:mob_effect'");
        }
        // Seconds and amplifier are rounded from any decimal and are not range-checked here,
        // whereas the game takes only integers within fixed bounds.
        int seconds = a.length > 2 ? (int) number(a[2]) : 30;
        int amplifier = a.length > 3 ? (int) number(a[3]) : 0;
        boolean hide = a.length > 4 && bool(a[4]);
        target.addEffect(new MobEffectInstance(id, seconds * 20, amplifier, !hide));
        source.sendSuccess(() -> Component.literal("Applied effect " + id + " to " + target.getName().getString()), true);
        return 1;
    }

    /** summon <entity> [x y z], coordinates may be ~-relative */
    private static int summon(CommandSourceStack source, String[] a) throws CommandSyntaxException {
        Identifier id = Identifier.tryParse(a[0]);
        if (id == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(id) || id.getPath().equals("player")) {
            throw new CommandSyntaxException("Can't find element '" + a[0] + "' of type 'minecraft:entity_type'");
        }
        Vec3 at = source.getPosition();
        if (a.length == 4) {
            // Only ~ relative coordinates are read, so a ^ local coordinate fails here as an
            // invalid number; a trailing entity NBT argument also gives the usage error, unlike in
            // the game.
            at = new Vec3(coord(a[1], at.x), coord(a[2], at.y), coord(a[3], at.z));
        } else if (a.length != 1) {
            throw new CommandSyntaxException("Usage: summon <entity> [x y z]");
        }
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(id);
        Entity entity = type.create(source.getLevel());
        entity.setPos(at.x, at.y, at.z);
        source.getLevel().addFreshEntity(entity);
        source.sendSuccess(() -> Component.literal("Summoned new " + entity.getName().getString()), true);
        return 1;
    }

    private static int locateBiome(CommandSourceStack source, String biome) throws CommandSyntaxException {
        Identifier id = Identifier.tryParse(biome.trim());
        BlockPos from = BlockPos.containing(source.getPosition().x, source.getPosition().y, source.getPosition().z);
        BlockPos found = id == null ? null : id.equals(WorldLayout.biomeAt(from.getX(), from.getZ()))
                ? from : WorldLayout.nearestBiome(id, from.getX(), from.getZ(), 6400);
        if (found == null) {
            throw new CommandSyntaxException("Could not find a biome of type \"" + biome.trim() + "\" within reasonable distance");
        }
        int distance = (int) Math.sqrt(Math.pow(found.getX() - from.getX(), 2) + Math.pow(found.getZ() - from.getZ(), 2));
        source.sendSuccess(() -> Component.literal("The nearest " + id + " is at [" + found.getX() + ", ~, " + found.getZ()
                + "] (" + distance + " blocks away)"), false);
        return distance;
    }

    private static int weather(CommandSourceStack source, String name, boolean raining, boolean thundering) {
        source.getServer().setWeatherParameters(raining ? 0 : 6000, raining ? 6000 : 0, raining, thundering);
        source.sendSuccess(() -> Component.literal("Set the weather to " + name), true);
        return 1;
    }

    @SuppressWarnings("unchecked")
    private static int gamerule(CommandSourceStack source, String name, String value) throws CommandSyntaxException {
        GameRule<Object> rule = (GameRule<Object>) GameRules.ALL.stream().filter(r -> r.id().equals(name)).findFirst()
                .orElseThrow(() -> new CommandSyntaxException("Unknown game rule: " + name));
        GameRules rules = source.getLevel().getGameRules();
        if (value != null) {
            // An integer rule value is rounded here, so 2.5 stores 3, whereas the game rejects a
            // value that is not an integer.
            rules.set(rule, rule.defaultValue() instanceof Boolean ? bool(value) : (Object) (int) number(value));
        }
        source.sendSuccess(() -> Component.literal("Gamerule " + name + " is " + (value == null ? "currently set to: " : "now set to: ")
                + rules.getAsString(rule)), true);
        return 1;
    }

    private static long number(String s) throws CommandSyntaxException {
        try {
            return Math.round(Double.parseDouble(s));
        } catch (NumberFormatException e) {
            throw new CommandSyntaxException("Invalid number '" + s + "'");
        }
    }

    private static boolean bool(String s) throws CommandSyntaxException {
        if (!s.equals("true") && !s.equals("false")) {
            throw new CommandSyntaxException("Invalid boolean, expected 'true' or 'false' but found '" + s + "'");
        }
        return s.equals("true");
    }

    private static double coord(String s, double relativeTo) throws CommandSyntaxException {
        if (s.startsWith("~")) {
            return relativeTo + (s.length() > 1 ? parseDouble(s.substring(1)) : 0);
        }
        return parseDouble(s);
    }

    private static double parseDouble(String s) throws CommandSyntaxException {
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            throw new CommandSyntaxException("Invalid number '" + s + "'");
        }
    }
}
