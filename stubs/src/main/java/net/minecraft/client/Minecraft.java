// Stand-in for Minecraft's client: the one instance with its options, screens, level and player, renderers, window, textures, block models and colours; runTick runs the due ticks (END_CLIENT_TICK) and draws a frame.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.ModelManager;

import org.jspecify.annotations.Nullable;

public class Minecraft {
    private static volatile @Nullable Minecraft instance;
    public final Options options = new Options();
    public final Gui gui = new Gui();
    public final GameRenderer gameRenderer;
    public final LevelRenderer levelRenderer;
    public volatile @Nullable ClientLevel level;
    public volatile @Nullable LocalPlayer player;
    private final Window window = new Window(854, 480);
    private final DeltaTracker deltaTracker = new DeltaTracker();
    private final TextureManager textureManager = new TextureManager();
    private final ModelManager modelManager;
    private final BlockColors blockColors = BlockColors.createDefault();
    private final RenderTarget mainRenderTarget;

    /** Starts the client on the current thread, which becomes the render thread. */
    public Minecraft() {
        RenderSystem.getDevice();
        mainRenderTarget = new RenderTarget("Main", window.getWidth(), window.getHeight(), true);
        modelManager = new ModelManager(textureManager);
        gameRenderer = new GameRenderer(this);
        levelRenderer = new LevelRenderer(this);
        instance = this;
    }

    /** The running client; null before one starts. */
    public static Minecraft getInstance() {
        return instance;
    }

    /** Joins {@code level} as {@code player} (both null: leaves it). */
    public void setLevel(@Nullable ClientLevel level, @Nullable LocalPlayer player) {
        this.level = level;
        this.player = player;
        levelRenderer.setLevel(level);
    }

    /** Runs the ticks that fell due by {@code timeMillis} (20 a second), then draws a frame. */
    public void runTick(long timeMillis) {
        int ticks = deltaTracker.advanceTime(timeMillis);
        for (int i = 0; i < Math.min(10, ticks); i++) {
            tick();
        }
        RenderSystem.getDevice().beginFrame();
        gameRenderer.render(deltaTracker);
    }

    /** One client tick; mods run theirs at its end. */
    public void tick() {
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    /** Shuts the client down. */
    public void stop() {
        ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(this);
        gameRenderer.close();
    }

    public Window getWindow() {
        return window;
    }

    public DeltaTracker getDeltaTracker() {
        return deltaTracker;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public ModelManager getModelManager() {
        return modelManager;
    }

    public BlockColors getBlockColors() {
        return blockColors;
    }

    public RenderTarget getMainRenderTarget() {
        return mainRenderTarget;
    }
}
