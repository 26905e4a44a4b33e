/*
 * Compiles each root change of a delete mutation into its own DELETE/WHERE update. The WHERE part
 * holds the preconditions and type constraints, then a ?p ?o pattern that matches every outgoing
 * statement of the entity. The same pattern is the template of triples to delete. With an entity
 * id the subject is that relative IRI; without one, the entity variable ranges over every match.
 * Each update then gets its base, the mutation's settings and its prefixes.
 */
package com.zenvatra.graphql.compiler;

import com.zenvatra.graphql.compiler.querymodel.Bind;
import com.zenvatra.graphql.compiler.querymodel.DeleteInsertQuery;
import com.zenvatra.graphql.compiler.querymodel.Iri;
import com.zenvatra.graphql.compiler.querymodel.Literal;
import com.zenvatra.graphql.compiler.querymodel.SparqlNodeSequence;
import com.zenvatra.graphql.compiler.querymodel.SparqlUpdateQuery;
import com.zenvatra.graphql.compiler.querymodel.TriplePattern;
import com.zenvatra.graphql.compiler.querymodel.TriplePatternBlock;
import com.zenvatra.graphql.compiler.querymodel.TriplePatternChain;
import com.zenvatra.graphql.compiler.querymodel.Value;
import com.zenvatra.graphql.compiler.querymodel.Var;
import com.zenvatra.models.SomlSchema;
import com.zenvatra.models.mutation.Change;
import com.zenvatra.models.mutation.DeleteMutation;
import com.zenvatra.soaas.common.sparql.OperationBuilderOptions;

import java.util.LinkedList;
import java.util.List;

/**
 * Each deleted entity becomes one update that removes its statements. The entity is matched by
 * its id, or by its preconditions and type constraints as an update is.
 */
class EntityDeleteSparqlGenerator extends EntityUpdateSparqlGenerator {

    /**
     * A child of the entity variable named "graph", bound only when the graph has to be computed
     * from a matched entity.
     */
    private static final Var ENTITY_GRAPH_VAR = new Var(ENTITY_IRI_VAR, "graph");

    EntityDeleteSparqlGenerator(final SomlSchema schema,
                                final OperationBuilderOptions options,
                                final FilterFactory filterFactory) {
        super(schema, options, filterFactory);
    }

    List<SparqlUpdateQuery> generate(final DeleteMutation mutation) {
        final List<SparqlUpdateQuery> queries = new LinkedList<>();
        for (final Change change : getRootChanges(mutation.getChanges())) {
            final UpdateNode node = new UpdateNode(change, mutation);
            // This is the relative IRI of the change's id, or the entity variable when the change
            // has no id.
            final Value id = change.getEntityId().map(this::toRelativeIri).<Value>map(Iri::new).orElse(ENTITY_IRI_VAR);
            final DeleteInsertQuery deleteQuery = new DeleteInsertQuery();
            final TriplePatternBlock where = deleteQuery.getWhere();
            // Preconditions go in their own sequence and are always built on the entity variable,
            // even when an id is known.
            if (change.hasPreconditions()) {
                final SparqlNodeSequence sequence = new SparqlNodeSequence();
                node.generatePreconditions(sequence, ENTITY_IRI_VAR);
                where.addNode(sequence);
            }
            node.generateConstraints(where, change);

            // ?p and ?o are free, so the entity's statements are deleted whatever their predicate.
            final Var predicate = new Var("p");
            final Var object = new Var("o");
            where.addNode(new TriplePattern(ENTITY_IRI_VAR, predicate, object));
            final TriplePatternChain deleteChain = new TriplePatternChain(ENTITY_IRI_VAR);
            deleteChain.add(predicate, object);
            Value graphKey = id;
            // Without an id, the entity graph is computed from the matched entity.
            if (id instanceof Var && mutationMode == OperationBuilderOptions.MutationMode.APPEND_ONLY) {
                // The graph IRI is STR of the entity followed by NG, built with BIND because the
                // entity is only known once it is matched.
                graphKey = ENTITY_GRAPH_VAR;
                where.addNode(new Bind(SparqlTermFunctions.iri(SparqlTermFunctions.concat(
                        SparqlTermFunctions.str(ENTITY_IRI_VAR), Literal.asString(NG))), ENTITY_GRAPH_VAR));
            }
            // The graph key is the id when one is given; otherwise it is the entity variable, or
            // the computed graph variable in append-only mode.
            appendToDeleteBlock(graphKey, deleteQuery, deleteChain);
            node.addEntityIdBinding(id, where);

            final SparqlUpdateQuery mutationQuery = new SparqlUpdateQuery();
            mutationQuery.add(deleteQuery);
            // Base, settings and prefixes are added only after the delete is complete.
            addBase(mutationQuery);
            configureMutation(mutationQuery, mutation);
            addPrefixes(mutationQuery);
            queries.add(mutationQuery);
        }
        return queries;
    }
}
