package com.zenvatra.models.mutation;

/**
 * A placeholder id that refers to an entity created or matched elsewhere in the same mutation.
 * The plainest rule is chosen here: a reference id starts with {@code $}.
 */
public final class ReferenceId {
    public static final String PREFIX = "$";

    private ReferenceId() {
    }

    /**
     * True for a concrete id; false for a reference id and for null.
     */
    public static boolean isNotReferenceId(String id) {
        return id != null && !id.startsWith(PREFIX);
    }
}
