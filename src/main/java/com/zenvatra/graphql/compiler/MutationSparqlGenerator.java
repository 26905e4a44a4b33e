/*
 * Dispatches a mutation through the visitor to the create, update or delete generator. All three
 * generators are built at construction from the same schema, options and filter factory. Create
 * and delete turn each generated node into its own registered step holding one update string,
 * while update returns its generator's result directly. Each mutation visit first rejects
 * READ_ONLY mode; query, selection and subscription visits always throw
 * UnsupportedOperationException.
 */
package com.zenvatra.graphql.compiler;

import com.zenvatra.graphql.compiler.querymodel.SparqlNode;
import com.zenvatra.models.OperationVisitor;
import com.zenvatra.models.Selection;
import com.zenvatra.models.SomlSchema;
import com.zenvatra.models.mutation.CreateMutation;
import com.zenvatra.models.mutation.DeleteMutation;
import com.zenvatra.models.mutation.Mutation;
import com.zenvatra.models.mutation.UpdateMutation;
import com.zenvatra.models.query.Query;
import com.zenvatra.models.subscriptions.Subscription;
import com.zenvatra.soaas.common.sparql.CompilationResult;
import com.zenvatra.soaas.common.sparql.OperationBuilder;
import com.zenvatra.soaas.common.sparql.OperationBuilderOptions;
import com.zenvatra.soaas.common.sparql.OperationBuilderOptions.MutationMode;

import java.util.function.Supplier;

class MutationSparqlGenerator implements
    OperationVisitor<CompilationResult, MutationVisitorContext> {

  /**
   * Given separately from options and used here only for the read-only check.
   */
  private final MutationMode mutationMode;
  private final EntityCreateSparqlGenerator createSparqlGenerator;
  private final EntityUpdateSparqlGenerator updateSparqlGenerator;
  private final EntityDeleteSparqlGenerator deleteSparqlGenerator;

  MutationSparqlGenerator(final SomlSchema schema, final MutationMode mutationMode,
      FilterFactory filterFactory, OperationBuilderOptions options) {
    this.mutationMode = mutationMode;
    this.createSparqlGenerator = new EntityCreateSparqlGenerator(schema, options, filterFactory);
    this.updateSparqlGenerator = new EntityUpdateSparqlGenerator(schema, options, filterFactory);
    this.deleteSparqlGenerator = new EntityDeleteSparqlGenerator(schema, options, filterFactory);
  }

  public CompilationResult generate(final Mutation mutation,
      final Supplier<OperationBuilder> queryBuilder) {
    // The context carries the builder supplier; none of the visits in this class read it.
    return mutation.accept(this, new MutationVisitorContext(queryBuilder));
  }

  private void checkIfMutationsAreAllowed() {
    // Only READ_ONLY is rejected; every other mode lets the mutation through.
    if (mutationMode == MutationMode.READ_ONLY) {
      throw new IllegalArgumentException("Mutations are not allowed in " + mutationMode + " mode!");
    }
  }

  @Override
  public CompilationResult visit(final Query query, final MutationVisitorContext context) {
    throw new UnsupportedOperationException();
  }

  @Override
  public CompilationResult visit(final Selection selection, final MutationVisitorContext context) {
    throw new UnsupportedOperationException();
  }

  @Override
  public CompilationResult visit(final CreateMutation mutation,
      final MutationVisitorContext context) {
    checkIfMutationsAreAllowed();
    SparqlCompilationResult compilationResult = new SparqlCompilationResult();
    for (SparqlNode node : createSparqlGenerator.generate(mutation)) {
      // Each node becomes a separate step with one update string, in the order the generator
      // returned them.
      compilationResult.addStep().addUpdate(node.toSparql()).register();
    }
    return compilationResult;
  }

  @Override
  public CompilationResult visit(final UpdateMutation mutation, MutationVisitorContext context) {
    checkIfMutationsAreAllowed();
    return updateSparqlGenerator.generate(mutation);
  }

  @Override
  public CompilationResult visit(final DeleteMutation deleteMutation,
      final MutationVisitorContext context) {
    checkIfMutationsAreAllowed();
    SparqlCompilationResult compilationResult = new SparqlCompilationResult();
    for (SparqlNode node : deleteSparqlGenerator.generate(deleteMutation)) {
      compilationResult.addStep().addUpdate(node.toSparql()).register();
    }
    return compilationResult;
  }

  @Override
  public CompilationResult visit(final Subscription subscription,
      final MutationVisitorContext context) {
    throw new UnsupportedOperationException();
  }
}
