/*
 * Builds the pattern for a name field: with one name predicate across the concrete subtypes it
 * emits a single triple, otherwise a union with one branch per named subtype, each holding that
 * subtype's type check followed by its triple. The pre hook wraps each triple; the post hook wraps
 * the final result once.
 */
package com.zenvatra.graphql.compiler.specialpredicates;

import com.zenvatra.graphql.compiler.ConstraintGenerator;
import com.zenvatra.graphql.compiler.SparqlBuilderUtil;
import com.zenvatra.graphql.compiler.SpecialPredicate;
import com.zenvatra.graphql.compiler.querymodel.SparqlFragment;
import com.zenvatra.graphql.compiler.querymodel.SparqlNode;
import com.zenvatra.graphql.compiler.querymodel.SparqlNodeSequence;
import com.zenvatra.graphql.compiler.querymodel.TriplePattern;
import com.zenvatra.graphql.compiler.querymodel.UnionCollection;
import com.zenvatra.graphql.compiler.querymodel.UnionNode;
import com.zenvatra.graphql.compiler.querymodel.Var;
import com.zenvatra.models.Constraints;
import com.zenvatra.models.PropertyShape;
import com.zenvatra.models.Selection;
import com.zenvatra.models.Shape;

import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.function.UnaryOperator;

/**
 * name: read from the shape's designated name property. When the concrete subtypes name different
 * properties, each subtype gets its own union branch with its type check. The branches bind no
 * so_type: the parent's type check already does, possibly to a type IRI a name would clash with.
 */
public class BoName implements SpecialPredicate {

    /**
     * Subtypes without a name property map to null, which counts as its own value: subtypes A with
     * ex:label and B with none give {ex:label, null}, so 2 and true; zero or one subtype gives
     * false.
     */
    public static boolean isThereConcreteSubtypesWithDifferentName(Shape shape) {
        return shape.getConcreteSubTypes().stream()
                .map(type -> getNameProperty(type).map(PropertyShape::getRdfProperty).orElse(null))
                .distinct()
                .count() > 1;
    }

    /**
     * Resolves the shape's designated name id to its property; a null id or unknown property gives
     * empty.
     */
    private static Optional<PropertyShape> getNameProperty(Shape shape) {
        return Optional.ofNullable(shape.getName()).flatMap(shape::getProperty);
    }

    @Override
    public boolean useRaw() {
        return false;
    }

    @Override
    public Optional<SparqlNode> handle(Selection selection, Var subject, ConstraintGenerator constraintGenerator,
            UnaryOperator<SparqlNode> pre, UnaryOperator<SparqlNode> post) {
        // The name joins subject and response name, so subject ?s and response name "label" give
        // ?s_label.
        Var object = new Var(subject, selection.getResponseName(), selection.isCollection());
        Shape shape = selection.getDefinedInType();
        // Empty when the selection has no property, so no pattern is produced.
        if (!isThereConcreteSubtypesWithDifferentName(shape)) {
            return selection.getProperty()
                    .map(property -> post.apply(pre.apply(createPattern(property, subject, object, selection))));
        }
        UnionCollection union = new UnionCollection();
        for (Shape type : shape.getConcreteSubTypes()) {
            // A subtype without a name property gets no branch.
            getNameProperty(type).ifPresent(property -> {
                // A fresh list per subtype keeps each branch's type check apart from the others.
                List<SparqlNode> nodes = new LinkedList<>();
                // Restricts the branch to rows of this subtype alone, and is added before the
                // triple.
                constraintGenerator.addBoTypeConstraint(Constraints.fromShapeIds(type.getId()), nodes,
                        ConstraintGenerator.SparqlBuildingContext.contextBuilder()
                                .subject(subject)
                                .boTypeAlias(BoType.getAlias(selection))
                                .exportSoType(false)
                                .build());
                // The pre hook is applied per branch, while post is applied only once to the whole
                // union below.
                nodes.add(pre.apply(createPattern(property, subject, object, selection)));
                // Wrapping the sequence makes the branch render as one braced group.
                union.addNode(new UnionNode(new SparqlNodeSequence(nodes)));
            });
        }
        return Optional.of(post.apply(union));
    }

    private static SparqlNode createPattern(PropertyShape property, Var subject, Var object, Selection selection) {
        // The predicate is taken from the property together with the selection's arguments.
        return SparqlFragment.convertIfNeeded(new TriplePattern(subject,
                SparqlBuilderUtil.getPropertyPredicate(property, selection.getArguments()), object));
    }
}
