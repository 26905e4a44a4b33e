package com.zenvatra.models.mutation;

import com.zenvatra.models.Operation;
import com.zenvatra.models.Shape;
import com.zenvatra.models.query.Arguments;
import com.zenvatra.models.query.Query;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * A create, update or delete mutation: its changes, its arguments (dataset and sameAs switches)
 * and the query that reads the result back afterwards.
 */
public abstract class Mutation implements Operation {
    private List<Change> changes = new ArrayList<>();
    private Arguments arguments = new Arguments();
    private Query query;

    /**
     * Root and nested changes; generators start from the root ones.
     */
    public List<Change> getChanges() {
        return changes;
    }

    public void setChanges(List<Change> changes) {
        this.changes = changes;
    }

    public Arguments getArguments() {
        return arguments;
    }

    public void setArguments(Arguments arguments) {
        this.arguments = arguments;
    }

    /**
     * The read-back query compiled after the mutation steps.
     */
    public Query toQuery() {
        return query;
    }

    public void setQuery(Query query) {
        this.query = query;
    }

    @Override
    public Optional<Shape> getCountedType() {
        return Optional.empty();
    }
}
