/*
 * Compiles a parsed GraphQL-style operation (query, subscription, create, update or delete
 * mutation) into a SPARQL query model and, through getQuery, into compiled query text.
 * visit(Query) runs a fixed pipeline: it creates the root SelectQuery, collects the root's VALUES,
 * preconditions, type constraints and filters into a local where block, and walks the selection
 * tree. Each selection becomes a SparqlNode that is sorted into restrictive, optional, union or
 * single-valued groups and wrapped in OPTIONAL, UNION or SERVICE blocks. It then merges the block,
 * adds ordering, prefixes and projections, and optimizes. Selections that need their own limit,
 * offset or order are compiled by a fresh child builder; SubSelectStrategy either embeds the child
 * as a sub-select or keeps it as a later step whose VALUES are filled from the previous step's
 * result tree. Builder state (query, filterBuilder, bindings, subQueries, usedInOrderOnly,
 * rootPatternsIndex) is per instance and written only during a visit.
 */
package com.zenvatra.graphql.compiler;

import com.zenvatra.graphql.compiler.querymodel.Base;
import com.zenvatra.graphql.compiler.querymodel.Bind;
import com.zenvatra.graphql.compiler.querymodel.BoTypeFragment;
import com.zenvatra.graphql.compiler.querymodel.Empty;
import com.zenvatra.graphql.compiler.querymodel.FederatedBlock;
import com.zenvatra.graphql.compiler.querymodel.FilterVar;
import com.zenvatra.graphql.compiler.querymodel.HelperVar;
import com.zenvatra.graphql.compiler.querymodel.Iri;
import com.zenvatra.graphql.compiler.querymodel.LateralJoinQuery;
import com.zenvatra.graphql.compiler.querymodel.Literal;
import com.zenvatra.graphql.compiler.querymodel.NamedGraphTriplePatternBlock;
import com.zenvatra.graphql.compiler.querymodel.Optional;
import com.zenvatra.graphql.compiler.querymodel.Order;
import com.zenvatra.graphql.compiler.querymodel.PatternNode;
import com.zenvatra.graphql.compiler.querymodel.Prefix;
import com.zenvatra.graphql.compiler.querymodel.SelectQuery;
import com.zenvatra.graphql.compiler.querymodel.SimpleValue;
import com.zenvatra.graphql.compiler.querymodel.SparqlBuilderContext;
import com.zenvatra.graphql.compiler.querymodel.SparqlFragment;
import com.zenvatra.graphql.compiler.querymodel.SparqlNode;
import com.zenvatra.graphql.compiler.querymodel.SparqlNodeSequence;
import com.zenvatra.graphql.compiler.querymodel.SubscriptionNode;
import com.zenvatra.graphql.compiler.querymodel.TempVar;
import com.zenvatra.graphql.compiler.querymodel.TriplePattern;
import com.zenvatra.graphql.compiler.querymodel.TriplePatternBlock;
import com.zenvatra.graphql.compiler.querymodel.UnionCollection;
import com.zenvatra.graphql.compiler.querymodel.UnionExclusionSparqlNode;
import com.zenvatra.graphql.compiler.querymodel.UnionNode;
import com.zenvatra.graphql.compiler.querymodel.Value;
import com.zenvatra.graphql.compiler.querymodel.Values;
import com.zenvatra.graphql.compiler.querymodel.Var;
import com.zenvatra.graphql.compiler.querymodel.functions.Count;
import com.zenvatra.graphql.compiler.specialpredicates.BoName;
import com.zenvatra.graphql.compiler.specialpredicates.BoType;
import com.zenvatra.models.ActionFilter;
import com.zenvatra.models.Constraint;
import com.zenvatra.models.Constraints;
import com.zenvatra.models.Operation;
import com.zenvatra.models.Prefixes;
import com.zenvatra.models.PropertyShape;
import com.zenvatra.models.Selectable;
import com.zenvatra.models.Selection;
import com.zenvatra.models.Shape;
import com.zenvatra.models.SomlSchema;
import com.zenvatra.models.mutation.Change;
import com.zenvatra.models.mutation.CreateMutation;
import com.zenvatra.models.mutation.DeleteMutation;
import com.zenvatra.models.mutation.Mutation;
import com.zenvatra.models.mutation.UpdateMutation;
import com.zenvatra.models.query.AbstractExpressionVisitor;
import com.zenvatra.models.query.Arguments;
import com.zenvatra.models.query.Expression;
import com.zenvatra.models.query.ExpressionTerm;
import com.zenvatra.models.query.ExpressionValue;
import com.zenvatra.models.query.ExpressionVisitorContext;
import com.zenvatra.models.query.IterateOverQuery;
import com.zenvatra.models.query.Node;
import com.zenvatra.models.query.Query;
import com.zenvatra.models.subscriptions.Subscription;
import com.zenvatra.models.subscriptions.SubscriptionRequest;
import com.zenvatra.soaas.common.rdf.RdfTree;
import com.zenvatra.soaas.common.sparql.CompilationResult;
import com.zenvatra.soaas.common.sparql.OperationBuilderOptions;
import com.zenvatra.soaas.common.sparql.PreviousExecution;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds all compilation state of one operation in instance fields; usedInOrderOnly and subQueries
 * are never cleared, so they keep growing if the same instance visits more than one operation.
 */
public class SparqlBuilder implements SparqlOperationBuilder {
    /**
     * Type and defined-in name compared against selections: selections defined in this type
     * produce no pattern, and order selections of this type add a response-name var to
     * usedInOrderOnly.
     */
    private static final String LITERAL = "Literal";
    /**
     * Marker value that fillValues drops when it copies values from the previous result tree into
     * a VALUES block.
     */
    private static final String RES = "http://www.zenvatra.com/semantic-object/result/";
    /**
     * Graph added as FROM to the root query when the expandOverOwlSameAs argument is explicitly
     * false.
     */
    private static final Iri DISABLE_SAME_AS = new Iri("http://www.zenvatra.com/disable-sameAs");
    /**
     * May be null; optimize then only removes empty blocks.
     */
    private final QueryOptimizer queryOptimizer;
    private final SomlSchema schema;
    private final ConstraintGenerator constraintGenerator;
    private final FilterFactory filterFactory;
    private final SubSelectStrategy subSelectStrategy;
    private final OperationBuilderOptions options;
    private final PatternBuilder patternBuilder;
    /**
     * Query model being built; replaced by createRootQuery on each visit and null before the first
     * one, in which case getQuery returns an empty result.
     */
    private SelectQuery query;
    /**
     * Assigned in initContext, handed to nested selection contexts and read lazily by the
     * PatternBuilder supplier, so every selection of one visit shares one filter builder.
     */
    private FilterBuilder filterBuilder;
    /**
     * Child builders kept by the SPLIT_QUERY strategy; getQuery and getExecutionStep turn them,
     * depth first, into sub-execution steps.
     */
    private final List<SparqlBuilder> subQueries = new LinkedList<>();
    /**
     * Projected variables, set in addProjections and passed with the compiled query to the
     * compilation result; null until a visit has finished.
     */
    private Set<Var> bindings;
    /**
     * Variables needed only for ORDER BY, filled by the addOrder callback and removed from the
     * projection in addProjections.
     */
    private final Set<Var> usedInOrderOnly = new HashSet<>();
    /**
     * Where the query's own patterns go in the root where block: ahead of the order nodes that
     * nested selections add while they are built.
     */
    private int rootPatternsIndex;
    /**
     * Steps produced by MutationSparqlGenerator; getQuery puts them before the query step.
     */
    private CompilationResult mutationQueries;
    /**
     * Called once per visit with the root subject; the default yields null, meaning no
     * precondition block is added.
     */
    private Function<Var, NamedGraphTriplePatternBlock> preconditionBuilder = id -> null;

    /**
     * Same as the full constructor with OperationBuilderOptions.DEFAULT.
     */
    public SparqlBuilder(SomlSchema schema, QueryOptimizer queryOptimizer, FilterFactory filterFactory, SubSelectStrategy subSelectStrategy) {
        this(schema, queryOptimizer, filterFactory, subSelectStrategy, OperationBuilderOptions.DEFAULT);
    }

    public SparqlBuilder(SomlSchema schema, QueryOptimizer queryOptimizer, FilterFactory filterFactory, SubSelectStrategy subSelectStrategy, OperationBuilderOptions options) {
        this.schema = schema;
        this.queryOptimizer = queryOptimizer;
        this.filterFactory = filterFactory;
        this.constraintGenerator = new ConstraintGenerator(schema, options);
        this.subSelectStrategy = subSelectStrategy;
        this.options = options;
        // The supplier defers reading filterBuilder, which is still null here and is only assigned
        // in initContext; PatternBuilder sees whatever builder is current when it creates a
        // pattern.
        this.patternBuilder = new PatternBuilder(() -> filterBuilder, constraintGenerator, options, filterFactory);
    }


    /**
     * Order matters: initContext must come first because filters use filterBuilder,
     * createRootQuery must precede anything that touches query, and nested selections append order
     * nodes straight to the root where block during handleSelections, which is why the local
     * whereBlock is merged afterwards at rootPatternsIndex. Projections are taken from the
     * optimized where block, temp vars are released only after projections are fixed, and
     * optimizeSubQueries inspects the final patterns. The result lives in this builder's state and
     * is read through getQuery.
     */
    @Override
    public SparqlNode visit(Query parsedQuery, SparqlBuilderContext sparqlContext) {
        sparqlContext = initContext(sparqlContext, parsedQuery);
        createRootQuery(parsedQuery, sparqlContext);
        TriplePatternBlock whereBlock = new TriplePatternBlock();
        // Subject comes from the context for sub-queries and subscriptions, otherwise from the
        // query's response name or, for counts, from the "_counted" variable.
        Var subject = getSubject(parsedQuery, sparqlContext);
        addElasticFetch(whereBlock, parsedQuery, sparqlContext, subject);
        generateIdConstrain(whereBlock, parsedQuery, subject);
        addPrecondition(whereBlock, subject);
        generateBoTypeConstraints(whereBlock, parsedQuery, subject);
        generateFragmentConstraints(whereBlock, parsedQuery, subject);
        addFilter(subject, parsedQuery, whereBlock);
        handleSelections(parsedQuery, subject, whereBlock);
        mergeWhereBlockWithLinkingBlock(parsedQuery, whereBlock);
        addOrder(subject, parsedQuery);
        addBase();
        addPrefixes();
        // Runs before addProjections so the projection reflects the where block as the optimizer
        // left it.
        optimize();
        addProjections(parsedQuery);
        addLimitAndOffset(parsedQuery);
        // Runs after addProjections, whose TempVar name checks still see the variables as
        // temporary.
        removeTempVars();
        optimizeSubQueries();
        return Empty.INSTANCE;
    }

    @Override
    public SparqlNode visit(Selection selection, SparqlBuilderContext sparqlContext) {
        // Selections are compiled through handleSelection as part of their parent query, never
        // through the visitor.
        throw new UnsupportedOperationException("Unimplemented method");
    }

    @Override
    public SparqlNode visit(CreateMutation mutation, SparqlBuilderContext context) {
        return handleMutation(mutation, context);
    }

    @Override
    public SparqlNode visit(UpdateMutation mutation, SparqlBuilderContext context) {
        // The precondition takes the collect-changes id of the first root change, if any, and
        // builds a block that fetches the entity's previous values. As a side effect it adds the
        // mutation's FROM NAMED graphs to query, which works because addPrecondition runs after
        // createRootQuery. The function stays installed for later visits of this instance.
        preconditionBuilder = var -> {
            NamedGraphTriplePatternBlock patternBlock = mutation.getChanges().stream()
                    .filter(Change::isRootChange)
                    .map(Change::getCollectChangesIn)
                    .findFirst()
                    .map(id -> EntityUpdateSparqlGenerator.createFetchPreviousResultsBlock(mutation, var, id))
                    .orElse(null);
            mutation.getArguments().getFromNamed().ifPresent(fromList ->
                    fromList.forEach(from -> query.addFromNamed(new Iri(from))));
            return patternBlock;
        };
        return handleMutation(mutation, context);
    }

    @Override
    public SparqlNode visit(DeleteMutation mutation, SparqlBuilderContext context) {
        return handleMutation(mutation, context);
    }

    @Override
    public SparqlNode visit(Subscription subscription, SparqlBuilderContext context) {
        // The subscription is compiled as a plain query whose subject is a HelperVar named after
        // the subscription; HelperVars are left out of the projection in addProjections.
        subscription.markSubscriptionTypeAsPassThrough();
        return visit((Query) subscription, SparqlBuilderContext.of(new HelperVar(null, subscription.getName())));
    }

    @NotNull
    private SparqlBuilderContext initContext(SparqlBuilderContext sparqlContext, Query parsedQuery) {
        if (sparqlContext == null) {
            sparqlContext = new SparqlBuilderContext();
            if (parsedQuery instanceof IterateOverQuery iterateOverQuery) {
                SparqlBuilderContext.ExternalBinding externalBinding = new SparqlBuilderContext.ExternalBinding(null, new Var(iterateOverQuery.getVar()), iterateOverQuery.getValues());
                sparqlContext.setIterateOver(externalBinding);
            }
        }
        this.filterBuilder = sparqlContext.getFilterBuilder();
        if (this.filterBuilder == null) {
            this.filterBuilder = FilterFactory.getFilterBuilder(constraintGenerator, schema, options, filterFactory);
        }
        return sparqlContext;
    }

    private SparqlNode handleMutation(Mutation mutation, SparqlBuilderContext context) {
        // Mutation steps are generated first, with createBuilderCopy as the factory for any
        // builders they need, and then the mutation's query form is compiled into this builder;
        // getQuery emits the mutation steps before that query.
        mutationQueries = new MutationSparqlGenerator(schema, options.getMutationMode(), filterFactory, options).generate(mutation, this::createBuilderCopy);
        return mutation.toQuery().accept(this, context);
    }

    private void mergeWhereBlockWithLinkingBlock(Query parsedQuery, TriplePatternBlock whereBlock) {
        // With a service, the root patterns go into one SERVICE block unless every pattern is a
        // sub-select, in which case they are inlined. An empty block also counts as all
        // sub-selects, so it is inlined and adds nothing. Inserting at rootPatternsIndex keeps
        // them after any link node from createRootQuery and before the order nodes added while the
        // selections were built.
        if (parsedQuery.getService() != null && !whereBlock.getPatterns().stream().allMatch(SelectQuery.class::isInstance)) {
            whereBlock = FederatedBlock.of(new Iri(parsedQuery.getService()), whereBlock);
            query.getWhereBlock().addNode(rootPatternsIndex, whereBlock);
        } else {
            query.getWhereBlock().getPatterns().addAll(rootPatternsIndex, whereBlock.getPatterns());
        }
        // Joins SERVICE blocks of the same service that the merge may have put side by side.
        mergeFederatedBlocks(query.getWhereBlock());
    }

    private void addElasticFetch(TriplePatternBlock whereBlock, Query parsedQuery, SparqlBuilderContext sparqlContext, Var subject) {
        // Only the root query reads the "stream" argument; its value must be a
        // SubscriptionRequest, otherwise the cast throws.
        if (!sparqlContext.isRootQuery()) {
            return;
        }
        SubscriptionRequest stream = (SubscriptionRequest) parsedQuery.getArguments().get("stream");
        if (stream != null) {
            whereBlock.addNode(new SubscriptionNode(stream, subject));
        }
    }

    private void addPrecondition(TriplePatternBlock whereBlock, Var subject) {
        // The builder is non-null unless replaced by null, and a null block means the operation
        // has no precondition.
        if (preconditionBuilder != null) {
            NamedGraphTriplePatternBlock preconditions = preconditionBuilder.apply(subject);
            if (preconditions != null) {
                whereBlock.addNode(preconditions);
            }
        }
    }

    private void handleSelections(Selectable parent, Var subject, TriplePatternBlock block) {
        // Union-shaped parents group their selections by the type that defines them; all others
        // are handled as one flat list.
        if (parent.getShapeType().filter(Shape::isUnion).isPresent()) {
            handleUnionSelections(parent.getSelections(), subject, block);
        } else {
            handleSelections(parent.getSelections(), subject, block);
        }
    }

    /**
     * Each selection's node goes into one of three groups. Empty nodes are dropped; restrictive
     * selections and UnionExclusion nodes are placed directly in the block. Every other node goes
     * into allNodes and, if it also counts as single-valued, into singleValued as well;
     * addNodesToParentBlock removes those from the other groups again.
     */
    private void handleSelections(Collection<? extends Selectable> selectables, Var subject, TriplePatternBlock block) {
        List<SparqlNode> allNodes = new LinkedList<>();
        List<SparqlNode> restrictive = new LinkedList<>();
        List<SparqlNode> singleValued = new LinkedList<>();

        for (Selectable selection : selectables) {
            SparqlNode node = handleSelection(subject, (Selection) selection);
            if (node == Empty.INSTANCE) {
                continue;
            }
            if (selection.isRestrictive() || node instanceof UnionExclusionSparqlNode) {
                restrictive.add(node);
                continue;
            }
            allNodes.add(node);
            // Single-valued here also means: not from a fragment, or the parent has fragments on
            // at most one type, and no constraints and no count. For example, a scalar "name"
            // outside fragments qualifies, while a fragment field next to fragments on two types
            // does not.
            if (isSelectionConsideredSingleValued(selection) && (!selection.isInFragment() || !hasMultipleFragments(selection.getParent())) && !selection.hasConstraints() && !selection.isCountSelection()) {
                singleValued.add(node);
            }
        }
        addNodesToParentBlock(selectables, block, allNodes, restrictive, singleValued);
    }

    /**
     * Determines if properties of this selection should be merged into a single value in union with its parent.
     * Non-complex and literal selections are single valued when they are not collections.
     * Complex selections use their own single value check unless
     * {@link OperationBuilderOptions#isDisableSinglePropertiesOptimization()} is set or a restrictive template is
     * present among the selections of an ancestor, in which case they are single valued when not collections.
     *
     * @param selection - the {@link Selectable} to check
     * @return true if the properties of this selectable should be merged in a single union with the parent selection's
     * properties.
     */
    private boolean isSelectionConsideredSingleValued(Selectable selection) {
        // Non-complex and literal-property selections are single-valued unless they are
        // collections.
        if (!selection.isComplexType() || selection.getProperty().filter(PropertyShape::isLiteral).isPresent()) {
            return !selection.isCollection();
        }
        if (options.isDisableSinglePropertiesOptimization() || hasRestrictiveTemplate(selection)) {
            return !selection.isCollection();
        }
        // Falls back to the selection's own single-value check only when the optimization is
        // enabled and no restrictive template appears above.
        return selection.isSelectionConsideredSingleValued();
    }

    private boolean hasMultipleFragments(Selectable parent) {
        // Counts the distinct defining types among fragment selections; fragments on A and B give
        // 2 and return true, two fragments both on A give 1.
        return parent.getSelections().stream()
                .filter(Selectable::isInFragment)
                .map(Selectable::getDefinedIn)
                .distinct()
                .count() > 1;
    }

    private static boolean hasRestrictiveTemplate(Selectable selection) {
        // Walks up from the selection; at each level it checks all children of the parent, which
        // at the first level includes the selection itself.
        while (selection.getParent() != null) {
            if (selection.getParent().getSelections().stream().anyMatch(SparqlBuilder::isRestrictiveTemplate)) {
                return true;
            }
            selection = selection.getParent();
        }
        return false;
    }

    /**
     * A restrictive template is a property that is both restrictive and a SPARQL template.
     */
    private static boolean isRestrictiveTemplate(Selectable selection) {
        return selection.getProperty()
                .filter(prop -> prop.isRestrictive() && prop.isSparqlTemplate())
                .isPresent();
    }

    /**
     * Arranges one parent's child nodes. Single-valued nodes are removed from the union, fragment
     * and optional lists, multi-valued optionals become union branches, and restrictive nodes and
     * the remaining optionals go straight into the block. With no union or fragment nodes
     * everything is appended flat. Under a parent with limit or offset the union and fragment
     * branches are unwrapped into optionals. Otherwise one UnionCollection is built: single-valued
     * optionals, then the other plain nodes, then each union and fragment branch. Example: scalar
     * "name" and a collection "tags" without limit give UNION { OPTIONAL name } { tags… }.
     */
    private void addNodesToParentBlock(Collection<? extends Selectable> selectables, TriplePatternBlock block, List<SparqlNode> allNodes, List<SparqlNode> restrictive, List<SparqlNode> singleValued) {
        List<UnionNode> unionNodes = extractAllMatchingClass(allNodes, UnionNode.class);
        List<BoTypeFragment> boTypeFragments = extractAllMatchingClass(allNodes, BoTypeFragment.class);
        List<Optional> optionals = extractAllMatchingClass(allNodes, Optional.class);
        // single valued nodes are handled separately
        boTypeFragments.removeAll(singleValued);
        unionNodes.removeAll(singleValued);
        optionals.removeAll(singleValued);

        // Plain nodes are whatever is left after removing every typed group and the single-valued
        // nodes.
        List<SparqlNode> nonUnionNodes = new LinkedList<>(allNodes);
        nonUnionNodes.removeAll(unionNodes);
        nonUnionNodes.removeAll(boTypeFragments);
        nonUnionNodes.removeAll(optionals);
        nonUnionNodes.removeAll(singleValued);

        optionals.stream().filter(Optional::isMultivalued)
                .map(opt -> new UnionNode(opt.getNode()))
                .forEach(unionNodes::add);
        optionals.removeIf(Optional::isMultivalued);
        block.addAll(restrictive);
        block.addAll(optionals);

        // Fragment nodes are merged into union branches, while single-valued fragments become
        // optionals and any union nodes among them are flattened into optionals.
        List<UnionNode> boTypeNodes = BoTypeFragment.mergeInUnionNodes(boTypeFragments);
        List<SparqlNode> convertedSingleValuedProperties = unionNodesToOptionals(BoTypeFragment.mergeBoTypeFragmentsToOptionals(singleValued));
        if (unionNodes.isEmpty() && boTypeFragments.isEmpty()) {
            block.addAll(nonUnionNodes);
            block.addAll(convertedSingleValuedProperties);
        } else if (containsLimitOrOffset(selectables.stream().findFirst().orElseThrow().getParent())) {
            block.addAll(nonUnionNodes);
            block.addAll(convertedSingleValuedProperties);
            addToBlockAsOptionalNonUnion(block, unionNodes);
            addToBlockAsOptionalNonUnion(block, boTypeNodes);
        } else {
            UnionCollection unionCollection = new UnionCollection();
            // The single-valued branch is added even when there are no single-valued nodes.
            unionCollection.addNode(new UnionNode(new TriplePatternBlock(convertedSingleValuedProperties)));
            if (!nonUnionNodes.isEmpty()) {
                unionCollection.addNode(new UnionNode(new TriplePatternBlock(nonUnionNodes)));
            }
            unionNodes.forEach(unionCollection::addNode);
            boTypeNodes.forEach(unionCollection::addNode);
            block.addNode(unionCollection);
        }
    }

    /**
     * Each UnionNode among the single-valued nodes is replaced by its children, each wrapped in
     * Optional unless it is already Optional, a fragment or a union; empty union nodes disappear
     * and other nodes pass through unchanged.
     */
    private List<SparqlNode> unionNodesToOptionals(List<SparqlNode> singleValued) {
        return singleValued.stream().flatMap(node -> {
            if (node instanceof UnionNode) {
                if (UnionNode.isEmptyNode(node)) {
                    return Stream.empty();
                }
                return node.streamNodes().map(nestedNode -> {
                    if (!nodeInOptional(nestedNode)) {
                        nestedNode = new Optional(nestedNode);
                    }
                    return nestedNode;
                });
            } else {
                return Stream.of(node);
            }
        }).collect(Collectors.toList());
    }

    /**
     * Replaces union branches with their contents, each added to the block as an Optional unless
     * it is already Optional, a fragment or a union.
     */
    private void addToBlockAsOptionalNonUnion(TriplePatternBlock block, List<UnionNode> unionNodes) {
        unionNodes.stream()
                .flatMap(UnionNode::streamNodes)
                .map(node -> {
                    if (!nodeInOptional(node)) {
                        node = new Optional(node);
                    }
                    return node;
                }).forEach(block::addNode);
    }

    /**
     * Selections are grouped by the id of the type they are defined in. groupingBy uses a HashMap
     * here, so group order is unspecified, while the LinkedHashSet keeps selection order inside a
     * group. The UnionCollections produced by each group are merged into one shared collection,
     * with all empty branches but one dropped; that one keeps the entities that no other branch
     * matches. All other patterns go straight into the block.
     */
    private void handleUnionSelections(List<? extends Selectable> selections, Var subject, TriplePatternBlock block) {
        Map<String, Set<Selectable>> groupByFragments = selections.stream().collect(
                Collectors.groupingBy(sel -> sel.getDefinedInType().getId(), Collectors.toCollection(LinkedHashSet::new)));
        // Must run before the loop so that selections defined on the union itself, such as
        // __typename, are copied into each member group.
        pushTypenameToUnionFragments(groupByFragments);
        UnionCollection unionCollection = new UnionCollection();
        for (Set<Selectable> fragmentSelections : groupByFragments.values()) {
            TriplePatternBlock patternBlock = new TriplePatternBlock();
            handleSelections(fragmentSelections, subject, patternBlock);
            for (SparqlNode pattern : patternBlock.getPatterns()) {
                if (pattern instanceof UnionCollection) {
                    // An empty branch is kept only while the shared collection has none yet, so at
                    // most one empty branch survives.
                    pattern.streamNodes()
                            .filter(node -> !UnionNode.isEmptyNode(node) || unionCollection.streamNodes().noneMatch(UnionNode::isEmptyNode))
                            .forEach(unionCollection::addNode);
                } else {
                    block.addNode(pattern);
                }
            }
        }
        block.addNode(unionCollection);
    }

    /**
     * For a group whose selections are defined on a union type, copies those selections into the
     * group of every member, or of a member's ancestor, that already has a group, and then drops
     * the union's own group. Example: groups U:[__typename], A:[x], B:[y] with U = A|B become
     * A:[x, __typename], B:[y, __typename]. A union group with no matching member group stays.
     */
    private void pushTypenameToUnionFragments(Map<String, Set<Selectable>> groupByFragments) {
        Iterator<Map.Entry<String, Set<Selectable>>> it = groupByFragments.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Set<Selectable>> entry = it.next();
            if (entry.getValue().stream().anyMatch(selectable -> selectable.getDefinedInType() != null && selectable.getDefinedInType().isUnion())) {
                // All selections of a group share the defining type id, so the first one gives the
                // union type.
                Shape unionType = entry.getValue().iterator().next().getDefinedInType();
                boolean modified = false;
                for (Shape member : unionType.getUnionOfShapes()) {
                    String key = determineFragmentToUnionMember(member, groupByFragments::containsKey);
                    if (key != null) {
                        modified = true;
                        groupByFragments.get(key).addAll(entry.getValue());
                    }
                }
                if (modified) {
                    // Removing through the iterator avoids a ConcurrentModificationException; the
                    // addAll calls above change only the value sets, not the map.
                    it.remove();
                }
            }
        }
    }

    /**
     * Returns the member's own id if it has a group, else the id of the first shape in the
     * member's hierarchy that has one, or null.
     */
    private String determineFragmentToUnionMember(Shape member, Predicate<String> memberCheck) {
        if (memberCheck.test(member.getId())) {
            return member.getId();
        }
        List<Shape> hierarchy = member.getContainedIn().getHierarchy(member.getId());
        for (Shape parent : hierarchy) {
            if (memberCheck.test(parent.getId())) {
                return parent.getId();
            }
        }
        return null;
    }

    /**
     * Ignored or non-tree-queryable selections yield Empty. Non-queryable ones skip sub-query and
     * constraint handling. A mandatory id with fragment constraints returns its node followed by
     * an exclusion block instead of a type fragment, unless the parent already has the same type
     * constraints. Otherwise the node is wrapped in a type fragment when it has fragment
     * constraints or domain constraints, or comes from a fragment and is not used for ordering.
     */
    private SparqlNode handleSelection(Var subject, Selection selection) {
        if (selection.isIgnored() || !selection.isTreeQueryable()) {
            return Empty.INSTANCE;
        }
        SparqlBuilderContext subContext = SparqlBuilderContext.of(subject);
        subContext.setFilterBuilder(filterBuilder);
        boolean canBeTreatedAsSingleField = canTreatAsSingleField(selection);
        if (!selection.isQueryable()) {
            return generateSparqlForSelection(subject, selection, subContext, canBeTreatedAsSingleField);
        }
        // Counts only fragment constraints, not other kinds of constraints on the selection.
        boolean hasConstraints = selectionHasConstraints(selection);
        if (shouldCreateNewSubquery(selection, hasConstraints)) {
            // Under SPLIT_QUERY the sub-query returns Empty, so the selection adds nothing here
            // and is compiled as a later step.
            return createSubQuery(selection, subContext);
        }
        SparqlNode node = generateSparqlForSelection(subject, selection, subContext, canBeTreatedAsSingleField);
        if (hasConstraints && isSelectionMandatory(selection) && !parentHasSameRbacConstraints(selection)) {
            SparqlNode excludeBlock = constraintGenerator.generateExcludeSelection(selection, subject, filterBuilder);
            return new SparqlNodeSequence(Arrays.asList(node, excludeBlock));
        }
        if (node == Empty.INSTANCE) {
            return node;
        }
        boolean requireBoTypeFragment = hasConstraints
                || (selection.isInFragment() && !isUsedForOrder(selection))
                || selection.hasDomainConstraints();
        if (requireBoTypeFragment) {
            node = createTypeFragment(subject, selection, node);
        }
        return node;
    }

    /**
     * An empty constraint set, which happens only with domain constraints that match none of the
     * selection's constraints, drops the selection. With a service other than the parent's, the
     * fragment is replaced by its inner content inside a SERVICE block.
     */
    private SparqlNode createTypeFragment(Var subject, Selection selection, SparqlNode currentNode) {
        java.util.Optional<Set<Constraint>> fragmentTypeConstraints = getFragmentTypeConstraints(selection, selectionHasConstraints(selection));
        if (fragmentTypeConstraints.isEmpty()) {
            currentNode = Empty.INSTANCE;
        } else {
            currentNode = new BoTypeFragment(constraintGenerator,
                    filterGenerator(subject),
                    fragmentTypeConstraints.get(),
                    currentNode, subject,
                    selection);
            String service = getServiceForFragment(selection);
            if (service != null) {
                currentNode = addFederationBlockInTheBoTypeFragment(service, (BoTypeFragment) currentNode, selection.isCollection());
            }
        }
        return currentNode;
    }

    private boolean selectionHasConstraints(Selection selection) {
        // True only with fragment constraints; constraints of other kinds do not count.
        return selection.hasConstraints() && selection.getConstraints().hasFragmentConstraints();
    }

    /**
     * The service comes from the first domain constraint, or from the defining type when there are
     * none. It returns null when it equals the parent's service, since the pattern is then already
     * inside that service.
     */
    private String getServiceForFragment(Selection selection) {
        String service;
        if (selection.getDomainConstraints().isEmpty()) {
            service = selection.getDefinedInType().getServiceAddress();
        } else {
            service = selection.getDomainConstraints().get(0).getServiceAddress();
        }
        if (service != null && selection.getParent() != null && Objects.equals(service, selection.getParent().getService())) {
            return null;
        }
        return service;
    }

    /**
     * If pushing of the constrains is possible just push them upward. Such check is executed with:
     *
     * <pre>
     * {@code
     *
     *  query ($EQUAL: [test-type, insert]) {
     *      test_type1_get(filter: {field: {OPERATION: $EQUAL}}, id: <urn:Zenvatra:hasTestType1:1:9>) {
     *          __typename
     *          id
     *          ... on test-type1 {
     *              field(rbac_constraints: [test-type])
     *          }
     *      }
     *  }
     *
     * }
     * </pre>
     *
     * @param selection - the selection to check
     * @return true if the selection should be skipped
     */
    private boolean parentHasSameRbacConstraints(Selection selection) {
        // Only reached after selectionHasConstraints was true, so selection.getConstraints() is
        // non-null here.
        return selection.getParent() != null &&
                (selection.getParent().hasConstraints() &&
                        selection.getParent().getConstraints().hasTypeConstraints()) &&
                selection.getParent().getConstraints().getTypeConstraints().equals(selection.getConstraints().getFragmentConstraints());
    }

    /**
     * Special predicates take priority; other selections use the single-field path when
     * canTreatAsSingleField holds and the complex path otherwise.
     */
    private SparqlNode generateSparqlForSelection(Var subject, Selection selection, SparqlBuilderContext subContext, boolean canBeTreatedAsSingleField) {
        java.util.Optional<SpecialPredicate> specialPredicate = isSpecialPredicateSelection(selection);
        SparqlNode node;
        if (shouldSpecialPredicateBeHandled(canBeTreatedAsSingleField, specialPredicate)) {
            node = handleSpecialPredicate(subject, selection, subContext, specialPredicate);
        } else if (canBeTreatedAsSingleField) {
            node = handleSingleFieldSelection(selection, subContext);
        } else {
            node = handleComplexSelection(selection, subContext);
        }
        return node;
    }

    /**
     * Expects the fragment's inner node to be an Optional and puts that node's content into a
     * SERVICE block, as a union branch for collections or as an Optional otherwise.
     */
    private SparqlNode addFederationBlockInTheBoTypeFragment(String service, BoTypeFragment node, boolean isMultiValued) {
        Optional optionalNode = (Optional) node.getSparqlNode();
        TriplePatternBlock federatedBlock = new TriplePatternBlock(FederatedBlock.of(new Iri(service), optionalNode.getNode()));
        if (isMultiValued) {
            return new UnionNode(federatedBlock);
        }
        return new Optional(federatedBlock, false);
    }

    /**
     * A raw special predicate is always handled as special; a non-raw one only when the selection
     * can be treated as a single field, so complex selections with such names take the complex
     * path.
     */
    private boolean shouldSpecialPredicateBeHandled(boolean canBeTreatedAsSingleField, java.util.Optional<SpecialPredicate> specialPredicate) {
        if (specialPredicate.isEmpty()) {
            return false;
        }
        if (specialPredicate.get().useRaw()) {
            return true;
        }
        return canBeTreatedAsSingleField;
    }

    /**
     * Raw predicates get their node back unchanged; others get the where filter and then the
     * optional or union wrapping of addNodeToOptional. Callers only pass a present predicate, so
     * the orElseThrow does not fire.
     */
    private SparqlNode handleSpecialPredicate(Var subject, Selection selection, SparqlBuilderContext subContext, java.util.Optional<SpecialPredicate> specialPredicate) {
        UnaryOperator<SparqlNode> postOperation = UnaryOperator.identity();
        if (!specialPredicate.orElseThrow(IllegalArgumentException::new).useRaw()) {
            postOperation = node -> addFilters(subject, selection).andThen(addNodeToOptional(selection)).apply(node);
        }
        return SpecialPredicates.handle(selection.getName(),
                        selection,
                        subContext.getSubject(),
                        constraintGenerator,
                        UnaryOperator.identity(),
                        postOperation)
                .orElseGet(() -> Empty.INSTANCE);
    }

    /**
     * Only the "id" selection counts as mandatory.
     */
    private boolean isSelectionMandatory(Selectable selection) {
        return selection.getName().equals("id");
    }

    /**
     * Without domain constraints: no constraints gives {definedIn}; otherwise the selection's
     * constraint on definedIn, or all its constraints when none matches. With domain constraints
     * {D1, D2}: no constraints gives {D1, D2}; otherwise only constraints matching a domain type
     * are kept. For example, a constraint on abstract X with concrete subtypes {P, Q} and domain
     * {Q} is kept, while one on concrete P is dropped, and an empty result returns an empty
     * Optional.
     */
    private java.util.Optional<Set<Constraint>> getFragmentTypeConstraints(Selectable selection, boolean hasConstraints) {
        String definedIn = selection.getDefinedInType().getId();
        if (isDomainConstraintsFree(selection)) {
            if (!hasConstraints) {
                return java.util.Optional.of(Constraints.fromShapeIds(definedIn));
            }
            Set<Constraint> selectionConstraints = getConstraints(selection);
            java.util.Optional<Constraint> definedInConstraint = selectionConstraints.stream().filter(Constraint.byShapeId(definedIn)).findFirst();
            return definedInConstraint.map(Collections::singleton).or(() -> java.util.Optional.of(selectionConstraints));
        } else {
            Set<String> definedInConstraints = selection.getDomainConstraints().stream().map(Shape::getId).collect(Collectors.toSet());
            if (!hasConstraints) {
                return java.util.Optional.of(Constraints.fromShapeIds(definedInConstraints));
            } else {
                Set<Pair<Constraint, Set<String>>> selectionConstraints = selection.getConstraints().getFragmentConstraints().stream()
                        .map(toConstraintAndAllowedTypePair())
                        .collect(Collectors.toCollection(LinkedHashSet::new));
                // find a Constraint whose shapeId is a member of the domain limitations or shares allowed type with this field
                Set<Constraint> constraintIntersection = selectionConstraints.stream()
                        .filter(byAllowedTypes(definedInConstraints))
                        .map(Pair::getKey)
                        .collect(Collectors.toSet());
                if (constraintIntersection.isEmpty()) {
                    // there are no constraints applying on this field
                    return java.util.Optional.empty();
                }
                return java.util.Optional.of(constraintIntersection);
            }
        }
    }

    private Set<Constraint> getConstraints(Selectable selection) {
        Set<Constraint> selectionConstraints;
        // Restrictive selections drop the constraints their parent already applies as type
        // constraints.
        if (selection.isRestrictive()) {
            selectionConstraints = removeMatchingParentConstraints(selection);
        } else {
            selectionConstraints = selection.getConstraints().getFragmentConstraints();
        }
        return selectionConstraints;
    }

    /**
     * Compares the parent and the child constrains:
     *  - if there is no parent or the parent have no constraints return no constraints
     *  - otherwise:
     *    - skip selection constrains existing in the parent type constraints
     *    - keep all other selection constrains
     *
     * @param selection - the selection we are going to try to strip any constraints matching the parent ones
     * @return all selection predicates that aren't inherited from the parent
     */
    private Set<Constraint> removeMatchingParentConstraints(Selectable selection) {
        // With no parent or no parent constraints the result is empty, not the selection's own
        // constraints.
        if (selection.getParent() == null || selection.getParent().getConstraints() == null) {
            return Collections.emptySet();
        }
        Set<Constraint> parentSelectionConstraints = selection.getParent().getConstraints().getTypeConstraints();

        return selection.getConstraints().getFragmentConstraints().stream()
                .filter(constraint -> !parentSelectionConstraints.contains(constraint))
                .collect(Collectors.toSet());
    }

    @NotNull
    private Function<Constraint, Pair<Constraint, Set<String>>> toConstraintAndAllowedTypePair() {
        return constraint -> {
            Shape shape = schema.getObjects().get(constraint.getShapeId());
            if (shape.isAbstract() || shape.isUnion()) {
                Set<String> subTypeIds = shape.getConcreteSubTypes().stream().map(Shape::getId).collect(Collectors.toSet());
                return Pair.of(constraint, subTypeIds);
            }
            return Pair.of(constraint, Collections.singleton(shape.getId()));
        };
    }

    @NotNull
    private Predicate<Pair<Constraint, Set<String>>> byAllowedTypes(Set<String> definedInConstraints) {
        return pair -> {
            Constraint constraint = pair.getKey();
            Set<String> types = pair.getValue();
            return definedInConstraints.contains(constraint.getShapeId()) ||
                    types.size() > 1 && definedInConstraints.stream().anyMatch(types::contains);
        };
    }

    private boolean isDomainConstraintsFree(Selectable selection) {
        List<Shape> definedInConstraints = selection.getDomainConstraints();
        // if there are no domain constraints
        return definedInConstraints.isEmpty();
    }

    /**
     * Selections defined in Literal give Empty. A where argument puts the pattern and its filter,
     * applied to the pattern's object variable, into one block, so that object must be a Var.
     * Fragment fields with an inherited order get their type fragment here; if that yields Empty
     * the selection is dropped.
     */
    private SparqlNode handleSingleFieldSelection(Selection selection, SparqlBuilderContext sparqlContext) {
        if (LITERAL.equals(selection.getDefinedIn())) {
            return Empty.INSTANCE;
        }
        PatternNode selectionNode = createTriplePattern(selection, sparqlContext.getSubject());
        SparqlNode nodeToAdd;
        if (selection.getArguments().getWhere().isPresent()) {
            TriplePatternBlock block = new TriplePatternBlock();
            block.addNode(selectionNode);
            Var subjForFilter = (Var) selectionNode.getObject();
            addFilter(subjForFilter, selection, block);
            nodeToAdd = block;
        } else {
            nodeToAdd = selectionNode;
        }
        // If a fragment is treated as a single field (the fragment represent a single complex value aka translation) the
        // fragment contains an order predicate and as fragments only affect ast during the ast building there is no
        // possibility to treat them vice-versa.
        if (selection.isInFragment() && selection.getArguments().isInheritedOrderBy()) {
            nodeToAdd = createTypeFragment((Var) selectionNode.getSubject(), selection, nodeToAdd);
            if (Empty.INSTANCE == nodeToAdd) {
                return Empty.INSTANCE;
            }
        }
        return addNodeToOptional(selection).apply(nodeToAdd);
    }

    /**
     * Non-queryable selections only compile their children against the object variable and are
     * returned without wrapping. Queryable ones also add the link pattern and filter to the
     * parent-scope block, and id VALUES and type constraints to the object block. Their ORDER BY
     * entries go into the root query.
     */
    private SparqlNode handleComplexSelection(Selection selection, SparqlBuilderContext sparqlContext) {
        if (LITERAL.equals(selection.getDefinedIn())) {
            return Empty.INSTANCE;
        }
        PatternNode selectionNode = createTriplePattern(selection, sparqlContext.getSubject());
        Var object = (Var) selectionNode.getObject();
        TriplePatternBlock objBlock = new TriplePatternBlock();
        TriplePatternBlock blockInParentService = new TriplePatternBlock();
        if (!selection.isQueryable()) {
            handleSelections(selection, object, objBlock);
        } else {
            addLinkNode(selection, selectionNode, blockInParentService);
            generateIdConstrain(objBlock, selection, object);
            generateBoTypeConstraints(objBlock, selection, object);
            addOrder(object, selection);
            addFilter(object, selection, blockInParentService);
            handleSelections(selection, object, objBlock);
        }
        TriplePatternBlock block = mergeObjectBlockWithParentScopeBlock(selection, blockInParentService, objBlock);
        if (block.getPatterns().isEmpty()) {
            return Empty.INSTANCE;
        }
        mergeFederatedBlocks(block);
        if (!selection.isQueryable()) {
            return block;
        }
        // Collections and multi-valued complex selections become a union branch, unless a child
        // orders by a literal value or the order is inherited; those fall through to
        // addNodeToOptional.
        if (selection.isCollection() || (selection.isComplexType() && !isSelectionConsideredSingleValued(selection))) {
            if (notLiteralOrder(selection) && !selection.getArguments().isInheritedOrderBy()) {
                return new UnionNode(block);
            }
        }
        return addNodeToOptional(selection).apply(block);
    }

    /**
     * The object block goes into its own SERVICE block only when the selection has a service that
     * differs from its parent's, requests more than id and __typename, and the block is not only
     * sub-selects. The parent must be non-null on that path. Sequences are then flattened one
     * level and same-service blocks are merged.
     */
    private TriplePatternBlock mergeObjectBlockWithParentScopeBlock(Selection selection, TriplePatternBlock blockInParentService, TriplePatternBlock objBlock) {
        if (blockInParentService.getPatterns().isEmpty()) {
            return objBlock;
        }
        TriplePatternBlock combined = new TriplePatternBlock();
        combined.addAll(blockInParentService.getPatterns());
        if (selection.getService() != null && !isIdPropertyInService(selection)
                && !selection.getService().equals(selection.getParent().getService())
                && !objBlock.getPatterns().stream().allMatch(SelectQuery.class::isInstance)) {
            objBlock = FederatedBlock.of(new Iri(selection.getService()), objBlock);
            combined.addNode(objBlock);
        } else {
            combined.addAll(objBlock.getPatterns());
        }
        combined = flattenTriplePatternBlock(combined);
        mergeFederatedBlocks(combined);
        return combined;
    }

    /**
     * Returns the same instance when there is no sequence; otherwise each sequence's nodes are
     * copied in place of the sequence, one level deep.
     */
    private TriplePatternBlock flattenTriplePatternBlock(TriplePatternBlock combined) {
        if (combined.getPatterns().stream().noneMatch(SparqlNodeSequence.class::isInstance)) {
            return combined;
        }
        TriplePatternBlock newBlock = new TriplePatternBlock();
        for (SparqlNode pattern : combined.getPatterns()) {
            if (pattern instanceof SparqlNodeSequence sequence) {
                newBlock.addAll(sequence.getNodes());
            } else {
                newBlock.addNode(pattern);
            }
        }
        return newBlock;
    }

    /**
     * Blocks are grouped by service IRI; for each service with at least two blocks, all of them
     * are removed and one combined block with their patterns, in list order, is inserted at the
     * index returned when the last one was removed.
     */
    private void mergeFederatedBlocks(TriplePatternBlock block) {
        Map<Iri, List<FederatedBlock>> groupedFederations = block.getPatterns()
                .stream().filter(FederatedBlock.class::isInstance)
                .map(FederatedBlock.class::cast)
                .collect(Collectors.groupingBy(FederatedBlock::getService));
        for (Map.Entry<Iri, List<FederatedBlock>> iriFederatedBlockEntry : groupedFederations.entrySet()) {
            if (iriFederatedBlockEntry.getValue().size() <= 1) {
                continue;
            }
            FederatedBlock combined = new FederatedBlock(iriFederatedBlockEntry.getKey());
            int idx = 0;
            for (FederatedBlock toBeMerged : iriFederatedBlockEntry.getValue()) {
                idx = block.removeNode(toBeMerged);
                combined.addAll(toBeMerged.getPatterns());
            }
            block.addNode(idx, combined);
        }
    }

    /**
     * False when a child named "value" with an alias carries an ascending or descending order,
     * meaning the parent is ordered by a literal value.
     */
    private boolean notLiteralOrder(Selectable selection) {
        return selection.getSelections().stream().noneMatch(
                item -> item.getAlias() != null && item.getName().equals("value") && item.getArguments().isAscendingOrder().isPresent()
        );
    }

    /**
     * Without iterate-over values a plain SelectQuery gets FROM and FROM NAMED graphs from the
     * arguments. With them, a limit or offset under SPLIT_QUERY gives a LateralJoinQuery;
     * otherwise a SelectQuery carries the values as VALUES right away. The link node from the
     * parent goes first, and setIterateOver records the values so buildQuery can fill them later.
     * rootPatternsIndex then points just after the link node: 0 or 1.
     */
    private void createRootQuery(Query parsedQuery, SparqlBuilderContext sparqlContext) {
        Values iterateOver = getIterateOverValues(sparqlContext);
        if (iterateOver == null) {
            query = new SelectQuery();
            Arguments arguments = parsedQuery.getArguments();
            arguments.getExpandOverOwlSameAs().filter(Boolean.FALSE::equals).ifPresent(val -> {
                query.addFrom(DISABLE_SAME_AS);
            });
            arguments.getFrom().ifPresent(fromList ->
                    fromList.forEach(from -> query.addFrom(new Iri(from))));
            arguments.getFromNamed().ifPresent(fromList ->
                    fromList.forEach(from -> query.addFromNamed(new Iri(from))));
        } else {
            if (containsLimitOrOffset(parsedQuery) && isSplitQueryUsed()) {
                query = new LateralJoinQuery();
            } else {
                query = new SelectQuery();
                query.setValues(iterateOver);
            }

            if (sparqlContext.getIterateOver().getLinkNode() != null) {
                query.getWhereBlock().addNode(sparqlContext.getIterateOver().getLinkNode());
            }
            query.setIterateOver(iterateOver);
        }
        rootPatternsIndex = query.getWhereBlock().getPatterns().size();
    }

    @Nullable
    private Values getIterateOverValues(SparqlBuilderContext sparqlContext) {
        Values iterateOver = null;
        if (sparqlContext != null && sparqlContext.getIterateOver() != null) {
            SparqlBuilderContext.ExternalBinding binding = sparqlContext.getIterateOver();
            iterateOver = new Values(binding.getVar(),
                    binding.getValues().stream().map(schema.getPrefixes()::toRelativeIri).map(Iri::new).collect(Collectors.toList()));
        }
        return iterateOver;
    }

    private boolean isSplitQueryUsed() {
        // The enum has two constants, so this is true only for SPLIT_QUERY.
        return subSelectStrategy != SubSelectStrategy.SUB_SELECT;
    }

    /**
     * Builds a standalone Query from the selection, with deep copies of its selections, plus its
     * arguments, types, constraints and service. The link pattern from the parent subject to the
     * new variable becomes the child's external binding; a union link becomes a one-branch
     * UnionCollection so it stands alone in the child. A fresh builder compiles it, and the
     * strategy decides whether the parent gets a sub-select or Empty.
     */
    private SparqlNode createSubQuery(Selection selection, SparqlBuilderContext context) {
        Query subQuery = new Query();
        Var subjVar = SpecialPredicates.getVar(selection.getName(), selection, context.getSubject())
                .orElseGet(() -> new Var(context.getSubject(), selection.getResponseName(), selection.isCollection()));
        // The sub-query is named after its subject variable, so the child's subject and root name
        // agree.
        subQuery.setName(subjVar.getName());
        subQuery.setSelections(selection.getSelections().stream()
                .map(Selection::deepCopy)
                .collect(Collectors.toList()));
        subQuery.getWhereSelections().addAll(selection.getWhereSelections()
                .stream()
                .map(Selection::deepCopy)
                .collect(Collectors.toList()));
        subQuery.setArguments(selection.getArguments());
        subQuery.setReturnType(selection.getType());
        subQuery.setRangeCheck(selection.isRangeCheck());
        subQuery.setReturnTypeInstance(selection.getShapeType()
                .orElse(selection.getDefinedInType()));
        subQuery.setConstraints(selection.getConstraints());
        subQuery.setDomainConstraints(selection.getDomainConstraints());
        subQuery.setService(selection.getService());
        SparqlBuilderContext subContext = SparqlBuilderContext.of(subjVar);
        SparqlNode linkNode = SpecialPredicates.handle(selection.getName(), selection, context.getSubject(),
                        constraintGenerator, UnaryOperator.identity(), addNodeToOptional(selection))
                .orElseGet(() -> createPatternNode(context.getSubject(), selection, subjVar));
        if (linkNode instanceof UnionNode unionNode) {
            linkNode = new UnionCollection(Collections.singletonList(unionNode));
        }
        linkNode = addInFederatedBlockIfNeeded(selection, linkNode);
        // The binding's variable is the parent subject, which the child's VALUES iterate over.
        subContext.setIterateOver(new SparqlBuilderContext.ExternalBinding(linkNode, context.getSubject()));
        SparqlBuilder subQueryBuilder = createBuilderCopy();
        subQuery.accept(subQueryBuilder, subContext);
        return subSelectStrategy.apply(this, subQueryBuilder);
    }

    /**
     * Inverse properties use the service of their range shape, all others the parent's service;
     * the parent must be non-null on that path. Without a service the link node is returned
     * unchanged.
     */
    private SparqlNode addInFederatedBlockIfNeeded(Selection selection, SparqlNode linkNode) {
        String targetService;
        PropertyShape propShape = selection.getProperty().orElse(null);
        if (propShape != null && propShape.getInverseAlias() != null) {
            targetService = propShape.getRangeShape().getServiceAddress();
        } else {
            targetService = selection.getParent().getService();
        }
        if (targetService != null) {
            linkNode = FederatedBlock.of(new Iri(targetService), linkNode);
        }
        return linkNode;
    }

    private SparqlBuilder createBuilderCopy() {
        // The copy carries none of this builder's state; createBuilderCopy also passes the same
        // strategy down, so a whole builder tree uses one strategy.
        return new SparqlBuilder(schema, queryOptimizer, filterFactory, subSelectStrategy, options);
    }

    private <T> List<T> extractAllMatchingClass(List<SparqlNode> allNodes, Class<T> clazz) {
        // Keeps the original order of the matching nodes.
        return allNodes.stream().filter(clazz::isInstance).map(clazz::cast).collect(Collectors.toList());
    }

    private java.util.Optional<SpecialPredicate> isSpecialPredicateSelection(Selectable selection) {
        return SpecialPredicates.get(selection.getName());
    }

    /**
     * Empty nodes, __typename and selections without a where argument pass through. Otherwise the
     * node and its filter go into one block, with the filter on the pattern's object variable when
     * the node is a PatternNode and on the subject otherwise.
     */
    private UnaryOperator<SparqlNode> addFilters(Var subject, Selectable selection) {
        return node -> {
            if (Empty.INSTANCE.equals(node)) {
                return node;
            }
            if ("__typename".equals(selection.getName())) {
                return node;
            }
            if (selection.getArguments().getWhere().isPresent()) {
                TriplePatternBlock block = new TriplePatternBlock();
                block.addNode(node);
                if (node instanceof PatternNode) {
                    addFilter((Var) ((PatternNode) node).getObject(), selection, block);
                } else {
                    addFilter(subject, selection, block);
                }
                return block;
            }
            return node;
        };
    }

    /**
     * Decision order: Empty stays Empty; __typename, subscription-response and restrictive
     * selections stay unwrapped; a literal-value order forces an Optional. Nodes already scoped,
     * or literal values, stay as they are, except inherited-order fragments, which become
     * UnionExclusion nodes that handleSelections files as restrictive. The rest become a union
     * branch or an Optional as shouldPutInUnion decides.
     */
    private UnaryOperator<SparqlNode> addNodeToOptional(Selectable selection) {
        return node -> {
            if (Empty.INSTANCE.equals(node)) {
                return node;
            }
            if (shouldAlwaysBeOutsideOfOptional(selection)) {
                // A subscription response's group joins the root group, where its BIND sees the stream's VALUES.
                if (node.getClass() == TriplePatternBlock.class && selection.getDefinedInType().isSubClassOf("SubscriptionResponse")) {
                    // The exact-class check leaves subclasses of TriplePatternBlock as they are.
                    return ((TriplePatternBlock) node).asSequence();
                }
                return node;
            }
            if (!notLiteralOrder(selection)) {
                return new Optional(node, false);
            }
            if (nodeInOptional(node) || isLiteralValue(selection)) {
                if (node instanceof BoTypeFragment && selection.getArguments().isInheritedOrderBy()) {
                    return new UnionExclusionSparqlNode(node);
                }
                return node;
            }
            return shouldPutInUnion(selection, node) ? new UnionNode(node) : new Optional(node, false);
        };
    }

    private boolean shouldAlwaysBeOutsideOfOptional(Selectable selection) {
        // __typename stays outside optionals except inside a subscription; restrictive selections
        // always stay outside.
        if ("__typename".equals(selection.getName()) && !selection.isSubscription()) {
            return true;
        }
        if (selection.getDefinedInType().isSubClassOf("SubscriptionResponse")) {
            return true;
        }
        return selection.isRestrictive();
    }

    private boolean shouldPutInUnion(Selectable selection, SparqlNode node) {
        // allMatch is true on an empty stream, so a node without nested nodes also goes into a
        // union.
        return selection.isCollection() || isSelectionNameLiteral(selection) || !isSelectionConsideredSingleValued(selection) || node.streamNodes().allMatch(BoTypeFragment.class::isInstance);
    }

    private static boolean isSelectionNameLiteral(Selectable selection) {
        java.util.Optional<PropertyShape> propShape = selection.getProperty();
        // Only a "name" selection whose property is multi-valued or literal counts.
        return "name".equals(selection.getName()) && propShape.isPresent() && (propShape.get().isMultivalued() || propShape.get().isLiteral());
    }

    private boolean isLiteralValue(Selectable selection) {
        return selection.getName().equals("value") && (LITERAL.equals(selection.getDefinedIn()));
    }

    private boolean nodeInOptional(SparqlNode node) {
        // Optional, BoTypeFragment and UnionNode already give their content their own scope and
        // are not wrapped again.
        return node instanceof Optional || node instanceof BoTypeFragment || node instanceof UnionNode;
    }

    /**
     * Projection candidates are all non-helper variables of the where block, sorted by depth, with
     * the LinkedHashSet keeping that order. Removed are variables sharing a name with an
     * order-only variable, the so_type TempVars of order-only variables, and TempVars whose name a
     * non-temp variable already uses. Counts replace the projection with a COUNT over the
     * "_counted" variable, and explain-graph queries only bind "plan".
     */
    private void addProjections(Query parsedQuery) {
        bindings = new LinkedHashSet<>();
        Set<Var> usedVars = getUsedVars().stream().filter(var -> !(var instanceof HelperVar)).collect(Collectors.toSet());
        bindings.addAll(Var.sortVarsByDepth(new ArrayList<>(usedVars)));
        Set<String> varNames = usedInOrderOnly.stream().map(Var::getName).collect(Collectors.toSet());
        //used to avoid 2 vars with the same name in the binding
        bindings.removeIf(var -> varNames.contains(var.getName()));
        bindings.removeAll(usedInOrderOnly.stream()
                .map(var -> new TempVar(var, "so_type"))
                .collect(Collectors.toSet()));
        bindings.removeIf(var -> var instanceof TempVar && bindings.stream()
                .filter(other -> !(other instanceof TempVar))
                .anyMatch(candidate -> candidate.getName().equals(var.getName())));

        if (parsedQuery.isCountSelection()) {
            Var rootProjection = createCountedVar(parsedQuery);
            // Named after the response name so the count result is bound under the query's field
            // name.
            Var countSelection = new Var(null, parsedQuery.getResponseName(), false);
            Count count = new Count(
                    rootProjection,
                    countSelection, ((boolean) parsedQuery.getArguments().getOrDefault("distinct", false))
            );
            bindings.clear();
            bindings.add(countSelection);
            query.setProjectionSegment(Collections.singleton(count));
        } else if (parsedQuery.getArguments().isFromExplainGraph()) {
            Var planSelection = new Var(null, "plan", false);
            bindings.clear();
            bindings.add(planSelection);
        } else {
            // The same set object is both projected and reported as bindings by getQuery.
            query.setProjectionSegment(bindings);
        }
    }

    private Set<Var> getUsedVars() {
        // Recurses through all nested nodes; duplicates collapse in the set.
        return this.query.getWhereBlock().streamNodes()
                .flatMap(this::getVars).collect(Collectors.toSet());
    }

    private void removeTempVars() {
        // Covers ORDER BY as well, since order expressions can hold temp variables that never
        // occur in the where block.
        Stream.concat(
                query.getWhereBlock().streamNodes(),
                query.getOrderBy().stream()
        ).flatMap(this::getVars).forEach(disableTempVar());
    }

    private Consumer<Var> disableTempVar() {
        return currentVar -> {
            if (currentVar instanceof TempVar tempVar) {
                tempVar.setAsNotTemporary();
            }
        };
    }

    /**
     * Applies only when every root pattern is a sub-select and all of them iterate over the same
     * single variable. The values each sub-select binds to that variable are then collected,
     * without duplicates, into one VALUES block at the front. Example: two sub-selects over ?x
     * whose fragments bind ?x to a and b give VALUES ?x { a b } first. An empty where block
     * produces no groups and is left alone.
     */
    private void optimizeSubQueries() {
        List<SparqlNode> patterns = query.getWhereBlock().getPatterns();
        if (patterns.stream().allMatch(SelectQuery.class::isInstance)) {
            Map<Var, List<SelectQuery>> bindingToQuery = patterns.stream()
                    .map(SelectQuery.class::cast)
                    .filter(subQuery -> subQuery.getIterateOver() != null)
                    .collect(Collectors.groupingBy(subQuery -> subQuery.getIterateOver().getVar()));
            if (bindingToQuery.size() == 1) {
                Var binding = bindingToQuery.keySet().iterator().next();
                List<SelectQuery> subSelections = bindingToQuery.getOrDefault(binding, Collections.emptyList());
                if (subSelections.size() == patterns.size()) {
                    List<Value> values = subSelections.stream()
                            .flatMap(subQuery -> subQuery.getWhereBlock()
                                    .getPatterns().stream()
                                    .flatMap(SparqlNodeSequence::flatten))
                            .filter(SparqlFragment.class::isInstance)
                            .map(SparqlFragment.class::cast)
                            .map(node -> node.getBindValue(binding).orElse(null))
                            .filter(Objects::nonNull)
                            .distinct()
                            .map(SimpleValue::new)
                            .collect(Collectors.toList());
                    if (!values.isEmpty()) patterns.add(0, new Values(binding, values));
                }
            }
        }
    }

    /**
     * The value node might not be a single triple but a group of triples which should be treated as a single triple and returned right away
     *
     * @param selection A graphql simple selection
     * @return {@code true} if selection can be treated as a single triple
     */
    private boolean canTreatAsSingleField(Selectable selection) {
        return selection.getSelections().isEmpty() || (isLiteral(selection) && !isUsedForOrder(selection))
                || selection.isCountSelection();
    }

    /**
     * We can't treat a selection as a single value if it is used for an order like in:
     * <p>
     * <pre>
     * {@code
     *
     * query {
     *        animal_get_collection(where:{_name:{SPARQL_NW:{query: "si*"}}}){
     *             __typename
     *             id
     *             name(args:{dir:ASC})
     *        }
     *   }
     *
     * }
     * </pre>
     *
     * @param selection - the selection to check
     * @return true if the field is used to order
     */
    private boolean isUsedForOrder(Selectable selection) {
        if (selection.getArguments().containsKey("dir")) {
            return true;
        }
        // Only direct children are checked, not deeper descendants.
        return selection.getSelections().stream().anyMatch(selectable -> selectable.getArguments().containsKey("dir"));
    }

    private void addLimitAndOffset(Query parsedQuery) {
        Arguments arguments = parsedQuery.getArguments();
        // Absent arguments leave the query without LIMIT or OFFSET.
        arguments.getLimit().ifPresent(query::setLimit);
        arguments.getOffset().ifPresent(query::setOffset);
    }

    /**
     * Order nodes go into the root where block through the last argument, even for nested
     * selections. The callback records order-only variables: for Literal-typed order fields, a
     * variable named after the response name under the order variable's parent. Unless the field
     * is selected more than once, the order variable itself is recorded too, except for "id".
     */
    private void addOrder(Var subject, Selectable selectable) {
        List<Order> orders = Order.createOrderList(
                subject,
                selectable,
                OrderVariableBuilder::build,
                (orderVar, orderSelection) -> {
                    if (orderSelection.getType().equals(LITERAL)) {
                        this.usedInOrderOnly.add(new Var(orderVar.getParent(), orderSelection.getResponseName(), orderSelection.isCollection()));
                    }
                    // A field selected more than once, for example with and without an alias, is
                    // also projected, so its order variable must stay.
                    if (areThereMultipleSelectionsForThisField(orderSelection)) {
                        return;
                    }
                    if (!"id".equals(orderSelection.getName())) {
                        this.usedInOrderOnly.add(orderVar);
                    }
                },
                query.getWhereBlock()::addNode);
        query.getOrderBy().addAll(orders);
    }

    private boolean areThereMultipleSelectionsForThisField(Selectable orderSelection) {
        // Counts siblings with the same field name, including this one, so two selections of
        // "name" give 2.
        return orderSelection.getParent() != null &&
                orderSelection.getParent().getSelections().stream()
                        .filter(sel -> sel.getName().equals(orderSelection.getName())).count() > 1;
    }

    private void addFilter(Var subject, Selectable selectable, TriplePatternBlock block) {
        // Subscriptions and non-operation count selections get no filter; a count operation at the
        // root is still filtered.
        if (selectable instanceof Subscription || (!(selectable instanceof Operation) && selectable.isCountSelection())) {
            return;
        }
        // Uses the shared filterBuilder; no result adds nothing.
        java.util.Optional<FilterBuildResult> filterBuildResult = filterFactory
                .getFilterFromExistingBuilder(subject, selectable, filterBuilder);
        filterBuildResult.ifPresent(result -> block.addNode(result.getSparql()));
    }

    private Var getSubject(Query parsedQuery, SparqlBuilderContext sparqlContext) {
        Var subject;
        // A context subject wins, so sub-queries and subscriptions keep the variable chosen by
        // their parent.
        if (sparqlContext != null && sparqlContext.getSubject() != null) {
            subject = sparqlContext.getSubject();
        } else if (parsedQuery.isCountSelection()) {
            subject = createCountedVar(parsedQuery);
        } else {
            subject = new Var(null, parsedQuery.getResponseName(), parsedQuery.isCollection());
        }
        return subject;
    }

    @NotNull
    private Var createCountedVar(Query parsedQuery) {
        // Must match the variable addProjections counts; both come from here, e.g.
        // "animals_counted" for response name "animals".
        return new Var(null, parsedQuery.getResponseName() + "_counted", true);
    }

    /**
     * Checks run in order and the first match decides. id is never split out; a literal "name"
     * under a limited parent that is not used for ordering always is. So is a complex selection
     * without a service under a parent that has one. A simple, unconstrained, single-valued
     * selection stays inline. Then a parent limit or offset, the selection's own limit, offset or
     * order, or the forced-lateral option each create a sub-query.
     */
    private boolean shouldCreateNewSubquery(Selection selection, boolean hasConstraints) {
        if (selection.getName().equals("id")) {
            return false;
        }
        if (selection.getName().equals("name") && isLiteral(selection)
                && !isUsedForOrder(selection) && containsLimitOrOffset(selection.getParent())) {
            return true;
        }
        // complex selection without a service under a parent that has one
        if (selection.isComplexType() && selection.getService() == null && selection.getParent().getService() != null) {
            return true;
        }
        java.util.Optional<PropertyShape> propShape = selection.getProperty();
        boolean isActualPropMultivalued = propShape.isPresent() && propShape.get().isMultivalued();
        // Stays inline only with no fragment or domain constraints, a single-valued or
        // order-related fragment, a single-field shape, or single-valued and used for ordering,
        // and neither a multi-valued property nor a collection.
        if (!hasConstraints && !selection.hasDomainConstraints() && isSingleValuedFragment(selection) &&
                isComplexSelectionUsedForOrderOrCanBeTreatedAsSingleField(selection) && !isActualPropMultivalued && !selection.isCollection()) {
            return false;
        }
        if (containsLimitOrOffset(selection.getParent()) && (!isLiteral(selection) || !isUsedForOrder(selection))) {
            return true;
        }
        if (containsLimitOrOffset(selection)) {
            return true;
        }
        if (containsOrder(selection)) {
            return true;
        }
        // The forced-lateral option applies only to multi-valued properties, a parent filter that
        // touches an object-type property, the SUB_SELECT strategy and a non-restrictive
        // selection.
        return options.isForceLateralQueries() && isActualPropMultivalued && parentHasComplexFilter(selection) &&
                !isSplitQueryUsed() && !selection.isRestrictive();
    }

    private boolean isSingleValuedFragment(Selection selection) {
        return !selection.isInFragment() || isUsedForOrder(selection) || isSelectionConsideredSingleValued(selection);
    }

    private boolean isComplexSelectionUsedForOrderOrCanBeTreatedAsSingleField(Selection selection) {
        return canTreatAsSingleField(selection) || (isSelectionConsideredSingleValued(selection) && isUsedForOrder(selection));
    }

    private boolean parentHasComplexFilter(Selection selection) {
        return selection.getParent() != null && selection.getParent().getArguments().getWhere().filter(this::isComplexFilter).isPresent();
    }

    /**
     * The visitor returns true as soon as a node refers to an object-type property; an expression
     * is true if any term is, and a plain expression term is false.
     */
    private boolean isComplexFilter(ExpressionValue<Object> expression) {
        return expression.accept(new AbstractExpressionVisitor<Boolean, ExpressionVisitorContext>() {
            @Override
            public Boolean visit(Node target, ExpressionVisitorContext context) {
                if (target.getPropertyShape().isObjectType()) {
                    return true;
                }
                return super.visit(target, context);
            }

            @Override
            protected Boolean visitExpression(Expression target, ExpressionVisitorContext context) {
                return target.getTerms().stream().anyMatch(term -> term.accept(this, context));
            }

            @Override
            protected Boolean visitExpressionTerm(ExpressionTerm target, ExpressionVisitorContext context) {
                return false;
            }
        }, null);
    }

    /**
     * Yields each direct Var child and, recursively, the variables of all descendants, skipping
     * FilterVars; the same variable can appear more than once.
     */
    private Stream<Var> getVars(SparqlNode node) {
        return Stream.concat(
                        node.streamNodes()
                                .filter(Var.class::isInstance)
                                .map(Var.class::cast)
                        ,
                        node.streamNodes().flatMap(this::getVars))
                .filter(var -> !(var instanceof FilterVar));
    }

    private boolean containsLimitOrOffset(Selectable selection) {
        return selection.getArguments().getLimit().isPresent() || selection.getArguments().getOffset().isPresent();
    }

    private boolean containsOrder(Selectable selection) {
        return selection.getArguments().getOrder().isPresent();
    }

    /**
     * Adds the node linking the selection to its parent: a bind for pass-through selections, otherwise the
     * selection pattern marked as restrictive. For inverse properties whose range shape has a service address the
     * node is wrapped in a federated block.
     *
     * @param selection     wrapper for the selection that should be added
     * @param selectionNode the pattern of the selection
     * @param block         placeholder for the selection's sparql node
     */
    private void addLinkNode(Selection selection, PatternNode selectionNode, TriplePatternBlock block) {
        SparqlNode node = null;
        if (selectionNode instanceof TriplePattern pattern) {
            // A pass-through selection binds the object variable to the subject instead of
            // traversing a property.
            if (selection.isPassThrough()) {
                node = new Bind(pattern.getSubject(), pattern.getObject());
            } else {
                // Other link patterns are marked restrictive; PatternNodes that are neither
                // TriplePattern nor SparqlFragment add nothing.
                pattern.setRestrictive(true);
                node = pattern;
            }
        } else if (selectionNode instanceof SparqlFragment) {
            selectionNode.setRestrictive(true);
            node = selectionNode;
        }
        if (node != null) {
            PropertyShape propShape = selection.getProperty().orElse(null);
            if (propShape != null && propShape.getInverseAlias() != null) {
                Shape rangeShape = propShape.getRangeShape();
                if (rangeShape != null && rangeShape.getServiceAddress() != null) {
                    node = FederatedBlock.of(new Iri(rangeShape.getServiceAddress()), node);
                }
            }
            block.addNode(node);
        }
    }

    private boolean isLiteral(Selectable selection) {
        return selection.getProperty().filter(PropertyShape::isLiteral).isPresent();
    }

    private void optimize() {
        if (queryOptimizer != null) {
            queryOptimizer.optimize(query);
        }
        // After optimization, empty nested blocks at the root level are removed.
        query.getWhereBlock().getPatterns().removeIf(node -> node instanceof TriplePatternBlock
                && ((TriplePatternBlock) node).getPatterns().isEmpty());
    }

    /**
     * One id gives a one-value VALUES, several give a VALUES list and none gives nothing; ids go
     * through the schema's relative IRI conversion. addNodeFirst puts the VALUES ahead of the
     * block's other patterns, e.g. id ["a","b"] gives VALUES ?obj { a b } first.
     */
    private void generateIdConstrain(TriplePatternBlock parentBlock, Selectable selectable, Var object) {
        Arguments arguments = selectable.getArguments();
        if (arguments != null) {
            List<String> ids = arguments.getId().orElse(Collections.emptyList());
            if (ids.size() == 1) {
                parentBlock.addNodeFirst(new Values(object,
                        Collections.singletonList(new Iri(toRelativeIri(ids.get(0))))));
            } else if (!ids.isEmpty()) {
                parentBlock.addNodeFirst(new Values(object,
                        ids.stream().map(this::toRelativeIri).
                                map(Iri::new).collect(Collectors.toList())));
            }
        }
    }

    /**
     * Adds the bo type constraints of the selectable when a bo type is needed. For selections that only request the
     * id in a service, a bind of the type is added instead.
     *
     * @param parentBlock - the {@link TriplePatternBlock}
     * @param selectable  - the {@link Selectable}
     * @param subject     - the current 'subject' of the selectable
     */
    private void generateBoTypeConstraints(TriplePatternBlock parentBlock, Selectable selectable, Var subject) {
        // Subscriptions get no type constraints.
        if (selectable instanceof Subscription) {
            return;
        }
        Set<Constraint> typeConstraints = getTypeConstraints(selectable);
        List<SparqlNode> constraints = new LinkedList<>();
        if (willSoTypeBeNeeded(selectable)) {
            if (isIdPropertyInService(selectable)) {
                // When only id and __typename are requested from a service, the type name is bound
                // as a string literal to the so_type variable instead of reading the type.
                parentBlock.addNode(new Bind(Literal.asString(selectable.getType()), new Var(subject, "so_type")));
            } else {
                constraintGenerator.addBoTypeConstraint(typeConstraints,
                        constraints,
                        ConstraintGenerator.SparqlBuildingContext.contextBuilder()
                                .subject(subject)
                                .boTypeAlias(BoType.getAlias(selectable))
                                .filterGenerator(filterGenerator(subject))
                                .service(selectable.getService())
                                .soTypeOptimizationThreshold(options.getSoTypeOptimizationThreshold())
                                .setSinglePredicateTypeOptimization(options.isSingleSoTypeOptimizationEnabled())
                                .build());
            }
        }
        if (!constraints.isEmpty()) {
            // Inside a subscription tree the constraints go into one Optional sequence, so a
            // missing type does not remove the row.
            if (isInSubscription(selectable)) {
                parentBlock.addNode(new Optional(new SparqlNodeSequence(constraints)));
            } else {
                parentBlock.addAll(constraints);
            }
        }
    }

    /**
     * @param selectable to check for constraints
     * @return A set of the selectable constraints. Can be acquired straight from the selection provided or from it's shape type
     */
    public static Set<Constraint> getTypeConstraints(Selectable selectable) {
        Set<Constraint> typeConstraints;
        // Explicit type constraints win. Count operations use the counted type, with unions
        // expanded to their members.
        if (selectable.hasConstraints() && selectable.getConstraints().hasTypeConstraints()) {
            typeConstraints = selectable.getConstraints().getTypeConstraints();
        } else if (selectable.isCountSelection() && selectable instanceof Operation operation) {
            Shape shape = operation.getCountedType().orElseThrow();
            if (shape.isUnion()) {
                typeConstraints = Constraints.fromShapeIds(shape.getUnionOfShapes()
                        .stream()
                        .map(Shape::getId)
                        .collect(Collectors.toSet()));
            } else {
                typeConstraints = Constraints.fromShapeIds(shape.getId());
            }
        } else if (selectable.getShapeType().filter(Shape::isUnion).isPresent()) {
            Set<String> unionMembers = selectable.getShapeType().orElseThrow().getUnionOfShapes().stream().map(Shape::getId).collect(Collectors.toSet());
            typeConstraints = Constraints.fromShapeIds(selectable.getSelections().stream()
                    .map(Selectable::getDefinedInType)
                    .filter(type -> !type.isUnion())
                    .flatMap(toAllowedSelectionForUnion(unionMembers))
                    .map(Shape::getId)
                    .distinct()
                    .toArray(String[]::new));
            // If no fragment names a type but __typename is selected, all concrete subtypes of the
            // union are allowed.
            if (typeConstraints.isEmpty() && selectable.getSelections().stream().anyMatch(Selectable.byName("__typename"))) {
                typeConstraints = selectable.getShapeType()
                        .map(Shape::getConcreteSubTypes)
                        .map(collection -> Constraints.fromShapeIds(collection.stream().map(Shape::getId).collect(Collectors.toSet())))
                        .orElse(Set.of());
            }
        } else {
            // Otherwise the selectable's type name is converted to a short IRI with the prefixes
            // reached through the defining type's enclosing containers.
            typeConstraints = Constraints.fromShapeIds(selectable.getDefinedInType().getContainedIn().getContainedIn().getPrefixes()
                    .nameToShortIri(selectable.getType()));
        }
        return typeConstraints;
    }

    private static Function<Shape, Stream<Shape>> toAllowedSelectionForUnion(Set<String> unionMembers) {
        return type -> {
            if (type.isAbstract()) {
                return type.getSubTypes().stream().filter(subType -> unionMembers.contains(subType.getId()));
            }
            return Stream.of(type);
        };
    }

    private boolean isIdPropertyInService(Selectable selectable) {
        // Only Selections with a service count; allMatch is also true when there are no children.
        if (selectable instanceof Selection && selectable.getService() != null) {
            return selectable.getSelections().stream()
                    .allMatch(sel -> sel.getName().equals("id") || sel.getName().equals("__typename"));
        }
        return false;
    }

    private boolean isInSubscription(Selectable selectable) {
        Selectable offer = selectable;
        // Walks up parents until a Subscription or the root is reached.
        while (!(offer instanceof Subscription) && offer.getParent() != null) {
            offer = offer.getParent();
        }

        return offer instanceof Subscription;
    }

    /*
     * In this method, selectables that are 'offering' bo type to their children are checked.
     *
     * Selectable offer and need bo type for:
     *
     * 1. when __typename is among selections in the given selectable
     *
     * 2. when the selectable has any fragments among its selections
     *    query odd_get {
     *       id
     *       ... on even {
     *         area
     *       }
     *       ... on more {
     *         isotop
     *       }
     *    }
     *
     * 3. if the selectable is a range check
     *
     * 4. when selectable has RBAC type constraints defined.
     *    query {
     *        odd_get(rbac_constraints: [safety_manager]) {
     *            area
     *            id
     *        }
     *    }
     *
     * 5. when any of the selections has fragment constraints
     *
     * 6. if name is selected and there are subtypes with different names in the concrete subtypes
     *    animal_union_get {
     *      name
     *      __typename
     *      id
     *      ... on elephant {
     *    }
     *
     * @param selectable to verify if it should have bo type optimization
     * @return true if to field should have so_type optimization
     */
    private boolean willSoTypeBeNeeded(Selectable selectable) {
        // Case 6 calls orElseThrow on the shape type, so a "name" child under a selectable without
        // a shape type throws.
        return selectable.getSelections().stream().anyMatch(subSel -> subSel.getName().equals("__typename")) ||
                selectable.getSelections().stream().anyMatch(Selectable::isInFragment) ||
                selectable.isRangeCheck() ||
                (selectable.hasConstraints()
                        && selectable.getConstraints().hasTypeConstraints()) ||
                selectable.getSelections().stream().anyMatch(sel -> sel.hasConstraints() &&
                        sel.getConstraints().hasFragmentConstraints()) ||
                (selectable.getSelections().stream().anyMatch(subSel -> subSel.getName().equals("name")) &&
                        BoName.isThereConcreteSubtypesWithDifferentName(selectable.getShapeType().orElseThrow())) //#6
                ;
    }

    /**
     * Creates the filter generator for the given subject from the current filter builder.
     *
     * @param subject owning subject
     * @return function that might reduce an {@link ActionFilter}
     */
    Function<ActionFilter, java.util.Optional<SparqlNode>> filterGenerator(Var subject) {
        return FilterFactory.filterGenerator(subject, filterBuilder);
    }

    /**
     * If the query contains fragment constrains or domain constraints a filter that push down the constrains to the
     * query level should be created.
     * <p>
     * The filter should be generated in the following cases:
     * - there are own fragment constrains:
     * test_type1_get(rbac_constraints: [test-type], limit: 1, id: <urn:Zenvatra:hasTestType1:1:9>) {
     * ...
     * }
     * - there are domain constraints
     *
     * @param parentBlock where the SPARQL builder should add the filter node
     * @param parsedQuery current Query Selectable
     * @param subject     current Selectable subject
     */
    private void generateFragmentConstraints(TriplePatternBlock parentBlock, Query parsedQuery, Var subject) {
        // The constraints apply to the subject's parent variable; for a sub-query built with a
        // plain Var in createSubQuery, that is the variable of the selection's owner.
        // exportSoType(false) keeps this check from exporting a so_type.
        if ((parsedQuery.hasConstraints() && parsedQuery.getConstraints().hasFragmentConstraints()) ||
                parsedQuery.hasDomainConstraints()) {
            List<SparqlNode> constraints = new LinkedList<>();
            boolean hasConstraints = parsedQuery.hasConstraints() && parsedQuery.getConstraints().hasFragmentConstraints();
            getFragmentTypeConstraints(parsedQuery, hasConstraints)
                    .ifPresent(fragmentTypeConstraints -> {
                        constraintGenerator.addBoTypeConstraint(fragmentTypeConstraints,
                                constraints,
                                ConstraintGenerator.SparqlBuildingContext.contextBuilder()
                                        .subject(subject.getParent())
                                        .boTypeAlias(BoType.getAlias(parsedQuery))
                                        .exportSoType(false)
                                        .filterGenerator(filterGenerator(subject.getParent()))
                                        .service(parsedQuery.getService())
                                        .soTypeOptimizationThreshold(options.getSoTypeOptimizationThreshold())
                                        .setSinglePredicateTypeOptimization(options.isSingleSoTypeOptimizationEnabled())
                                        .build());
                    });
            if (!constraints.isEmpty()) {
                parentBlock.addAll(constraints);
            }
        }
    }

    /**
     * Protected so a subclass can change how selection patterns are created.
     */
    protected PatternNode createTriplePattern(Selectable selection, Var subject) {
        return patternBuilder.createTriplePattern(selection, subject);
    }

    @NotNull
    private PatternNode createPatternNode(Var subject, Selectable selection, Var object) {
        // The last argument is always false on this path.
        return patternBuilder.createPatternNode(subject, selection, object, false);
    }

    protected void addBase() {
        // Sets BASE only when the schema defines a base IRI.
        schema.getSpecialPrefixes().getBaseIri().map(Base::new).ifPresent(query::setBase);
    }

    protected void addPrefixes() {
        // Adds the prefixes the query uses, sorted, without duplicates, and only those the schema
        // knows.
        query.getUsedPrefixes().distinct().sorted()
                .filter(schema.getPrefixes()::containsKey)
                .map(pref -> new Prefix(pref,  schema.getPrefixes().get(pref)))
                .forEach(query.getPrefixes()::add);
    }

    /**
     * Mutation steps come first, then the root query with its bindings, and then each split
     * sub-query registered depth first as a sub-execution. Only the root is rendered now;
     * sub-queries are rendered when their step runs. Before any visit the result is empty. The
     * finally block resets SparqlFragment's variable offset even when rendering throws.
     */
    @Override
    public CompilationResult getQuery() {
        try {
            SparqlCompilationResult result = new SparqlCompilationResult();
            if (mutationQueries != null) {
                mutationQueries.getSteps().forEach(result::add);
            }
            if (query != null) {
                String compiledQuery = query.toSparql();
                SparqlCompilationResult.Builder<CompilationResult> rootQueryResult = result.addStep().addQuery(compiledQuery).addBindings(bindings);
                for (SparqlBuilder subQuery : subQueries) {
                    subQuery.getExecutionStep(rootQueryResult);
                }
                return rootQueryResult.register();
            }
            return new SparqlCompilationResult();
        } finally {
            SparqlFragment.resetVariableOffset();
        }
    }

    private <P> void getExecutionStep(SparqlCompilationResult.Builder<P> parentBuilder) {
        // The child query is stored as a function of the previous execution, since its VALUES
        // depend on that result.
        SparqlCompilationResult.Builder<SparqlCompilationResult.Builder<P>> subBuilder = parentBuilder.addSubExecution()
                .addQueryBuilder(buildQuery(query)).addBindings(bindings);
        for (SparqlBuilder subQuery : subQueries) {
            subQuery.getExecutionStep(subBuilder);
        }
        subBuilder.register();
    }

    /**
     * Fills iterate-over VALUES from the previous result before rendering; without a result tree
     * it throws. fillValues only appends, so each call adds the values again.
     */
    private Function<PreviousExecution, String> buildQuery(SelectQuery query) {
        return execution -> {
            if (query.getIterateOver() != null) {
                if (execution.getRdfTree() == null) {
                    throw new IllegalArgumentException("Could not generate next query as previous query failed!");
                }
                fillValues(execution, query.getIterateOver());
            }
            return query.toSparql();
        };
    }

    /**
     * Values read at the variable's path in the result tree must be Strings. The result marker is
     * dropped and each value is converted to a relative IRI and appended to the VALUES list.
     */
    private void fillValues(PreviousExecution execution, Values value) {
        String[] path = getPreviousResultPath(execution, value);
        execution.getRdfTree().getPath(path).stream()
                .map(String.class::cast)
                .filter(nonResultValue())
                .map(this::toRelativeIri)
                .map(Iri::new)
                .forEach(value.getValues()::add);
    }

    /**
     * Builds the path from the root down by walking up the variable's parents and putting each
     * local name, as a full IRI, in front. It stops at the variable whose name equals the query
     * name, which becomes the first element. Example: a variable with local name "owner" whose
     * parent is named "animals" from query "animals" gives ["animals", IRI of "owner"].
     */
    private String[] getPreviousResultPath(PreviousExecution execution, Values value) {
        Var current = value.getVar();
        String queryName = getQueryName(execution.getRdfTree());
        Prefixes prefixes = schema.getPrefixes();
        LinkedList<String> path = new LinkedList<>();
        while (current != null) {
            if (current.getName().equals(queryName)) {
                path.addFirst(queryName);
                break;
            }
            path.addFirst(prefixes.toIri(current.getLocalName()));
            current = current.getParent();
        }
        return path.toArray(new String[] {});
    }

    private static String getQueryName(RdfTree data) {
        Collection<String> queries = data.getQueries();
        // Exactly one query name is expected; none returns null, so the walk above never stops
        // early and reaches the root.
        if (queries.size() > 1) {
            throw new IllegalArgumentException("Previous data is expected to be from 1 query, but he number of queries is " + queries.size());
        } else if(queries.isEmpty()) {
            return null;
        }
        return queries.iterator().next();
    }

    protected String toRelativeIri(String id) {
        return schema.getPrefixes().toRelativeIri(id);
    }

    private static Predicate<String> nonResultValue() {
        return val -> ! RES.equals(val);
    }

    /**
     * The parent builder is the first argument and the child the second. SPLIT_QUERY keeps the
     * child for a later execution step and returns Empty. SUB_SELECT converts the child's query
     * into a sub-select and returns it as the node embedded in the parent.
     */
    public enum SubSelectStrategy implements BiFunction<SparqlBuilder, SparqlBuilder, SparqlNode> {
        SPLIT_QUERY {
            @Override
            public SparqlNode apply(SparqlBuilder parent, SparqlBuilder child) {
                parent.subQueries.add(child);
                return Empty.INSTANCE;
            }
        },
        SUB_SELECT {
            @Override
            public SparqlNode apply(SparqlBuilder parent, SparqlBuilder child) {
                child.query.convertToSubSelect();
                return child.query;
            }
        }
    }
}
