package com.zenvatra.models;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Objects;

/**
 * Prefix to namespace map of the schema, with converters between full IRIs, short IRIs
 * ({@code ex:Person}) and GraphQL-safe names ({@code ex_Person}). Only known prefixes are
 * converted; anything else is returned unchanged.
 */
public class Prefixes extends LinkedHashMap<String, String> {
    private String baseIri;

    void setBaseIri(String baseIri) {
        this.baseIri = baseIri;
    }

    /**
     * {@code "ex_Person"} gives {@code "ex:Person"} when {@code ex} is a known prefix; the longest
     * matching prefix wins. Inverse of {@link Shape#asGraphQl()}.
     */
    public String nameToShortIri(String name) {
        return keySet().stream()
                .filter(prefix -> name.startsWith(prefix + "_"))
                .max(Comparator.comparingInt(String::length))
                .map(prefix -> prefix + ":" + name.substring(prefix.length() + 1))
                .orElse(name);
    }

    /**
     * A full IRI under a known namespace gives {@code pfx:local}; the longest namespace wins.
     */
    public String toShortIri(String iri) {
        return entrySet().stream()
                .filter(entry -> !entry.getValue().isEmpty() && iri.startsWith(entry.getValue()))
                .max(Comparator.comparingInt(entry -> entry.getValue().length()))
                .map(entry -> entry.getKey() + ":" + iri.substring(entry.getValue().length()))
                .orElse(iri);
    }

    /**
     * Expands {@code pfx:local} and {@code pfx_local} with a known prefix to the full IRI.
     */
    public String toIri(String value) {
        String shortIri = nameToShortIri(value);
        int colon = shortIri.indexOf(':');
        if (colon >= 0 && containsKey(shortIri.substring(0, colon))) {
            return get(shortIri.substring(0, colon)) + shortIri.substring(colon + 1);
        }
        return shortIri;
    }

    /**
     * An absolute IRI under the schema's base IRI becomes the relative remainder.
     */
    public String toRelativeIri(String iri) {
        if (baseIri != null && iri.startsWith(baseIri) && iri.length() > baseIri.length()) {
            return iri.substring(baseIri.length());
        }
        return iri;
    }

    /**
     * GraphQL and variable safe name: {@code "rdf:type"} gives {@code "rdf_type"}.
     */
    public String toName(String iri) {
        return toShortIri(iri).replace(':', '_');
    }

    public boolean irisAreEqual(String first, String second) {
        return Objects.equals(toIri(first), toIri(second));
    }
}
