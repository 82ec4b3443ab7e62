// Stand-in for Minecraft's KeyMapping: a named key on a scancode in a category, counting clicks until the game consumes them.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.resources.Identifier;

public class KeyMapping {
    private static final List<KeyMapping> ALL = new ArrayList<>();
    /** The stand-in keyboard's scancodes for the keys a player names. */
    private static final Map<String, Integer> SCANCODES = Map.of("F7", 64, "F8", 65, "O", 18);
    private final String name;
    private final int key;
    private final Category category;
    private int clickCount;

    public KeyMapping(String name, int key, Category category) {
        this.name = name;
        this.key = key;
        this.category = category;
        ALL.add(this);
    }

    public String getName() {
        return name;
    }

    public int key() {
        return key;
    }

    public Category getCategory() {
        return category;
    }

    /** True once for each queued click. */
    public boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    /** Every key mapping made so far. */
    public static List<KeyMapping> all() {
        return Collections.unmodifiableList(ALL);
    }

    /** A key press: queues a click on each mapping bound to {@code scancode}; Debug-category ones only while F3 is held. */
    public static void click(int scancode, boolean f3Held) {
        for (KeyMapping mapping : ALL) {
            if (mapping.key == scancode && (f3Held || mapping.category != Category.DEBUG)) {
                mapping.clickCount++;
            }
        }
    }

    /** The scancode of a key named like "F7" or "O", or -1. */
    public static int scancode(String keyName) {
        return SCANCODES.getOrDefault(keyName.toUpperCase(Locale.ROOT), -1);
    }

    public record Category(Identifier id) {
        private static final List<Category> CATEGORIES = new ArrayList<>();
        public static final Category DEBUG = register(Identifier.withDefaultNamespace("debug"));

        public static Category register(Identifier id) {
            Category category = new Category(id);
            if (CATEGORIES.contains(category)) {
                throw new IllegalArgumentException("Key category registered twice: " + id);
            }
            CATEGORIES.add(category);
            return category;
        }
    }
}
