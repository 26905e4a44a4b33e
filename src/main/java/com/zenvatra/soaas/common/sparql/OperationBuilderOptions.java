package com.zenvatra.soaas.common.sparql;

/**
 * Options for compiling operations. Immutable: start from DEFAULT and change values with the
 * with... methods, each of which returns a changed copy.
 */
public final class OperationBuilderOptions {

    /**
     * Read-write mode, large IN threshold, multi-branch type merge from 2 branches, single type
     * optimization on, the other options off. The IN threshold of 1000 is our choice.
     */
    public static final OperationBuilderOptions DEFAULT =
            new OperationBuilderOptions(MutationMode.READ_WRITE, 1000, 2, true, false, false);

    private final MutationMode mutationMode;
    private final int inThreshold;
    private final int soTypeOptimizationThreshold;
    private final boolean singleSoTypeOptimizationEnabled;
    private final boolean disableSinglePropertiesOptimization;
    private final boolean forceLateralQueries;

    private OperationBuilderOptions(MutationMode mutationMode, int inThreshold, int soTypeOptimizationThreshold,
            boolean singleSoTypeOptimizationEnabled, boolean disableSinglePropertiesOptimization,
            boolean forceLateralQueries) {
        this.mutationMode = mutationMode;
        this.inThreshold = inThreshold;
        this.soTypeOptimizationThreshold = soTypeOptimizationThreshold;
        this.singleSoTypeOptimizationEnabled = singleSoTypeOptimizationEnabled;
        this.disableSinglePropertiesOptimization = disableSinglePropertiesOptimization;
        this.forceLateralQueries = forceLateralQueries;
    }

    public OperationBuilderOptions withMutationMode(MutationMode mutationMode) {
        return new OperationBuilderOptions(mutationMode, inThreshold, soTypeOptimizationThreshold,
                singleSoTypeOptimizationEnabled, disableSinglePropertiesOptimization, forceLateralQueries);
    }

    public OperationBuilderOptions withInThreshold(int inThreshold) {
        return new OperationBuilderOptions(mutationMode, inThreshold, soTypeOptimizationThreshold,
                singleSoTypeOptimizationEnabled, disableSinglePropertiesOptimization, forceLateralQueries);
    }

    public OperationBuilderOptions withSoTypeOptimizationThreshold(int soTypeOptimizationThreshold) {
        return new OperationBuilderOptions(mutationMode, inThreshold, soTypeOptimizationThreshold,
                singleSoTypeOptimizationEnabled, disableSinglePropertiesOptimization, forceLateralQueries);
    }

    public OperationBuilderOptions withSingleSoTypeOptimizationEnabled(boolean singleSoTypeOptimizationEnabled) {
        return new OperationBuilderOptions(mutationMode, inThreshold, soTypeOptimizationThreshold,
                singleSoTypeOptimizationEnabled, disableSinglePropertiesOptimization, forceLateralQueries);
    }

    public OperationBuilderOptions withDisableSinglePropertiesOptimization(boolean disableSinglePropertiesOptimization) {
        return new OperationBuilderOptions(mutationMode, inThreshold, soTypeOptimizationThreshold,
                singleSoTypeOptimizationEnabled, disableSinglePropertiesOptimization, forceLateralQueries);
    }

    public OperationBuilderOptions withForceLateralQueries(boolean forceLateralQueries) {
        return new OperationBuilderOptions(mutationMode, inThreshold, soTypeOptimizationThreshold,
                singleSoTypeOptimizationEnabled, disableSinglePropertiesOptimization, forceLateralQueries);
    }

    public MutationMode getMutationMode() {
        return mutationMode;
    }

    public int getInThreshold() {
        return inThreshold;
    }

    public int getSoTypeOptimizationThreshold() {
        return soTypeOptimizationThreshold;
    }

    public boolean isSingleSoTypeOptimizationEnabled() {
        return singleSoTypeOptimizationEnabled;
    }

    public boolean isDisableSinglePropertiesOptimization() {
        return disableSinglePropertiesOptimization;
    }

    public boolean isForceLateralQueries() {
        return forceLateralQueries;
    }

    /**
     * Where mutations may write. The entity graph is "<id/ng>"; a custom graph is the one given in
     * the mutation's graph argument.
     */
    public enum MutationMode {
        /** Every mutation is refused. */
        READ_ONLY(false, false, false),
        /** Plain writes outside entity graphs; a graph argument is honoured. Our name for it. */
        READ_WRITE(false, true, true),
        /** Inserts and deletes only in entity graphs; no custom graph, no id change. */
        APPEND_ONLY(true, false, false),
        /** Entity graphs unless a graph argument is given; deletes unwrapped. */
        CHANGES(true, true, true);

        private final boolean entityGraph;
        private final boolean customGraph;
        private final boolean idChange;

        MutationMode(boolean entityGraph, boolean customGraph, boolean idChange) {
            this.entityGraph = entityGraph;
            this.customGraph = customGraph;
            this.idChange = idChange;
        }

        public boolean allowEntityGraph() {
            return entityGraph;
        }

        public boolean allowCustomGraph() {
            return customGraph;
        }

        public boolean allowIdChange() {
            return idChange;
        }
    }
}
