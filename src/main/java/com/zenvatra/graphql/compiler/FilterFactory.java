/*
 * Builds SPARQL filter nodes from GraphQL where-expressions for queries, and from filtered
 * selections for mutations. Each entry point gets a FilterBuilder, either freshly made or copied
 * from an existing builder. It wraps the subject and selection in a FilterBuilder.Context and lets
 * the expression accept the builder as its visitor. The result pairs the produced node with the
 * builder that made it. The schema is reached through the containment chain of the selectable or
 * shape rather than passed in.
 */
package com.zenvatra.graphql.compiler;

import com.zenvatra.graphql.compiler.querymodel.Iri;
import com.zenvatra.graphql.compiler.querymodel.SparqlNode;
import com.zenvatra.graphql.compiler.querymodel.SparqlNodeSequence;
import com.zenvatra.graphql.compiler.querymodel.TriplePattern;
import com.zenvatra.graphql.compiler.querymodel.Var;
import com.zenvatra.models.ActionFilter;
import com.zenvatra.models.Selectable;
import com.zenvatra.models.Shape;
import com.zenvatra.models.SomlSchema;
import com.zenvatra.models.query.ExpressionValue;
import com.zenvatra.models.query.FilteredSelection;
import com.zenvatra.soaas.common.sparql.OperationBuilderOptions;

import java.util.Optional;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;

public class FilterFactory {

    @NotNull
    public static FilterBuilder getFilterBuilder(final ConstraintGenerator constraintGenerator,
            final SomlSchema schema,
            final OperationBuilderOptions options, final FilterFactory filterFactory) {
        return new FilterBuilder(schema, constraintGenerator, options, filterFactory);
    }

    @NotNull
    public static FilterBuilder getFilterBuilder(final SomlSchema schema,
            final OperationBuilderOptions options,
            final FilterFactory filterFactory) {
        // Convenience overload that creates a new ConstraintGenerator for the same schema and
        // options.
        return getFilterBuilder(new ConstraintGenerator(schema, options), schema, options,
                filterFactory);
    }

    public Optional<FilterBuildResult> getFilter(final Var subject, final Selectable selectable,
            final ConstraintGenerator constraintGenerator,
            final OperationBuilderOptions options) {
        // The schema is reached by climbing two containedIn levels from the type that defines the
        // selectable.
        SomlSchema schema = selectable.getDefinedInType().getContainedIn().getContainedIn();
        FilterBuilder filterBuilder = getFilterBuilder(constraintGenerator, schema, options,
                this);
        return buildQueryFilter(subject, selectable, filterBuilder);
    }

    FilterBuildResult getMutationFilter(Var subject, final Shape shape,
            final FilteredSelection filter,
            String blankSuffix, final OperationBuilderOptions options) {
        SomlSchema schema = shape.getContainedIn().getContainedIn();
        FilterBuilder filterBuilder = getFilterBuilder(new ConstraintGenerator(schema, options),
                schema, options, this);
        return buildMutationFilter(shape, subject, filter, filterBuilder, blankSuffix);
    }

    public Optional<FilterBuildResult> getFilterFromExistingBuilder(Var subject,
            final Selectable selectable,
            final FilterBuilder filterBuilder) {
        // The filter is built on a new FilterBuilder made with the copy constructor, not on the
        // instance passed in.
        FilterBuilder newFilterBuilder = new FilterBuilder(filterBuilder);
        return buildQueryFilter(subject, selectable, newFilterBuilder);
    }

    /**
     * A null filter maps to an empty Optional. Otherwise the filter must have at least one
     * selection, because only the first is used as the context.
     */
    static Function<ActionFilter, Optional<SparqlNode>> filterGenerator(final Var subject,
            final FilterBuilder filterBuilder) {
        return filter -> {
            if (filter == null) {
                return Optional.empty();
            }
            FilterBuilder.Context context = new FilterBuilder.Context(
                    subject,
                    filter.getSelections().get(0));
            SparqlNode sparql = filter.getFilter().accept(filterBuilder, context);
            return Optional.of(sparql);
        };
    }

    private Optional<FilterBuildResult> buildQueryFilter(final Var subject,
            final Selectable selectable,
            final FilterBuilder filterBuilder) {
        final Optional<ExpressionValue<Object>> expression = selectable.getArguments()
                .getWhere();
        // A selectable without a where argument yields no filter at all.
        if (!expression.isPresent()) {
            return Optional.empty();
        }
        final ExpressionValue<? extends Object> exprValue = expression.get();
        FilterBuilder.Context context = new FilterBuilder.Context(subject, selectable);
        final SparqlNode filter = exprValue.accept(filterBuilder, context);

        return Optional.of(new FilterBuildResult(filter, filterBuilder));
    }

    private FilterBuildResult buildMutationFilter(final Shape shape,
            final Var subject, final FilteredSelection filteredSelection,
            final FilterBuilder filterBuilder,
            final String blankSuffix) {
        final ExpressionValue<?> expressionValue = filteredSelection.getExpression();
        Selectable selection = filteredSelection.getSelection();
        // A mutation filter cannot be built without a selection; the exception message includes
        // the expression.
        if (selection == null) {
            throw new IllegalArgumentException("Missing selection for mutation filter: "
                    + expressionValue);
        }
        FilterBuilder.Context context = new FilterBuilder.Context(subject, selection);

        final SparqlNode filter = expressionValue.accept(filterBuilder, context);
        // When visiting the expression flagged a blank node, a triple linking the subject to
        // "_:blank" plus the suffix is placed before the filter, using the shape's type property.
        // For suffix "2" the object is "_:blank2", so calls with different suffixes get distinct
        // labels.
        if (context.needsBlankNode()) {
            final SparqlNodeSequence sequence = new SparqlNodeSequence();
            // A subject whose name starts with the entity IRI variable's name is kept; any other
            // subject is replaced by ENTITY_IRI_VAR itself.
            Var subjectVar =
                    subject.getName().startsWith(EntityUpdateSparqlGenerator.ENTITY_IRI_VAR.getName())
                            ? subject :
                            EntityUpdateSparqlGenerator.ENTITY_IRI_VAR;

            sequence.add(new TriplePattern(subjectVar, new Iri(shape.getTypeProp()),
                    new Iri("_:blank" + blankSuffix)));
            sequence.add(filter);
            return new FilterBuildResult(sequence, filterBuilder);
        } else {
            return new FilterBuildResult(filter, filterBuilder);
        }
    }
}
