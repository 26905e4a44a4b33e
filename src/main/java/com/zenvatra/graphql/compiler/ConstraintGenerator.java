/*
 * Turns sets of shape constraints into SPARQL query-model nodes that restrict a subject to the
 * allowed types. It also builds OPTIONAL blocks that bind a "_hide" flag when the subject falls
 * outside a selection's type or filter constraints. Abstract and union shapes are expanded to
 * their concrete subtypes; each concrete type becomes either a filter on a pre-fetched type
 * variable or type-property triple patterns plus its ancestors' checks, wrapped in a SERVICE block
 * when the shape lives at another endpoint. Alternatives are collected into unions and then
 * rewritten: type checks on the same predicate are merged per service into one triple with an IN
 * filter, and a triple with an equality filter becomes a triple with a constant object. A
 * SparqlBuildingContext built per call carries the subject, variable naming, service and
 * optimization switches, while two per-generator caches hold type IRIs and concrete subtypes by
 * shape id.
 */
package com.zenvatra.graphql.compiler;

import com.zenvatra.graphql.compiler.querymodel.Bind;
import com.zenvatra.graphql.compiler.querymodel.Bound;
import com.zenvatra.graphql.compiler.querymodel.Empty;
import com.zenvatra.graphql.compiler.querymodel.Equals;
import com.zenvatra.graphql.compiler.querymodel.FederatedBlock;
import com.zenvatra.graphql.compiler.querymodel.Filter;
import com.zenvatra.graphql.compiler.querymodel.FilterVar;
import com.zenvatra.graphql.compiler.querymodel.In;
import com.zenvatra.graphql.compiler.querymodel.Iri;
import com.zenvatra.graphql.compiler.querymodel.Literal;
import com.zenvatra.graphql.compiler.querymodel.Optional;
import com.zenvatra.graphql.compiler.querymodel.SparqlFragment;
import com.zenvatra.graphql.compiler.querymodel.SparqlNode;
import com.zenvatra.graphql.compiler.querymodel.SparqlNodeSequence;
import com.zenvatra.graphql.compiler.querymodel.TempVar;
import com.zenvatra.graphql.compiler.querymodel.TriplePattern;
import com.zenvatra.graphql.compiler.querymodel.TriplePatternBlock;
import com.zenvatra.graphql.compiler.querymodel.Union;
import com.zenvatra.graphql.compiler.querymodel.Value;
import com.zenvatra.graphql.compiler.querymodel.Var;
import com.zenvatra.models.ActionFilter;
import com.zenvatra.models.Constraint;
import com.zenvatra.models.Constraints;
import com.zenvatra.models.PropertyShape;
import com.zenvatra.models.Selectable;
import com.zenvatra.models.Shape;
import com.zenvatra.models.SomlSchema;
import com.zenvatra.models.query.ExpressionTerm;
import com.zenvatra.models.query.ExpressionValue;
import com.zenvatra.models.query.ExpressionsFactory;
import com.zenvatra.models.query.Node;
import com.zenvatra.soaas.common.sparql.OperationBuilderOptions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConstraintGenerator {

  /**
   * Prefix of the flag variable that the exclusion blocks bind to "true"; the name passed is this
   * prefix plus the object string, e.g. "_hidename" for a selection called name and the bare
   * prefix for id.
   */
  public static final String HIDE = "_hide";
  private static final Logger LOGGER = LoggerFactory.getLogger(ConstraintGenerator.class);

  /**
   * Removes constraints whose shape id is exactly "Literal" before any shape lookup happens.
   */
  private static final Predicate<Constraint> NOT_LITERAL = constr -> !"Literal".equals(constr.getShapeId());
  /**
   * Index given to every FilterVar created in this class.
   */
  private static final int DEFAULT_FILTER_VAR_IDX = 0;
  /**
   * Map key for type checks that sit outside any FederatedBlock; wrapInFederatedBlockIfNeeded
   * leaves nodes under this key unwrapped.
   */
  public static final String NO_SERVICE = "%no_service%";

  private final SomlSchema schema;
  private final OperationBuilderOptions options;
  /**
   * Cache from shape id to that shape's type IRIs, filled once per id by getTypes and never
   * cleared while the generator lives.
   */
  private final Map<String, List<Iri>> typeMap;
  /**
   * Cache from shape id to its concrete subtypes without synthetic, system or ignored shapes; an
   * unknown id caches an empty list.
   */
  private final Map<String, List<Shape>> subTypes;

  public ConstraintGenerator(SomlSchema schema, OperationBuilderOptions options) {
    this.schema = schema;
    this.options = options;
    this.typeMap = new HashMap<>();
    this.subTypes = new HashMap<>();
  }

  /**
   * Appends to constraints the nodes that restrict context.subject to one of boTypes. "Literal"
   * constraints, unknown shapes and ignored concrete types are dropped first, and nothing is added
   * if none remain. The type variable is a TempVar on the subject named by boTypeAlias and passed
   * through varProcessor; one remaining type goes through handleShape, several through
   * oneOfMultipleTypes.
   */
  public void addBoTypeConstraint(Set<Constraint> boTypes, List<SparqlNode> constraints, SparqlBuildingContext context) {
    Set<Constraint> filteredTypes = filter(boTypes);
    if (filteredTypes.isEmpty()) {
      return;
    }

    Var typeVar = context.varProcessor.apply(new TempVar(context.subject, context.boTypeAlias));
    if (filteredTypes.size() > 1) {
      oneOfMultipleTypes(constraints::add, typeVar, filteredTypes, context);
    } else {
      Constraint type = filteredTypes.iterator().next();
      handleShape(constraints::add, typeVar, type, context);
    }
  }

  /**
   * Pairs each constraint with the concrete shapes it stands for: a concrete shape with itself, an
   * abstract or union shape with its cached concrete subtypes minus any that are constraints of
   * their own, so such a subtype is handled under its own constraint. Pairs whose constraints
   * carry equal filter expressions are then merged. Example: abstract A with subtypes B and C,
   * plus C itself, both with filter f: A yields [B], C yields [C], and the two merge into ([B, C],
   * A's constraint).
   */
  private Set<Pair<List<Shape>, Constraint>> expand(Collection<Constraint> filteredTypes) {
    Set<String> allShapes = filteredTypes.stream().map(Constraint::getShapeId).collect(Collectors.toSet());

    Set<Pair<List<Shape>, Constraint>> expanded = filteredTypes.stream().map(constraint -> {
          Shape shape = schema.getObjects().get(constraint.getShapeId());
          if (shape.isAbstract() || shape.isUnion()) {
            return Pair.of(getConcreteSubTypes(shape.getId()).stream()
                    .filter(subShape -> !allShapes.contains(subShape.getId())).toList(),
                constraint);
          } else {
            return Pair.of(Collections.singletonList(shape), constraint);
          }
        }).collect(Collectors.toCollection(LinkedHashSet::new)
    );

    // Constraints without a filter are never merged; grouping relies on ExpressionValue equality,
    // and the groups are visited in the hash map's iteration order, not the input order.
    Map<ExpressionValue<?>, List<Pair<List<Shape>, Constraint>>> groupByFilter = expanded.stream()
        .filter(pair -> pair.getValue().getFilter() != null)
        .collect(Collectors.groupingBy(pair -> pair.getValue().getFilter().getFilter()));

    for (List<Pair<List<Shape>, Constraint>> commonFilter : groupByFilter.values()) {
      if (commonFilter.size() <= 1) {
        continue;
      }
      // The reduce concatenates the shape lists left to right without duplicates and keeps the
      // first constraint, so its filter stands for the whole group; the group's original pairs are
      // removed and the merged pair is appended at the end of the ordered set.
      commonFilter.stream().reduce((left, right) ->
          Pair.of(Stream.concat(left.getLeft().stream(), right.getLeft().stream()).distinct().toList(), left.getRight()))
          .ifPresent(pair -> {
            commonFilter.forEach(expanded::remove);
            expanded.add(pair);
          });
    }

    return expanded;
  }

  /**
   * Uses an empty object suffix for a selection named "id", so its flag is the bare HIDE name; any
   * other selection uses its own name.
   */
  public SparqlNode generateExcludeSelection(Selectable selection, Var subject, FilterBuilder filterBuilder) {
    return generateExcludeSelection(selection, subject,
                                    selection.getName().equals("id") ? "" : selection.getName(),
                                    filterBuilder);
  }

  /**
   * Returns only the filter-based block when Constraints.constrainOnlyByFilters says the fragment
   * constraints restrict by filters alone. Otherwise the type-based block comes first and the
   * filter-based one second in one sequence. Either block may be Empty.INSTANCE.
   */
  public SparqlNode generateExcludeSelection(Selectable selection, Var subject, String object,
      FilterBuilder filterBuilder) {
    Set<Constraint> constraints = selection.getConstraints().getFragmentConstraints();

    SparqlNode excludeByFilters = generateExclusionBlockForTheFilters(subject, object, constraints, filterBuilder);
    if (Constraints.constrainOnlyByFilters(constraints, selection.getDefinedInType())) {
      return excludeByFilters;
    }
    SparqlNode excludeBySoType = generateExclusionBlockForSoTypes(selection, subject, object, constraints);

    SparqlNodeSequence combined = new SparqlNodeSequence();
    combined.add(excludeBySoType);
    combined.add(excludeByFilters);
    return combined;
  }

  /**
   * Negates each distinct filter expression of the constraints, builds it against subject through
   * filterBuilder, and puts all of them together with a bind of "true" to the hide flag inside one
   * OPTIONAL group. With no filters at all, Empty.INSTANCE is returned and no flag is bound.
   */
  @NotNull
  private SparqlNode generateExclusionBlockForTheFilters(Var subject, String object, Set<Constraint> constraints,
      FilterBuilder filterBuilder) {
    Set<ExpressionValue<?>> uniqueExpressions = new HashSet<>();
    List<SparqlNode> sparql = new LinkedList<>();
    constraints.forEach(constraint -> {
      // Uniqueness is checked on the inner expression, not the ActionFilter object, so two action
      // filters with equal expressions yield one node.
      if (constraint.getFilter() != null && !uniqueExpressions.contains(constraint.getFilter()
                                                                               .getFilter())) {
        uniqueExpressions.add(constraint.getFilter().getFilter());
        ActionFilter filter = constraint.getFilter();
        SparqlNode sparqlNode = createFilter(subject, filterBuilder, filter);
        sparql.add(sparqlNode);
      }
    });
    if (sparql.isEmpty()) {
      return Empty.INSTANCE;
    }
    // The bind comes after the filters, so the flag appears only in solutions where the optional
    // group matched.
    sparql.add(new Bind(new Literal("true"), new Var(subject, HIDE + object)));
    return new Optional(new SparqlNodeSequence(sparql));
  }

  /**
   * Finds the concrete subtypes of the selection's defining type that the fragment does not
   * constrain to, and binds the hide flag when the subject is of one of them. Example: concrete
   * subtypes X, Y and Z, a fragment on X and a parent selection limited to X and Y leave {Y}. The
   * check reuses addBoTypeConstraint with alias "_ignore"; that context leaves soTypePresent
   * false, so type-property patterns are built rather than a filter on a pre-fetched type.
   */
  private SparqlNode generateExclusionBlockForSoTypes(Selectable selection, Var subject, String object,
      Set<Constraint> constraints) {
    Set<String> excludedTypes = selection.getDefinedInType().getConcreteSubTypes().stream()
        .filter(shape -> !(shape.isSynthetic() || shape.isSystem()))
        .map(Shape::getId)
        .collect(Collectors.toSet());
    constraints.forEach(constraint -> excludedTypes.remove(constraint.getShapeId()));

    if (selection.getParent() != null && selection.getParent().hasConstraints()
        && selection.getParent().getConstraints().hasTypeConstraints()) {
      // the excluded types are limited to the types allowed by the parent selection
      Set<String> possibleTypes = selection.getParent().getConstraints().getTypeConstraints().stream()
          .map(Constraint::getShapeId)
          .collect(Collectors.toSet());
      excludedTypes.removeIf(type -> !possibleTypes.contains(type));
    }
    // With nothing to exclude, the block is Empty.INSTANCE rather than an OPTIONAL holding only
    // the bind, which would set the flag for every subject.
    if (excludedTypes.isEmpty()) {
      return Empty.INSTANCE;
    }

    List<SparqlNode> sparql = new LinkedList<>();
    // The selection's service may be null; the context is then service-aware with an empty
    // service.
    addBoTypeConstraint(Constraints.fromShapeIds(excludedTypes), sparql, SparqlBuildingContext.contextBuilder().subject(subject)
        .boTypeAlias("_ignore")
        .service(selection.getService())
        .build());
    sparql.add(new Bind(new Literal("true"), new Var(subject, HIDE + object)));

    return new Optional(new SparqlNodeSequence(sparql));
  }

  /**
   * Only the first selection of the action filter serves as the filter context, and the expression
   * is negated before the visitor builds the node.
   */
  private SparqlNode createFilter(Var object, FilterBuilder filterBuilder, ActionFilter actionFilter) {
      FilterBuilder.Context context = new FilterBuilder.Context(object, actionFilter.getSelections().getFirst());
      ExpressionValue<?> exprFilter = negate(actionFilter.getFilter());
      return exprFilter.accept(filterBuilder, context);
  }

  /**
   * For a Node, setSubExpression is applied to the result of deepCopy, not to the filter passed
   * in, wrapping its value in not(...); any other expression becomes not(exists(expression)). Both
   * branches cast to ExpressionTerm and throw ClassCastException for a value that is not one.
   */
  private ExpressionValue<?> negate(ExpressionValue<?> filter) {
      if (filter instanceof Node) {
          Node node = (Node) filter.deepCopy();
          node.setSubExpression(ExpressionsFactory.not().addTerm((ExpressionTerm) node.getValue()));
          return node;
      } else {
          return ExpressionsFactory.not().
                      addTerm(ExpressionsFactory.exists().addTerm((ExpressionTerm) filter));
      }
  }

  /**
   * Sends to nodeConsumer the nodes that check one type constraint, followed by the node for its
   * filter when filterGenerator produces one. Abstract and union shapes go to handleAbstract. For
   * a concrete shape with the single-predicate rewrite on, its nodes are gathered in a block, run
   * through the union optimizer as a one-branch union and unpacked again, so the caller receives
   * flat nodes.
   */
  private void handleShape(Consumer<SparqlNode> nodeConsumer, Var typeVar, Constraint type, SparqlBuildingContext context) {
    Shape shape = schema.getObjects().get(type.getShapeId());

    if (shape.isAbstract() || shape.isUnion()) {
      handleAbstract(shape, nodeConsumer, typeVar, context);
    } else {
      if (context.isSinglePredicateTypeOptimizationEnabled()) {
        TriplePatternBlock block = new TriplePatternBlock();
        handleNonAbstract(shape, block::addNode, typeVar, context);

        Union union = new Union();
        union.addNode(block);
        SparqlNode node = optimizeTypeSelectionUnion(union, context);
        // A union result hands over every node of every branch; a sequence or a plain
        // TriplePatternBlock hands over its members; the exact class comparison passes subclasses
        // of TriplePatternBlock on whole.
        if (node instanceof Union nodeUnion) {
          nodeUnion.getNodes().stream()
            .flatMap(SparqlNode::streamNodes)
            .forEach(nodeConsumer);
        } else if (node instanceof SparqlNodeSequence || node.getClass().equals(TriplePatternBlock.class)) {
          node.streamNodes().forEach(nodeConsumer);
        } else {
          nodeConsumer.accept(node);
        }
      } else {
        handleNonAbstract(shape, nodeConsumer, typeVar, context);
      }
    }

    // The filter node is added after the type nodes on every path; the default filterGenerator
    // yields nothing.
    context.filterGenerator.apply(type.getFilter()).ifPresent(nodeConsumer);
  }

  /**
   * Keeps input order and drops constraints on "Literal", on shape ids missing from the schema,
   * and on concrete shapes marked as ignored types.
   */
  private Set<Constraint> filter(Set<Constraint> boTypes) {
      return boTypes.stream().filter(NOT_LITERAL)
          .filter(this::isTypeApplicableAsConstraint)
          .collect(Collectors.toCollection(LinkedHashSet::new));
  }

  private boolean isTypeApplicableAsConstraint(Constraint contr) {
      Shape shape = schema.getObjects().get(contr.getShapeId());
      if (shape == null) {
          return false;
      }
      // Abstract and union shapes pass even when marked ignored; they are expanded to concrete
      // subtypes later, and that expansion drops ignored subtypes.
      return shape.isAbstract() || shape.isUnion() || !shape.isIgnoredType();
  }
  /**
   * Restricts to the concrete subtypes of an abstract or union shape. When none are found, only a
   * warning is logged and no type node is added. Otherwise there is either one filter on the
   * pre-fetched type variable that lists every subtype, or each subtype becomes a filterless
   * constraint for oneOfMultipleTypes.
   */
  private void handleAbstract(Shape shape, Consumer<SparqlNode> nodesConsumer, Var typeVar, SparqlBuildingContext context) {
    Collection<Shape> childTypes = getConcreteSubTypes(shape.getId());

    if (childTypes.isEmpty()) {
      LOGGER.warn("Could not find concrete types for the shape {}", shape);
      return;
    }

    if (canPreFetchedSoTypeBeUsed(context)) {
      nodesConsumer.accept(filterSoTypeInOneOfShapes(context, childTypes));
    } else {
      oneOfMultipleTypes(nodesConsumer, typeVar, Constraints.fromShapeIds(childTypes.stream().map(Shape::getId)
          .collect(Collectors.toCollection(LinkedHashSet::new))), context);
    }
  }

  /**
   * The pre-fetched type value is usable only when the context marks it present and either the
   * context is not service-aware or no service is set. The serviceAware check comes first because
   * service stays null until the builder's service method is called.
   */
  private boolean canPreFetchedSoTypeBeUsed(SparqlBuildingContext context) {
    return context.soTypePresent && (!context.serviceAware ||  !context.service.isPresent());
  }

  /**
   * Compares the pre-fetched type variable with the identifying values of every non-synthetic,
   * non-system subtype: an Equals for one value, an In for more. An empty subtype collection makes
   * buildFilter call getFirst on an empty list, which throws NoSuchElementException.
   */
  @NotNull
  private Filter filterSoTypeInOneOfShapes(SparqlBuildingContext context, Collection<Shape> subTypes) {
    return buildFilter(context.newSoTypeVar(), subTypes.stream().filter(child -> !child.isSynthetic() && !child.isSystem())
        .flatMap(this::shapeToIdLiteralOptimized)
        .toList());
  }

  /**
   * When isTypePropRdfType holds, each type string is emitted as an Iri, and the shape's GraphQL
   * name is always added as a string literal. Example: a shape with two type strings yields three
   * values. Unlike getTypes, the strings are not converted through the schema prefixes.
   */
  private Stream<Value> shapeToIdLiteralOptimized(Shape shape) {
    Stream.Builder<Value> builder = Stream.builder();
    if (shape.isTypePropRdfType()) {
      for (String type : shape.getTypeAsList()) {
          builder.add(new Iri(type));
      }
    }
    return builder.add(shapeToIdLiteral(shape)).build();
  }

  private Literal shapeToIdLiteral(Shape shape) {
      return Literal.asString(shape.asGraphQl());
  }

  /**
   * The pre-fetched filter is used only when no constraint carries a filter, because that single
   * filter cannot attach a filter per type; otherwise each constraint gets its own union branch.
   */
  private void oneOfMultipleTypes(Consumer<SparqlNode> nodesConsumer, Var typeVar,
      Collection<Constraint> subTypes, SparqlBuildingContext context) {
    if (canPreFetchedSoTypeBeUsed(context) && subTypes.stream().allMatch(constraint -> constraint.getFilter() == null)) {
      nodesConsumer.accept(filterSoTypeInOneOfShapes(context, flatToConcreteClasses(subTypes)));
    } else {
      oneOfMultipleTypesWithSoTypeCollection(nodesConsumer, typeVar, subTypes, context);
    }
  }

  /**
   * Unlike getConcreteSubTypes, this neither caches nor drops ignored types. Abstract and union
   * shapes are replaced by their non-system, non-synthetic concrete subtypes, and duplicates are
   * removed in first-seen order.
   */
  private Set<Shape> flatToConcreteClasses(Collection<Constraint> subTypes) {
    return subTypes.stream()
        .map(Constraint::getShapeId)
        .map(schema.getObjects()::get)
        .flatMap(shape -> {
          if (shape.isAbstract() || shape.isUnion()) {
            return shape.getConcreteSubTypes().stream()
                .filter(child -> !child.isSystem() && !child.isSynthetic());
          }
          return Stream.of(shape);
        })
        .collect(Collectors.toCollection(LinkedHashSet::new));
  }

  /**
   * Builds one union branch per expanded pair. A single shape adds its nodes directly, several
   * shapes add an inner union that is optimized on its own, and an empty shape list adds no type
   * nodes, leaving only the constraint's filter if there is one. Branches that end up empty are
   * skipped, and the outer union is then optimized and flattened for the consumer.
   */
  private void oneOfMultipleTypesWithSoTypeCollection(Consumer<SparqlNode> nodesConsumer, Var typeVar,
                                                      Collection<Constraint> subTypes,
                                                      SparqlBuildingContext context) {
    Union union = new Union();
    for (Pair<List<Shape>, Constraint> constraintTypes : expand(subTypes)) {
      Constraint constraint = constraintTypes.getRight();
      TriplePatternBlock tripleBlock = new TriplePatternBlock();
      List<Shape> subTypeShapes = constraintTypes.getLeft();

      if (subTypeShapes.size() == 1) {
        handleNonAbstract(subTypeShapes.getFirst(), tripleBlock::addNode, typeVar, context);
      } else if (!subTypeShapes.isEmpty()) {
        Union typesUnion = new Union();
        for (Shape subType : subTypeShapes) {
          TriplePatternBlock block = new TriplePatternBlock();
          handleNonAbstract(subType, block::addNode, typeVar, context);
          typesUnion.addNode(block);
        }
        // The second pass runs on the first pass's result and changes it only when that result is
        // still a union.
        SparqlNode node = optimizeTypeSelectionUnion(typesUnion, context);
        node = optimizeReusedTypeSelectionUnion(node, context);
        tripleBlock.addNode(node);
      }

      context.filterGenerator.apply(constraint.getFilter())
        .ifPresent(tripleBlock::addNode);
      if (!tripleBlock.getPatterns().isEmpty()) {
        union.addNode(tripleBlock);
      }
    }

    SparqlNode node = optimizeTypeSelectionUnion(union, context);
    node = optimizeReusedTypeSelectionUnion(node, context);
    // A remaining union goes through addUnionNode; a plain TriplePatternBlock is unpacked into its
    // nodes; anything else, such as a merged sequence or a SERVICE block, is passed as one node.
    if (node instanceof Union nodeUnion) {
        addUnionNode(nodesConsumer, typeVar, nodeUnion, context);
    } else if (node.getClass().equals(TriplePatternBlock.class)) {
      node.streamNodes().forEach(nodesConsumer);
    } else {
      nodesConsumer.accept(node);
    }
  }

  /**
   * Drops Empty branches and plain TriplePatternBlocks without patterns. If exactly one branch
   * remains, it is passed alone, a block as a sequence, so no UNION is written for one
   * alternative. With zero or several left, the original union is passed, dropped branches
   * included. When the type is exported, a FILTER(BOUND(typeVar)) follows it, keeping only
   * solutions in which some branch bound the type variable.
   */
  private void addUnionNode(Consumer<SparqlNode> nodesConsumer, Var typeVar,
                                    Union union, SparqlBuildingContext context) {
    List<SparqlNode> nodes = union.getNodes().stream().filter(Empty.notEmpty())
        .filter(item -> !item.getClass().equals(TriplePatternBlock.class)
            || !((TriplePatternBlock) item).getPatterns().isEmpty()).toList();
    if (nodes.size() == 1) {
        SparqlNode sparqlNode = nodes.get(0);
        if (sparqlNode.getClass().equals(TriplePatternBlock.class)) {
          nodesConsumer.accept(((TriplePatternBlock) sparqlNode).asSequence());
        } else {
          nodesConsumer.accept(sparqlNode);
        }
    } else {
      nodesConsumer.accept(union);
      if (context.requireSoTypeExport) {
        nodesConsumer.accept(new Filter(new Bound(typeVar)));
      }
    }
  }

  /**
   * With both rewrites off, the union is returned unchanged. Otherwise each branch maps to an
   * optimization, and pooled branches share one entry. A single resulting entry replaces the union
   * by its own node; several entries form a new union.
   */
  private SparqlNode optimizeTypeSelectionUnion(Union union, SparqlBuildingContext context) {
    if (!context.isTypePatternOptimizationsEnabled()) {
      return union;
    }
    List<UnionTypeOptimization> optimizations = analyzeUnion(union, context);
    if (optimizations.size() == 1) {
      return optimizations.getFirst().optimize();
    }
    Union optimizedUnion = new Union();
    optimizations.stream().map(UnionTypeOptimization::optimize).forEach(optimizedUnion::addNode);
    return optimizedUnion;
  }

  /**
   * The service string is turned back into an Iri for the SERVICE block; NO_SERVICE leaves the
   * node as it is.
   */
  private static SparqlNode wrapInFederatedBlockIfNeeded(String service, SparqlNode node) {
    if (service.equals(NO_SERVICE)) {
      return node;
    }
    return FederatedBlock.of(new Iri(service), node);
  }

  /**
   * Rewrites only a union, and only when merging is on. Branches that parse as type checks are
   * grouped per service. For each service with at least soTypeOptimizationThreshold branches,
   * those branches are removed from this union in place and replaced by one branch that filters
   * the first branch's variable against all collected values. Example with threshold 2: branches
   * filtering the variable to A, B and C become one filter with IN (A, B, C).
   */
  private SparqlNode optimizeReusedTypeSelectionUnion(SparqlNode source, SparqlBuildingContext context) {
    if (source instanceof Union union && !context.isSoTypeOptimizationDisabled()) {
      Map<String, List<Value>> rdfTypeValuesMapping = new LinkedHashMap<>();
      Map<String, List<SparqlNode>> nodesToReplaceMapping = new LinkedHashMap<>();
      Map<String, UnionTypeNode> firstNodes = analyzeUnion(union, rdfTypeValuesMapping, nodesToReplaceMapping);
      for (Map.Entry<String, UnionTypeNode> entry : firstNodes.entrySet()) {
        String service = entry.getKey();
        List<Value> rdfTypeValues = rdfTypeValuesMapping.get(service);
        List<SparqlNode> nodesToReplace = nodesToReplaceMapping.getOrDefault(service, List.of());
        if (nodesToReplace.size() < context.soTypeOptimizationThreshold) {
          // we have to have at least optimizationThreshold nodes to replace
          continue;
        }
        UnionTypeNode firstNode = entry.getValue();
        // The variable is the first Var among the first branch's filter nodes; a filter without
        // one throws NoSuchElementException.
        Var binding = firstNode.filter.streamNodes()
            .filter(Var.class::isInstance)
            .map(Var.class::cast)
            .findFirst()
            .orElseThrow();
        union.getNodes().removeIf(nodesToReplace::contains);
        // If no other branch is left and only one service was found, the bare filter on the
        // original variable, wrapped in SERVICE when needed, takes the place of the union.
        if (union.isEmpty() && firstNodes.size() == 1) {
          // we have no other nodes to union and a single service. We can return the only optimized node
          return wrapInFederatedBlockIfNeeded(service, buildFilter(binding, rdfTypeValues));
        }
        // The temporary FilterVar is named tmp; the bind copies the original variable into it
        // before the filter tests it.
        FilterVar tmp = new FilterVar(binding, "tmp", DEFAULT_FILTER_VAR_IDX);
        Filter filter = buildFilter(tmp, rdfTypeValues);
        if (service.equals(NO_SERVICE)) {
          // Outside federation, the bind and filter go into a plain block; otherwise they go into
          // a SERVICE block for that service.
          union.addNode(new TriplePatternBlock(new Bind(binding, tmp), filter));
        } else {
          union.addNode(new FederatedBlock(new Iri(service), new Bind(binding, tmp), filter));
        }
      }
      return union;
    }
    return source;
  }

  /**
   * Adds the check of a shape's own type property; shapes without type values add nothing. The
   * object is the single type IRI when the property is restrictive and exactly one type exists.
   * Otherwise it is a FilterVar named by the prefixes' toName of the property and passed through
   * varProcessor, followed by an Equals or In filter on it. Example: restrictive with type T gives
   * subject, property, T; types T1 and T2 give a variable and IN (T1, T2).
   */
  private void addTypePropBasedFilter(Shape shape, Consumer<SparqlNode> nodesConsumer, SparqlBuildingContext context) {
    List<String> type = shape.getTypeAsList();
    if (type == null || type.isEmpty()) {
        return;
    }

    String typeProp = shape.getTypeProp();
    String varName = schema.getPrefixes().toName(typeProp);

    java.util.Optional<PropertyShape> typePropertyShape = shape.getProperty(typeProp);
    boolean isRestrictive = typePropertyShape.filter(PropertyShape::isRestrictive)
        .isPresent();

    List<Iri> types = getTypes(shape);
    Var typePropVar = context.varProcessor.apply(new FilterVar(context.subject, varName, DEFAULT_FILTER_VAR_IDX));
    Value typeVar = isRestrictive && types.size() == 1 ? types.getFirst() : typePropVar;

    SparqlNodeSequence nodes = new SparqlNodeSequence();
    // Properties marked as SPARQL templates are emitted as a fragment built from their RDF
    // property instead of a triple pattern.
    if (typePropertyShape.filter(PropertyShape::isSparqlTemplate).isPresent()) {
      typePropertyShape.map(PropertyShape::getRdfProp)
          .map(rdfProp -> SparqlFragment.create(rdfProp, context.subject, typeVar, isRestrictive))
          .ifPresent(nodes::add);
    } else {
        TriplePattern triplePattern = new TriplePattern(context.subject, new Iri(shape.getTypePropIri()), typeVar, isRestrictive);
        nodes.add(triplePattern);
    }
    if (typeVar instanceof Var) {
      nodes.add(buildFilter(typeVar, types));
    }
    nodesConsumer.accept(nodes);
  }

  private List<Iri> getTypes(Shape shape) {
    // Computed once per shape id; type strings become relative IRIs through the schema prefixes.
    return typeMap.computeIfAbsent(shape.getId(),
        key -> shape.getTypeAsList().stream().map(schema.getPrefixes()::toRelativeIri).map(Iri::new).toList());
  }

  /**
   * Picks Equals for exactly one value and In for more, passing the configured IN threshold; an
   * empty list reaches getFirst and throws NoSuchElementException.
   */
  private Filter buildFilter(SparqlNode varNode, List<? extends Value> types) {
    if (types.size() > 1) {
        return new Filter(new In(varNode, types, options.getInThreshold()));
    }
    return new Filter(new Equals(varNode, types.getFirst()));
  }

  /**
   * An unknown id gives an empty list, which is cached like any other result.
   */
  private Collection<Shape> getConcreteSubTypes(String type) {
      return subTypes.computeIfAbsent(type,
              parent -> schema.getObjects()
                      .getIfPresent(parent).map(Shape::getConcreteSubTypes).orElse(List.of()).stream()
                      .filter(shape -> !shape.isSynthetic() && !shape.isSystem() && !shape.isIgnoredType())
                      .toList());
  }

  /**
   * Emits the checks for one concrete shape. With a usable pre-fetched type, the whole check is
   * one filter on that variable. Otherwise the ancestors' type-property checks come first and the
   * shape's own check last. The shape's own type property is marked as added beforehand, so
   * ancestors typed through the same property are skipped. When the type is exported, the shape's
   * GraphQL name is then bound to typeVar as a string literal.
   */
  private void handleNonAbstract(Shape shape, Consumer<SparqlNode> nodesConsumer, Var typeVar, SparqlBuildingContext context) {
    if (canPreFetchedSoTypeBeUsed(context)) {
      List<Value> list = shapeToIdLiteralOptimized(shape).toList();
      nodesConsumer.accept(buildFilter(context.newSoTypeVar(), list));
    } else {
      Set<String> addedProps = new HashSet<>();
      if (shape.getType() != null) {
        addedProps.add(shape.getTypeProp());
      }

      List<SparqlNode> shapeNodes = new LinkedList<>();
      addParentConstraint(shape, shapeNodes::add, context, addedProps);
      addTypePropBasedFilter(shape, shapeNodes::add, context);
      addShapeNodesInParentSparqlBlock(shape, nodesConsumer, context, shapeNodes);

      if (context.requireSoTypeExport) {
        nodesConsumer.accept(new Bind(Literal.asString(shape.asGraphQl()), typeVar));
      }
    }
  }

  /**
   * A single node is passed unchanged; any other count becomes a sequence. The result goes inside
   * a SERVICE block for the shape's own address when the context is service-aware and that address
   * differs from the context's service, which includes a context with no service.
   */
  private void addShapeNodesInParentSparqlBlock(Shape shape,
                                                Consumer<SparqlNode> nodesConsumer,
                                                SparqlBuildingContext context,
                                                List<SparqlNode> shapeNodes) {
    SparqlNode target;
    // Also covers an empty list, which gives an empty sequence; with the optimization each node is
    // optimized on its own.
    if (shapeNodes.size() != 1) {
      target = new SparqlNodeSequence(shapeNodes.stream().map(node -> context.isSinglePredicateTypeOptimizationEnabled()
          ? optimizeSingleTypeCheckFromHierarchy(node) : node).toList());
    } else {
      target = shapeNodes.getFirst();
    }
    if (context.serviceAware && shape.getServiceAddress() != null && !shape.getServiceAddress().equals(context.service.orElse(null))) {
      nodesConsumer.accept(FederatedBlock.of(new Iri(shape.getServiceAddress()), target));
    } else {
      nodesConsumer.accept(target);
    }
  }

  /**
   * Tries to turn a type-property triple plus an equality filter into a triple whose object is the
   * constant. A node that is not a plain TriplePatternBlock is wrapped in one only for parsing.
   * The parser either returns a complete rdf:type check or reports another recognised pattern
   * through the callback, and either one feeds SinglePredicateOptimization. Example: a triple to a
   * variable with FILTER(var = T) becomes the triple to T.
   */
  private static SparqlNode optimizeSingleTypeCheckFromHierarchy(SparqlNode shapeNode) {
    SparqlNode node = shapeNode.getClass().equals(TriplePatternBlock.class)
      ? shapeNode : new TriplePatternBlock(shapeNode);
    AtomicReference<UnionTypeNode> reference = new AtomicReference<>();
    java.util.Optional<UnionTypeNode> typeNode = UnionTypeNode.parseUnionNode(node, reference::set);
    // A complete parse wins over the reported node; when there is neither, the original node is
    // returned.
    UnionTypeNode unionTypeNode = typeNode.orElse(reference.get());
    if (unionTypeNode != null) {
      return new SinglePredicateOptimization(unionTypeNode, shapeNode).optimize();
    }
    return shapeNode;
  }

  /**
   * Walks the inheritance depth first, in declared order, adding each ancestor's type-property
   * check at most once per type property. A parent missing from the schema ends the walk on that
   * branch; ignored or untyped parents add nothing, but their own parents are still visited.
   * Example: C on property p inherits B on q, which inherits A on p: p is taken by C, so only B's
   * check is added.
   */
  private void addParentConstraint(Shape child, Consumer<SparqlNode> nodesConsumer, SparqlBuildingContext context, Set<String> alreadyAdded) {
    List<String> parents = child.getInheritsAsList();
    if (parents.isEmpty()) {
        return;
    }
    for(String parent : parents) {
      Shape parentShape = schema.getObjects().get(parent);
      if (parentShape == null) {
          continue;
      }
      if (!parentShape.isIgnoredType() && !alreadyAdded.contains(parentShape.getTypeProp()) && parentShape.getType() != null) {
        addTypePropBasedFilter(parentShape, nodesConsumer, context);
        alreadyAdded.add(parentShape.getTypeProp());
      }
      addParentConstraint(parentShape, nodesConsumer, context, alreadyAdded);
    }
  }

  /**
   * Per-call settings that the generator reads directly through package-private fields. service is
   * null unless the builder's service method was called, which also sets serviceAware, and every
   * read of service here checks serviceAware first.
   */
  public static class SparqlBuildingContext {
    Var subject;
    String boTypeAlias;
    UnaryOperator<Var> varProcessor;
    Function<ActionFilter, java.util.Optional<SparqlNode>> filterGenerator;
    java.util.Optional<String> service;
    boolean serviceAware;
    boolean soTypePresent;
    boolean requireSoTypeExport;
    int soTypeOptimizationThreshold;
    final boolean singlePredicateTypeOptimization;

    public static Builder contextBuilder() {
      return new Builder();
    }

    /**
     * Fills unset values with defaults: alias "ignore", an identity variable processor and a
     * filter generator that never produces a node.
     */
    private SparqlBuildingContext(Builder builder) {
      subject = builder.subject;
      boTypeAlias = getOrDefault(builder.boTypeAlias, "ignore");
      varProcessor = getOrDefault(builder.varProcessor, UnaryOperator.identity());
      filterGenerator = getOrDefault(builder.filterGenerator, filter -> java.util.Optional.empty());
      service = builder.service;
      serviceAware = builder.serviceAware;
      soTypePresent = builder.soTypePresent;
      requireSoTypeExport = builder.requireSoTypeExport;
      soTypeOptimizationThreshold = builder.soTypeOptimizationThreshold;
      singlePredicateTypeOptimization = builder.singlePredicateTypeOptimization;
    }

    /**
     * True when either merging of type checks or the single-predicate rewrite is on.
     */
    public boolean isTypePatternOptimizationsEnabled() {
        return !isSoTypeOptimizationDisabled() || isSinglePredicateTypeOptimizationEnabled();
    }

    /**
     * A threshold of 1 or less, or Integer.MAX_VALUE as set by disableSoTypeOptimization, switches
     * merging off; the builder default of 2 keeps it on.
     */
    boolean isSoTypeOptimizationDisabled() {
      return soTypeOptimizationThreshold <= 1 || soTypeOptimizationThreshold == Integer.MAX_VALUE;
    }

    boolean isSinglePredicateTypeOptimizationEnabled() {
      return singlePredicateTypeOptimization;
    }

    private <T> T getOrDefault(T value, T def) {
      if (value != null) {
        return value;
      }
      return def;
    }

    /**
     * Variable holding the pre-fetched type, named by boTypeAlias on the subject; each call
     * creates a new instance.
     */
    Var newSoTypeVar() {
      return new Var(subject, boTypeAlias);
    }

    /**
     * Defaults: not service-aware, no pre-fetched type, type exported, merge threshold 2 and the
     * single-predicate rewrite on.
     */
    public static class Builder {
      Var subject;
      String boTypeAlias;
      UnaryOperator<Var> varProcessor;
      Function<ActionFilter, java.util.Optional<SparqlNode>> filterGenerator;
      java.util.Optional<String> service;
      boolean serviceAware = false;
      private boolean soTypePresent = false;
      private boolean requireSoTypeExport = true;
      private int soTypeOptimizationThreshold = 2;
      private boolean singlePredicateTypeOptimization = true;

      public SparqlBuildingContext build() {
        return new SparqlBuildingContext(this);
      }

        public Builder subject(Var subject) {
            this.subject = subject;
            return this;
        }

        public Builder boTypeAlias(String soTypeAlias) {
            this.boTypeAlias = soTypeAlias;
            return this;
        }

        public Builder varProcessor(UnaryOperator<Var> varProcessor) {
            this.varProcessor = varProcessor;
            return this;
        }

        public Builder filterGenerator(Function<ActionFilter, java.util.Optional<SparqlNode>> filterGenerator) {
            this.filterGenerator = filterGenerator;
            return this;
        }

        /**
         * Sets serviceAware even when service is null, which is stored as an empty Optional.
         */
        public Builder service(String service) {
            this.service = java.util.Optional.ofNullable(service);
            this.serviceAware = true;
            return this;
        }

        public Builder soTypePresent(boolean soTypePresent) {
            this.soTypePresent = soTypePresent;
            return this;
        }

        public Builder exportSoType(boolean requireSoTypeExport) {
            this.requireSoTypeExport = requireSoTypeExport;
            return this;
        }

        public Builder soTypeOptimizationThreshold(int soTypeOptimizationThreshold) {
            this.soTypeOptimizationThreshold = soTypeOptimizationThreshold;
            return this;
        }

        /**
         * Turns off both rewrites, so isTypePatternOptimizationsEnabled becomes false and unions
         * are left unchanged.
         */
        public Builder disableSoTypeOptimization() {
        return soTypeOptimizationThreshold(Integer.MAX_VALUE)
            .setSinglePredicateTypeOptimization(false);
      }

        public Builder setSinglePredicateTypeOptimization(boolean singlePredicateTypeOptimization) {
            this.singlePredicateTypeOptimization = singlePredicateTypeOptimization;
            return this;
        }
      }
    }

  /**
   * Groups a union's type-check branches by service and fills the two given maps in place: the
   * values the branches accept and the branches themselves. It returns the first branch seen for
   * each service. With no callback, only complete rdf:type checks and bare Equals or In filter
   * branches count, and other branches are ignored.
   */
  static Map<String, UnionTypeNode> analyzeUnion(Union union, Map<String, List<Value>> rdfTypeValues,
      Map<String, List<SparqlNode>> nodesToReplace) {
    Map<String, UnionTypeNode> nodes = new LinkedHashMap<>();
    for (SparqlNode unionNode : union.getNodes()) {
      java.util.Optional<UnionTypeNode> unionTypeNode = UnionTypeNode.parseUnionNode(unionNode, null);
      if (unionTypeNode.isEmpty()) {
        continue;
      }
      UnionTypeNode typeNode = unionTypeNode.get();
      // Here we store all the nodes and their types per SERVICE.
      // This way we can replace them properly with respects to the federation
      String service = unionTypeNode.flatMap(UnionTypeNode::getService).orElse(NO_SERVICE);
      nodes.putIfAbsent(service, typeNode);
      // Values are collected in branch order across every branch of the service, so a repeated
      // value stays repeated.
      typeNode.forEachValue(rdfTypeValues.computeIfAbsent(service, k -> new ArrayList<>())::add);
      nodesToReplace.computeIfAbsent(service, k -> new ArrayList<>()).add(unionNode);
    }
    return nodes;
  }

  /**
   * Maps each branch to an optimization, keeping branch order. A branch that is not a complete
   * rdf:type check keeps whatever the parser reported through the callback, or otherwise an entry
   * that returns it unchanged. Complete checks are either pooled per service into one
   * MultiNodeOptimization, placed where the first of them stood, or each rewritten alone when only
   * the single-predicate option is on. Pools are finally split again when they are too small.
   */
  List<UnionTypeOptimization> analyzeUnion(Union union, SparqlBuildingContext context) {
    boolean allowMultiNodeOptimization = !context.isSoTypeOptimizationDisabled();
    boolean allowSingleNodeOptimization = context.isSinglePredicateTypeOptimizationEnabled();
    Map<String, UnionTypeOptimization> nodesByService = new LinkedHashMap<>();
    List<UnionTypeOptimization> nodes = new ArrayList<>(union.getNodes().size());
    Function<SparqlNode, Consumer<UnionTypeNode>> onNonRdfTypeCheck = sparqlNode ->
        parsedNode -> nodes.add(new SinglePredicateOptimization(parsedNode, sparqlNode));
    for (SparqlNode unionNode : union.getNodes()) {
      int lastSize = nodes.size();
      java.util.Optional<UnionTypeNode> unionTypeNode = UnionTypeNode.parseUnionNode(unionNode,
          onNonRdfTypeCheck.apply(unionNode));
      if (unionTypeNode.filter(UnionTypeNode::isComplete).isEmpty()) {
        // The size comparison tells whether the callback already added an entry for this branch.
        if (lastSize == nodes.size()) {
          // no optimization has been added to the nodes
          nodes.add(() -> unionNode);
        }
        continue;
      }
      UnionTypeNode typeNode = unionTypeNode.get();
      if (allowMultiNodeOptimization) {
        String service = typeNode.getService().orElse(NO_SERVICE);
        MultiNodeOptimization optimization = (MultiNodeOptimization) nodesByService.computeIfAbsent(service, k -> {
          MultiNodeOptimization opt = new MultiNodeOptimization(typeNode, context);
          nodes.add(opt);
          return opt;
        });
        typeNode.forEachValue(optimization.rdfTypeValue::add);
        optimization.nodesToReplace.add(unionNode);
      } else if (allowSingleNodeOptimization) {
        nodes.add(new SinglePredicateOptimization(typeNode, unionNode));
      }
    }
    return nodes.stream().flatMap(optimization -> {
      if (optimization instanceof MultiNodeOptimization multi) {
          return multi.convertToSingleIfApplicable(context.soTypeOptimizationThreshold);
      }
      return Stream.of(optimization);
    }).toList();
  }

  /**
   * A parsed view of one union branch: at most one triple pattern, plus the last filter, bind and
   * SERVICE block seen. valid turns false on a second triple pattern or on any other kind of node.
   */
  private static class UnionTypeNode {
    private FederatedBlock federatedBlock;
    private TriplePattern pattern;
    private Filter filter;
    private Bind bind;
    private boolean valid = true;

    /**
     * Recognises only TriplePatternBlock branches, with sequences flattened. Three nodes with no
     * SERVICE block must form a complete triple, filter and bind; two nodes count as complete only
     * when one is a SERVICE block holding the inner nodes; one node must be a bare Equals or In
     * filter. Complete checks on another predicate, and two-node triple-plus-equality branches, go
     * to onNonRdfTypeCheck when it is not null and still give an empty result.
     */
    static java.util.Optional<UnionTypeNode> parseUnionNode(SparqlNode unionNode, Consumer<UnionTypeNode> onNonRdfTypeCheck) {
      if (unionNode instanceof TriplePatternBlock block) {
        List<SparqlNode> patterns = block.getPatterns().stream().flatMap(SparqlNodeSequence::flatten).toList();
        if (patterns.size() == 3 && patterns.stream().noneMatch(FederatedBlock.class::isInstance)) {
          UnionTypeNode typeNode = buildFrom(patterns);
          if (typeNode.isComplete()) {
            return checkIfRdfTypePattern(typeNode, onNonRdfTypeCheck);
          }
          return java.util.Optional.empty(); // invalid type pattern
        } else if (patterns.size() == 2) {
          UnionTypeNode typeNode = buildFrom(patterns);
          if (typeNode.isComplete() && typeNode.federatedBlock != null) {
            return checkIfRdfTypePattern(typeNode, onNonRdfTypeCheck);
          } else if (typeNode.isEqualsFilterPattern() && onNonRdfTypeCheck != null) {
            onNonRdfTypeCheck.accept(typeNode);
          }
          return java.util.Optional.empty(); // Invalid type pattern
        } else if (patterns.size() == 1) {
          UnionTypeNode typeNode = buildFrom(patterns);
          if (typeNode.isEqualityFilterOnly()) {
            return java.util.Optional.of(typeNode);
          }
          return java.util.Optional.empty();
        }
      }
      return java.util.Optional.empty();
    }

    @NotNull
    private static java.util.Optional<UnionTypeNode> checkIfRdfTypePattern(UnionTypeNode typeNode,
                                                                           Consumer<UnionTypeNode> onNonRdfTypeCheck) {
      if (typeNode.isRdfTypeCheck()) {
        return java.util.Optional.of(typeNode);
      } else if (onNonRdfTypeCheck != null) {
        onNonRdfTypeCheck.accept(typeNode);
      }
      return java.util.Optional.empty();
    }

    /**
     * Unwraps one level of sequence here; set unpacks the nodes nested inside a SERVICE block.
     */
    static UnionTypeNode buildFrom(Collection<SparqlNode> sparqlNodes) {
      UnionTypeNode typeNode = new UnionTypeNode();
      for (SparqlNode node : sparqlNodes) {
        if (node instanceof SparqlNodeSequence sequence) {
          sequence.getNodes().forEach(typeNode::set);
        } else {
          typeNode.set(node);
        }
      }
      return typeNode;
    }

    /**
     * A later filter, bind or SERVICE block replaces an earlier one without marking the node
     * invalid; only a second triple pattern or an unknown node does.
     */
    void set(SparqlNode node) {
      if (node instanceof TriplePattern triplePattern) {
        if (pattern == null) {
          pattern = triplePattern;
        } else {
          // more than one triples patterns. We can not combine more than one optimization in a single union currently
          valid = false;
        }
      } else if (node instanceof Filter filterNode) {
        filter = filterNode;
      } else if (node instanceof Bind bindNode) {
        bind = bindNode;
      } else if (node instanceof FederatedBlock federatedNode) {
        federatedBlock = federatedNode;
        // Two levels of nested sequences inside the SERVICE block are unpacked, and every node
        // found is parsed as if it stood outside the block.
        federatedNode.getPatterns().stream()
            // get the nested nodes
            .flatMap(sn -> sn instanceof final SparqlNodeSequence sequence
                ? sequence.getNodes().stream() : Stream.of(sn))
            .flatMap(sn -> sn instanceof final SparqlNodeSequence sequence
                ? sequence.getNodes().stream() : Stream.of(sn))
            .forEach(this::set);
      } else {
        // unknown node
        valid = false;
      }
    }

    boolean isComplete() {
      return valid && pattern != null && filter != null && bind != null;
    }

    /**
     * Compares the predicate's SPARQL text with the prefixed form "rdf:type"; pattern must be set,
     * so callers check completeness first.
     */
    boolean isRdfTypeCheck() {
      return "rdf:type".equals(pattern.getPredicate().toSparql());
    }

    /**
     * Gives the constant of an Equals filter or every value of an In filter; other filters give
     * nothing.
     */
    void forEachValue(Consumer<Value> valueConsumer) {
      if (isEqualsFilter()) {
        valueConsumer.accept((Value) ((Equals)filter.getNode()).getConstant());
      } else if (isInFilter()) {
        ((In) filter.getNode()).getValues().forEach(valueConsumer);
      }
    }

    boolean isEqualsFilterPattern() {
      return valid && pattern != null && isEqualsFilter();
    }

    /**
     * Holds for a branch that is only an Equals or In filter, such as the one handleNonAbstract
     * builds for a pre-fetched type.
     */
    boolean isEqualityFilterOnly() {
      return valid && pattern == null && (isEqualsFilter() || isInFilter());
    }

    boolean isEqualsFilter() {
      return filter != null && filter.getNode() instanceof Equals eq && eq.getConstant() instanceof Value;
    }

    Value getFilterValue() {
      if (filter != null && filter.getNode() instanceof Equals eq && eq.getConstant() instanceof Value value) {
        return value;
      }
      return null;
    }

    boolean isInFilter() {
      return filter != null && filter.getNode() instanceof In;
    }

    /**
     * The service IRI's string form is the key shared with NO_SERVICE in the per-service maps, and
     * it is turned back into an Iri when rewriting.
     */
    java.util.Optional<String> getService() {
      if (federatedBlock != null) {
        return java.util.Optional.of(federatedBlock.getService().toString());
      }
      return java.util.Optional.empty();
    }

    /**
     * With requireFilterVar and a filter, looks two levels into the filter for a FilterVar and
     * falls back to the bind's variable; otherwise returns the bind's variable, or null when there
     * is no bind.
     */
    Var resolveTypeVar(boolean requireFilterVar) {
      if (filter != null && requireFilterVar) {
          return filter.streamNodes()
              .flatMap(SparqlNode::streamNodes)
              .filter(FilterVar.class::isInstance)
              .map(Var.class::cast)
              .findFirst()
              .orElseGet(() -> (bind != null) ? (Var) bind.getVar() : null);
      } else if (bind != null) {
        return (Var) bind.getVar();
      }
      return null;
    }
  }

  private interface UnionTypeOptimization {
    SparqlNode optimize();
  }

  /**
   * Replaces a triple to a variable plus an Equals filter with the triple to the constant, keeping
   * the bind after it. Example: subject rdf:type ?t with FILTER(?t = A) and a bind becomes subject
   * rdf:type A followed by the same bind. Inside federation, only the triple goes into the SERVICE
   * block and the bind stays outside it. Anything else returns the original node.
   */
  private static class SinglePredicateOptimization implements UnionTypeOptimization {
    private final UnionTypeNode unionTypeNode;
    private final SparqlNode typeNode;

    public SinglePredicateOptimization(UnionTypeNode unionTypeNode, SparqlNode typeNode) {
      this.unionTypeNode = unionTypeNode;
      this.typeNode = typeNode;
    }

    /**
     * Re-parses the node without a callback; a node that does not parse throws
     * NoSuchElementException.
     */
    public SinglePredicateOptimization(SparqlNode node) {
      this.unionTypeNode = UnionTypeNode.parseUnionNode(node, null).orElseThrow();
      this.typeNode = node;
    }

    @Override
    public SparqlNode optimize() {
      if (unionTypeNode.isEqualsFilter() && unionTypeNode.valid) {
        TriplePattern triplePattern = new TriplePattern(unionTypeNode.pattern.getSubject(),
            unionTypeNode.pattern.getPredicate(), unionTypeNode.getFilterValue());
        String service = unionTypeNode.getService().orElse(NO_SERVICE);
        if (unionTypeNode.bind != null) {
          if (unionTypeNode.getService().isEmpty()) {
            SparqlNodeSequence sequence = new SparqlNodeSequence();
            sequence.add(triplePattern);
            sequence.add(unionTypeNode.bind);
            return sequence;
          }
          return new SparqlNodeSequence(wrapInFederatedBlockIfNeeded(service, triplePattern), unionTypeNode.bind);
        }
        return wrapInFederatedBlockIfNeeded(service, triplePattern);
      }
      return typeNode;
    }
  }
  /**
   * Pools the complete type-check branches of one service: rdfTypeValue collects every accepted
   * value and nodesToReplace the branches. It is an inner class because optimize calls the
   * enclosing buildFilter.
   */
  private class MultiNodeOptimization implements UnionTypeOptimization {

    private final UnionTypeNode unionTypeNode;
    private final String service;
    private final SparqlBuildingContext context;
    private final List<SparqlNode> nodesToReplace = new LinkedList<>();
    private final List<Value> rdfTypeValue = new LinkedList<>();

    public MultiNodeOptimization(UnionTypeNode unionTypeNode, SparqlBuildingContext context) {
      this.unionTypeNode = unionTypeNode;
      this.service = unionTypeNode.getService().orElse(NO_SERVICE);
      this.context = context;
    }

    /**
     * Emits one triple from the first branch's subject and predicate to a variable, and a filter
     * on that variable listing all pooled values. When a filter variable is used, a bind then
     * copies it into the original bind variable; otherwise the triple writes straight into the
     * bind variable and the branches' own binds are not repeated. Example: branches for A and B
     * become subject, predicate, ?v with FILTER(?v IN (A, B)).
     */
    @Override
    public SparqlNode optimize() {
      SparqlNodeSequence sequence = new SparqlNodeSequence();
      boolean requireFilterVar = isRequireFilterVar(context, service);
      Var bindVar = unionTypeNode.resolveTypeVar(requireFilterVar);
      sequence.add(new TriplePattern(unionTypeNode.pattern.getSubject(), unionTypeNode.pattern.getPredicate(), bindVar));
      sequence.add(buildFilter(bindVar, rdfTypeValue));
      if (requireFilterVar && unionTypeNode.bind != null) {
        sequence.add(new Bind(bindVar, unionTypeNode.bind.getVar()));
      }
      return wrapInFederatedBlockIfNeeded(service, sequence);
    }

    /**
     * A filter variable is needed only when the branch binds something, and either the group is
     * federated while the pre-fetched type is present, or the group is local while the context
     * names a service.
     */
    private boolean isRequireFilterVar(SparqlBuildingContext context, String service) {
      if (unionTypeNode.bind == null) {
        // we do not need filter var if there is no binding for it
        return false;
      }
      return (!service.equals(NO_SERVICE) && context.soTypePresent) || (service.equals(NO_SERVICE) && context.serviceAware &&
          context.service.isPresent());
    }

    /**
     * A single collected value becomes a single-predicate rewrite of the first branch; fewer
     * branches than the threshold are rewritten one by one; otherwise the pool is kept. Example
     * with threshold 2: one branch with IN (A, B) has two values but only one branch, so it is
     * rewritten alone, and because its filter is not an Equals it stays as it was.
     */
    Stream<UnionTypeOptimization> convertToSingleIfApplicable(int threshold) {
      if (rdfTypeValue.size() == 1) {
        return Stream.of(new SinglePredicateOptimization(unionTypeNode, nodesToReplace.getFirst()));
      } else if (nodesToReplace.size() < threshold) {
        // single pattern does not satisfy threshold. Returning all nodes one by one
        return nodesToReplace.stream().map(SinglePredicateOptimization::new);
      }
      return Stream.of(this);
    }
  }
}
