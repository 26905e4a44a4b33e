package com.zenvatra.models;

import java.util.Optional;

/**
 * Schema-level IRI settings that are not ordinary prefixes: the base IRI.
 */
public class SpecialPrefixes {
    private final String baseIri;

    /**
     * @param baseIri the schema's base IRI, or null for none (then no BASE is declared)
     */
    public SpecialPrefixes(String baseIri) {
        this.baseIri = baseIri;
    }

    public Optional<String> getBaseIri() {
        return Optional.ofNullable(baseIri);
    }
}
