// Stand-in for Minecraft's net.minecraft.client.gui.components.CycleButton (not the real class): only what dev.mc3 calls.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import net.minecraft.client.OptionInstance;
import net.minecraft.client.Options;
import net.minecraft.network.chat.Component;

/** A button cycling through a list of values; each press moves to the next one and reports it. */
public class CycleButton<T> extends AbstractButton {
    private static final Component ON = Component.literal("ON");
    private static final Component OFF = Component.literal("OFF");

    private final Component caption;
    private final List<T> values;
    private final Function<T, Component> valueStringifier;
    private final OptionInstance.TooltipSupplier<T> tooltipSupplier;
    private final OnValueChange<T> onValueChange;
    private int index;
    private T value;

    CycleButton(int x, int y, int width, int height, Component caption, List<T> values, int index, T value,
                Function<T, Component> valueStringifier, OptionInstance.TooltipSupplier<T> tooltipSupplier,
                OnValueChange<T> onValueChange) {
        super(x, y, width, height, caption);
        this.caption = caption;
        this.values = values;
        this.index = index;
        this.value = value;
        this.valueStringifier = valueStringifier;
        this.tooltipSupplier = tooltipSupplier;
        this.onValueChange = onValueChange;
        this.updateDisplay();
    }

    public static <T> Builder<T> builder(Function<T, Component> valueStringifier, T initialValue) {
        return new Builder<>(valueStringifier, initialValue);
    }

    public static Builder<Boolean> onOffBuilder(boolean initialValue) {
        return new Builder<Boolean>(value -> value ? ON : OFF, initialValue).withValues(List.of(true, false));
    }

    @Override
    public void onPress() {
        // This stub always steps forward, whereas Minecraft steps back through the values when
        // Shift is held.
        this.index = (this.index + 1) % this.values.size();
        this.value = this.values.get(this.index);
        this.updateDisplay();
        this.onValueChange.onValueChange(this, this.value);
    }

    public void setValue(T value) {
        int found = this.values.indexOf(value);
        if (found >= 0) {
            this.index = found;
        }
        this.value = value;
        this.updateDisplay();
    }

    public T getValue() {
        return this.value;
    }

    private void updateDisplay() {
        this.setMessage(Options.genericValueLabel(this.caption, this.valueStringifier.apply(this.value)));
        this.setTooltip(this.tooltipSupplier.apply(this.value));
    }

    @FunctionalInterface
    public interface OnValueChange<T> {
        void onValueChange(CycleButton<T> button, T value);
    }

    public static class Builder<T> {
        private final Function<T, Component> valueStringifier;
        private final T initialValue;
        private List<T> values = List.of();
        private OptionInstance.TooltipSupplier<T> tooltipSupplier = value -> null;

        public Builder(Function<T, Component> valueStringifier, T initialValue) {
            this.valueStringifier = valueStringifier;
            this.initialValue = initialValue;
        }

        public Builder<T> withValues(Collection<T> values) {
            this.values = List.copyOf(values);
            return this;
        }

        @SafeVarargs
        public final Builder<T> withValues(T... values) {
            return this.withValues(List.of(values));
        }

        public Builder<T> withTooltip(OptionInstance.TooltipSupplier<T> tooltipSupplier) {
            this.tooltipSupplier = tooltipSupplier;
            return this;
        }

        public CycleButton<T> create(Component caption, OnValueChange<T> onValueChange) {
            return this.create(0, 0, Button.DEFAULT_WIDTH, Button.DEFAULT_HEIGHT, caption, onValueChange);
        }

        public CycleButton<T> create(int x, int y, int width, int height, Component caption, OnValueChange<T> onValueChange) {
            List<T> choices = new ArrayList<>(this.values);
            if (choices.isEmpty()) {
                // Minecraft throws IllegalStateException here rather than
                // IllegalArgumentException.
                throw new IllegalArgumentException("No values for cycle button");
            }
            // Without an initial value the first choice is shown.
            T value = this.initialValue != null ? this.initialValue : choices.get(0);
            int index = Math.max(choices.indexOf(value), 0);
            return new CycleButton<>(x, y, width, height, caption, List.copyOf(choices), index, value,
                    this.valueStringifier, this.tooltipSupplier, onValueChange);
        }
    }
}
