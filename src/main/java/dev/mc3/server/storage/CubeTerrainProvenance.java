package dev.mc3.server.storage;

import java.util.Objects;

import org.jetbrains.annotations.Nullable;

/**
 * Where a cube's terrain comes from: untouched generator output, which can be regenerated, or terrain
 * that a player (or anything outside deterministic generation) changed.
 */
public record CubeTerrainProvenance(Kind kind) {
	private static final CubeTerrainProvenance GENERATED = new CubeTerrainProvenance(Kind.GENERATED);
	private static final CubeTerrainProvenance PLAYER_MUTATED = new CubeTerrainProvenance(Kind.PLAYER_MUTATED);

	public enum Kind {
		GENERATED("generated", true),
		PLAYER_MUTATED("player_mutated", false);

		private final String serializedName;
		private final boolean generatedOnly;

		Kind(final String serializedName, final boolean generatedOnly) {
			this.serializedName = serializedName;
			this.generatedOnly = generatedOnly;
		}

		public String serializedName() {
			return this.serializedName;
		}

		public boolean isGeneratedOnly() {
			return this.generatedOnly;
		}

		/** The kind written as {@code name}, or {@code null} when no kind has that name. */
		@Nullable
		static Kind bySerializedName(final String name) {
			for (final Kind kind : values()) {
				if (kind.serializedName.equals(name)) {
					return kind;
				}
			}
			return null;
		}
	}

	public CubeTerrainProvenance {
		Objects.requireNonNull(kind, "kind");
	}

	/** Provenance of a freshly generated cube. */
	public static CubeTerrainProvenance generated() {
		return GENERATED;
	}

	static CubeTerrainProvenance of(final Kind kind) {
		return kind == Kind.GENERATED ? GENERATED : PLAYER_MUTATED;
	}

	public boolean isGeneratedOnly() {
		return this.kind.isGeneratedOnly();
	}

	/** The provenance after a mutation outside deterministic generation. */
	public CubeTerrainProvenance playerMutated() {
		return PLAYER_MUTATED;
	}
}
