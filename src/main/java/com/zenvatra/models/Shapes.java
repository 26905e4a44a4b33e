package com.zenvatra.models;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;

/**
 * The schema's shapes by id, in insertion order.
 */
public class Shapes extends LinkedHashMap<String, Shape> {
    private final SomlSchema containedIn;

    Shapes(SomlSchema containedIn) {
        this.containedIn = containedIn;
    }

    /**
     * Puts the shape under its id and makes this its container.
     */
    public void add(Shape shape) {
        put(shape.getId(), shape);
        shape.setContainedIn(this);
    }

    public SomlSchema getContainedIn() {
        return containedIn;
    }

    public Optional<Shape> getIfPresent(String id) {
        return Optional.ofNullable(get(id));
    }

    /**
     * Ancestors of the shape, nearest first (breadth first over the inherited ids), without the
     * shape itself. Ids missing from the schema are skipped.
     */
    public List<Shape> getHierarchy(String id) {
        List<Shape> hierarchy = new ArrayList<>();
        Deque<String> queue = new ArrayDeque<>(getIfPresent(id).map(Shape::getInheritsAsList).orElse(List.of()));
        while (!queue.isEmpty()) {
            Shape parent = get(queue.poll());
            if (parent != null && !hierarchy.contains(parent)) {
                hierarchy.add(parent);
                queue.addAll(parent.getInheritsAsList());
            }
        }
        return hierarchy;
    }

    /**
     * A new mutable copy holding the same Shape instances, without system shapes (the plainest
     * reading of "user defined"; chosen here).
     */
    public Shapes getUserDefinedShapes() {
        Shapes userDefined = new Shapes(containedIn);
        forEach((id, shape) -> {
            if (!shape.isSystem()) {
                userDefined.put(id, shape);
            }
        });
        return userDefined;
    }
}
