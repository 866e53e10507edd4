package dev.mc3;

/**
 * Named bundles over the advanced config values. Each bundle writes exact
 * values; a config that matches no bundle is detected as CUSTOM.
 */
public final class Mc3Presets {

    private Mc3Presets() {}

    /**
     * The generation-speed dropdown: background workers, generation
     * concurrency and generation starts per tick move together.
     */
    public enum GenerationSpeed {
        GENTLE(8, 32, 24),
        NORMAL(0, 48, 48),
        FAST(0, 64, 64),
        CUSTOM(-1, -1, -1);

        public final int workers;
        public final int active;
        public final int starts;

        GenerationSpeed(int workers, int active, int starts) {
            this.workers = workers;
            this.active = active;
            this.starts = starts;
        }

        /** Writes the row's values; CUSTOM changes nothing. */
        public void apply(Mc3Config config) {
            if (this == CUSTOM) {
                return;
            }
            config.worldgenBackgroundWorkers = workers;
            config.generationConcurrency = active;
            config.generationStartsPerTick = starts;
        }

        public static GenerationSpeed detect(Mc3Config config) {
            for (GenerationSpeed speed : values()) {
                if (speed != CUSTOM
                        && config.worldgenBackgroundWorkers == speed.workers
                        && config.generationConcurrency == speed.active
                        && config.generationStartsPerTick == speed.starts) {
                    return speed;
                }
            }
            return CUSTOM;
        }
    }

    /**
     * The performance preset: a generation speed plus the far-terrain send
     * rate, cube update budget, far-terrain decoration and exact-sky flags.
     * Far-terrain distance is not part of any preset.
     */
    public enum Preset {
        PERFORMANCE(GenerationSpeed.GENTLE, 24, 2048, false, false),
        BALANCED(GenerationSpeed.NORMAL, 40, 4096, false, false),
        QUALITY(GenerationSpeed.FAST, 64, 4096, true, true),
        CUSTOM(GenerationSpeed.CUSTOM, -1, -1, false, false);

        public final GenerationSpeed generation;
        public final int farSendsPerTick;
        public final int cubeUpdatesPerTick;
        public final boolean farDecorate;
        public final boolean farExactSky;

        Preset(GenerationSpeed generation,
                int farSendsPerTick, int cubeUpdatesPerTick, boolean farDecorate, boolean farExactSky) {
            this.generation = generation;
            this.farSendsPerTick = farSendsPerTick;
            this.cubeUpdatesPerTick = cubeUpdatesPerTick;
            this.farDecorate = farDecorate;
            this.farExactSky = farExactSky;
        }

        public void apply(Mc3Config config) {
            if (this == CUSTOM) {
                return;
            }
            generation.apply(config);
            config.farLodSendsPerTick = farSendsPerTick;
            config.maxCubeUpdatesPerTick = cubeUpdatesPerTick;
            config.farLodDecorate = farDecorate;
            config.farLodExactSky = farExactSky;
        }

        public static Preset detect(Mc3Config config) {
            for (Preset preset : values()) {
                if (preset != CUSTOM
                        && GenerationSpeed.detect(config) == preset.generation
                        && config.farLodSendsPerTick == preset.farSendsPerTick
                        && config.maxCubeUpdatesPerTick == preset.cubeUpdatesPerTick
                        && config.farLodDecorate == preset.farDecorate
                        && config.farLodExactSky == preset.farExactSky) {
                    return preset;
                }
            }
            return CUSTOM;
        }
    }
}
