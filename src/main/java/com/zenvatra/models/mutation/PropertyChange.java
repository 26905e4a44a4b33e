package com.zenvatra.models.mutation;

import com.zenvatra.models.query.FilteredSelection;

/**
 * A change to one property. A value sets (or, with replace, replaces) the values; a where
 * without a value deletes the matching values; a patch without replace deletes the values equal
 * to the patch; anything else deletes all current values. Values may be Collections, rdf4j IRIs
 * or literal values.
 */
public class PropertyChange {
    private final String name;
    private final Object value;
    private Object patch;
    private boolean replace;
    private FilteredSelection whereSelection;

    /**
     * @param name  the field name; "id" changes the entity id
     * @param value the value, or null
     */
    public PropertyChange(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    public Object getPatch() {
        return patch;
    }

    public void setPatch(Object patch) {
        this.patch = patch;
    }

    public boolean isReplace() {
        return replace;
    }

    public void setReplace(boolean replace) {
        this.replace = replace;
    }

    public boolean hasWhere() {
        return whereSelection != null;
    }

    public FilteredSelection getWhereSelection() {
        return whereSelection;
    }

    public void setWhereSelection(FilteredSelection whereSelection) {
        this.whereSelection = whereSelection;
    }
}
