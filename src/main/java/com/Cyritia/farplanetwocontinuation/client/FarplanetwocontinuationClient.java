/*
 * Client entry point that builds the single LodManager from ClientConfig.load() and the
 * LodRenderer on top of it. Both are stored in static fields that the settings screens read. Each
 * server payload type and the disconnect event are routed to a matching manager method. Three key
 * mappings are registered, and at the end of every client tick their queued clicks are drained
 * before manager.tick() runs. On client stop the manager is closed before the renderer.
 */
package com.Cyritia.farplanetwocontinuation.client;

import com.Cyritia.farplanetwocontinuation.client.lod.LodManager;
import com.Cyritia.farplanetwocontinuation.client.lod.LodRenderer;
import com.Cyritia.farplanetwocontinuation.net.FarPlanePayloads;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class FarplanetwocontinuationClient implements ClientModInitializer {
    /**
     * Null until onInitializeClient runs; the screens call manager() and dereference it without a
     * check.
     */
    private static LodManager manager;
    private static LodRenderer renderer;
    private static KeyMapping reloadKey;

    public static LodManager manager() { return manager; }
    public static LodRenderer renderer() { return renderer; }
    public static KeyMapping reloadKey() { return reloadKey; }

    @Override
    public void onInitializeClient() {
        // Created before the renderer, which takes the manager in its constructor, and before any
        // receiver or tick handler that uses it.
        manager = new LodManager(Minecraft.getInstance(), ClientConfig.load());
        renderer = new LodRenderer(manager);

        // Every handler forwards only the payload to the manager; the context argument is ignored.
        ClientPlayNetworking.registerGlobalReceiver(FarPlanePayloads.Hello.TYPE,
                (p, ctx) -> manager.onHello(p));
        ClientPlayNetworking.registerGlobalReceiver(FarPlanePayloads.TileDataPayload.TYPE,
                (p, ctx) -> manager.onTileData(p));
        ClientPlayNetworking.registerGlobalReceiver(FarPlanePayloads.DetailDataPayload.TYPE,
                (p, ctx) -> manager.onDetailData(p));
        ClientPlayNetworking.registerGlobalReceiver(FarPlanePayloads.CacheCleared.TYPE,
                (p, ctx) -> manager.onCacheCleared(p));
        ClientPlayNetworking.registerGlobalReceiver(FarPlanePayloads.DetailDirty.TYPE,
                (p, ctx) -> manager.onDetailDirty(p));
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> manager.onDisconnect());

        // One custom category groups the toggle and settings keys.
        var category = KeyMapping.Category.register(
                Identifier.fromNamespaceAndPath("farplanetwocontinuation", "main"));
        KeyMapping toggleKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.farplanetwocontinuation.toggle",
                64,
                category));
        KeyMapping settingsKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.farplanetwocontinuation.settings",
                65,
                category));
        // Registered in the Debug category.
        reloadKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.farplanetwocontinuation.reload",
                18,
                KeyMapping.Category.DEBUG));

        // Each while loop drains every click queued since the last tick, so two quick presses of
        // the toggle key flip the flag twice and leave it where it started.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            while (toggleKey.consumeClick()) {
                ClientConfig config = manager.config();
                config.enabled = !config.enabled;
                // Saved immediately, so the toggle persists even when no settings screen is
                // opened.
                config.save();
                // The overlay message needs a player, but the flag change and save happen either
                // way.
                if (client.player != null) {
                    client.player.sendOverlayMessage(Component.translatable(
                            "farplanetwocontinuation" + (config.enabled ? ".toggle.on" : ".toggle.off")));
                }
            }
            // Each queued reload click clears the LOD cache.
            while (reloadKey.consumeClick()) {
                manager.reloadAll();
            }
            while (settingsKey.consumeClick()) {
                // The screen shown at the time becomes the parent, so closing the settings returns
                // to it.
                client.gui.setScreen(new LodConfigScreen(client.gui.screen()));
            }
            // Runs after key handling, so a toggle or reload made in this tick is already applied
            // when the manager ticks.
            manager.tick();
        });

        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> {
            // The manager is closed before the renderer that was built on it.
            manager.close();
            renderer.close();
        });
    }
}
