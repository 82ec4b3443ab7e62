/*
 * Checks, through OnClientSide, that ClientConfig.load clamps out-of-range values read from the
 * JSON file and keeps separate settings per dimension, that save and a second load give the same
 * values back, and that the toggle key flips config.enabled, writes it to disk and shows an
 * overlay message. configFolder points the farplane.configDir property at a fresh temporary
 * folder, so both tests read and write their file there. The toggle test reads the flag from the
 * manager's live config, so its expectations hold whichever value the flag starts with.
 */
package com.Cyritia.farplanetwocontinuation.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.Cyritia.farplanetwocontinuation.OnClientSide;
import com.Cyritia.farplanetwocontinuation.dimension.DimensionKind;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** The client config file and the toggle key, with the mod loaded on the stand-in client. */
@ExtendWith(OnClientSide.class)
class ClientConfigTest {
    private static Path configDir;

    @BeforeAll
    static void configFolder() throws Exception {
        configDir = Files.createTempDirectory(Path.of("").toAbsolutePath(), "config");
        // The tests write the file into configDir and expect load and save to use it, so the
        // property has to be set here, before any test calls them.
        System.setProperty("farplane.configDir", configDir.toString());
    }

    @Test
    void loadClampsAndKeepsPerDimensionSettings() throws Exception {
        // Most values here are out of range, and the asserts below give where each is clamped: a
        // lodDistance of 5 is raised to 256, fogStart 3.0 is lowered to 0.98, radiusChunks 999
        // becomes 256. The End's lodDistance of 4096, its startLevel and the flags are kept as
        // written.
        Files.writeString(configDir.resolve("farplanetwocontinuation-client.json"), """
                {"maxUploadsPerFrame": 1000, "meshThreads": 9,
                 "distant": {"overworld": {"lodDistance": 5, "fogStart": 3.0, "maxGpuTiles": 100},
                             "end": {"lodDistance": 4096, "startLevel": 1, "disableFog": true}},
                 "detailed": {"end": {"enabled": false, "radiusChunks": 999, "gpuMegabytes": 1}}}
                """);
        ClientConfig config = ClientConfig.load();
        assertEquals(128, config.maxUploadsPerFrame);
        assertEquals(4, config.meshThreads);
        ClientConfig.DistantSettings overworld = config.distant(DimensionKind.OVERWORLD);
        assertEquals(256, overworld.lodDistance);
        assertEquals(0.98F, overworld.fogStart);
        assertEquals(256, overworld.maxGpuTiles);
        ClientConfig.DistantSettings end = config.distant(DimensionKind.END);
        assertEquals(4096, end.lodDistance);
        assertEquals(1, end.startLevel);
        assertTrue(end.disableFog);
        // Turning fog off for the End leaves the overworld's flag false, so settings do not carry
        // over between dimensions.
        assertFalse(overworld.disableFog);
        ClientConfig.DetailSettings endDetail = config.detail(DimensionKind.END);
        assertFalse(endDetail.enabled);
        assertEquals(256, endDetail.radiusChunks);
        assertEquals(16, endDetail.gpuMegabytes);
        // The file has no detailed entry for the overworld, so it keeps enabled as true.
        assertTrue(config.detail(DimensionKind.OVERWORLD).enabled);
        // Saved and read back, the clamped values and both dimensions stay.
        config.save();
        ClientConfig again = ClientConfig.load();
        // After the round trip the reloaded config must give the same tileSignature, and the End's
        // large lodDistance must survive as well.
        assertEquals(config.tileSignature(), again.tileSignature());
        assertEquals(4096, again.distant(DimensionKind.END).lodDistance);
    }

    @Test
    void toggleKeyFlipsSavesAndShowsTheOverlay() throws Exception {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = new LocalPlayer();
        // The toggle's message goes to the player's overlay, so a level and player must be set
        // before the key is pressed.
        minecraft.setLevel(new ClientLevel(Level.OVERWORLD, DimensionType.OVERWORLD, 63), player);
        // This is the manager's own config object, the one the key handler flips.
        ClientConfig config = FarplanetwocontinuationClient.manager().config();
        boolean before = config.enabled;
        // F7: one click, handled at the end of the next client tick.
        KeyMapping.click(64, false);
        minecraft.tick();
        assertEquals(!before, config.enabled);
        // Loading again from disk shows the flip was saved, not only changed in memory.
        assertEquals(!before, ClientConfig.load().enabled);
        assertEquals(List.of(Component.translatable("farplanetwocontinuation.toggle." + (before ? "off" : "on"))),
                player.takeOverlayMessages());
        KeyMapping.click(64, false);
        minecraft.tick();
        // The second press brings the flag back to its starting value, and that value is saved as
        // well.
        assertEquals(before, ClientConfig.load().enabled);
        // The message names the state the press switched to, so with enabled first true it reads
        // ON.
        assertEquals("Distant terrain: " + (before ? "ON" : "OFF"), player.takeOverlayMessages().getFirst().getString());
    }
}
