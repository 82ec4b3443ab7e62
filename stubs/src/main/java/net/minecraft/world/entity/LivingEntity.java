// Stand-in for Minecraft's LivingEntity: an entity that can carry status effects.
package net.minecraft.world.entity;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;

public class LivingEntity extends Entity {
    private final Set<Holder<MobEffect>> effects = ConcurrentHashMap.newKeySet();

    public boolean hasEffect(Holder<MobEffect> effect) {
        return effects.contains(effect);
    }

    public void addEffect(Holder<MobEffect> effect) {
        effects.add(effect);
    }
}
