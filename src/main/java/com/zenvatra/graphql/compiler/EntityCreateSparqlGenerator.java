package com.zenvatra.graphql.compiler;

import com.zenvatra.graphql.compiler.querymodel.Iri;
import com.zenvatra.graphql.compiler.querymodel.SparqlUpdateQuery;
import com.zenvatra.models.SomlSchema;
import com.zenvatra.models.mutation.Change;
import com.zenvatra.models.mutation.CreateMutation;
import com.zenvatra.models.mutation.Mutation;
import com.zenvatra.soaas.common.sparql.OperationBuilderOptions;

import java.util.LinkedList;
import java.util.List;

/**
 * Each created entity, nested ones first, becomes one update, written as the update generator
 * writes a created change: its values and its type triples.
 */
class EntityCreateSparqlGenerator extends EntityUpdateSparqlGenerator {

    EntityCreateSparqlGenerator(final SomlSchema schema,
                                final OperationBuilderOptions options,
                                final FilterFactory filterFactory) {
        super(schema, options, filterFactory);
    }

    List<SparqlUpdateQuery> generate(final CreateMutation mutation) {
        final List<SparqlUpdateQuery> queries = new LinkedList<>();
        for (final Change change : getRootChanges(mutation.getChanges())) {
            addCreates(change, mutation, queries);
        }
        return queries;
    }

    private void addCreates(final Change change, final Mutation mutation, final List<SparqlUpdateQuery> queries) {
        for (final Change nestedChange : change.getNestedChanges()) {
            addCreates(nestedChange, mutation, queries);
        }
        final Iri id = new Iri(toRelativeIri(change.getEntityId().orElseThrow()));
        final SparqlUpdateQuery mutationQuery = new SparqlUpdateQuery();
        new UpdateNode(change.isRootChange() ? change : asRoot(change), mutation).processEntityUpdate(id, mutationQuery);
        addBase(mutationQuery);
        configureMutation(mutationQuery, mutation);
        addPrefixes(mutationQuery);
        queries.add(mutationQuery);
    }

    /**
     * A node built here has no parent node, so a nested create is written as a root one: its
     * parent is a create as well, so it has no precondition to check and nothing collected to
     * fetch, and the parent's value writes the link.
     */
    private static Change asRoot(final Change change) {
        final Change root = new Change(change.getId(), change.getType(), change.getShape());
        change.getEntityId().ifPresent(root::setEntityId);
        root.setGraph(change.getGraph());
        root.setChanges(change.getChanges());
        return root;
    }
}
