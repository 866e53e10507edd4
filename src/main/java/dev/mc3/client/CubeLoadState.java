package dev.mc3.client;

import dev.mc3.Mc3Config;

import net.minecraft.gizmos.GizmoStyle;
import net.minecraft.util.ARGB;

/**
 * Every load-lifecycle state the cube-load debug overlay can paint onto a cube's face boxes —
 * one value per state, carrying its default fill color (ARGB) and its legend label.
 */
public enum CubeLoadState
{
    // Default fills carry about 30% alpha (0x4D).
    NOT_STARTED(0x4D9E9E9E, "not started"),
    GATE_QUEUED(0x4DFF8800, "render wait"),
    MIRROR_PENDING(0x4DFFD60A, "mirror pending"),
    MIRRORED(0x4D2ECC40, "mirrored"),
    RELIGHT_PENDING(0x4D3498DB, "relight");

    private static final String SEPARATOR = " | ";
    private static final float STROKE_WIDTH = 1.5F;

    private final int defaultFillColor;
    private final String label;

    private GizmoStyle cachedStyle;
    private int cachedStyleFill;

    CubeLoadState(int defaultFillColor, String label)
    {
        this.defaultFillColor = defaultFillColor;
        this.label = label;
        this.cachedStyle = buildStyle(defaultFillColor);
        this.cachedStyleFill = defaultFillColor;
    }

    /**
     * The built-in fill color, ARGB.
     *
     * <p>For the live overlay fill color, read {@link #configuredFillColor()} — that method
     * consults {@link dev.mc3.Mc3Config}.
     */
    public int defaultFillColor()
    {
        return defaultFillColor;
    }

    public String label()
    {
        return label;
    }

    /** True when the {@code debugCubeStateOverlayStates.show*} config flag for this state is on. */
    public boolean shown()
    {
        Mc3Config.CubeStateOverlaySettings states = states();
        return switch (this)
        {
            case NOT_STARTED -> states.showNotStarted;
            case GATE_QUEUED -> states.showRenderWait;
            case MIRROR_PENDING -> states.showMirrorPending;
            case MIRRORED -> states.showMirrored;
            case RELIGHT_PENDING -> states.showRelight;
        };
    }

    /**
     * The fill color the overlay uses for this state — the live value from
     * {@link dev.mc3.Mc3Config Mc3Config's} {@code debugCubeStateOverlayStates.fill*}.
     */
    public int configuredFillColor()
    {
        Mc3Config.CubeStateOverlaySettings states = states();
        return switch (this)
        {
            case NOT_STARTED -> states.fillNotStarted;
            case GATE_QUEUED -> states.fillRenderWait;
            case MIRROR_PENDING -> states.fillMirrorPending;
            case MIRRORED -> states.fillMirrored;
            case RELIGHT_PENDING -> states.fillRelight;
        };
    }

    /** Cached gizmo style for {@link #configuredFillColor()} — rebuilt only when the config value changes. */
    public GizmoStyle configuredStyle()
    {
        int fill = configuredFillColor();
        if (fill != this.cachedStyleFill || this.cachedStyle == null)
        {
            this.cachedStyle = buildStyle(fill);
            this.cachedStyleFill = fill;
        }
        return this.cachedStyle;
    }

    private static GizmoStyle buildStyle(int fillColor)
    {
        return GizmoStyle.strokeAndFill(ARGB.opaque(fillColor), STROKE_WIDTH, fillColor);
    }

    private static Mc3Config.CubeStateOverlaySettings states()
    {
        return Mc3Config.get().debugCubeStateOverlayStates;
    }

    /**
     * The lifecycle state of one cube from its synchronously-queryable facts.
     *
     * <p>Precedence (highest first):
     * <ol>
     *   <li>{@code known == false} → {@link #NOT_STARTED}</li>
     *   <li>{@code relightPending == true} → {@link #RELIGHT_PENDING}</li>
     *   <li>{@code renderGateQueued == true} → {@link #GATE_QUEUED}</li>
     *   <li>{@code mirrored == true} → {@link #MIRRORED}</li>
     *   <li>{@code known == true} otherwise → {@link #MIRROR_PENDING}</li>
     * </ol>
     */
    public static CubeLoadState of(boolean known, boolean relightPending, boolean renderGateQueued, boolean mirrored)
    {
        if (!known)
        {
            return NOT_STARTED;
        }

        if (relightPending)
        {
            return RELIGHT_PENDING;
        }

        if (renderGateQueued)
        {
            return GATE_QUEUED;
        }

        if (mirrored)
        {
            return MIRRORED;
        }

        return MIRROR_PENDING;
    }

    /**
     * Should a face between this state's cube and {@code neighbourState}'s cube be drawn?
     * Differing states draw, equal states don't.
     */
    boolean emitsBoundaryFace(CubeLoadState neighbourState)
    {
        return this != neighbourState;
    }

    /**
     * The HUD legend line listing every enabled state with its color code + label, joined by
     * {@link #SEPARATOR}. Returns {@code null} when every state's {@code show*} flag is off —
     * callers treat that as "no line".
     */
    public static String legendLine()
    {
        StringBuilder legend = new StringBuilder("[MC3] cube overlay: ");
        boolean any = false;
        for (CubeLoadState state : values())
        {
            if (!state.shown())
            {
                continue;
            }

            if (any)
            {
                legend.append(SEPARATOR);
            }

            legend.append(legendFragment(state));
            any = true;
        }

        return any ? legend.toString() : null;
    }

    private static String legendFragment(CubeLoadState state)
    {
        return nearestColorCode(state.configuredFillColor()) + state.label + "§r";
    }

    /**
     * The Minecraft chat color code (16-entry canonical palette) whose RGB is
     * nearest {@code argb}'s by squared euclidean distance in RGB space. Alpha is ignored.
     */
    public static String nearestColorCode(int argb)
    {
        // Canonical Minecraft chat color order: §0 black, §1 dark_blue, §2 dark_green,
        // §3 dark_aqua, §4 dark_red, §5 dark_purple, §6 gold, §7 gray, §8 dark_gray,
        // §9 blue, §a green, §b aqua, §c red, §d light_purple, §e yellow, §f white.
        final String[] codes = {
                "§0", "§1", "§2", "§3", "§4", "§5", "§6", "§7",
                "§8", "§9", "§a", "§b", "§c", "§d", "§e", "§f"
        };
        // Reference RGB triples (0xRRGGBB) for the 16 chat codes. Index matches `codes`.
        final int[] rgb = {
                0x000000, // §0 black
                0x0000AA, // §1 dark_blue
                0x00AA00, // §2 dark_green
                0x00AAAA, // §3 dark_aqua
                0xAA0000, // §4 dark_red
                0xAA00AA, // §5 dark_purple
                0xFFAA00, // §6 gold
                0xAAAAAA, // §7 gray
                0x555555, // §8 dark_gray
                0x5555FF, // §9 blue
                0x55FF55, // §a green
                0x55FFFF, // §b aqua
                0xFF5555, // §c red
                0xFF55FF, // §d light_purple
                0xFFFF55, // §e yellow
                0xFFFFFF, // §f white
        };
        final int colour = argb & 0xFFFFFF;
        int best = 0;
        long bestDistance = Long.MAX_VALUE;
        for (int i = 0; i < rgb.length; i++)
        {
            long d = rgbDistance(colour, rgb[i]);
            if (d < bestDistance)
            {
                bestDistance = d;
                best = i;
            }
        }
        return codes[best];
    }

    private static long rgbDistance(int a, int b)
    {
        int dr = ((a >> 16) & 0xFF) - ((b >> 16) & 0xFF);
        int dg = ((a >> 8) & 0xFF) - ((b >> 8) & 0xFF);
        int db = (a & 0xFF) - (b & 0xFF);
        return (long) dr * dr + (long) dg * dg + (long) db * db;
    }
}
