// Stand-in for Sodium's config builders: a mod's options, its pages, groups and external buttons, kept for the Video Settings screen.
package net.caffeinemc.mods.sodium.api.config.structure;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import org.jspecify.annotations.Nullable;

/**
 * Records what one mod registers so the host can read it back through registered(); each builder
 * call only stores its argument in fields or lists kept in call order. Pages, groups and buttons
 * made by the create methods are kept nowhere until added to a ModOptions from
 * registerOwnModOptions.
 */
public class ConfigBuilder {
    private final String modId;
    private final String modName;
    private final List<ModOptions> registered = new ArrayList<>();

    /** Made by the host for one mod's entrypoint. */
    public ConfigBuilder(String modId, String modName) {
        this.modId = modId;
        this.modName = modName;
    }

    /** What the mod registered. */
    public List<ModOptions> registered() {
        return registered;
    }

    public ModOptions registerOwnModOptions() {
        ModOptions options = new ModOptions(modId, Component.literal(modName));
        registered.add(options);
        return options;
    }

    public OptionPage createOptionPage() {
        return new OptionPage();
    }

    public OptionGroup createOptionGroup() {
        return new OptionGroup();
    }

    public ExternalButtonOption createExternalButtonOption(Identifier id) {
        return new ExternalButtonOption(id);
    }

    public static final class ModOptions {
        public final String modId;
        public final Component name;
        public final List<OptionPage> pages = new ArrayList<>();
        public @Nullable Identifier icon;

        ModOptions(String modId, Component name) {
            this.modId = modId;
            this.name = name;
        }

        public ModOptions setNonTintedIcon(Identifier icon) {
            this.icon = icon;
            return this;
        }

        public ModOptions addPage(OptionPage page) {
            pages.add(page);
            return this;
        }
    }

    public static final class OptionPage {
        public Component name = Component.literal("");
        public final List<OptionGroup> groups = new ArrayList<>();

        public OptionPage setName(Component name) {
            this.name = name;
            return this;
        }

        public OptionPage addOptionGroup(OptionGroup group) {
            groups.add(group);
            return this;
        }
    }

    public static final class OptionGroup {
        public final List<Option> options = new ArrayList<>();

        public OptionGroup addOption(Option option) {
            options.add(option);
            return this;
        }
    }

    /** An option of a page, shown as a control on the Video Settings screen. */
    public interface Option {
        AbstractWidget createWidget(Screen screen);
    }

    /** A button that hands the Video Settings screen to the mod's consumer, which opens the mod's own screen. */
    public static final class ExternalButtonOption implements Option {
        public final Identifier id;
        private Component name = Component.literal("");
        private @Nullable Component tooltip;
        private Consumer<Screen> screenConsumer = screen -> { };

        ExternalButtonOption(Identifier id) {
            this.id = id;
        }

        public ExternalButtonOption setName(Component name) {
            this.name = name;
            return this;
        }

        public ExternalButtonOption setTooltip(Component tooltip) {
            this.tooltip = tooltip;
            return this;
        }

        public ExternalButtonOption setScreenConsumer(Consumer<Screen> screenConsumer) {
            this.screenConsumer = screenConsumer;
            return this;
        }

        @Override
        public AbstractWidget createWidget(Screen screen) {
            // The tooltip is passed as null when none was set, and the click hands the consumer
            // the screen given to createWidget.
            return Button.builder(name, b -> screenConsumer.accept(screen))
                    .tooltip(tooltip == null ? null : Tooltip.create(tooltip)).build();
        }
    }
}
