/*
 * Shared helpers for generators that turn a mutation into SPARQL update queries. They copy dataset
 * arguments (WITH, USING, USING NAMED, plus a marker graph when sameAs expansion is switched off)
 * onto each DELETE/INSERT query, add BASE and PREFIX declarations, resolve schema properties to
 * predicate IRIs, and convert Java values to query-model values. The mutation mode is read once
 * from the options. It decides whether inserted and deleted triple chains are wrapped in a named
 * graph: either the caller's graph or one derived from the entity IRI with "/ng" appended.
 * EqualsOrInNode collects values for one variable and renders them as an equality or an IN test.
 */
package com.zenvatra.graphql.compiler;

import com.zenvatra.graphql.compiler.querymodel.AbstractQuery;
import com.zenvatra.graphql.compiler.querymodel.Base;
import com.zenvatra.graphql.compiler.querymodel.DeleteInsertQuery;
import com.zenvatra.graphql.compiler.querymodel.Equals;
import com.zenvatra.graphql.compiler.querymodel.In;
import com.zenvatra.graphql.compiler.querymodel.Inverse;
import com.zenvatra.graphql.compiler.querymodel.Iri;
import com.zenvatra.graphql.compiler.querymodel.Literal;
import com.zenvatra.graphql.compiler.querymodel.NamedGraphTriplePatternBlock;
import com.zenvatra.graphql.compiler.querymodel.Prefix;
import com.zenvatra.graphql.compiler.querymodel.SparqlNode;
import com.zenvatra.graphql.compiler.querymodel.SparqlUpdateQuery;
import com.zenvatra.graphql.compiler.querymodel.TriplePatternChain;
import com.zenvatra.graphql.compiler.querymodel.Value;
import com.zenvatra.graphql.compiler.querymodel.Var;
import com.zenvatra.models.Shape;
import com.zenvatra.models.SomlSchema;
import com.zenvatra.models.mutation.Mutation;
import com.zenvatra.models.query.Arguments;
import com.zenvatra.soaas.common.sparql.OperationBuilderOptions;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.eclipse.rdf4j.model.BNode;
import org.eclipse.rdf4j.model.IRI;

public abstract class BaseMutationSparqlGenerator {
  public static final String NG = "/ng";
  /**
   * Marker graph added to the USING graphs of each DELETE/INSERT query when the mutation
   * explicitly sets expandOverOwlSameAs to false.
   */
  private static final Iri DISABLE_SAME_AS =
      new Iri("http://www.zenvatra.com/disable-sameAs");

  protected final SomlSchema schema;
  protected final OperationBuilderOptions options;
  protected final OperationBuilderOptions.MutationMode mutationMode;
  protected final FilterFactory filterFactory;

  BaseMutationSparqlGenerator(final SomlSchema schema, final OperationBuilderOptions options,
      FilterFactory filterFactory) {
    this.schema = schema;
    this.options = options;
    this.mutationMode = options.getMutationMode();
    this.filterFactory = filterFactory;
  }

  protected void configureMutation(final SparqlUpdateQuery mutationQuery,
      final Mutation mutation) {
    Arguments arguments = mutation.getArguments();
    // Only an explicit false sets the flag; an absent argument or true leaves it false.
    boolean disableOwlSameAs = arguments.getExpandOverOwlSameAs()
        .filter(Boolean.FALSE::equals)
        .isPresent();

    // Only DELETE/INSERT queries receive dataset clauses; other query kinds in the update are left
    // as they are.
    for (AbstractQuery query : mutationQuery.getQueries()) {
      if (query instanceof DeleteInsertQuery deleteInsertQuery) {
        if (disableOwlSameAs) {
          deleteInsertQuery.addUsingGraph(DISABLE_SAME_AS);
        }
        arguments.getWith().ifPresent(with -> deleteInsertQuery.setWithGraph(new Iri(with)));
        arguments.getUsing().ifPresent(usingList ->
            usingList.forEach(using -> deleteInsertQuery.addUsingGraph(new Iri(using))));
        arguments.getUsingNamed().ifPresent(usingList ->
            usingList.forEach(using -> deleteInsertQuery.addUsingNamedGraph(new Iri(using))));
      }
    }
  }

  protected String toRelativeIri(final String id) {
    return schema.getPrefixes().toRelativeIri(id);
  }

  protected void addBase(final AbstractQuery query) {
    schema.getSpecialPrefixes().getBaseIri().map(Base::new).ifPresent(query::setBase);
  }

  /**
   * Each prefix the query uses is declared once, in sorted order; prefixes the schema does not
   * know are skipped rather than raising an error.
   */
  protected void addPrefixes(final AbstractQuery query) {
    query.getUsedPrefixes()
        .distinct()
        .sorted()
        .filter(schema.getPrefixes()::containsKey)
        .map(pref -> new Prefix(pref, schema.getPrefixes().get(pref)))
        .forEach(query.getPrefixes()::add);
  }

  /**
   * The GraphQL property name is turned into a short IRI, resolved on the shape, and the
   * property's RDF property becomes the predicate.
   */
  protected Value createPredicate(final String property, final Shape shape) {
    final String predicate = shape.getPropertyOrFail(schema.getPrefixes()
        .nameToShortIri(property))
        .getRdfProperty();
    return new Iri(predicate);
  }

  protected Value createInversePredicate(final String alias, final String property,
      final Shape shape) {
    final String predicate = shape.getPropertyOrFail(schema.getPrefixes()
        .nameToShortIri(property))
        .getRdfProperty();
    // The inverse is built from the alias as a short IRI together with the forward predicate of
    // the named property.
    return new Inverse(schema.getPrefixes().toShortIri(alias), predicate);
  }

  @SuppressWarnings("unchecked")
  protected void convertValue(final Object value, final Consumer<Value> valueConsumer) {
    // Collections are flattened recursively, so [a, [b, c]] reaches the consumer as three separate
    // values in order; RDF4J IRIs and blank nodes become Iri through toString, and anything else
    // becomes a Literal.
    if (value instanceof Collection) {
      for (final Object val : (Collection<Object>) value) {
        convertValue(val, valueConsumer);
      }
    } else {
      if (value instanceof IRI || value instanceof BNode) {
        valueConsumer.accept(new Iri(value.toString()));
      } else {
        valueConsumer.accept(new Literal(value));
      }
    }
  }

  /**
   * With no graph argument, the triples go to the entity graph if the mode allows it, otherwise to
   * the default graph. With a graph argument, they go to the custom graph if allowed, else the
   * entity graph, else the default graph. For example, an Iri id named ex:p1 with a null graph and
   * entity graphs allowed yields GRAPH ex:p1/ng.
   */
  protected void appendToInsertBlock(final Value id, final Object graph,
      final DeleteInsertQuery query, final TriplePatternChain insertChain) {

    // An empty chain adds nothing, so no empty block is written.
    if (insertChain.isEmpty()) {
      return;
    }

    SparqlNode block = insertChain;

    if (graph == null) {
      if (mutationMode.allowEntityGraph()) {
        block = createNamedGraph(createEntityGraph(id), insertChain);
      }
    } else {
      if (mutationMode.allowCustomGraph()) {
        block = createNamedGraph(graph, insertChain);
      } else if (mutationMode.allowEntityGraph()) {
        block = createNamedGraph(createEntityGraph(id), insertChain);
      }
    }

    query.getInsert().addNode(block);
  }

  protected void appendToDeleteBlock(final Value id,
      final DeleteInsertQuery query, final TriplePatternChain deleteChain) {
    if (deleteChain.isEmpty()) {
      return;
    }

    SparqlNode toAppend = deleteChain;
    // Only APPEND_ONLY restricts deletion to the entity graph; in every other mode the chain is
    // added unwrapped.
    if (mutationMode == OperationBuilderOptions.MutationMode.APPEND_ONLY) {
      toAppend = createNamedGraph(createEntityGraph(id), deleteChain);
    }
    query.getDelete().addNode(toAppend);
  }

  private NamedGraphTriplePatternBlock createNamedGraph(final Object graphName,
      final TriplePatternChain graphContents) {

    Value graph;
    // A String graph name becomes an Iri and a Value is used as is; any other type, including
    // null, throws IllegalArgumentException naming the value and its type.
    if (graphName instanceof String string) {
      graph = new Iri(string);
    } else if (graphName instanceof Value value) {
      graph = value;
    } else {
      throw new IllegalArgumentException(String.format("Unsupported graph argument type: %s as %s",
          graphName, graphName == null ? "NULL" : graphName.getClass().getSimpleName()));
    }

    NamedGraphTriplePatternBlock graphBlock = new NamedGraphTriplePatternBlock(graph);
    graphBlock.addNode(graphContents);
    return graphBlock;
  }

  private Value createEntityGraph(final Value id) {
    // Only Iri ids get a derived graph name; any other value, such as a variable, is itself used
    // as the graph name.
    return id instanceof Iri ? new Iri(id.getName() + NG) : id;
  }

  /**
   * With exactly one value the node renders as an equality. With zero or several values it renders
   * as an IN test, with the threshold passed through. streamNodes yields the subject followed by
   * every added value.
   */
  protected static class EqualsOrInNode implements SparqlNode {

    private final Var subject;
    private final int inThreshold;
    private final List<Value> values = new LinkedList<>();

    EqualsOrInNode(final Var subject, final int inThreshold) {
      this.subject = subject;
      this.inThreshold = inThreshold;
    }

    @Override
    public String toSparql() {
      if (values.size() == 1) {
        return new Equals(subject, values.getFirst()).toSparql();
      } else {
        return new In(subject, values, inThreshold).toSparql();
      }
    }

    @Override
    public Stream<SparqlNode> streamNodes() {
      return Stream.concat(Stream.of(subject), values.stream());
    }

    void add(Value value) {
      values.add(value);
    }
  }
}
