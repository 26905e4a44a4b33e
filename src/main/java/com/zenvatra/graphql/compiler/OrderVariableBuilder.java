package com.zenvatra.graphql.compiler;

import com.zenvatra.graphql.compiler.querymodel.PatternNode;
import com.zenvatra.graphql.compiler.querymodel.SparqlFragment;
import com.zenvatra.graphql.compiler.querymodel.TriplePattern;
import com.zenvatra.graphql.compiler.querymodel.Var;
import com.zenvatra.models.Selectable;

/**
 * Builds the pattern binding the value a selection is ordered by.
 */
final class OrderVariableBuilder {

    private OrderVariableBuilder() {
    }

    /**
     * The order variable is a child of the subject of its own, named after the response name with
     * an "_order" suffix, so it never clashes with the selected value.
     */
    static PatternNode build(Var subject, Selectable orderSelection) {
        Var orderVar = new Var(subject, orderSelection.getResponseName() + "_order");
        return SparqlFragment.convertIfNeeded(new TriplePattern(subject,
                SparqlBuilderUtil.getPropertyPredicate(orderSelection.getProperty().orElseThrow(), orderSelection.getArguments()),
                orderVar));
    }
}
