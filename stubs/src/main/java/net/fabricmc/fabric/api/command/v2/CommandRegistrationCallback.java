// Stand-in for Fabric API's CommandRegistrationCallback: fired when the stand-in server builds its command tree.
package net.fabricmc.fabric.api.command.v2;

import com.mojang.brigadier.CommandDispatcher;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;

public interface CommandRegistrationCallback {
    Event<CommandRegistrationCallback> EVENT = EventFactory.createArrayBacked(CommandRegistrationCallback.class,
            listeners -> (dispatcher, registryAccess, environment) -> {
                for (CommandRegistrationCallback listener : listeners) {
                    listener.register(dispatcher, registryAccess, environment);
                }
            });

    /** {@code registryAccess} holds the server's registries (the game wraps them as a CommandBuildContext). */
    void register(CommandDispatcher<CommandSourceStack> dispatcher, RegistryAccess registryAccess,
            Commands.CommandSelection environment);
}
