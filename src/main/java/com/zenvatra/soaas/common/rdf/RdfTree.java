package com.zenvatra.soaas.common.rdf;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Query results as values keyed by their path, the query name first, e.g. ["people", property IRI].
 * Each path keeps its distinct values in the order they were added.
 */
public class RdfTree {

    private final Map<List<String>, Set<Object>> values = new LinkedHashMap<>();

    public void add(List<String> path, Object value) {
        values.computeIfAbsent(List.copyOf(path), p -> new LinkedHashSet<>()).add(value);
    }

    /**
     * The values at exactly this path; empty when there are none.
     */
    public List<Object> getPath(String... path) {
        return new ArrayList<>(values.getOrDefault(List.of(path), Set.of()));
    }

    /**
     * The values bound directly under the query, as strings.
     */
    public List<String> getResultIris(String queryName) {
        return getPath(queryName).stream().map(String::valueOf).toList();
    }

    /**
     * The distinct query names, i.e. first path segments.
     */
    public Collection<String> getQueries() {
        Set<String> queries = new LinkedHashSet<>();
        values.keySet().stream().filter(path -> !path.isEmpty()).forEach(path -> queries.add(path.getFirst()));
        return queries;
    }
}
