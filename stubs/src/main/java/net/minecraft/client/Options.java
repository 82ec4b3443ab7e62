// Stand-in for Minecraft's Options: the video settings the mod reads, each an OptionInstance holding its value.
package net.minecraft.client;

import java.util.List;

import net.minecraft.network.chat.Component;

public class Options {
    /**
     * Allows up to 32 chunks whatever the memory; Minecraft lowers this option's maximum to 16
     * when the JVM's maximum heap is small.
     */
    private final OptionInstance<Integer> renderDistance = range("options.renderDistance", 2, 32, 12);
    private final OptionInstance<Integer> simulationDistance = range("options.simulationDistance", 5, 32, 12);
    /**
     * Any whole number from 10 to 260 is accepted, while Minecraft's option moves in steps of ten
     * over that span.
     */
    private final OptionInstance<Integer> framerateLimit = range("options.framerateLimit", 10, 260, 120);
    private final OptionInstance<Boolean> enableVsync = OptionInstance.createBoolean("options.vsync", value -> null, true, value -> {});
    private final OptionInstance<GraphicsPreset> graphicsPreset = choice("options.graphics", GraphicsPreset.class, GraphicsPreset.FANCY);
    private final OptionInstance<CloudStatus> cloudStatus = choice("options.renderClouds", CloudStatus.class, CloudStatus.FANCY);
    /** In chunks. */
    private final OptionInstance<Integer> cloudRange = range("options.renderCloudsDistance", 2, 128, 128);
    private final OptionInstance<Integer> mipmapLevels = range("options.mipmapLevels", 0, 4, 4);
    private final OptionInstance<TextureFilteringMethod> textureFiltering =
            choice("options.textureFiltering", TextureFilteringMethod.class, TextureFilteringMethod.NONE);
    /** Anisotropy 2 to the power of this. */
    private final OptionInstance<Integer> maxAnisotropyBit = range("options.maxAnisotropy", 1, 3, 2);
    private final OptionInstance<Integer> biomeBlendRadius = range("options.biomeBlendRadius", 0, 7, 2);
    private final OptionInstance<Integer> fov = range("options.fov", 30, 110, 70);

    public enum GraphicsPreset { FAST, FANCY, FABULOUS }

    public enum CloudStatus { OFF, FAST, FANCY }

    /** "Caption: value". */
    public static Component genericValueLabel(Component caption, Component value) {
        return Component.translatableWithFallback("options.generic_value", "%s: %s", caption, value);
    }

    private static OptionInstance<Integer> range(String key, int min, int max, int value) {
        // Tooltip and update handler are empty here and in choice, so set only stores the value;
        // Minecraft's render distance handler, for one, marks the level renderer for an update.
        return new OptionInstance<>(key, v -> null, (caption, v) -> genericValueLabel(caption, Component.literal(String.valueOf(v))),
                new OptionInstance.IntRange(min, max), value, v -> {});
    }

    private static <T extends Enum<T>> OptionInstance<T> choice(String key, Class<T> type, T value) {
        return new OptionInstance<>(key, v -> null, (caption, v) -> genericValueLabel(caption, Component.literal(v.name())),
                new OptionInstance.Enum<>(List.of(type.getEnumConstants())), value, v -> {});
    }

    /** The render distance in chunks. */
    public int getEffectiveRenderDistance() {
        return renderDistance.get();
    }

    public OptionInstance<Integer> renderDistance() {
        return renderDistance;
    }

    public OptionInstance<Integer> simulationDistance() {
        return simulationDistance;
    }

    public OptionInstance<Integer> framerateLimit() {
        return framerateLimit;
    }

    public OptionInstance<Boolean> enableVsync() {
        return enableVsync;
    }

    public OptionInstance<GraphicsPreset> graphicsPreset() {
        return graphicsPreset;
    }

    public OptionInstance<CloudStatus> cloudStatus() {
        return cloudStatus;
    }

    public OptionInstance<Integer> cloudRange() {
        return cloudRange;
    }

    public OptionInstance<Integer> mipmapLevels() {
        return mipmapLevels;
    }

    public OptionInstance<TextureFilteringMethod> textureFiltering() {
        return textureFiltering;
    }

    public OptionInstance<Integer> maxAnisotropyBit() {
        return maxAnisotropyBit;
    }

    public int maxAnisotropyValue() {
        return 1 << maxAnisotropyBit.get();
    }

    public OptionInstance<Integer> biomeBlendRadius() {
        return biomeBlendRadius;
    }

    public OptionInstance<Integer> fov() {
        return fov;
    }
}
