/*
 * Builds the technical settings page as one scrollable option list with three headers (Generation,
 * Network, Debug) and a button that opens the overlay settings screen. Each control starts from
 * the value in Mc3Config.get(), writes its new value into that shared config object on every
 * change and calls Mc3Config.save() straight away, so there is no separate apply step. When
 * Mc3SettingsScreen.isRemoteServer() reports a remote server, every setting control is built
 * inactive and shows the server-managed tooltip instead of its own.
 */
package dev.mc3.client;

import dev.mc3.Mc3Config;
import dev.mc3.WorldgenWorkerAffinity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.OptionInstance;
import net.minecraft.client.Options;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsSubScreen;
import net.minecraft.network.chat.Component;

/** The technical MC³ settings, on one scrollable page. */
public class Mc3AdvancedSettingsScreen extends OptionsSubScreen {
    private static final String APPLY_TIMING_TEXT =
            "Applies: new terrain now, full effect next world load.";
    private static final Component FAR_TREES_TOOLTIP = Component.literal(
            "Adds trees and plants to distant terrain. Cost: far terrain generates much more slowly and "
            + "uses more CPU. Applies: next world load.");
    private static final Component FAR_SKY_TOOLTIP = Component.literal(
            "Works out lighting on distant terrain exactly instead of approximating it. "
            + "Cost: generates extra data for every far cube, so it is slower. Applies: next world load.");
    private static final Component AFFINITY_TOOLTIP = Component.literal(
            "Keeps MC³'s background workers off the chosen CPU cores so rendering keeps them. "
            + "Cost: new terrain generates somewhat more slowly. Applies: next world load; "
            + "running workers keep their cores until you restart.");
    private static final Component UPDATES_TOOLTIP = Component.literal(
            "How many cube updates are sent to each player per tick. Cost: lower values keep the server "
            + "smoother but deliver terrain more slowly. Applies: now.");
    private static final Component OVERLAY_ENTRY_TOOLTIP = Component.literal(
            "Choose which cube load states the debug overlay shows and what colour each one is. "
            + "Cost: none. Applies: now.");
    /** Label for the empty affinity value, which reserves no cores. */
    private static final Component AFFINITY_OFF = Component.literal("Off");

    /**
     * lastScreen goes to OptionsSubScreen, which returns to it when this page closes.
     */
    public Mc3AdvancedSettingsScreen(final Screen lastScreen, final Options options) {
        super(lastScreen, options, Component.literal("MC³ Technical Settings"));
    }

    @Override
    protected void addOptions() {
        // One config instance is read here, and every setter lambda below captures it, so all
        // controls write into the same object.
        final Mc3Config config = Mc3Config.get();
        // On a remote server these values are server-managed: the controls still show the applied
        // value but are inactive and say why in their tooltip.
        final boolean remote = Mc3SettingsScreen.isRemoteServer();
        // Widgets are listed in the order they are added, so this sequence is the on-screen
        // layout.
        this.list.addHeader(Component.literal("Generation"));
        this.list.addBig(decorationStrategyButton(config, remote));
        this.list.addBig(toggle("Far terrain trees", FAR_TREES_TOOLTIP, config.farLodDecorate,
                remote, value -> config.farLodDecorate = value));
        this.list.addBig(toggle("Exact far sky", FAR_SKY_TOOLTIP, config.farLodExactSky, remote,
                value -> config.farLodExactSky = value));
        this.list.addBig(workerAffinityButton(config, remote));
        this.list.addHeader(Component.literal("Network"));
        this.list.addBig(updatesSlider(config, remote));
        // The debug overlay's states and colours are edited on their own screen.
        this.list.addHeader(Component.literal("Debug"));
        // Opens the overlay screen with this page as its parent. This entry is never made
        // inactive, unlike the setting controls.
        this.list.addBig(Button.builder(Component.literal("Cube overlay states and colours…"),
                        btn -> this.minecraft.gui.setScreen(
                                new Mc3OverlaySettingsScreen(this, this.options)))
                .tooltip(Tooltip.create(OVERLAY_ENTRY_TOOLTIP)).build());
    }

    /**
     * Builds each on/off setting. The tooltip depends only on remote, not on the value. Each click
     * passes the new Boolean to setter before saving, so the field is updated before the config is
     * written.
     */
    private CycleButton<Boolean> toggle(final String label, final Component tooltip,
                                        final boolean initial, final boolean remote,
                                        final Consumer<Boolean> setter) {
        final CycleButton<Boolean> button = CycleButton.onOffBuilder(initial)
                .withTooltip(value -> Tooltip.create(remote
                        ? Mc3SettingsScreen.SERVER_MANAGED_TOOLTIP : tooltip))
                .create(Component.literal(label), (btn, value) -> {
                    setter.accept(value);
                    Mc3Config.save();
                });
        // An inactive button ignores clicks, so on a remote server the setter and save never run
        // from this control.
        button.active = !remote;
        return button;
    }

    /** How many cube updates go to each player per tick, as a slider from 16 to 4096. */
    private AbstractWidget updatesSlider(final Mc3Config config, final boolean remote) {
        // The start value is clamped into the slider range, so an out-of-range config value still
        // has a position: 8 opens at 16 and 10000 at 4096. The config field keeps its old value
        // until the slider is moved. The value text ends in " / tick", for example 512 / tick.
        final AbstractWidget slider = new OptionInstance<>(
                "Cube update budget",
                value -> Tooltip.create(remote
                        ? Mc3SettingsScreen.SERVER_MANAGED_TOOLTIP : UPDATES_TOOLTIP),
                (caption, value) -> Mc3SettingsScreen.labeledValue(caption, value + " / tick"),
                new OptionInstance.IntRange(16, 4096),
                Math.clamp(config.maxCubeUpdatesPerTick, 16, 4096),
                value -> {
                    config.maxCubeUpdatesPerTick = value;
                    Mc3Config.save();
                }).createButton(this.options, 0, 0, 310);
        slider.active = !remote;
        return slider;
    }

    /** Chooses how cubes are grouped for decoration; the terrain produced is the same. */
    private CycleButton<DecorationChoice> decorationStrategyButton(final Mc3Config config,
                                                                   final boolean remote) {
        // Unknown or null stored keys map to HALO through ofConfig. A mistyped config therefore
        // opens on Halo, while the raw string stays in the config until a choice is clicked.
        final DecorationChoice applied = DecorationChoice.ofConfig(config.decorationStrategy);
        final CycleButton<DecorationChoice> button = CycleButton
                .builder(DecorationChoice::label, applied)
                .withValues(DecorationChoice.values())
                .withTooltip(choice -> Tooltip.create(remote
                        ? Mc3SettingsScreen.SERVER_MANAGED_TOOLTIP : choice.tooltip()))
                .create(Component.literal("Decoration strategy"),
                        (btn, choice) -> {
                            // Stores the lowercase key, not the enum name, so ofConfig can read it
                            // back.
                            config.decorationStrategy = choice.key();
                            Mc3Config.save();
                        });
        // Open on the configured choice.
        button.setValue(applied);
        button.active = !remote;
        return button;
    }

    /** Which CPU cores the MC³ background workers stay off; the empty value reserves none. */
    private CycleButton<String> workerAffinityButton(final Mc3Config config, final boolean remote) {
        // A null field counts as the empty value. Surrounding spaces are dropped so that a value
        // saved with padding still matches an equal preset string.
        final String applied = config.worldgenWorkerAffinity == null
                ? "" : config.worldgenWorkerAffinity.trim();
        // The empty value always comes first, so cycling can return to no reservation. Presets
        // follow in the order menuPresets gives them, with repeats dropped: presets [p, q, p] give
        // ["", p, q].
        final List<String> values = new ArrayList<>();
        values.add("");
        for (final String preset : WorldgenWorkerAffinity
                .menuPresets(Runtime.getRuntime().availableProcessors())) {
            if (!values.contains(preset)) {
                values.add(preset);
            }
        }
        // A hand-edited value must stay selectable, or the control would display a choice that
        // clicking through could not return to.
        if (!applied.isEmpty() && !values.contains(applied)) {
            values.add(applied);
        }
        // Shows Off for the empty string and the mask text itself for every other value.
        final CycleButton<String> button = CycleButton
                .<String>builder(mask -> mask.isEmpty() ? AFFINITY_OFF : Component.literal(mask), applied)
                .withValues(values)
                .withTooltip(value -> Tooltip.create(remote
                        ? Mc3SettingsScreen.SERVER_MANAGED_TOOLTIP : AFFINITY_TOOLTIP))
                .create(Component.literal("Worker CPU reservation"),
                        (btn, value) -> {
                            // Stores the chosen entry exactly as listed, which for a hand-edited
                            // entry is its trimmed form.
                            config.worldgenWorkerAffinity = value;
                            Mc3Config.save();
                        });
        button.setValue(applied);
        button.active = !remote;
        return button;
    }

    /** The decoration strategies. The `key` is what {@link dev.mc3.Mc3Config#decorationStrategy} stores. */
    private enum DecorationChoice {
        /**
         * Each description ends with a space because the constructor appends the shared cost and
         * timing text directly after it.
         */
        HALO("halo", "Halo", "Decorates each cube from a shared 3x3 tile pass and releases it "
                + "independently (default). "),
        BATCH("batch", "Batch", "Decorates 3x3x3 cube groups as a unit and releases all 27 members "
                + "together. "),
        SPILL("spill", "Spill", "Shares band-aligned decoration passes but assembles and releases "
                + "every cube independently. ");

        private final String key;
        private final Component label;
        private final Component tooltip;

        /**
         * The tooltip is built once per constant from the description plus a fixed sentence, so
         * every choice shares the same cost and timing wording.
         */
        DecorationChoice(final String key, final String label, final String what) {
            this.key = key;
            this.label = Component.literal(label);
            this.tooltip = Component.literal(what + "Cost: strategies differ in generation speed and "
                    + "hitching, not in the terrain produced. Applies: new terrain now, full effect "
                    + "next world load.");
        }

        String key() {
            return key;
        }

        Component label() {
            return label;
        }

        Component tooltip() {
            return tooltip;
        }

        /**
         * Matches by exact key with equals, so a case or spacing difference or a null falls
         * through to HALO: "batch" gives BATCH, but "Batch" gives HALO.
         */
        static DecorationChoice ofConfig(final String raw) {
            for (final DecorationChoice choice : values()) {
                if (choice.key.equals(raw)) {
                    return choice;
                }
            }
            return HALO;
        }
    }
}
