package com.zenvatra.models;

import java.util.LinkedHashMap;

/**
 * The properties a shape declares itself, by property id.
 */
public class PropertyShapes extends LinkedHashMap<String, PropertyShape> {
    private final Shape containedIn;

    PropertyShapes(Shape containedIn) {
        this.containedIn = containedIn;
    }

    public Shape getContainedIn() {
        return containedIn;
    }
}
