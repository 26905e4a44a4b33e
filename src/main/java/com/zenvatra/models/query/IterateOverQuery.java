package com.zenvatra.models.query;

import java.util.List;

/**
 * A query run once over the given entity IRIs, bound to the variable named var.
 */
public class IterateOverQuery extends Query {
    private final String var;
    private final List<String> values;

    public IterateOverQuery(String var, List<String> values) {
        this.var = var;
        this.values = values;
    }

    public String getVar() {
        return var;
    }

    public List<String> getValues() {
        return values;
    }
}
