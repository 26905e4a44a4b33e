package com.zenvatra.soaas.common.sparql;

import com.zenvatra.soaas.common.rdf.RdfTree;

/**
 * Result of the step a later step depends on.
 */
public interface PreviousExecution {

    /**
     * Null when the previous step failed.
     */
    RdfTree getRdfTree();

    static PreviousExecution of(RdfTree rdfTree) {
        return () -> rdfTree;
    }
}
