/*
 * Builds a debug options page with one on/off toggle for the whole overlay, then two rows for each
 * CubeLoadState in enum order: a visibility toggle and a colour picker. Every button writes
 * straight into the shared Mc3Config instance and calls Mc3Config.save() right after, so the
 * screen itself holds no pending state. The setShown and setFill switches map each state to its
 * config field. Colours cycle through the CubeStateColour values, and a stored fill that matches
 * none of them is shown as a hex code until the player cycles it.
 */
package dev.mc3.client;

import dev.mc3.Mc3Config;

import java.util.Locale;

import net.minecraft.client.Options;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsSubScreen;
import net.minecraft.network.chat.Component;

/**
 * Debug page with one master toggle and two rows per {@link CubeLoadState}: whether the state is
 * shown and its colourblind-safe fill colour.
 */
public class Mc3OverlaySettingsScreen extends OptionsSubScreen {

	private static final Component HEADER_OVERLAY = Component.literal("Overlay");
	private static final Component HEADER_LOAD_STATES = Component.literal("Load States");
	private static final Component CUBE_STATE_OVERLAY = Component.literal("MC\u00b3 Cube State Overlay");
	private static final Component CUBE_STATE_OVERLAY_TOOLTIP =
			Component.literal("Debug: translucent per-cube highlights of each cube's load state"
					+ " (colour legend shown on the F3 [MC3] line).");
	private static final Component CUBE_STATE_SHOW_TOOLTIP =
			Component.literal("Show this load state while the overlay is on. A hidden state renders"
					+ " nothing and is dropped from the F3 legend.");
	private static final Component CUBE_STATE_COLOUR_TOOLTIP =
			Component.literal("Highlight colour for this load state (colourblind-safe palette; the"
					+ " F3 legend follows this colour).");

	public Mc3OverlaySettingsScreen(Screen lastScreen, Options options) {
		super(lastScreen, options, Component.literal("MC³ Cube Load-State Overlay"));
	}

	@Override
	protected void addOptions() {
		// The config is fetched once here and captured by the overlay toggle's listener, while the
		// per-state writes look it up again through Mc3Config.get() in setShown and setFill.
		Mc3Config config = Mc3Config.get();
		this.list.addHeader(HEADER_OVERLAY);
		this.list.addBig(cubeStateOverlayButton(config));
		this.list.addHeader(HEADER_LOAD_STATES);
		// A new enum constant gets its two rows automatically, but its value is only stored if
		// setShown and setFill also gain a case for it, because those switch statements have no
		// default.
		for (CubeLoadState state : CubeLoadState.values()) {
			this.list.addBig(cubeStateShowButton(state));
			this.list.addBig(cubeStateColourButton(state));
		}
	}

	private CycleButton<Boolean> cubeStateOverlayButton(Mc3Config config) {
		return CycleButton.onOffBuilder(config.debugCubeStateOverlay)
				.withTooltip(value -> Tooltip.create(CUBE_STATE_OVERLAY_TOOLTIP))
				.create(CUBE_STATE_OVERLAY, (button, value) -> {
					config.debugCubeStateOverlay = value; Mc3Config.save();
				});
	}

	private CycleButton<Boolean> cubeStateShowButton(CubeLoadState state) {
		return CycleButton.onOffBuilder(state.shown())
				.withTooltip(value -> Tooltip.create(CUBE_STATE_SHOW_TOOLTIP))
				.create(stateRowLabel(state, "shown"), (button, value) -> {
					setShown(state, value); Mc3Config.save();
				});
	}

	private CycleButton<CubeStateColour> cubeStateColourButton(CubeLoadState state) {
		int configured = state.configuredFillColor();
		// A hand-edited config value off the palette is shown as-is until the player cycles it.
		CubeStateColour initial = CubeStateColour.ofFill(configured);
		CycleButton<CubeStateColour> button = CycleButton
				.builder(CubeStateColour::label, initial)
				.withValues(CubeStateColour.values())
				.withTooltip(value -> Tooltip.create(CUBE_STATE_COLOUR_TOOLTIP))
				.create(stateRowLabel(state, "colour"), (b, value) -> {
					setFill(state, value.fill()); Mc3Config.save();
				});
		// ofFill returned null, so the button still needs a real palette value as its cycling
		// start point. The message then replaces the colour name with the raw colour, with the top
		// byte masked off: 0x80FF8800 shows as "#FF8800", and toHexString adds no leading zeros,
		// so 0x0000FF shows as "#FF".
		if (initial == null) {
			button.setValue(CubeStateColour.values()[0]);
			button.setMessage(Component.literal(stateRowLabel(state, "colour").getString()
					+ ": #" + Integer.toHexString(configured & 0xFFFFFF).toUpperCase(Locale.ROOT)));
		}
		return button;
	}

	/**
	 * Upper-cases only the first character of the state's label, so "mirrored" with "colour"
	 * becomes "MC³ Mirrored colour". charAt(0) requires the label to be non-empty.
	 */
	private static Component stateRowLabel(CubeLoadState state, String kind) {
		String label = state.label();
		String capitalised = Character.toUpperCase(label.charAt(0)) + label.substring(1);
		return Component.literal("MC³ " + capitalised + " " + kind);
	}

	/**
	 * The field names do not all follow the enum names: GATE_QUEUED maps to showRenderWait and
	 * RELIGHT_PENDING maps to showRelight.
	 */
	private static void setShown(CubeLoadState state, boolean shown) {
		var states = Mc3Config.get().debugCubeStateOverlayStates;
		switch (state) {
			case NOT_STARTED -> states.showNotStarted = shown;
			case MIRROR_PENDING -> states.showMirrorPending = shown;
			case GATE_QUEUED -> states.showRenderWait = shown;
			case MIRRORED -> states.showMirrored = shown;
			case RELIGHT_PENDING -> states.showRelight = shown;
		}
	}

	/**
	 * Uses the same state-to-field mapping as setShown, so GATE_QUEUED writes fillRenderWait and
	 * RELIGHT_PENDING writes fillRelight.
	 */
	private static void setFill(CubeLoadState state, int fill) {
		var states = Mc3Config.get().debugCubeStateOverlayStates;
		switch (state) {
			case NOT_STARTED -> states.fillNotStarted = fill;
			case MIRROR_PENDING -> states.fillMirrorPending = fill;
			case GATE_QUEUED -> states.fillRenderWait = fill;
			case MIRRORED -> states.fillMirrored = fill;
			case RELIGHT_PENDING -> states.fillRelight = fill;
		}
	}
}
