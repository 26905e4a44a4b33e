package com.zenvatra.sparql;

import java.net.URI;

/**
 * A SPARQL server and the repository on it. With a repository, queries go to
 * {url}/repositories/{repository}; without one, the url itself is the query endpoint.
 */
public class SparqlEndpoint {

    private final String url;
    private String repository;

    /**
     * @param repository may be null
     */
    public SparqlEndpoint(String url, String repository) {
        this.url = url;
        this.repository = repository;
    }

    public String getRepository() {
        return repository;
    }

    public void setRepository(String repository) {
        this.repository = repository;
    }

    /**
     * @throws IllegalArgumentException if the address is not a valid URI
     */
    public URI getQueryUri() {
        if (repository == null || repository.isBlank()) {
            return URI.create(url);
        }
        String base = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
        return URI.create(base + "/repositories/" + repository);
    }
}
