// Stand-in for Fabric's KeyMappingHelper: adds a mod's key mappings to the list of modded keys the controls show.
package net.fabricmc.fabric.api.client.keymapping.v1;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.KeyMapping;

public final class KeyMappingHelper {
    private static final List<KeyMapping> MODDED = new ArrayList<>();

    private KeyMappingHelper() {
    }

    public static KeyMapping registerKeyMapping(KeyMapping mapping) {
        for (KeyMapping known : MODDED) {
            if (known.getName().equals(mapping.getName())) {
                throw new IllegalArgumentException("Key mapping registered twice: " + mapping.getName());
            }
        }
        MODDED.add(mapping);
        return mapping;
    }

    public static List<KeyMapping> registered() {
        return Collections.unmodifiableList(MODDED);
    }
}
