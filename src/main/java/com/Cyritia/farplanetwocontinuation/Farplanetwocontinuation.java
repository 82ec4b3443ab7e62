/*
 * Runs the mod's server side through the Fabric lifecycle. One TileServer, built with a freshly
 * loaded ServerConfig, exists from server start until server stop. Ticks, joins, disconnects,
 * commands and network payloads are all forwarded to it. Payload types are registered before the
 * receivers that use them, and every handler checks the static instance for null, because these
 * events can fire while no server is running.
 */
package com.Cyritia.farplanetwocontinuation;

import com.Cyritia.farplanetwocontinuation.config.ServerConfig;
import com.Cyritia.farplanetwocontinuation.net.FarPlanePayloads;
import com.Cyritia.farplanetwocontinuation.server.FarPlaneCommand;
import com.Cyritia.farplanetwocontinuation.server.TileServer;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;

import org.jspecify.annotations.Nullable;

public class Farplanetwocontinuation implements ModInitializer {
    /**
     * Static so that every lambda below reads the current instance; it is null before
     * SERVER_STARTED and after SERVER_STOPPING.
     */
    private static @Nullable TileServer tileServer;

    @Override
    public void onInitialize() {
        FarPlanePayloads.register();

        ServerLifecycleEvents.SERVER_STARTED.register(server -> tileServer = new TileServer(server, ServerConfig.load()));
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            if (tileServer != null) {
                tileServer.close();
                // Cleared after close so that later ticks, packets or commands skip the closed
                // server.
                tileServer = null;
            }
        });

        // The supplier reads the field each time a command runs, so commands registered before the
        // server starts still reach the live instance, or get null.
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
                FarPlaneCommand.register(dispatcher, () -> tileServer));

        ServerTickEvents.END_SERVER_TICK.register(server -> {
            if (tileServer != null) tileServer.tick();
        });

        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            if (tileServer != null) tileServer.sendHello(handler.getPlayer());
        });
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            if (tileServer != null) tileServer.onDisconnect(handler.getPlayer().getUUID());
        });

        ServerPlayNetworking.registerGlobalReceiver(FarPlanePayloads.TileRequest.TYPE,
                (payload, context) -> {
                    if (tileServer != null) tileServer.onRequest(context.player(), payload.requests());
                });
        ServerPlayNetworking.registerGlobalReceiver(FarPlanePayloads.DetailRequest.TYPE,
                (payload, context) -> {
                    if (tileServer != null) {
                        // Urgency arrives scaled by 100 and is turned into a fraction here, so 75
                        // becomes 0.75.
                        tileServer.onDetailRequest(context.player(), payload.requests(), payload.generate(),
                                payload.urgency() / 100.0F);
                    }
                });
        ServerPlayNetworking.registerGlobalReceiver(FarPlanePayloads.ClearCache.TYPE,
                (payload, context) -> {
                    if (tileServer != null) tileServer.onClearCache(context.player());
                });
    }
}
