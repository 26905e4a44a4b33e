package com.zenvatra.models;

import java.util.Optional;

/**
 * Schema configuration read by the compiler: only the repository name.
 */
public class SchemaConfig {
    private final String repository;

    /**
     * @param repository repository named by the schema, or null for none
     */
    public SchemaConfig(String repository) {
        this.repository = repository;
    }

    public Optional<String> getRepository() {
        return Optional.ofNullable(repository);
    }
}
