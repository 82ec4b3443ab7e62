package com.Cyritia.farplanetwocontinuation.client;

import net.caffeinemc.mods.sodium.api.config.ConfigEntryPoint;
import net.caffeinemc.mods.sodium.api.config.structure.ConfigBuilder;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * Sodium's Video Settings integration.
 *
 * <p>The mod page holds only a navigation button; the config itself lives in
 * {@link LodConfigScreen}, reached through an "Open ..." click.
 */
@SuppressWarnings("unused") // instantiated by Sodium from the entrypoint
public final class SodiumOptions implements ConfigEntryPoint {

	private static final String OPTIONS = "farplanetwocontinuation.options.";

	@Override
	public void registerConfigLate(ConfigBuilder builder) {
		// The page holds a single external button and no real options, so Sodium never stores any
		// of this mod's values.
		builder.registerOwnModOptions()
			.setNonTintedIcon(Identifier.fromNamespaceAndPath(
				"farplanetwocontinuation", "icon.png"))
			.addPage(builder.createOptionPage()
				.setName(Component.translatable(OPTIONS + "general"))
				.addOptionGroup(builder.createOptionGroup()
					.addOption(builder.createExternalButtonOption(Identifier.fromNamespaceAndPath(
							"farplanetwocontinuation", "open_settings"))
						.setName(Component.translatable(OPTIONS + "open_settings"))
						.setTooltip(Component.translatable(OPTIONS + "open_settings.tooltip"))
						.setScreenConsumer(parent ->
							Minecraft.getInstance().gui.setScreen(new LodConfigScreen(parent))))));
	}
}
