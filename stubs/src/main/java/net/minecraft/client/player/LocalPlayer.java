// Stand-in for Minecraft's LocalPlayer: the client's own player; keeps the overlay messages shown above the hotbar until the client reads them.
package net.minecraft.client.player;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;

public class LocalPlayer extends LivingEntity {
    private final List<Component> overlayMessages = new ArrayList<>();

    public synchronized void sendOverlayMessage(Component message) {
        overlayMessages.add(message);
    }

    /** The overlay messages shown since the last call. */
    public synchronized List<Component> takeOverlayMessages() {
        List<Component> shown = List.copyOf(overlayMessages);
        overlayMessages.clear();
        return shown;
    }
}
