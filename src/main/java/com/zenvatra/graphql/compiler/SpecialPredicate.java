package com.zenvatra.graphql.compiler;

import com.zenvatra.graphql.compiler.querymodel.SparqlNode;
import com.zenvatra.graphql.compiler.querymodel.Var;
import com.zenvatra.models.Selection;

import java.util.Optional;
import java.util.function.UnaryOperator;

/**
 * A field that is not read through its own RDF property.
 */
public interface SpecialPredicate {

    /**
     * Raw results are used as produced; the others get filters and optional wrapping.
     */
    boolean useRaw();

    /**
     * Applies pre to the patterns it builds and post to the assembled result. Empty, the default,
     * means nothing to add.
     */
    default Optional<SparqlNode> handle(Selection selection, Var subject, ConstraintGenerator constraintGenerator,
            UnaryOperator<SparqlNode> pre, UnaryOperator<SparqlNode> post) {
        return Optional.empty();
    }
}
