/*
 * Builds the main settings page from the shared Mc3Config: a preset cycle, vertical and
 * far-terrain sliders, generation speed, save safety, the overlay toggle, and a button to the
 * advanced page. Each control's listener writes its new value into the config and saves at once.
 * When a level is loaded without an integrated server, the server-managed rows are disabled and
 * show SERVER_MANAGED_TOOLTIP instead of their help. Preset and generation speed are read back
 * from the current config through detect, and applying either one calls rebuildWidgets so
 * addOptions runs again and every row re-reads the config.
 */
package dev.mc3.client;

import dev.mc3.Mc3Config;
import dev.mc3.Mc3Presets;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.Options;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsSubScreen;
import net.minecraft.network.chat.Component;

/**
 * The main MC³ settings page. Technical options live on the advanced page.
 *
 * <p>On a remote server the server-managed rows are read-only and their tooltips say so.
 */
public class Mc3SettingsScreen extends OptionsSubScreen {

	/**
	 * Replaces a row's own help text whenever isRemoteServer() was true at build time.
	 */
	static final Component SERVER_MANAGED_TOOLTIP = Component.literal("Managed by the server.");

	private static final Component PRESET_TOOLTIP = Component.literal(
			"Sets worker count, generation limits, far terrain sends, far terrain trees and sky accuracy"
			+ " and cube update budget together. Performance keeps the game smoothest, Quality fills in"
			+ " detail fastest. Cost: Performance generates new terrain more slowly; Quality uses more"
			+ " CPU and memory. Custom means you changed one of those values yourself. Applies: now for"
			+ " sends and updates, next world load for generation.");

	private static final Component VERTICAL_TOOLTIP = Component.literal(
			"How many cubes above and below you stay loaded. Auto follows your render distance."
			+ " Cost: higher values load more world above and below you, which costs memory and server"
			+ " work. Applies: now.");

	private static final Component FAR_TERRAIN_TOOLTIP = Component.literal(
			"How far away distant terrain is generated and shown through your LOD mod. Off turns it"
			+ " off. Auto: follows Voxy, up to 128 chunks. Cost: longer distances generate and send"
			+ " more data. Applies: next world load.");

	private static final Component FAR_TERRAIN_NO_VOXY_TOOLTIP = Component.literal(
			"No LOD mod installed (Voxy or Distant Horizons). Far terrain is drawn by one of them,"
			+ " so this setting does nothing without it.");

	private static final Component GENERATION_SPEED_TOOLTIP = Component.literal(
			"How hard MC³ works to build new terrain in the background. Gentle keeps the game smooth,"
			+ " Fast fills in the world sooner. Cost: Fast competes with rendering for CPU and can"
			+ " cause stutter. Applies: next world load.");

	private static final Component SAVE_SAFETY_TOOLTIP = Component.literal(
			"Immediate writes every change to disk as it happens. Fast waits and writes at the next"
			+ " autosave or when you quit. Cost: with Fast, a crash can roll the world back to the last"
			+ " autosave. Immediate is a little slower on busy disks. Applies: now.");

	private static final Component OVERLAY_TOOLTIP = Component.literal(
			"Draws a coloured box over each cube showing whether it has loaded, to help debug missing"
			+ " terrain. Cost: none while off, small while on. Applies: now.");

	private static final Component ADVANCED_TOOLTIP = Component.literal(
			"Technical settings: decoration strategy, far terrain trees, sky accuracy, worker CPU"
			+ " reservation, cube update budget and per-state overlay colours.");

	public Mc3SettingsScreen(Screen lastScreen) {
		super(lastScreen, Minecraft.getInstance().options, Component.literal("MC³ Settings"));
	}

	@Override
	protected void addOptions() {
		Mc3Config config = Mc3Config.get();
		// Computed once per build. rebuildWidgets runs addOptions again, so this value is
		// refreshed on every rebuild.
		boolean remote = isRemoteServer();
		List<String> overrides = Mc3Config.activeOverrides();
		// The header only signals that overrides exist; the override names themselves are not
		// listed on the page.
		if (!overrides.isEmpty()) {
			this.list.addHeader(Component.literal("Launch overrides are active; see the log"));
		}

		this.list.addBig(presetButton(config, remote));
		this.list.addBig(verticalViewSlider(config, remote));
		this.list.addBig(farTerrainSlider(config, remote));
		this.list.addBig(generationSpeedButton(config, remote));
		this.list.addBig(saveSafetyButton(config, remote));
		this.list.addBig(overlayButton(config));
		// The advanced screen gets this screen as its parent, so backing out of it returns here.
		this.list.addBig(Button.builder(Component.literal("Advanced…"),
						button -> this.minecraft.gui.setScreen(
								new Mc3AdvancedSettingsScreen(this, this.options)))
				.tooltip(Tooltip.create(ADVANCED_TOOLTIP)).build());
	}

	/** True when the connected level belongs to a remote server. */
	static boolean isRemoteServer() {
		// From the title screen there is no level, so this returns false and every row stays
		// editable. In singleplayer the integrated server is non-null, so it also returns false.
		// Only a loaded level with no integrated server counts as remote.
		return Minecraft.getInstance().level != null
				&& Minecraft.getInstance().getSingleplayerServer() == null;
	}

	/** A {@code Caption: Value} row label built with {@code genericValueLabel}. */
	static Component labeledValue(Component caption, String value) {
		return Options.genericValueLabel(caption, Component.literal(value));
	}

	private CycleButton<Mc3Presets.Preset> presetButton(Mc3Config config, boolean remote) {
		// The detected preset is both the initial and the re-asserted value, so the row always
		// opens on whatever the current config matches.
		Mc3Presets.Preset detected = Mc3Presets.Preset.detect(config);
		CycleButton<Mc3Presets.Preset> button = CycleButton
				.builder(preset -> Component.literal(presetLabel(preset)), detected)
				.withValues(Mc3Presets.Preset.values())
				.withTooltip(preset -> Tooltip.create(remote ? SERVER_MANAGED_TOOLTIP : PRESET_TOOLTIP))
				.create(Component.literal("Performance preset"),
						(button2, preset) -> {
							// CUSTOM is in the cycle because it comes from values(), but selecting
							// it applies and saves nothing. Cycling past it leaves the hand-set
							// values untouched.
							if (preset != Mc3Presets.Preset.CUSTOM) {
								preset.apply(config);
								Mc3Config.save();
								// Refresh the other rows so they reflect the applied preset.
								this.rebuildWidgets();
							}
						});
		button.setValue(detected);
		// Disabling the button on a remote server means its listener can never run there.
		button.active = !remote;
		return button;
	}

	static String presetLabel(Mc3Presets.Preset preset) {
		// The switch expression must cover every constant, so adding a preset fails to compile
		// until it is given a label here.
		return switch (preset) {
			case PERFORMANCE -> "Performance";
			case BALANCED -> "Balanced";
			case QUALITY -> "Quality";
			case CUSTOM -> "Custom";
		};
	}

	private AbstractWidget verticalViewSlider(Mc3Config config, boolean remote) {
		// The auto mode (-1) and anything below 2 show as the leftmost position, labelled "Auto".
		int stored = config.verticalViewDistance;
		// Examples of the mapping: stored -1, 0 or 1 gives position 1 (Auto), 8 gives 8, and 40 is
		// clamped to 16. Stored 1 or 0 only becomes -1 once the slider is moved and saved.
		int position = stored < 2 ? 1 : Math.min(stored, 16);
		OptionInstance<Integer> option = new OptionInstance<>("Vertical view distance",
				value -> Tooltip.create(remote ? SERVER_MANAGED_TOOLTIP : VERTICAL_TOOLTIP),
				(caption, value) -> labeledValue(caption,
						value <= 1 ? "Auto (render distance)" : value + " cubes"),
				new OptionInstance.IntRange(1, 16), position, value -> {
					// Position 1 is written back as -1, the auto marker, so no stored value of 1
					// ever comes from this slider.
					config.verticalViewDistance = value <= 1 ? -1 : value;
					Mc3Config.save();
				});
		AbstractWidget widget = option.createButton(this.options, 0, 0, 310);
		widget.active = !remote;
		return widget;
	}

	private AbstractWidget farTerrainSlider(Mc3Config config, boolean remote) {
		boolean voxy = Mc3Config.lodModInstalled();
		// Position 1 is the auto width (-1), not a literal chunk count.
		int autoChunks = Mc3Config.autoFarTerrainDistance();
		int stored = config.farTerrainDistance;
		// Off is stored as 0 and auto as any negative value. Other values snap to the nearest
		// multiple of 16 chunks, clamped to positions 2..17. For example, 100 becomes
		// round(6.25)+1 = 7 (96 chunks), 8 becomes round(0.5)+1 = 2 (16 chunks), and 300 becomes
		// 20, clamped to 17 (256 chunks).
		int position = stored == 0 ? 0 : stored < 0 ? 1 : Math.clamp(Math.round(stored / 16f) + 1, 2, 17);
		OptionInstance<Integer> option = new OptionInstance<>("Far terrain",
				value -> Tooltip.create(!voxy ? FAR_TERRAIN_NO_VOXY_TOOLTIP
						: remote ? SERVER_MANAGED_TOOLTIP : FAR_TERRAIN_TOOLTIP),
				(caption, value) -> labeledValue(caption,
						value == 0 ? "Off"
								: value == 1 ? "Auto (" + autoChunks + " chunks)" : (value - 1) * 16 + " chunks"),
				new OptionInstance.IntRange(0, 17), position, value -> {
					// Slider position 1 is the auto width (-1).
					config.farTerrainDistance = value == 0 ? 0 : value == 1 ? -1 : (value - 1) * 16;
					// Runs after the field is assigned so it sees the new distance, and before the
					// save.
					config.applyFarTerrain();
					Mc3Config.save();
				});
		AbstractWidget widget = option.createButton(this.options, 0, 0, 310);
		// No LOD mod installed: nothing consumes far terrain, so the slider is inert.
		widget.active = voxy && !remote;
		return widget;
	}

	private CycleButton<Mc3Presets.GenerationSpeed> generationSpeedButton(Mc3Config config, boolean remote) {
		Mc3Presets.GenerationSpeed detected = Mc3Presets.GenerationSpeed.detect(config);
		List<Mc3Presets.GenerationSpeed> values = new ArrayList<>();
		// CUSTOM enters the cycle only when the config currently matches no named speed, so the
		// button can display it. After a named speed is applied, the rebuild leaves CUSTOM out as
		// long as detect then matches that speed.
		if (detected == Mc3Presets.GenerationSpeed.CUSTOM) {
			values.add(Mc3Presets.GenerationSpeed.CUSTOM);
		}
		values.add(Mc3Presets.GenerationSpeed.GENTLE);
		values.add(Mc3Presets.GenerationSpeed.NORMAL);
		values.add(Mc3Presets.GenerationSpeed.FAST);
		CycleButton<Mc3Presets.GenerationSpeed> button = CycleButton
				.builder(speed -> Component.literal(speedLabel(speed)), detected)
				.withValues(values)
				.withTooltip(speed -> Tooltip.create(remote ? SERVER_MANAGED_TOOLTIP : GENERATION_SPEED_TOOLTIP))
				.create(Component.literal("Generation speed"),
						(button2, speed) -> {
							// Selecting CUSTOM changes nothing; it only labels values set by hand.
							if (speed != Mc3Presets.GenerationSpeed.CUSTOM) {
								speed.apply(config);
								Mc3Config.save();
								this.rebuildWidgets(); // refresh the performance preset row
							}
						});
		button.setValue(detected);
		button.active = !remote;
		return button;
	}

	static String speedLabel(Mc3Presets.GenerationSpeed speed) {
		// Exhaustive like presetLabel, so a new speed constant must be labelled here before it
		// compiles.
		return switch (speed) {
			case GENTLE -> "Gentle";
			case NORMAL -> "Normal";
			case FAST -> "Fast";
			case CUSTOM -> "Custom";
		};
	}

	private CycleButton<Boolean> saveSafetyButton(Mc3Config config, boolean remote) {
		// Listing false first puts "Immediate (safer)" before "Fast" in the cycle order.
		CycleButton<Boolean> button = CycleButton
				.builder(fast -> Component.literal(fast ? "Fast" : "Immediate (safer)"), config.fastSaves)
				.withValues(List.of(false, true))
				.withTooltip(fast -> Tooltip.create(remote ? SERVER_MANAGED_TOOLTIP : SAVE_SAFETY_TOOLTIP))
				.create(Component.literal("Save safety"),
						(button2, fast) -> {
							config.fastSaves = fast;
							Mc3Config.save();
						});
		button.setValue(config.fastSaves);
		button.active = !remote;
		return button;
	}

	/**
	 * Not gated on a remote server, and it writes the same debugCubeStateOverlay field as the
	 * master toggle on the overlay settings page.
	 */
	private CycleButton<Boolean> overlayButton(Mc3Config config) {
		return CycleButton.onOffBuilder(config.debugCubeStateOverlay)
				.withTooltip(value -> Tooltip.create(OVERLAY_TOOLTIP))
				.create(Component.literal("Cube debug overlay"),
						(button, value) -> {
							config.debugCubeStateOverlay = value;
							Mc3Config.save();
						});
	}
}
