/*
 * Yields a compilation result whose steps run in listed order.
 */
package com.zenvatra.soaas.common.sparql;

public interface OperationBuilder {

    CompilationResult getQuery();
}
