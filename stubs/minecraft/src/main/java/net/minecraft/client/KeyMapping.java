// Stand-in for Minecraft's KeyMapping: a named key that queues a click each time its key is pressed in game.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.resources.Identifier;

public class KeyMapping {
    private static final List<KeyMapping> ALL = new CopyOnWriteArrayList<>();

    private final String name;
    private final int keyCode;
    private final Category category;
    private int clicks;

    public KeyMapping(String name, int keyCode, Category category) {
        this.name = name;
        this.keyCode = keyCode;
        this.category = category;
        ALL.add(this);
    }

    /**
     * The type is ignored here, while Minecraft's KeyMapping builds its key from it.
     */
    public KeyMapping(String name, InputConstants.Type type, int keyCode, Category category) {
        this(name, keyCode, category);
    }

    public String getName() {
        return name;
    }

    public boolean consumeClick() {
        if (clicks == 0) return false;
        clicks--;
        return true;
    }

    /** Host side: the key with this GLFW code was pressed in game; every mapping on it gets a click. */
    public static void click(int keyCode) {
        for (KeyMapping k : ALL) {
            if (k.keyCode == keyCode) k.clicks++;
        }
    }

    public record Category(Identifier id) {
        public static final Category MISC = new Category(Identifier.withDefaultNamespace("misc"));

        public static Category register(Identifier id) {
            return new Category(id);
        }
    }
}
