// Stand-in for Minecraft's net.minecraft.client.OptionInstance (not the real class): only what dev.mc3 calls.
package net.minecraft.client;

import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import org.jetbrains.annotations.Nullable;

/** One option value with its caption, tooltip, allowed values and change listener. */
public final class OptionInstance<T> {
    private final Component caption;
    private final TooltipSupplier<T> tooltip;
    private final CaptionBasedToString<T> toString;
    private final ValueSet<T> values;
    private final Consumer<T> onValueUpdate;
    private final T initialValue;
    private T value;

    public OptionInstance(String caption, TooltipSupplier<T> tooltip, CaptionBasedToString<T> toString,
                          ValueSet<T> values, T initialValue, Consumer<T> onValueUpdate) {
        // No language files: a caption is shown as given.
        this.caption = Component.literal(caption);
        this.tooltip = tooltip;
        this.toString = toString;
        this.values = values;
        this.initialValue = initialValue;
        this.value = initialValue;
        this.onValueUpdate = onValueUpdate;
    }

    public ValueSet<T> values() {
        return this.values;
    }

    public T get() {
        return this.value;
    }

    /** Takes a valid value and reports it; an invalid one leaves the option unchanged. */
    public void set(T value) {
        Optional<T> valid = this.values.validateValue(value);
        // An invalid value is ignored in this stub, whereas Minecraft logs an error and falls back
        // to the option's initial value.
        if (valid.isEmpty()) {
            return;
        }
        T next = valid.get();
        if (!next.equals(this.value)) {
            this.value = next;
            this.onValueUpdate.accept(next);
        }
    }

    Component displayValue(T value) {
        return this.toString.toString(this.caption, value);
    }

    public AbstractWidget createButton(Options options, int x, int y, int width) {
        // This stub gives every value set this slider, whereas Minecraft lets the value set choose
        // the widget, such as a cycle button for a list of choices.
        return new OptionInstanceSliderButton<>(x, y, width, 20, this);
    }

    @FunctionalInterface
    public interface TooltipSupplier<T> {
        @Nullable Tooltip apply(T value);
    }

    @FunctionalInterface
    public interface CaptionBasedToString<T> {
        Component toString(Component caption, T value);
    }

    public interface ValueSet<T> {
        Optional<T> validateValue(T value);
    }

    public record IntRange(int minInclusive, int maxInclusive) implements ValueSet<Integer> {
        @Override
        public Optional<Integer> validateValue(Integer value) {
            return value >= this.minInclusive && value <= this.maxInclusive ? Optional.of(value) : Optional.empty();
        }
    }

    /** The control for an option: setting a value updates the option and the shown label. */
    public static final class OptionInstanceSliderButton<N> extends AbstractWidget {
        private final OptionInstance<N> instance;

        OptionInstanceSliderButton(int x, int y, int width, int height, OptionInstance<N> instance) {
            super(x, y, width, height, instance.displayValue(instance.get()));
            this.instance = instance;
            this.setTooltip(instance.tooltip.apply(instance.get()));
        }

        public void setValue(N value) {
            if (!this.active) {
                return;
            }
            this.instance.set(value);
            this.setMessage(this.instance.displayValue(this.instance.get()));
            this.setTooltip(this.instance.tooltip.apply(this.instance.get()));
        }

        public OptionInstance<N> option() {
            return this.instance;
        }
    }
}
