package com.zenvatra.soaas.common.sparql;

import java.util.List;

public interface CompilationResult {

    /**
     * The steps in the order they are to run.
     */
    List<SparqlExecutionStep> getSteps();
}
