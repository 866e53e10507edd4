package dev.mc3.worldgen;

/**
 * A decoration's write-back met a newer concurrent write to the same blocks; the decoration is
 * retried from a fresh snapshot.
 */
public class LayerMergeConflictException extends RuntimeException {
    public LayerMergeConflictException(final String message) {
        super(message);
    }
}
