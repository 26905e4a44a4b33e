package com.zenvatra.sparql;

/**
 * A request to a SPARQL endpoint. Its text is logged unless logging is disabled for it.
 */
public abstract class SparqlRequest {

    private boolean requestLoggingEnabled = true;

    public SparqlRequest disableRequestLogging() {
        requestLoggingEnabled = false;
        return this;
    }

    public boolean isRequestLoggingEnabled() {
        return requestLoggingEnabled;
    }
}
