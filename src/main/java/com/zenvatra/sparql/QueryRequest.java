package com.zenvatra.sparql;

import com.zenvatra.models.SomlSchema;

import java.util.List;
import java.util.Map;

/**
 * A SELECT to run. The bindings map each result variable to the RdfTree path its values go to.
 */
public class QueryRequest extends SparqlRequest {

    private final String name;
    private final String query;
    private final Map<String, List<String>> bindings;
    private final SomlSchema schema;

    public QueryRequest(String name, String query, Map<String, List<String>> bindings, SomlSchema schema) {
        this.name = name;
        this.query = query;
        this.bindings = bindings;
        this.schema = schema;
    }

    /**
     * A label for logs.
     */
    public String getName() {
        return name;
    }

    public String getQuery() {
        return query;
    }

    public Map<String, List<String>> getBindings() {
        return bindings;
    }

    public SomlSchema getSchema() {
        return schema;
    }
}
