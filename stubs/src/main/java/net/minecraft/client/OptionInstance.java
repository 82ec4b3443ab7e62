// Stand-in for Minecraft's OptionInstance: a setting with a caption, tooltip, value set and held value; set() runs the update handler.
package net.minecraft.client;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import org.jspecify.annotations.Nullable;

public final class OptionInstance<T> {
    private static final ValueSet<Boolean> BOOLEAN_VALUES = new ValueSet<>() {
        @Override
        public Optional<Boolean> validateValue(Boolean value) {
            return Optional.of(value);
        }

        @Override
        public Optional<Boolean> parse(String text) {
            return switch (text.toLowerCase(java.util.Locale.ROOT)) {
                case "true", "on" -> Optional.of(true);
                case "false", "off" -> Optional.of(false);
                default -> Optional.empty();
            };
        }

        @Override
        public Optional<Boolean> next(Boolean value) {
            return Optional.of(!value);
        }
    };

    private final Component caption;
    private final TooltipSupplier<T> tooltip;
    private final CaptionBasedToString<T> toString;
    private final ValueSet<T> values;
    private final Consumer<T> onValueUpdate;
    private T value;

    public OptionInstance(String captionKey, TooltipSupplier<T> tooltip, CaptionBasedToString<T> toString,
            ValueSet<T> values, T initialValue, Consumer<T> onValueUpdate) {
        this.caption = Component.translatable(captionKey);
        this.tooltip = tooltip;
        this.toString = toString;
        this.values = values;
        this.onValueUpdate = onValueUpdate;
        this.value = values.validateValue(initialValue).orElse(initialValue);
    }

    /** An on/off option, shown as "Caption: ON". */
    public static OptionInstance<Boolean> createBoolean(String captionKey, TooltipSupplier<Boolean> tooltip,
            boolean initialValue, Consumer<Boolean> onValueUpdate) {
        return new OptionInstance<>(captionKey, tooltip, (caption, on) -> Component.translatableWithFallback(
                "options.generic_value", "%s: %s", caption,
                Component.translatableWithFallback(on ? "options.on" : "options.off", on ? "ON" : "OFF")),
                BOOLEAN_VALUES, initialValue, onValueUpdate);
    }

    public static <T> TooltipSupplier<T> cachedConstantTooltip(Component message) {
        Tooltip tooltip = Tooltip.create(message);
        return value -> tooltip;
    }

    public T get() {
        return value;
    }

    /** Keeps a value the value set allows (others are ignored) and, when it differs, hands it to the update handler. */
    public void set(T value) {
        Optional<T> valid = values.validateValue(value);
        // An invalid value leaves the held value and the handler untouched here, whereas
        // Minecraft's OptionInstance logs an error and falls back to the option's initial value.
        if (valid.isPresent() && !Objects.equals(this.value, valid.get())) {
            this.value = valid.get();
            onValueUpdate.accept(this.value);
        }
    }

    /** The control the option shows on a screen. */
    public AbstractWidget createButton() {
        return new AbstractWidget(caption) {
            @Override
            public Component getMessage() {
                return toString.toString(caption, value);
            }

            @Override
            public @Nullable Tooltip getTooltip() {
                return tooltip.apply(value);
            }

            @Override
            public String label() {
                return caption.getString();
            }

            @Override
            public void press() {
                values.next(value).ifPresent(OptionInstance.this::set);
            }

            @Override
            public boolean setValue(String text) {
                Optional<T> parsed = values.parse(text.trim());
                parsed.ifPresent(OptionInstance.this::set);
                return parsed.isPresent();
            }

            @Override
            public String describe() {
                return super.describe() + " = " + values.describe(value);
            }
        };
    }

    public interface TooltipSupplier<T> {
        @Nullable Tooltip apply(T value);
    }

    public interface CaptionBasedToString<T> {
        Component toString(Component caption, T value);
    }

    /** The values an option can hold; parse, next and describe serve the stand-in client's typed input. */
    public interface ValueSet<T> {
        Optional<T> validateValue(T value);

        /** The allowed value a player names by text. */
        Optional<T> parse(String text);

        /** The value one click moves to; empty for a slider. */
        default Optional<T> next(T value) {
            return Optional.empty();
        }

        default String describe(T value) {
            return String.valueOf(value);
        }
    }

    /** A slider's whole numbers from min to max, both included. */
    public record IntRange(int minInclusive, int maxInclusive) implements ValueSet<Integer> {
        @Override
        public Optional<Integer> validateValue(Integer value) {
            return value >= minInclusive && value <= maxInclusive ? Optional.of(value) : Optional.empty();
        }

        @Override
        public Optional<Integer> parse(String text) {
            try {
                return validateValue(Integer.parseInt(text));
            } catch (NumberFormatException e) {
                return Optional.empty();
            }
        }

        @Override
        public String describe(Integer value) {
            return value + " (" + minInclusive + ".." + maxInclusive + ")";
        }
    }

    /** A cycling choice among the listed values. */
    public record Enum<T>(List<T> values) implements ValueSet<T> {
        @Override
        public Optional<T> validateValue(T value) {
            return values.contains(value) ? Optional.of(value) : Optional.empty();
        }

        @Override
        public Optional<T> parse(String text) {
            return values.stream().filter(v -> String.valueOf(v).equalsIgnoreCase(text)).findFirst();
        }

        @Override
        public Optional<T> next(T value) {
            return Optional.of(values.get((values.indexOf(value) + 1) % values.size()));
        }
    }
}
