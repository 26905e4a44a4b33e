package com.zenvatra.graphql.compiler;

import com.zenvatra.soaas.common.sparql.OperationBuilder;

import java.util.function.Supplier;

/**
 * Holds the supplier of a fresh query builder for the mutation being compiled.
 */
class MutationVisitorContext {

  private final Supplier<OperationBuilder> queryBuilder;

  MutationVisitorContext(final Supplier<OperationBuilder> queryBuilder) {
    this.queryBuilder = queryBuilder;
  }
}
