package com.zenvatra.models;

/**
 * The schema: shapes by id, prefixes, the base IRI and the configuration. Shapes are added with
 * {@code getObjects().add(shape)}.
 */
public class SomlSchema {
    private final Shapes objects;
    private final Prefixes prefixes;
    private final SpecialPrefixes specialPrefixes;
    private final SchemaConfig config;

    /**
     * The base IRI of specialPrefixes is handed to prefixes, for {@link Prefixes#toRelativeIri}.
     */
    public SomlSchema(Prefixes prefixes, SpecialPrefixes specialPrefixes, SchemaConfig config) {
        this.prefixes = prefixes;
        this.specialPrefixes = specialPrefixes;
        this.config = config;
        this.objects = new Shapes(this);
        prefixes.setBaseIri(specialPrefixes.getBaseIri().orElse(null));
    }

    public Shapes getObjects() {
        return objects;
    }

    public Prefixes getPrefixes() {
        return prefixes;
    }

    public SpecialPrefixes getSpecialPrefixes() {
        return specialPrefixes;
    }

    public SchemaConfig getConfig() {
        return config;
    }
}
