package com.zenvatra.graphql.compiler;

import com.zenvatra.graphql.compiler.querymodel.SparqlNode;
import com.zenvatra.graphql.compiler.querymodel.Var;
import com.zenvatra.graphql.compiler.specialpredicates.BoName;
import com.zenvatra.graphql.compiler.specialpredicates.BoType;
import com.zenvatra.models.Selection;

import java.util.Map;
import java.util.Optional;
import java.util.function.UnaryOperator;

/**
 * The registry of special fields: id is the subject itself, __typename is read from the type
 * check and name from the shape's designated name property.
 */
final class SpecialPredicates {

    /**
     * The subject is the id, so the field adds nothing.
     */
    private static final SpecialPredicate ID = () -> false;

    private static final Map<String, SpecialPredicate> PREDICATES = Map.of(
            "id", ID,
            "__typename", new BoType(),
            "name", new BoName());

    private SpecialPredicates() {
    }

    static Optional<SpecialPredicate> get(String fieldName) {
        return Optional.ofNullable(PREDICATES.get(fieldName));
    }

    static Optional<SparqlNode> handle(String fieldName, Selection selection, Var subject,
            ConstraintGenerator constraintGenerator, UnaryOperator<SparqlNode> pre, UnaryOperator<SparqlNode> post) {
        return get(fieldName).flatMap(predicate -> predicate.handle(selection, subject, constraintGenerator, pre, post));
    }

    /**
     * No special field has a variable of its own, so callers use the selection's default one.
     */
    static Optional<Var> getVar(String fieldName, Selection selection, Var subject) {
        return Optional.empty();
    }
}
