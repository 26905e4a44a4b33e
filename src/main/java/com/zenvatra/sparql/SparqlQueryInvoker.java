/*
 * Sends a SPARQL query as a form-encoded POST and turns the reply into an ExecutionResponse
 * holding an RdfTree. A request that cannot be built fails as a configuration error before
 * anything is sent. After sending, the status picks the outcome: a 404 is a configuration failure,
 * any other non-2xx status is an IOException carrying the start of the body, and a 2xx body goes
 * to readResults. readResults maps each requested variable to a tree path, then adds every bound
 * value of each solution at its variable's path.
 */
package com.zenvatra.sparql;

import com.zenvatra.soaas.common.concurrent.ExecutionResponse;
import com.zenvatra.soaas.common.exceptions.PlatformConfigurationException;
import com.zenvatra.soaas.common.rdf.RdfTree;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.rdf4j.common.exception.RDF4JException;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.AbstractTupleQueryResultHandler;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.resultio.sparqljson.SPARQLResultsJSONParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs SELECTs over HTTP (SPARQL 1.1 protocol, form POST) and reads SPARQL JSON results into an
 * RdfTree. It never throws for transport, HTTP or parse failures: they come back as a failed
 * response with no data. A 404 or an invalid endpoint address fails with a
 * PlatformConfigurationException.
 */
public class SparqlQueryInvoker {
    private static final Logger LOGGER = LoggerFactory.getLogger(SparqlQueryInvoker.class);
    /**
     * Our choice; no read timeout is set, as explain queries can be slow.
     */
    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(10);

    /**
     * Built once in the constructor and reused by every invoke call on this instance.
     */
    private final HttpClient httpClient;

    public SparqlQueryInvoker() {
        httpClient = HttpClient.newBuilder().connectTimeout(CONNECT_TIMEOUT).build();
    }

    public ExecutionResponse<RdfTree> invoke(QueryRequest request, SparqlEndpoint endpoint) {
        HttpRequest httpRequest;
        URI uri;
        try {
            // Kept inside the try because HttpRequest.newBuilder throws IllegalArgumentException
            // for a URI whose scheme is not http or https; that exception is reported below as a
            // configuration error.
            uri = endpoint.getQueryUri();
            httpRequest = HttpRequest.newBuilder(uri)
                    .header("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
                    .header("Accept", "application/sparql-results+json")
                    .POST(HttpRequest.BodyPublishers.ofString("query=" + URLEncoder.encode(request.getQuery(), StandardCharsets.UTF_8)))
                    .build();
        } catch (IllegalArgumentException e) {
            // The message names only the repository, since uri may not have been set when the
            // failure happened.
            return ExecutionResponse.failure(new PlatformConfigurationException("Invalid SPARQL endpoint address for repository '" + endpoint.getRepository() + "'", e));
        }

        // The full query text reaches the log only at debug level, and only when the request has
        // logging enabled.
        if (request.isRequestLoggingEnabled()) {
            LOGGER.debug("Running query {} at {}:\n{}", request.getName(), uri, request.getQuery());
        }

        try {
            HttpResponse<InputStream> response = httpClient.send(httpRequest, HttpResponse.BodyHandlers.ofInputStream());
            // The try-with-resources closes the body stream on every return path, including the
            // two error returns below.
            try (InputStream body = response.body()) {
                if (response.statusCode() == 404) {
                    return ExecutionResponse.failure(new PlatformConfigurationException(
                            "SPARQL repository '" + endpoint.getRepository() + "' not found at " + uri + " (HTTP 404)"));
                }
                // Integer division groups statuses by class: 204/100 is 2 and passes, while
                // 301/100 is 3 and 500/100 is 5, and both fail.
                if (response.statusCode() / 100 != 2) {
                    // readNBytes reads at most 500 bytes, or fewer if the body is shorter. A
                    // multi-byte character cut at that boundary decodes to a replacement
                    // character.
                    String text = new String(body.readNBytes(500), StandardCharsets.UTF_8);
                    return ExecutionResponse.failure(new IOException("HTTP " + response.statusCode() + ": " + text));
                }
                // Parse failures from readResults, whether IOException or RDF4JException, leave
                // through the catch clauses below.
                return ExecutionResponse.success(readResults(body, request));
            }
        } catch (InterruptedException e) {
            // Restoring the interrupt flag lets callers further up still see the interruption
            // after it has become a failed response.
            Thread.currentThread().interrupt();
            return ExecutionResponse.failure(e);
        } catch (IOException | RDF4JException e) {
            return ExecutionResponse.failure(e);
        }
    }

    /**
     * The variable-to-path map is complete before parsing starts. The handler then fills the tree
     * as each solution streams in, and the tree is returned only after the whole body has been
     * read.
     */
    private static RdfTree readResults(InputStream body, QueryRequest request) throws IOException {
        RdfTree tree = new RdfTree();
        // Below the query name, local names are expanded to full IRIs, as the builder reads a
        // previous result's path.
        Map<String, List<String>> paths = new HashMap<>();
        request.getBindings().forEach((variable, path) -> {
            // Each variable gets a copy of its path, so the replaceAll below does not change the
            // request's own lists.
            List<String> treePath = new ArrayList<>(path);
            if (request.getSchema() != null) {
                // subList is a view, so replaceAll rewrites positions 1 and beyond of the copy in
                // place and keeps position 0, the query name. A one-segment path gives an empty
                // view and stays as it is.
                treePath.subList(1, treePath.size()).replaceAll(request.getSchema().getPrefixes()::toIri);
            }
            paths.put(variable, treePath);
        });
        SPARQLResultsJSONParser parser = new SPARQLResultsJSONParser();
        // Only handleSolution is overridden, and the base class leaves the other result callbacks
        // empty.
        parser.setQueryResultHandler(new AbstractTupleQueryResultHandler() {
            @Override
            public void handleSolution(BindingSet bindingSet) {
                paths.forEach((variable, path) -> {
                    Value value = bindingSet.getValue(variable);
                    // A variable left unbound in a solution, for example by an OPTIONAL, gives
                    // null and adds nothing to the tree.
                    if (value != null) {
                        // stringValue gives an IRI's full text or a literal's lexical form, so the
                        // datatype is dropped: "31"^^xsd:int is stored as "31".
                        tree.add(path, value.stringValue());
                    }
                });
            }
        });
        // Calls handleSolution once for each solution in the JSON document.
        parser.parseQueryResult(body);
        return tree;
    }
}
