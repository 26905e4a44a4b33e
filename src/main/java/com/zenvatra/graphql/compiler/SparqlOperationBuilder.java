package com.zenvatra.graphql.compiler;

import com.zenvatra.graphql.compiler.querymodel.SparqlBuilderContext;
import com.zenvatra.graphql.compiler.querymodel.SparqlNode;
import com.zenvatra.models.OperationVisitor;
import com.zenvatra.soaas.common.sparql.OperationBuilder;

/**
 * Compiles an operation into SPARQL by visiting it.
 */
public interface SparqlOperationBuilder extends OperationVisitor<SparqlNode, SparqlBuilderContext>, OperationBuilder {
}
