package com.zenvatra.graphql.compiler;

import com.zenvatra.graphql.compiler.querymodel.PatternNode;
import com.zenvatra.graphql.compiler.querymodel.SparqlFragment;
import com.zenvatra.graphql.compiler.querymodel.TriplePattern;
import com.zenvatra.graphql.compiler.querymodel.Var;
import com.zenvatra.models.Selectable;
import com.zenvatra.models.Selection;
import com.zenvatra.soaas.common.sparql.OperationBuilderOptions;

import java.util.function.Supplier;

/**
 * Builds the pattern that links a subject to a selection's value through the selection's
 * property: a triple, or a SPARQL fragment when the property is a template.
 */
class PatternBuilder {

    PatternBuilder(Supplier<FilterBuilder> filterBuilder, ConstraintGenerator constraintGenerator,
            OperationBuilderOptions options, FilterFactory filterFactory) {
    }

    /**
     * The value variable is named after the response name under the subject, as the sub-query
     * subjects are.
     */
    PatternNode createTriplePattern(Selectable selection, Var subject) {
        Var object = SpecialPredicates.getVar(selection.getName(), (Selection) selection, subject)
                .orElseGet(() -> new Var(subject, selection.getResponseName(), selection.isCollection()));
        return createPatternNode(subject, selection, object, false);
    }

    PatternNode createPatternNode(Var subject, Selectable selection, Var object, boolean restrictive) {
        return SparqlFragment.convertIfNeeded(new TriplePattern(subject,
                SparqlBuilderUtil.getPropertyPredicate(selection.getProperty().orElseThrow(), selection.getArguments()),
                object, restrictive));
    }
}
