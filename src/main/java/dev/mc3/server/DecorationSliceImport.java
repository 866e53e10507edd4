package dev.mc3.server;

/**
 * Outcome of importing a generated decoration slice into a resident cube: whether the resident took
 * the slice at all, and whether its content changed.
 */
public record DecorationSliceImport(boolean accepted, boolean changed) {
    /** The resident refused the slice (it is not generated-only, or no resident exists). */
    public static final DecorationSliceImport REJECTED = new DecorationSliceImport(false, false);

    private static final DecorationSliceImport ACCEPTED_CHANGED = new DecorationSliceImport(true, true);
    private static final DecorationSliceImport ACCEPTED_UNCHANGED = new DecorationSliceImport(true, false);

    public static DecorationSliceImport accepted(final boolean changed) {
        return changed ? ACCEPTED_CHANGED : ACCEPTED_UNCHANGED;
    }
}
