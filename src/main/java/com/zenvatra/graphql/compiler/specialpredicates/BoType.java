package com.zenvatra.graphql.compiler.specialpredicates;

import com.zenvatra.graphql.compiler.ConstraintGenerator;
import com.zenvatra.graphql.compiler.SpecialPredicate;
import com.zenvatra.graphql.compiler.querymodel.SparqlNode;
import com.zenvatra.graphql.compiler.querymodel.Var;
import com.zenvatra.models.Selectable;
import com.zenvatra.models.Selection;

import java.util.Optional;
import java.util.function.UnaryOperator;

/**
 * __typename: the parent's type check binds the GraphQL type name to ?subject_so_type, so the
 * field itself adds nothing.
 */
public class BoType implements SpecialPredicate {

    private static final String ALIAS = "so_type";

    /**
     * The alias is fixed, since the builder reads the type name back from ?subject_so_type.
     */
    public static String getAlias(Selectable selectable) {
        return ALIAS;
    }

    @Override
    public boolean useRaw() {
        return false;
    }

    @Override
    public Optional<SparqlNode> handle(Selection selection, Var subject, ConstraintGenerator constraintGenerator,
            UnaryOperator<SparqlNode> pre, UnaryOperator<SparqlNode> post) {
        return Optional.empty();
    }
}
