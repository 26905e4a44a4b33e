package com.zenvatra.models;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The constraints of a selectable. Type constraints restrict which types its value may have;
 * fragment constraints restrict for which owner types the field is visible.
 */
public class Constraints {
    private final Set<Constraint> typeConstraints;
    private final Set<Constraint> fragmentConstraints;

    /**
     * Either set may be null, meaning none.
     */
    public Constraints(Set<Constraint> typeConstraints, Set<Constraint> fragmentConstraints) {
        this.typeConstraints = typeConstraints == null ? Set.of() : typeConstraints;
        this.fragmentConstraints = fragmentConstraints == null ? Set.of() : fragmentConstraints;
    }

    /**
     * Filter-less constraints in input order.
     */
    public static Set<Constraint> fromShapeIds(String... shapeIds) {
        return fromShapeIds(Arrays.asList(shapeIds));
    }

    /**
     * Filter-less constraints in input order.
     */
    public static Set<Constraint> fromShapeIds(Collection<String> shapeIds) {
        return shapeIds.stream()
                .map(Constraint::new)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * True when every constraint names the defined-in type itself, so the constraints narrow
     * only by their filters and not by type.
     */
    public static boolean constrainOnlyByFilters(Set<Constraint> constraints, Shape definedInType) {
        return constraints.stream().allMatch(Constraint.byShapeId(definedInType.getId()));
    }

    public boolean hasTypeConstraints() {
        return !typeConstraints.isEmpty();
    }

    public Set<Constraint> getTypeConstraints() {
        return typeConstraints;
    }

    public boolean hasFragmentConstraints() {
        return !fragmentConstraints.isEmpty();
    }

    public Set<Constraint> getFragmentConstraints() {
        return fragmentConstraints;
    }
}
