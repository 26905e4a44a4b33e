package com.zenvatra.graphql.compiler;

import com.zenvatra.graphql.compiler.querymodel.SparqlNode;

/**
 * A built filter together with the builder that produced it.
 */
public class FilterBuildResult {

    private final SparqlNode sparql;
    private final FilterBuilder builder;

    public FilterBuildResult(final SparqlNode sparql, final FilterBuilder builder) {
        this.sparql = sparql;
        this.builder = builder;
    }

    public SparqlNode getSparql() {
        return sparql;
    }
}
