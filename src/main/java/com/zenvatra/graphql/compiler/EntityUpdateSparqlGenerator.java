/*
 * Compiles an update mutation into SPARQL update steps, one optional step per change, each made of
 * ordered DELETE/INSERT operations. generate builds a tree of UpdateNode objects from every root
 * change and its nested changes, then walks it. Creates nested under a node are emitted depth
 * first before that node's own operation, and nested updates come after it. Each node turns its
 * property changes into delete and insert triple chains through a PropertyChangeProcessor. Updates
 * also record the entities they match in a per-change collection graph, so that nested changes can
 * reach their parent entity through that graph, and an entity id change adds rename operations
 * ahead of the main operation in the same step.
 */
package com.zenvatra.graphql.compiler;

import com.zenvatra.graphql.compiler.querymodel.Bind;
import com.zenvatra.graphql.compiler.querymodel.DeleteInsertQuery;
import com.zenvatra.graphql.compiler.querymodel.Exists;
import com.zenvatra.graphql.compiler.querymodel.Filter;
import com.zenvatra.graphql.compiler.querymodel.FilterVar;
import com.zenvatra.graphql.compiler.querymodel.Inverse;
import com.zenvatra.graphql.compiler.querymodel.Iri;
import com.zenvatra.graphql.compiler.querymodel.Literal;
import com.zenvatra.graphql.compiler.querymodel.NamedGraphTriplePatternBlock;
import com.zenvatra.graphql.compiler.querymodel.SparqlNode;
import com.zenvatra.graphql.compiler.querymodel.SparqlNodeSequence;
import com.zenvatra.graphql.compiler.querymodel.SparqlUpdateQuery;
import com.zenvatra.graphql.compiler.querymodel.TempVar;
import com.zenvatra.graphql.compiler.querymodel.TriplePattern;
import com.zenvatra.graphql.compiler.querymodel.TriplePatternBlock;
import com.zenvatra.graphql.compiler.querymodel.TriplePatternChain;
import com.zenvatra.graphql.compiler.querymodel.UnionCollection;
import com.zenvatra.graphql.compiler.querymodel.UnionNode;
import com.zenvatra.graphql.compiler.querymodel.Value;
import com.zenvatra.graphql.compiler.querymodel.Values;
import com.zenvatra.graphql.compiler.querymodel.Var;
import com.zenvatra.models.Constraint;
import com.zenvatra.models.InvalidSchemaException;
import com.zenvatra.models.OperationType;
import com.zenvatra.models.PropertyShape;
import com.zenvatra.models.Shape;
import com.zenvatra.models.SomlSchema;
import com.zenvatra.models.mutation.Change;
import com.zenvatra.models.mutation.ChangePreconditions;
import com.zenvatra.models.mutation.Mutation;
import com.zenvatra.models.mutation.PropertyChange;
import com.zenvatra.models.mutation.ReferenceId;
import com.zenvatra.models.mutation.UpdateMutation;
import com.zenvatra.models.query.Arguments;
import com.zenvatra.models.query.ExpressionValue;
import com.zenvatra.models.query.FilteredSelection;
import com.zenvatra.models.query.SelectDistinct;
import com.zenvatra.soaas.common.StringManipulation;
import com.zenvatra.soaas.common.sparql.CompilationResult;
import com.zenvatra.soaas.common.sparql.OperationBuilderOptions;
import com.zenvatra.soaas.common.sparql.PreviousExecution;
import com.zenvatra.soaas.common.sparql.SparqlExecutionStep;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Stream;

/**
 * Members used here but not declared here, such as mutationMode, schema, options, filterFactory,
 * NG, toRelativeIri and the insert and delete block builders, come from
 * BaseMutationSparqlGenerator.
 */
class EntityUpdateSparqlGenerator extends BaseMutationSparqlGenerator {

    /**
     * Start of the collection IRI for one change id. The collection graph's own name is this
     * prefix plus the change id plus NG.
     */
    private static final String GRAPH_PREFIX = "http://www.graphvendor.example/changes/";
    private static final String GRAPH_SUFFIX = "_graph";

    /**
     * Appended to graph variables of insert chains so they never collide with the delete variable
     * of the same chain root.
     */
    private static final String INSERT_SUFFIX = "_insert";

    /**
     * Appended to graph variables of delete chains, the counterpart of INSERT_SUFFIX.
     */
    private static final String DELETE_SUFFIX = "_delete";

    /**
     * Links a change collection IRI to each entity recorded under that change id.
     */
    private static final Iri CHANGE_PREDICATE = new Iri("http://www.graphvendor.example/change");
    /**
     * Property name treated as an entity id change. It is excluded from ordinary property
     * processing and handled by the rename operations.
     */
    private static final String ID = "id";
    private static final String ENTITY_IRI = "entity_iri";
    private static final String PARENT = "parent";
    /**
     * Stands for the changed entity in every generated operation. The property processor roots its
     * main chains on it.
     */
    public static final Var ENTITY_IRI_VAR = new Var(ENTITY_IRI);
    /**
     * The parent level of ENTITY_IRI_VAR. A nested change binds it from its parent's collection
     * graph and joins it through the incoming relation.
     */
    public static final Var ENTITY_IRI_PARENT_VAR = new Var(ENTITY_IRI_VAR, PARENT);
    private static final String ENTITY_IRI_GRAPH = ENTITY_IRI + GRAPH_SUFFIX;
    /**
     * Graph of the entity's own data. It is bound by BIND to the entity IRI plus NG in APPEND_ONLY
     * mode, or in CHANGES mode without an explicit graph, and it is the graph of the chains rooted
     * at ENTITY_IRI_VAR.
     */
    private static final Var ENTITY_IRI_GRAPH_VAR = new Var(ENTITY_IRI_GRAPH);

    EntityUpdateSparqlGenerator(final SomlSchema schema,
                                final OperationBuilderOptions options,
                                final FilterFactory filterFactory) {
        super(schema, options, filterFactory);
    }

    /**
     * @param parentIri parent change Iri
     * @param changeId mutation change id
     * @return graph retrieving all changes with same transaction id
     */
    static NamedGraphTriplePatternBlock createFetchPreviousResultsBlock(final Var parentIri,
                                                                        final String changeId) {
        // Passing no mutation means the graph name is always the fixed collection graph IRI and no
        // arguments are touched.
        return createFetchPreviousResultsBlock(null, parentIri, changeId);
    }

    /**
     * @param mutation mutation to get arguments
     * @param parentIri parent change Iri
     * @param changeId mutation change id
     * @return graph retrieving all changes with same transaction id
     */
    static NamedGraphTriplePatternBlock createFetchPreviousResultsBlock(final UpdateMutation mutation,
                                                                        final Var parentIri,
                                                                        final String changeId) {
        // Example: change id c1 gives the subject IRI prefix+c1 and the graph IRI prefix+c1+NG.
        final String collectChangesIn = GRAPH_PREFIX + changeId;
        Value graphName = null;
        if (mutation != null) {
            final Arguments arguments = mutation.getArguments();
            // When the mutation targets graphs with using or with, the graph stays a variable. The
            // collection graph IRI is then written into the mutation's arguments as fromNamed,
            // which changes the mutation itself.
            if (arguments.getUsing().isPresent() || arguments.getWith().isPresent()) {
                graphName = new TempVar(parentIri, "g");
                arguments.put("fromNamed",  collectChangesIn + NG);
            }
        }
        if (graphName == null) {
            graphName = new Iri(collectChangesIn + NG);
        }
        final NamedGraphTriplePatternBlock fetchPreviousData = new NamedGraphTriplePatternBlock(graphName);
        // The pattern collection IRI, change, parentIri matches each entity an earlier operation
        // recorded under this change id, binding it to parentIri.
        fetchPreviousData.addNode(new TriplePattern(new Iri(collectChangesIn), CHANGE_PREDICATE, parentIri));
        return fetchPreviousData;
    }

    /**
     * The method compiles update queries
     *
     * @param mutation mutation
     * @return CompilationResult
     */
    CompilationResult generate(final UpdateMutation mutation) {
        // Every root change gets its own node tree. All steps land in one result, in walk order.
        final List<Change> changes = mutation.getChanges();

        final SparqlCompilationResult compilationResult = new SparqlCompilationResult();
        // Nested changes reach the result through their node's subNodes, never as separate roots.
        for (final Change change : getRootChanges(changes)) {
            final UpdateNode updateNode = new UpdateNode(change, mutation);
            updateNode.generate(compilationResult);
        }

        return compilationResult;
    }

    /**
     * Keeps only changes flagged as roots and preserves their order.
     */
    List<Change> getRootChanges(final List<Change> changes) {
        return changes.stream()
                .filter(Change::isRootChange)
                .toList();
    }

    /**
     * One node per change, mirroring the nested change structure. The parent link lets
     * preconditions and previous-result lookups walk up toward the root.
     */
    protected class UpdateNode {
        static final String IGNORE = "ignore";


        /** Change of this node */
        final Change change;

        private final Mutation mutation;

        private final UpdateNode parentNode;

        /**
         * Built eagerly in the constructor, in the order of the change's nested changes.
         */
        private final List<UpdateNode> subNodes = new LinkedList<>();


        UpdateNode(final Change change, final Mutation mutation) {
            this(null, change, mutation);
        }

        /**
         * The recursion builds the whole subtree at once, each child holding this node as its
         * parent.
         */
        private UpdateNode(final UpdateNode parentNode, final Change change, final Mutation mutation) {
            this.parentNode = parentNode;
            this.change = change;
            this.mutation = mutation;
            for (final Change nestedChange : change.getNestedChanges()) {
                subNodes.add(new UpdateNode(this, nestedChange, mutation));
            }
        }

        /**
         * Create a copy of the node
         *
         * @param copy node to copy
         */
        UpdateNode(final UpdateNode copy) {
            // Builds a new subtree from the copied node's change with the same parent, instead of
            // sharing its subNodes list.
            this(copy.parentNode, copy.change, copy.mutation);
        }

        void generate(final SparqlCompilationResult compilationResult) {
            // Order: creates under this node (and under those creates) come first, then this
            // node's own operation, then each non-create child running this same procedure. That
            // way a nested update emits its own nested creates before itself.
            processNestedCreates(compilationResult);

            createUpdateQuery().ifPresent(compilationResult::add);

            if (change.getNestedChanges().isEmpty()) {
                return;
            }
            final List<UpdateNode> subUpdates = getSubUpdates();
            for (final UpdateNode nestedChange : subUpdates) {
                nestedChange.generate(compilationResult);
            }
        }

        /**
         * All nested creates are compiled first, depth first, before the update of this node.
         *
         * @param compilationResult compilation result
         */
        void processNestedCreates(final SparqlCompilationResult compilationResult) {
            // Depth first, so a create inside a create is emitted before the create containing it.
            // Update children are skipped here and handled by generate.
            final List<UpdateNode> subCreates = getSubCreates();

            for (final UpdateNode nestedCreate : subCreates) {
                nestedCreate.processNestedCreates(compilationResult);
            }

            if (isCreate()) {
                createUpdateQuery().ifPresent(compilationResult::add);
            }
        }

        private Optional<UpdateExecutionStep> createUpdateQuery() {
            // With a known entity id the operation is anchored on that IRI. Otherwise
            // ENTITY_IRI_VAR stays free and the WHERE patterns decide which entities match.
            final String entityId = change.getEntityId().orElse(null);
            Value id = ENTITY_IRI_VAR;
            if (entityId != null) {
                id = new Iri(toRelativeIri(entityId));
            }

            final SparqlUpdateQuery mutationQuery = new SparqlUpdateQuery();
            processEntityUpdate(id, mutationQuery);

            // Base, configuration and prefixes are applied only after the operations have been
            // added.
            addBase(mutationQuery);
            configureMutation(mutationQuery, mutation);

            addPrefixes(mutationQuery);

            // No step is produced when nothing was added to the update query.
            if (mutationQuery.getQueries().isEmpty()) {
                return Optional.empty();
            }

            // The step id is the change's transaction id.
            return Optional.of(new UpdateExecutionStep(change.getTransactionId(), mutationQuery));
        }

        /**
         * Id-change operations are added before the main DELETE/INSERT. Operations in one SPARQL
         * update request run in order, so the renames take effect before the main operation runs.
         */
        void processEntityUpdate(final Value idConst, final SparqlUpdateQuery mutationQuery) {
            createEntityIdChangeQueries(idConst).forEach(mutationQuery::add);

            final DeleteInsertQuery deleteInsertQuery = new DeleteInsertQuery();

            final TriplePatternBlock where = deleteInsertQuery.getWhere();

            // For updates the INSERT also records each matched entity in this change's collection
            // graph, which nested changes read later.
            addCollectChangesGraph(deleteInsertQuery);

            if (change.hasPreconditions()) {
                final SparqlNodeSequence sequence = new SparqlNodeSequence();
                // Preconditions always use ENTITY_IRI_VAR, never idConst. idConst reaches this
                // operation only through addEntityIdBinding.
                generatePreconditions(sequence, ENTITY_IRI_VAR);
                where.addNode(sequence);
            }

            generateConstraints(where, change);

            // Because && binds tighter than ||, this reads as APPEND_ONLY, or CHANGES with no
            // explicit graph on the change.
            if (mutationMode == OperationBuilderOptions.MutationMode.APPEND_ONLY
                    || mutationMode == OperationBuilderOptions.MutationMode.CHANGES && change.getGraph() == null) {
                where.addNode(new Bind(SparqlTermFunctions.iri(SparqlTermFunctions.concat(
                        SparqlTermFunctions.str(ENTITY_IRI_VAR), Literal.asString(NG))),
                        ENTITY_IRI_GRAPH_VAR));
            }

            // Adds the VALUES row only after the other WHERE parts, because addNodeFirst puts it
            // ahead of them.
            addEntityIdBinding(idConst, where);

            // Non-root changes join their parent entity through the parent's collection graph.
            addFetchPreviousResults(deleteInsertQuery);

            // The processor writes into the same query and WHERE block. Its chains are rooted at
            // ENTITY_IRI_VAR, so a known id acts only through the VALUES binding.
            final PropertyChangeProcessor processor =
                    new PropertyChangeProcessor(ENTITY_IRI_VAR, this.change, deleteInsertQuery, where);
            getChanges()
                    .stream()
                    .filter(isIdChange().negate()) // handle id change via separate graph update
                    .forEach(processor::processChange);
            if (isCreate()) { // a created entity's types go where its values go
                change.getShape().getTypeAsList().forEach(type -> processor.insertChain.add(
                        new Iri(change.getShape().getTypePropIri()), new Iri(toRelativeIri(type))));
            }
            // Must run after all property changes and type inserts, since it builds the selection
            // union and the insert and delete blocks from the collected chains.
            processor.done();
            mutationQuery.add(deleteInsertQuery);
        }

        /**
         * Prefers the new entity id, because the rename operations earlier in the step have
         * already moved the data to it. A Var idConst adds no VALUES, leaving the entity to be
         * matched by the other patterns.
         */
        void addEntityIdBinding(final Value idConst, final TriplePatternBlock where) {
            final Value newId = change.getNewEntityId()
                    .map(EntityUpdateSparqlGenerator.this::toRelativeIri)
                    .<Value>map(Iri::new)
                    .orElse(idConst); // could be object reference or variable here
            if (newId instanceof Iri) { // add only explicit Iri
                where.addNodeFirst(new Values(ENTITY_IRI_VAR, Collections.singletonList(newId)));
            }
        }

        /**
         * For a change with an incoming relation, the parent variable is ENTITY_IRI_VAR's parent
         * level. A create hands that variable to its parent node, so the chain climbs one PARENT
         * level per created ancestor. It stops at the first update ancestor, which adds its
         * VALUES, join and filter, or at a change without an incoming relation, which gets root
         * preconditions only.
         */
        void generatePreconditions(final SparqlNodeSequence block, final Var entityVar) {
            final ChangePreconditions preconditions = change.getPreconditions();
            final PropertyShape incomingRelation = preconditions.getIncomingRelation();
            if (incomingRelation == null) {
                generateRootPreconditions(block, change, entityVar);
                return;
            }

            final Change parentChange = parentNode.change;
            assert Objects.nonNull(parentChange) : "The parent change should be present";

            final Var parentVar = new Var(entityVar, PARENT);
            // The parent's preconditions are applied to the parent variable, so a nested create
            // still requires its ancestors to match.
            if (isCreate()) {
                parentNode.generatePreconditions(block, parentVar);
            }
            if (isCreate()) { // for create we do not add constraints
                return;
            }
            // When the parent's id can be resolved, it pins the parent variable, placed first in
            // the sequence.
            final String parentId = resolveId(parentChange);
            if (parentId != null) {
                block.addFirst(new Values(parentVar,
                           Collections.singletonList(new Iri(toRelativeIri(parentId)))));
            }
            // Joins parent to entity through the incoming relation's RDF property. This is what
            // restricts a nested update to the children of matched parents.
            block.add(new TriplePattern(parentVar, new Iri(incomingRelation.getRdfProperty()), entityVar));

            if (preconditions.getPrecondition() != null) {
                // "Precondition" is passed to the filter factory as the filter label.
                final FilterBuildResult filter = filterFactory.getMutationFilter(entityVar, change.getShape(),
                        preconditions.getPreconditionSelection(), "Precondition", options);
                block.add(filter.getSparql());
            }
        }

        /**
         * Used when there is no incoming relation. Adds only the precondition filter, labelled
         * "Root", and nothing when the change has no preconditions.
         */
        private void generateRootPreconditions(final SparqlNodeSequence block, final Change change, final Var currentEntity) {
            if (!change.hasPreconditions()) {
                return;
            }
            final ChangePreconditions preconditions = change.getPreconditions();
            if (preconditions.getPrecondition() != null) {
                final FilterBuildResult filter = filterFactory.getMutationFilter(currentEntity, change.getShape(),
                        preconditions.getPreconditionSelection(), "Root", options);
                block.add(filter.getSparql());
            }
        }

        /**
         * Both callers pass this node's change, so the parameter and the field are the same
         * object. Creates get no constraints.
         */
        void generateConstraints(final TriplePatternBlock block, final Change change) {
            if (change.getType().equals(OperationType.CREATE)) { // no need to check for create
                return;
            }
            final Set<Constraint> constraints;
            if (change.getConstraints() != null && !change.getConstraints().isEmpty()) {
                constraints = this.change.getConstraints();
            } else if (change.getPreconditions() != null && change.getPreconditions().getIncomingRelation() == null) {
                // A change whose preconditions have no incoming relation falls back to a type
                // constraint built from its shape id. A change with no preconditions and no
                // constraints adds nothing.
                constraints = Collections.singleton(new Constraint(change.getShape().getId()));
            } else {
                return;
            }
            final List<SparqlNode> sparqlNodes = new LinkedList<>();
            // Constraint nodes are built with ENTITY_IRI_VAR as the subject and a filter generator
            // over the same variable. If the result is empty, no sequence is added.
            new ConstraintGenerator(schema, options).addBoTypeConstraint(constraints, sparqlNodes,
                    ConstraintGenerator.SparqlBuildingContext.contextBuilder()
                            .subject(ENTITY_IRI_VAR)
                            .filterGenerator(FilterFactory
                                    .filterGenerator(ENTITY_IRI_VAR,
                                            FilterFactory
                                                    .getFilterBuilder(schema, options, filterFactory)))
                            .build());
            if (!sparqlNodes.isEmpty()) {
                block.addNode(new SparqlNodeSequence(sparqlNodes));
            }
        }
        
        /**
         * Update children, handled by generate after this node's operation.
         */
        List<UpdateNode> getSubUpdates() {
            return subNodes.stream()
                    .filter(nestedChange -> !nestedChange.isCreate())
                    .toList();
        }
        
        /**
         * Create children, handled by processNestedCreates before this node's operation.
         */
        private List<UpdateNode> getSubCreates() {
            return subNodes.stream()
                    .filter(UpdateNode::isCreate)
                    .toList();
        }

        public Collection<PropertyChange> getChanges() {
            return change.getChanges();
        }

        public boolean isCreate() {
            return change.getType() == OperationType.CREATE;
        }

        /**
         * Lookup order: a plain (non-reference) id, then the new entity id, then the
         * precondition's actual change id when no id selection is present. Otherwise it returns
         * null and the caller pins nothing.
         */
        private String resolveId(final Change change) {
            if (change == null) {
                return null;
            }
            final String id = change.getId();
            if (ReferenceId.isNotReferenceId(id)) {
                return id;
            }
            final Optional<String> newEntityId = change.getNewEntityId();
            if (newEntityId.isPresent()) {
                return newEntityId.get();
            }
            if (change.hasPreconditions() &&
                    change.getPreconditions().getActualChangeId() != null &&
                    change.getPreconditions().getIdSelection().isEmpty()) {
                return change.getPreconditions().getActualChangeId();
            }
            return null;
        }

        /**
         * Created entities are never recorded, which is why computeFetchPreviousResults sends
         * creates further up the tree.
         */
        private void addCollectChangesGraph(final DeleteInsertQuery query) {
            if (change.getType() == OperationType.CREATE) { // create operations are not collected
                return;
            }
            // Goes first in the INSERT, inside the collection graph, recording each solution's
            // ENTITY_IRI_VAR under this change's collection IRI.
            final NamedGraphTriplePatternBlock graphBlock = createFetchPreviousResultsBlock(ENTITY_IRI_VAR, change.getCollectChangesIn());
            query.getInsert().addNodeFirst(graphBlock);
        }

        /**
         * Adds nothing for root changes, since computeFetchPreviousResults returns null for them.
         */
        void addFetchPreviousResults(final DeleteInsertQuery query) {
            final NamedGraphTriplePatternBlock fetchPreviousData = computeFetchPreviousResults(ENTITY_IRI_PARENT_VAR);
            if (fetchPreviousData == null) {
                return;
            }
            query.getWhere().addNode(fetchPreviousData);
        }

        /**
         * Example: create C under update U under P. C passes the grandparent-level variable to U,
         * and U returns a block binding it from P's collection graph. That matches the join U's
         * preconditions add for C.
         */
        private NamedGraphTriplePatternBlock computeFetchPreviousResults(final Var parentVar) {
            if (change.isRootChange()) { // root changes fetch no previous results
                return null;
            }
            if (isCreate()) {
                return parentNode.computeFetchPreviousResults(new Var(parentVar, PARENT));
            }
            // An update reads the collection graph of the parent change named in its own
            // preconditions.
            final Change parentChange = change.getPreconditions().getParentChange();
            return createFetchPreviousResultsBlock(parentVar, parentChange.getCollectChangesIn());
        }

        /**
         * Only updates carrying a new entity id produce renames. The order is: a precondition
         * record, explicit forward and backward statements, an optional move of the entity graph,
         * then in-place renames in other graphs.
         */
        private Stream<DeleteInsertQuery> createEntityIdChangeQueries(final Value currentId) {
            if (change.getType() != OperationType.UPDATE) {
                return Stream.empty();
            }
            final Optional<String> idChange = change.getNewEntityId();
            if (idChange.isPresent()) {
                // Throws before anything is built when the mutation mode forbids id changes.
                checkIfChangeIdIsAllowed();
                final Iri newId = new Iri(toRelativeIri(idChange.get()));

                final Stream.Builder<DeleteInsertQuery> builder = Stream.builder();
                builder
                        .add(createPreconditionsQuery(currentId))
                        .add(changeForwardExplicitStatements(newId))
                        .add(changeBackwardExplicitStatements(newId));
                // The entity graph is named after the entity IRI plus NG only in CHANGES mode
                // without an explicit graph, so only then is there a graph to rename.
                if (mutationMode == OperationBuilderOptions.MutationMode.CHANGES && change.getGraph() == null) {
                    builder.add(changeForwardGraphsStatements(currentId, newId));
                }
                builder
                        .add(changeRemainingGraphsStatements(newId))
                        .add(changeBackwardGraphsStatements(newId));
                return builder.build();
            }
            return Stream.empty();
        }

        /**
         * Deletes nothing and inserts only the collection record. It records the entity when
         * preconditions and constraints hold. Every following rename joins that record through
         * fetchAffectedEntitiesForIdChange, so an entity that fails the preconditions is not
         * renamed.
         */
        private DeleteInsertQuery createPreconditionsQuery(final Value currentId) {
            final DeleteInsertQuery preconditionsQuery = new DeleteInsertQuery();

            addCollectChangesGraph(preconditionsQuery);

            final TriplePatternBlock where = preconditionsQuery.getWhere();

            if (change.hasPreconditions()) {
                final SparqlNodeSequence sequence = new SparqlNodeSequence();
                generatePreconditions(sequence, ENTITY_IRI_VAR);
                where.addNode(sequence);
            }
            generateConstraints(where, change);
            where.addNodeFirst(new Values(ENTITY_IRI_VAR, Collections.singletonList(currentId)));

            return preconditionsQuery;
        }

        private DeleteInsertQuery changeForwardExplicitStatements(final Iri newId) {
            return changeExplicitStatements(newId, ENTITY_IRI_VAR, new Var("o"));
        }

        private DeleteInsertQuery changeBackwardExplicitStatements(final Iri newId) {
            return changeExplicitStatements(newId, new Var("s"), ENTITY_IRI_VAR);
        }

        /**
         * Forward form: entity p o becomes newId p o. Backward form: s p entity becomes s p newId.
         * Only statements matched outside GRAPH patterns and present in no named graph are renamed
         * here.
         */
        private DeleteInsertQuery changeExplicitStatements(final Iri newId, final Var subject, final Var object) {
            final DeleteInsertQuery explicitQuery = new DeleteInsertQuery();

            final Var predicate = new Var("p");
            explicitQuery.getDelete().addNode(new TriplePattern(subject, predicate, object));

            // Being the subject marks the forward form. Otherwise the entity is the object and
            // newId replaces it there.
            if (subject.equals(ENTITY_IRI_VAR)) {
                explicitQuery.getInsert().addNode(new TriplePattern(newId, predicate, object));
            } else {
                explicitQuery.getInsert().addNode(new TriplePattern(subject, predicate, newId));
            }

            fetchAffectedEntitiesForIdChange(explicitQuery);
            explicitQuery.getWhere().addNode(new TriplePattern(subject, predicate, object));
            final NamedGraphTriplePatternBlock explicitGraph = new NamedGraphTriplePatternBlock(new Var("g"));
            explicitGraph.addNode(new TriplePattern(subject, predicate, object));
            // Statements that also sit in a named graph are skipped here and left to the graph
            // rename operations.
            explicitQuery.getWhere().addNode(new Filter(Exists.notExists(explicitGraph)));

            return explicitQuery;
        }

        /**
         * Limits ENTITY_IRI_VAR to the entities recorded under this change id by the precondition
         * operation.
         */
        private void fetchAffectedEntitiesForIdChange(final DeleteInsertQuery explicitQuery) {
            final NamedGraphTriplePatternBlock fetchPreviousResultsBlock =
                    createFetchPreviousResultsBlock(ENTITY_IRI_VAR, change.getCollectChangesIn());
            explicitQuery.getWhere().addNode(fetchPreviousResultsBlock);
        }

        /**
         * Moves the entity's statements from the graph named after its current IRI plus NG to the
         * one named after the new IRI plus NG, rewriting the subject to newId.
         */
        private DeleteInsertQuery changeForwardGraphsStatements(final Value currentId,
                                                                            final Iri newId) {
            final DeleteInsertQuery namedQuery = new DeleteInsertQuery();

            final NamedGraphTriplePatternBlock namedGraph = new NamedGraphTriplePatternBlock(new Iri(newId.getName() + NG));
            final Var predicate = new Var("p");
            final Var object = new Var("o");
            namedGraph.addNode(new TriplePattern(newId, predicate, object));
            namedQuery.getInsert().addNode(namedGraph);

            fetchAffectedEntitiesForIdChange(namedQuery);

            final NamedGraphTriplePatternBlock currentIdNamedGraph =
                    new NamedGraphTriplePatternBlock(new Iri(currentId.getName() + NG));
            currentIdNamedGraph.addNode(new TriplePattern(ENTITY_IRI_VAR, predicate, object));
            namedQuery.getWhere().addNode(currentIdNamedGraph);
            // The same block serves as WHERE and DELETE, so exactly the matched statements are
            // removed.
            namedQuery.getDelete().addNode(currentIdNamedGraph);

            return namedQuery;
        }

        /**
         * Runs after the graph move, so it renames the entity as a subject in whatever graphs
         * still hold such statements, keeping each statement in its graph.
         */
        private DeleteInsertQuery changeRemainingGraphsStatements(final Iri newId) {
            final Var predicate = new Var("p");
            final Var object = new Var("o");
            return populateDeleteInsertQuery(new TriplePattern(newId, predicate, object),
                                             new TriplePattern(ENTITY_IRI_VAR, predicate, object));
        }

        /**
         * Renames the entity where it is the object, in every graph, keeping the graph.
         */
        private DeleteInsertQuery changeBackwardGraphsStatements(final Iri newId) {
            final Var subject = new Var("s");
            final Var predicate = new Var("p");
            return populateDeleteInsertQuery(new TriplePattern(subject, predicate, newId),
                                             new TriplePattern(subject, predicate, ENTITY_IRI_VAR));
        }

        /**
         * The shared subject_graph variable in INSERT, WHERE and DELETE keeps each rewritten
         * statement in the graph it was found in.
         */
        private DeleteInsertQuery populateDeleteInsertQuery(final SparqlNode insertPatterns,
                                                                        final SparqlNode deletePatterns) {
            final Var subjectGraph = new Var("subject_graph");
            final DeleteInsertQuery namedQuery = new DeleteInsertQuery();

            final NamedGraphTriplePatternBlock insertGraph = new NamedGraphTriplePatternBlock(subjectGraph);
            insertGraph.addNode(insertPatterns);
            namedQuery.getInsert().addNode(insertGraph);

            fetchAffectedEntitiesForIdChange(namedQuery);

            final NamedGraphTriplePatternBlock namedGraph = new NamedGraphTriplePatternBlock(subjectGraph);
            namedGraph.addNode(deletePatterns);
            namedQuery.getWhere().addNode(namedGraph);
            namedQuery.getDelete().addNode(namedGraph);
            return namedQuery;
        }

        private Predicate<PropertyChange> isIdChange() {
            // A property change counts as an id change only by its name matching ID.
            return propertyChange -> propertyChange.getName().equals(ID);
        }

        private void checkIfChangeIdIsAllowed() {
            // Decided by the mutation mode.
            if (!mutationMode.allowIdChange()) {
                throw new IllegalArgumentException("Not allowed to change entity id in " + mutationMode + " mode");
            }
        }
    }

    /**
     * This case has use cases:
     * 1) delete of all existing values
     * 2) delete and insert of some new values
     */
    private class PropertyChangeProcessor {

        /**
         * Refers to entity id (might be a {@link ReferenceId})
         */
        private final Value id;

        /**
         * Shape of the changed entity. Property lookups and predicates are resolved against it.
         */
        private final Shape shape;

        /**
         * Chains keyed by their root value. The main root is the entity; inverse predicates add
         * chains rooted at the target values. Linked maps keep blocks in the order the chains were
         * created.
         */
        private final Map<Value, TriplePatternChain> insertChainMap  = new LinkedHashMap<>();
        private final Map<Value, TriplePatternChain> deleteChainMap = new LinkedHashMap<>();

        /**
         * Main insert chain, rooted at the entity id.
         */
        private final TriplePatternChain insertChain;

        /**
         * Main delete chain, rooted at the entity id.
         */
        private final TriplePatternChain deleteChain;

        /**
         * Query to generate into
         */
        private final DeleteInsertQuery query;

        /**
         * Supplies the delete and insert variables in updateValue, one call per variable.
         */
        private final FilterVarProvider varProvider = new FilterVarProvider();

        /**
         * Selections for existing values to be deleted
         */
        private final UnionCollection selectionUnion;

        private final Change change;

        private final TriplePatternBlock whereBlock;

        /**
         * Number of processed property changes. It labels expression filters and, when zero,
         * triggers the fallback pattern in done.
         */
        private int count;

        /**
         * Both main chains start at id and are registered under it, so inverse chains are added
         * alongside them.
         */
        private PropertyChangeProcessor(final Value id, final Change change, final DeleteInsertQuery query, final TriplePatternBlock whereBlock) {
            this.id = id;
            this.shape = change.getShape();
            this.change = change;
            insertChain = new TriplePatternChain(id);
            deleteChain = new TriplePatternChain(id);
            insertChainMap.put(insertChain.getRoot(), insertChain);
            deleteChainMap.put(deleteChain.getRoot(), deleteChain);
            this.query = query;
            selectionUnion = new UnionCollection();
            this.whereBlock = whereBlock;
        }

        /**
         * An inverse alias makes the predicate itself an inverse. An inverse-of property writes
         * both the inverse and the direct predicate. If the inverse property is not found, this
         * change adds no patterns but still counts.
         */
        void processChange(final PropertyChange change) {
            count++;
            final String propertyName = change.getName();
            final Optional<PropertyShape> rootProp = getProperty(propertyName);
            final Value predicate;
            if (rootProp.filter(this::hasInverseAlias).isPresent()) {
                final PropertyShape property = rootProp.get();
                predicate = createInversePredicate(property.getInverseAlias(),
                        property.getInverseAliasProperty()
                                .orElseThrow(() -> new InvalidSchemaException("Invalid schema.")),
                        schema.getObjects().get(property.getRange()));
            } else {
                predicate = createPredicate(propertyName, shape);
            }

            if (rootProp.filter(this::isInverseOf).isPresent()) {
                final PropertyShape property = rootProp.get();
                final String inverseOf = property.getInverseOf();
                final Shape inverseShape = shape.getContainedIn().get(property.getRange());
                final Optional<PropertyShape> inverseProp = inverseShape.getProperty(inverseOf);
                if (inverseProp.isPresent()) {
                    final Value inverseOfPredicate = createInversePredicate(propertyName,
                            inverseProp.get().getRdfProperty(), inverseShape);
                    processChangeForPredicate(change, propertyName, inverseOfPredicate, predicate);
                }
            } else {
                processChangeForPredicate(change, propertyName, predicate);
            }
        }

        private Optional<PropertyShape> getProperty(final String propertyName) {
            // "name" resolves to the property the shape names as its name. Without one, the lookup
            // is empty and createPredicate decides the predicate.
            if ("name".equals(propertyName)) {
                if (shape.getName() != null) {
                    return shape.getProperty(shape.getName());
                }
                return Optional.empty();
            }
            // Other names are mapped through the schema prefixes to a short IRI before lookup.
            return shape.getProperty(schema.getPrefixes().nameToShortIri(propertyName));
        }

        /**
         * Choice of case: a value present; otherwise a where selection deletes the matching
         * values; otherwise a patch without replace deletes the values equal to the patch;
         * otherwise every existing value is deleted.
         */
        private void processChangeForPredicate(final PropertyChange change, final String propertyName,
                                               final Value inversePredicate, final Value predicate) {
            final Object value = change.getValue();
            final Object patch = change.getPatch();
            if (value != null) {
                updateExistingValue(change, propertyName, inversePredicate, predicate);
            } else if (change.hasWhere()) {
                updateValue(id, inversePredicate, predicate, Collections.emptyList(), buildExpressionFilter(change.getWhereSelection(), propertyName));
            } else if (patch != null && !change.isReplace()) {
                updateValue(id, inversePredicate, predicate, Collections.emptyList(), buildPatchFilter(patch));
            } else {
                // The plain selection variable is shared by the direct and the inverse predicate.
                final Value selection = selectAnyValue(id, predicate);
                appendToChain(predicate, selection, deleteChainMap, deleteChain);
                if (null != inversePredicate) {
                    appendToChain(inversePredicate, selection, deleteChainMap, deleteChain);
                }
            }
        }

        private void processChangeForPredicate(final PropertyChange change, final String propertyName,
                                               final Value predicate) {
            processChangeForPredicate(change, propertyName, null, predicate);
        }

        /**
         * With both where and patch, two union branches are added, each deleting its own matches
         * and inserting the new values.
         */
        private void updateExistingValue(final PropertyChange change, final String propertyName,
                                         final Value inversePredicate, final Value predicate) {
            final Object value = change.getValue();
            final Object patch = change.getPatch();
            final List<Value> values = new LinkedList<>();
            convertValue(value, values::add);
            if (change.hasWhere()) {
                updateValue(id, inversePredicate, predicate, values, buildExpressionFilter(change.getWhereSelection(), propertyName));
                if (patch != null) {
                    updateValue(id, inversePredicate, predicate, values, buildPatchFilter(patch));
                }
            } else if (patch != null) {
                updateValue(id, inversePredicate, predicate, values, buildPatchFilter(patch));
            } else {
                // A plain value without replace only adds statements, and existing values stay.
                convertValue(value, val -> appendToChain(predicate, val, insertChainMap, insertChain));
                if (null != inversePredicate) {
                    convertValue(value, val -> appendToChain(inversePredicate, val, insertChainMap, insertChain));
                }
                // Replace also deletes every existing value of the predicate. The new values are
                // inserted in the same operation.
                if (change.isReplace()) {
                    final Value selection = selectAnyValue(id, predicate);
                    appendToChain(predicate, selection, deleteChainMap, deleteChain);
                    if (null != inversePredicate) {
                        appendToChain(inversePredicate, selection, deleteChainMap, deleteChain);
                    }
                }
            }
        }

        /**
         * Example: patch "a" with value "b". The branch matches subject, predicate, then a delete
         * variable filtered to "a", plus VALUES binding an insert variable to "b". Solutions from
         * other branches leave both unbound, so their template triples are skipped and "b" is
         * inserted only where "a" existed.
         */
        private void updateValue(final Value subject, final Value inversePredicate, final Value predicate, final List<Value> values,
                final Function<FilterVar, SparqlNode> filterBuilder) {
            // The variable name comes from the predicate name. The provider then derives the
            // delete and insert variables from it.
            final Var variable = new Var(StringManipulation.toGraphQlModelName(predicate.getName()));
            final FilterVar deleteVar = varProvider.getNewVar(variable);
            final SparqlNode filter = filterBuilder.apply(deleteVar);
            final TriplePatternBlock patternBlock = new TriplePatternBlock();
            patternBlock.addNode(new TriplePattern(subject, predicate, deleteVar));
            patternBlock.addNode(filter);
            selectionUnion.addNode(new UnionNode(patternBlock));

            appendToChain(predicate, deleteVar, deleteChainMap, deleteChain);
            if (null != inversePredicate) {
                appendToChain(inversePredicate, deleteVar, deleteChainMap, deleteChain);
            }

            if (!values.isEmpty()) {
                final FilterVar insertVar = varProvider.getNewVar(variable);
                patternBlock.addNode(new Values(insertVar, values));
                appendToChain(predicate, insertVar, insertChainMap, insertChain);
                if (null != inversePredicate) {
                    appendToChain(inversePredicate, insertVar, insertChainMap, insertChain);
                }
            }
        }

        /**
         * The returned function runs inside updateValue right away, so count is the number of the
         * change being processed.
         */
        private Function<FilterVar, SparqlNode> buildExpressionFilter(final FilteredSelection filteredSelection,
                                                                      final String propertyName) {
            return subjectVar -> {
                final ExpressionValue<?> filterValue = filteredSelection.getExpression();

                Shape targetType = shape;
                // A SelectDistinct expression is evaluated against the property's range shape. If
                // the property is missing, it throws IllegalArgumentException.
                if (propertyName != null && filterValue instanceof SelectDistinct) {
                    final SomlSchema schema = shape.getContainedIn().getContainedIn();
                    final String property = schema.getPrefixes().nameToShortIri(propertyName);
                    targetType = shape.getProperty(property).map(PropertyShape::getRange)
                            .map(schema.getObjects()::get)
                            .orElseThrow(IllegalArgumentException::new);
                }

                return filterFactory
                        .getMutationFilter(subjectVar, targetType, filteredSelection, String.valueOf(count), options)
                        .getSparql();
            };
        }

        /**
         * Builds an equality or IN filter over the patch values, using the IN threshold from the
         * options.
         */
        private Function<FilterVar, SparqlNode> buildPatchFilter(final Object filterValue) {
            return subjectVar -> {
                final EqualsOrInNode filterNode = new EqualsOrInNode(subjectVar, options.getInThreshold());
                convertValue(filterValue, filterNode::add);

                return new Filter(filterNode);
            };
        }

        /**
         * Adds a branch that binds the variable to each existing value, so deleting it removes all
         * values of the predicate.
         */
        private Value selectAnyValue(final Value idConstant, final Value predicate) {
            final Var variable = new Var(StringManipulation.toGraphQlModelName(predicate.getName()));
            final SparqlNode pattern = new TriplePattern(idConstant, predicate, variable);
            selectionUnion.addNode(new UnionNode(pattern));
            return variable;
        }

        void done() {
            // For a root change with no property changes and no known id, the pattern id ?p ?o
            // restricts ENTITY_IRI_VAR to subjects that have at least one statement.
            if (count == 0 && change.isRootChange() && change.getEntityId().isEmpty()) {
                query.getWhere().addNode(new TriplePattern(id, new Var("p"), new Var("o")));
            }
            if (!selectionUnion.isEmpty()) {
                // This branch always matches. Without it the union could yield no solution, and the
                // inserts would be skipped for an entity that lacks a selected or patched value.
                selectionUnion.addNode(new UnionNode(new TriplePatternBlock()));
                query.getWhere().addNode(selectionUnion);
            }
            // Insert blocks also receive the change's explicit graph. Delete blocks receive only
            // the computed graph.
            for (final Map.Entry<Value, TriplePatternChain> chain : insertChainMap.entrySet()) {

                appendToInsertBlock(generateGraphIri(chain, false), change.getGraph(), query,  chain.getValue());
            }
            for (final Map.Entry<Value, TriplePatternChain> chain : deleteChainMap.entrySet()) {

                appendToDeleteBlock(generateGraphIri(chain, true), query, chain.getValue());
            }
        }

        /**
         * Example: a key variable written as ?x gives ?x_graph_insert for inserts and
         * ?x_graph_delete for deletes. The entity variable maps to ENTITY_IRI_GRAPH_VAR, and an
         * Iri key is returned unchanged.
         */
        private Value generateGraphIri(final Map.Entry<Value, TriplePatternChain> chain, final boolean isDelete) {
            Value graphId = chain.getKey();
            if (graphId instanceof final Var varId) {

                if (varId.getLocalName().equals(ENTITY_IRI)) {
                    graphId = ENTITY_IRI_GRAPH_VAR;
                } else {
                    final String graphRoot = chain.getKey().toSparql().substring(1); //remove leading "?"
                    final String suffix = getSuffixForOperation(isDelete);
                    graphId = new Var(graphRoot + GRAPH_SUFFIX + suffix);
                    // The BIND to the key plus NG is added in APPEND_ONLY mode, or for inserts in
                    // CHANGES mode. Otherwise no BIND is added here.
                    if (mutationMode == OperationBuilderOptions.MutationMode.APPEND_ONLY
                            || (!isDelete && mutationMode == OperationBuilderOptions.MutationMode.CHANGES)) {
                        whereBlock.addNode(new Bind(SparqlTermFunctions.iri(SparqlTermFunctions.concat(
                                SparqlTermFunctions.str(chain.getKey()), Literal.asString(NG))), graphId));
                    }
                }
            }
            return graphId;
        }

        private String getSuffixForOperation(final boolean isDelete) {
            final String suffix;
            if (isDelete) {
                suffix = DELETE_SUFFIX;
            } else {
                suffix = INSERT_SUFFIX;
            }
            return suffix;
        }

        private boolean hasInverseAlias(final PropertyShape rootProp) {
            // Scalar properties never take an inverse alias, even if one is set.
            return !rootProp.isScalarType() && null != rootProp.getInverseAlias();
        }

        private boolean isInverseOf(final PropertyShape rootProp) {
            // Scalar properties never take inverse-of handling.
            return !rootProp.isScalarType() && null != rootProp.getInverseOf();
        }

        private void appendToChain(
                Value predicate, Value targetVar, final Map<Value, TriplePatternChain> chainMap, TriplePatternChain targetChain) {
            // Example: inverse predicate q, target ?x, entity E. A chain rooted at ?x gets ?x q E.
            // Further targets with the same key share that chain.
            if (predicate instanceof final Inverse inverse) {
                predicate = inverse.toIri();
                final Value rootValue = targetChain.getRoot();

                Value graphKey = targetVar;

                // if the targetVar is Iri, then we must assume we are adding an inverse
                // => convert iri to relative iri
                if (targetVar instanceof Iri) {
                    // The key uses the relative form of an Iri target, while a newly created chain
                    // is still rooted at the original target value.
                    graphKey = new Iri(toRelativeIri(targetVar.getName()));
                }

                targetChain = chainMap.computeIfAbsent(graphKey,
                        value -> new TriplePatternChain(targetVar));

                //Inverse the call to the TriplePatternChain#add
                targetChain.add(predicate, rootValue);
            } else {
                targetChain.add(predicate, targetVar);
            }
        }

    }

    /**
     * Wraps one compiled update query as an execution step.
     */
    private static class UpdateExecutionStep implements SparqlExecutionStep {

        private final String id;
        private final SparqlUpdateQuery updateQuery;


        UpdateExecutionStep(final String id, final SparqlUpdateQuery updateQuery) {
            this.id = id;
            this.updateQuery = updateQuery;
        }

        @Override
        public Optional<String> getDependsOn() {
            // No dependency on other steps. The query text is rendered the same regardless of
            // previous execution, and no bindings are returned.
            return Optional.empty();
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getQuery(final PreviousExecution previousExecution) {
            return updateQuery.toSparql();
        }

        @Override
        public Map<String, List<String>> getBindings() {
            return Collections.emptyMap();
        }

        @Override
        public boolean isUpdate() {
            // Marks the step as an update rather than a read query.
            return true;
        }
    }

}
