/*
 * Static helpers for building SPARQL from schema models. They pick the predicate for a property
 * shape: an inverse, a template-derived IRI or the plain RDF property. They also fill SPARQL
 * templates after converting RDF4J IRIs in the arguments to query-model Iris. Finally they spread
 * many pattern nodes across UNION branches of a fixed size.
 */
package com.zenvatra.graphql.compiler;

import com.zenvatra.graphql.compiler.querymodel.Inverse;
import com.zenvatra.graphql.compiler.querymodel.Iri;
import com.zenvatra.graphql.compiler.querymodel.SparqlNode;
import com.zenvatra.graphql.compiler.querymodel.SparqlNodeSequence;
import com.zenvatra.graphql.compiler.querymodel.TriplePatternBlock;
import com.zenvatra.graphql.compiler.querymodel.UnionCollection;
import com.zenvatra.graphql.compiler.querymodel.UnionNode;
import com.zenvatra.graphql.compiler.querymodel.Value;
import com.zenvatra.models.PropertyShape;
import com.zenvatra.models.Shape;
import com.zenvatra.models.templates.Template;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.eclipse.rdf4j.model.IRI;

public class SparqlBuilderUtil {

  private SparqlBuilderUtil() {
  }

  public static Value getPropertyPredicate(final PropertyShape property,
      final Object templateArgs) {
    final Shape containedIn = property.getContainedIn().getContainedIn();
    final String predicate = property.getName();
    // The property is looked up again by name on its owning shape. An inverse alias there wins
    // over both a template and the plain RDF property.
    final Optional<String> inverseAlias = containedIn.getProperty(predicate)
        .flatMap(PropertyShape::getInverseAliasProperty);
    if (inverseAlias.isPresent()) {
      return new Inverse(predicate, inverseAlias.get());
    } else {
      // A SPARQL template, when present, is filled with templateArgs; otherwise the property's RDF
      // property IRI is used.
      return Optional.of(property)
          .map(PropertyShape::getSparqlTemplate)
          .map(template -> new Iri(applyTemplateArguments(template, templateArgs)))
          .orElseGet(() -> new Iri(property.getRdfProperty()));
    }
  }

  public static String applyTemplateArguments(final Template template, final Object args) {
    return template.apply(convertValuesToSparqlModel(args));
  }

  @SuppressWarnings("unchecked")
  private static Object convertValuesToSparqlModel(final Object args) {
    // Maps are changed in place, with each value replaced by its converted form, so the caller's
    // map must be modifiable. Collections become new lists, RDF4J IRIs become Iri, and other
    // values pass through unchanged.
    if (args instanceof Map) {
      ((Map<String, Object>) args).replaceAll((key, value) -> convertValuesToSparqlModel(value));
      return args;
    } else if (args instanceof Collection) {
      return ((Collection<Object>) args)
          .stream()
          .map(SparqlBuilderUtil::convertValuesToSparqlModel)
          .collect(Collectors.toList());
    } else if (args instanceof IRI) {
      return new Iri(args.toString());
    }
    return args;
  }

  /**
   * unionBlockSize must be positive. With 5 nodes and size 2 the block gets one union of {n1,n2},
   * {n3,n4}, {n5}; with 1 node and size 2 the node is added directly. With exactly 2 nodes the
   * result is a union with a single branch.
   */
  public static void addNodesToQuery(final List<SparqlNode> nodes,
      final TriplePatternBlock block,
      final int unionBlockSize) {
    if (nodes.size() < unionBlockSize) {
      // Fewer nodes than one union block holds: add them directly to the block
      block.addAll(nodes);
    } else {
      // Group the nodes into union branches of at most `unionBlockSize` nodes each
      int idx = 0;
      UnionCollection union = new UnionCollection();
      SparqlNodeSequence curr = new SparqlNodeSequence();
      while (idx < nodes.size()) {
        curr.add(nodes.get(idx++));
        if (idx % unionBlockSize == 0) {
          union.addNode(new UnionNode(curr));
          curr = new SparqlNodeSequence();
        }
      }
      // A trailing partial group is kept as the last branch, so no node is dropped.
      if (!curr.isEmpty()) {
        union.addNode(new UnionNode(curr));
      }
      block.addNode(union);
    }
  }

}
