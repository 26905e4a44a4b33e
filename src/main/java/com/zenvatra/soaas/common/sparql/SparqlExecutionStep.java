package com.zenvatra.soaas.common.sparql;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * One query or update to run.
 */
public interface SparqlExecutionStep {

    /**
     * Id of the step whose result getQuery needs; empty when it needs none.
     */
    Optional<String> getDependsOn();

    String getId();

    String getQuery(PreviousExecution previousExecution);

    /**
     * Result variable to the RdfTree path its values go to.
     */
    Map<String, List<String>> getBindings();

    /**
     * True for a SPARQL Update, false for a query.
     */
    boolean isUpdate();
}
