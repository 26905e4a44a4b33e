/*
 * Compiles where expressions into SPARQL nodes by visiting them with a Context that holds the
 * current subject variable. A Node adds a triple from the subject to a new filter variable, then
 * visits its value expression with that variable as the subject and its property as the context
 * property. A constant becomes an IRI under an object property and a literal otherwise.
 * needsBlankNode starts true and is cleared once a Node binds the subject. NOT and EXISTS visit a
 * fresh copy of the context, so patterns inside them never clear the outer flag.
 */
package com.zenvatra.graphql.compiler;

import com.zenvatra.graphql.compiler.querymodel.Equals;
import com.zenvatra.graphql.compiler.querymodel.Exists;
import com.zenvatra.graphql.compiler.querymodel.Filter;
import com.zenvatra.graphql.compiler.querymodel.FilterVar;
import com.zenvatra.graphql.compiler.querymodel.In;
import com.zenvatra.graphql.compiler.querymodel.Iri;
import com.zenvatra.graphql.compiler.querymodel.Literal;
import com.zenvatra.graphql.compiler.querymodel.SparqlFragment;
import com.zenvatra.graphql.compiler.querymodel.SparqlNode;
import com.zenvatra.graphql.compiler.querymodel.SparqlNodeSequence;
import com.zenvatra.graphql.compiler.querymodel.TriplePattern;
import com.zenvatra.graphql.compiler.querymodel.Value;
import com.zenvatra.graphql.compiler.querymodel.Var;
import com.zenvatra.models.PropertyShape;
import com.zenvatra.models.Selectable;
import com.zenvatra.models.SomlSchema;
import com.zenvatra.models.query.AbstractExpressionVisitor;
import com.zenvatra.models.query.Constant;
import com.zenvatra.models.query.Expression;
import com.zenvatra.models.query.ExpressionTerm;
import com.zenvatra.models.query.ExpressionVisitorContext;
import com.zenvatra.models.query.ExpressionsFactory;
import com.zenvatra.models.query.Node;
import com.zenvatra.models.query.SelectDistinct;
import com.zenvatra.soaas.common.sparql.OperationBuilderOptions;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Turns a where expression into graph patterns on the context subject. A node matches the
 * property's value with a filter variable and applies its value expression to it. EQUAL gives an
 * equality or an IN, AND joins its terms, and NOT and EXISTS give FILTER NOT EXISTS and
 * FILTER EXISTS.
 */
public class FilterBuilder extends AbstractExpressionVisitor<SparqlNode, FilterBuilder.Context> {

    private final SomlSchema schema;
    private final OperationBuilderOptions options;
    /**
     * Shared with copies, so two filters of one query never get the same variable.
     */
    private final AtomicInteger varIndex;

    /**
     * The variable counter starts at zero for this builder and every copy made from it.
     */
    public FilterBuilder(SomlSchema schema, ConstraintGenerator constraintGenerator, OperationBuilderOptions options,
            FilterFactory filterFactory) {
        this.schema = schema;
        this.options = options;
        this.varIndex = new AtomicInteger();
    }

    /**
     * A copy keeps the same counter object, so numbering carries on across both builders.
     */
    public FilterBuilder(FilterBuilder other) {
        this.schema = other.schema;
        this.options = other.options;
        this.varIndex = other.varIndex;
    }

    @Override
    public SparqlNode visit(Node target, Context context) {
        PropertyShape property = target.getPropertyShape();
        // getAndIncrement numbers the nodes in visit order: the first node's variable gets 0, the
        // next 1, and so on.
        Var value = new FilterVar(context.subject, schema.getPrefixes().toName(property.getName()), varIndex.getAndIncrement());
        // The triple below binds the subject, so the filter no longer needs a blank node to stand
        // on.
        context.needsBlankNode = false;
        SparqlNodeSequence sequence = new SparqlNodeSequence();
        sequence.add(SparqlFragment.convertIfNeeded(new TriplePattern(context.subject,
                SparqlBuilderUtil.getPropertyPredicate(property, null), value)));
        // The value expression is applied to the new variable, and the property is passed in so
        // toValue can pick IRI or literal.
        sequence.add(target.getValue().accept(this, new Context(value, context.selection, property)));
        return sequence;
    }

    @Override
    protected SparqlNode visitExpression(Expression target, Context context) {
        List<ExpressionTerm> terms = target.getTerms();
        return switch (target.getOperator()) {
            case ExpressionsFactory.EQUAL -> {
                // Every EQUAL term must be a Constant; any other term throws ClassCastException
                // here.
                List<Value> values = terms.stream().map(term -> toValue((Constant) term, context)).toList();
                // For example, ["Ann"] gives an equality on the subject, while ["Ann", "Bo"] gives
                // an IN that also gets the configured threshold.
                yield new Filter(values.size() == 1 ? new Equals(context.subject, values.getFirst())
                        : new In(context.subject, values, options.getInThreshold()));
            }
            case ExpressionsFactory.AND -> {
                SparqlNodeSequence sequence = new SparqlNodeSequence();
                // AND terms share the one context, so a node in any of them clears the flag for
                // the whole conjunction.
                terms.forEach(term -> sequence.add(term.accept(this, context)));
                yield sequence;
            }
            case ExpressionsFactory.NOT -> {
                // NOT over EXISTS is one FILTER NOT EXISTS.
                ExpressionTerm term = terms.getFirst();
                // Only the first term counts. Any other NOT term is wrapped in NOT EXISTS as it
                // stands.
                if (term instanceof Expression inner && ExpressionsFactory.EXISTS.equals(inner.getOperator())) {
                    term = inner.getTerms().getFirst();
                }
                // A copy is used so the patterns inside NOT EXISTS don't mark the outer subject as
                // bound.
                yield new Filter(Exists.notExists(term.accept(this, context.copy())));
            }
            // As with NOT, only the first term is used, and it is visited with a copy of the
            // context.
            case ExpressionsFactory.EXISTS -> new Filter(Exists.exists(terms.getFirst().accept(this, context.copy())));
            default -> throw new IllegalArgumentException("Unsupported filter operator: " + target.getOperator());
        };
    }

    /**
     * A bare constant means equality; a distinct selection filters by its inner expression.
     */
    @Override
    protected SparqlNode visitExpressionTerm(ExpressionTerm target, Context context) {
        // A distinct selection adds no pattern of its own; its inner expression is compiled in the
        // same context.
        if (target instanceof SelectDistinct selectDistinct) {
            return selectDistinct.getExpression().accept(this, context);
        }
        return new Filter(new Equals(context.subject, toValue((Constant) target, context)));
    }

    /**
     * Values of object properties are entity ids, anything else is a literal.
     */
    private Value toValue(Constant constant, Context context) {
        // The property is null in a context built with the public constructor, so a constant at
        // that level is always a literal.
        if (context.property != null && context.property.isObjectType()) {
            // Values of any type are turned into a string and then shortened against the schema
            // prefixes.
            return new Iri(schema.getPrefixes().toRelativeIri(String.valueOf(constant.getValue())));
        }
        return new Literal(constant.getValue());
    }

    public static class Context implements ExpressionVisitorContext {
        private final Var subject;
        private final Selectable selection;
        private final PropertyShape property;
        /**
         * This starts true and only a Node visit clears it.
         */
        private boolean needsBlankNode = true;

        public Context(Var subject, Selectable selection) {
            this(subject, selection, null);
        }

        private Context(Var subject, Selectable selection, PropertyShape property) {
            this.subject = subject;
            this.selection = selection;
            this.property = property;
        }

        /**
         * True when the built filter binds nothing to the subject, e.g. a lone FILTER NOT EXISTS.
         */
        public boolean needsBlankNode() {
            return needsBlankNode;
        }

        /**
         * A copy's flag starts true again, whatever the original's flag is.
         */
        private Context copy() {
            return new Context(subject, selection, property);
        }
    }
}
