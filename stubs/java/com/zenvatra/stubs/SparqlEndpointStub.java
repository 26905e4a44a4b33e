/*
 * A plain stand-in for the SPARQL server the library talks to, for tests and the README example;
 * not a rebuild of one. It keeps each repository's Turtle data in an in-memory RDF4J store, serves
 * /repositories/{name} on 127.0.0.1 (query by GET ?query= or form POST), answers SELECTs over the
 * data as SPARQL JSON, and answers a SELECT ... FROM <http://www.zenvatra.com/explain> with one
 * "plan" binding: PREFIX lines, then one line per triple pattern ending in
 * "# Collection size: N (counted)", N counted from the data. An unknown repository gives 404;
 * repositories named as "no explain" answer the explain SELECT like any other (no rows).
 */
package com.zenvatra.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Namespace;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.util.Values;
import org.eclipse.rdf4j.query.MalformedQueryException;
import org.eclipse.rdf4j.query.QueryLanguage;
import org.eclipse.rdf4j.query.algebra.StatementPattern;
import org.eclipse.rdf4j.query.algebra.Var;
import org.eclipse.rdf4j.query.algebra.helpers.collectors.StatementPatternCollector;
import org.eclipse.rdf4j.query.impl.MapBindingSet;
import org.eclipse.rdf4j.query.parser.ParsedQuery;
import org.eclipse.rdf4j.query.parser.ParsedTupleQuery;
import org.eclipse.rdf4j.query.parser.QueryParserUtil;
import org.eclipse.rdf4j.query.resultio.sparqljson.SPARQLResultsJSONWriter;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.eclipse.rdf4j.repository.RepositoryResult;
import org.eclipse.rdf4j.repository.sail.SailRepository;
import org.eclipse.rdf4j.rio.RDFFormat;
import org.eclipse.rdf4j.sail.memory.MemoryStore;

public final class SparqlEndpointStub implements AutoCloseable {
    private static final IRI EXPLAIN = Values.iri("http://www.zenvatra.com/explain");

    private final HttpServer server;
    private final Map<String, SailRepository> repositories = new HashMap<>();
    private final Set<String> noExplain;

    private SparqlEndpointStub(int port, Map<String, Path> data, Set<String> noExplain) throws IOException {
        this.noExplain = noExplain;
        for (Map.Entry<String, Path> entry : data.entrySet()) {
            SailRepository repository = new SailRepository(new MemoryStore());
            try (RepositoryConnection connection = repository.getConnection()) {
                connection.add(entry.getValue().toFile(), RDFFormat.TURTLE);
            }
            repositories.put(entry.getKey(), repository);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/repositories/", this::handle);
        server.start();
    }

    /**
     * @param port 0 for any free port
     * @param data repository name to Turtle file
     * @param noExplain repositories that give no explain output
     */
    public static SparqlEndpointStub start(int port, Map<String, Path> data, Set<String> noExplain) throws IOException {
        return new SparqlEndpointStub(port, data, noExplain);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
        repositories.values().forEach(SailRepository::shutDown);
    }

    /**
     * Args: port, then repository=file.ttl for each repository.
     */
    public static void main(String[] args) throws IOException {
        Map<String, Path> data = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            String[] nameAndFile = args[i].split("=", 2);
            data.put(nameAndFile[0], Path.of(nameAndFile[1]));
        }
        SparqlEndpointStub stub = start(Integer.parseInt(args[0]), data, Set.of());
        System.out.println("SPARQL endpoint stand-in on http://127.0.0.1:" + stub.port() + ", repositories " + data.keySet());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String name = exchange.getRequestURI().getPath().substring("/repositories/".length());
            SailRepository repository = repositories.get(name);
            if (repository == null) {
                reply(exchange, 404, "text/plain", ("Unknown repository " + name).getBytes(StandardCharsets.UTF_8));
                return;
            }
            String query = readQuery(exchange);
            if (query == null) {
                reply(exchange, 400, "text/plain", "No query".getBytes(StandardCharsets.UTF_8));
                return;
            }
            try {
                // Only SELECT is answered here. ASK, CONSTRUCT and DESCRIBE come back as 400 in
                // this stub, unlike a SPARQL 1.1 Protocol server, which answers them. Results are
                // always SPARQL JSON, whatever the Accept header asks for.
                reply(exchange, 200, "application/sparql-results+json", answer(name, repository, query));
            } catch (MalformedQueryException | IllegalArgumentException e) {
                reply(exchange, 400, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
            } catch (RuntimeException e) {
                reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    private static void reply(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Only a query= form field is read. A POST whose body is the bare query
     * (application/sparql-query), which the SPARQL 1.1 Protocol allows, gets 400 here. The
     * default-graph-uri and named-graph-uri parameters are ignored.
     */
    private static String readQuery(HttpExchange exchange) throws IOException {
        String form = exchange.getRequestURI().getRawQuery();
        if ("POST".equals(exchange.getRequestMethod())) {
            form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        }
        if (form == null) {
            return null;
        }
        for (String field : form.split("&")) {
            if (field.startsWith("query=")) {
                return URLDecoder.decode(field.substring("query=".length()), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private byte[] answer(String name, SailRepository repository, String query) {
        ParsedQuery parsed = QueryParserUtil.parseQuery(QueryLanguage.SPARQL, query, null);
        if (!(parsed instanceof ParsedTupleQuery)) {
            throw new IllegalArgumentException("Only SELECT is served");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (RepositoryConnection connection = repository.getConnection()) {
            boolean explain = parsed.getDataset() != null && parsed.getDataset().getDefaultGraphs().contains(EXPLAIN);
            if (explain && !noExplain.contains(name)) {
                SPARQLResultsJSONWriter writer = new SPARQLResultsJSONWriter(out);
                writer.startQueryResult(List.of("plan"));
                MapBindingSet solution = new MapBindingSet();
                solution.addBinding("plan", Values.literal(plan(connection, parsed)));
                writer.handleSolution(solution);
                writer.endQueryResult();
            } else {
                connection.prepareTupleQuery(query).evaluate(new SPARQLResultsJSONWriter(out));
            }
        }
        return out.toByteArray();
    }

    private static String plan(RepositoryConnection connection, ParsedQuery parsed) {
        List<Namespace> namespaces = connection.getNamespaces().stream()
                .filter(ns -> !ns.getPrefix().isEmpty())
                .toList();
        StringBuilder plan = new StringBuilder();
        namespaces.forEach(ns -> plan.append("PREFIX ").append(ns.getPrefix()).append(": <").append(ns.getName()).append(">\n"));
        plan.append("SELECT * WHERE {\n");
        for (StatementPattern pattern : StatementPatternCollector.process(parsed.getTupleExpr())) {
            if (pattern.getObjectVar().getValue() != null && !pattern.getObjectVar().getValue().isIRI()) {
                // Literal objects are left out; the explain SELECT has none.
                continue;
            }
            long size;
            try (RepositoryResult<?> statements = connection.getStatements(
                    (Resource) pattern.getSubjectVar().getValue(), (IRI) pattern.getPredicateVar().getValue(),
                    pattern.getObjectVar().getValue(), true)) {
                size = statements.stream().count();
            }
            plan.append("    ").append(token(pattern.getSubjectVar(), namespaces))
                    .append(' ').append(token(pattern.getPredicateVar(), namespaces))
                    .append(' ').append(token(pattern.getObjectVar(), namespaces))
                    .append(String.format(Locale.ROOT, " . # Collection size: %,d (counted)\n", size));
        }
        return plan.append("}\n").toString();
    }

    private static String token(Var var, List<Namespace> namespaces) {
        Value value = var.getValue();
        if (value == null) {
            return "?" + var.getName();
        }
        String iri = value.stringValue();
        for (Namespace ns : namespaces) {
            if (iri.startsWith(ns.getName()) && iri.substring(ns.getName().length()).matches("[A-Za-z0-9_-]+")) {
                return ns.getPrefix() + ":" + iri.substring(ns.getName().length());
            }
        }
        return "<" + iri + ">";
    }
}
