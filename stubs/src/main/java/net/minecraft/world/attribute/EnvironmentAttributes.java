// Stand-in for Minecraft's EnvironmentAttributes: the attributes the mod reads.
package net.minecraft.world.attribute;

public final class EnvironmentAttributes {
    /** How much sky light reaches the world: 1 in full daylight, 0 at night. */
    public static final EnvironmentAttribute<Float> SKY_LIGHT_FACTOR = new EnvironmentAttribute<>("sky_light_factor", 1.0F);

    private EnvironmentAttributes() {
    }
}
