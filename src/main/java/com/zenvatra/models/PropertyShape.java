package com.zenvatra.models;

import com.zenvatra.models.templates.Template;

import java.util.Optional;

/**
 * A property of a shape. The kind follows from the range: {@code "Literal"} is the literal
 * (value/lang) pseudo-type, a range that is a shape of the schema makes an object property, and
 * anything else (e.g. {@code xsd:string}) a scalar.
 */
public class PropertyShape {
    private static final String LITERAL = "Literal";
    private final String name;
    private PropertyShapes containedIn;
    private String rdfProp;
    private String range;
    private boolean multivalued;
    private boolean required;
    private boolean restrictive;
    private String inverseAlias;
    private String inverseOf;
    private Template sparqlTemplate;

    public PropertyShape(String name) {
        this.name = name;
    }

    /**
     * The property id, its key in the shape's property map.
     */
    public String getName() {
        return name;
    }

    public PropertyShapes getContainedIn() {
        return containedIn;
    }

    void setContainedIn(PropertyShapes containedIn) {
        this.containedIn = containedIn;
    }

    /**
     * The rdf property as set, else the SPARQL template text, else null.
     */
    public String getRdfProp() {
        if (rdfProp == null && sparqlTemplate != null) {
            return sparqlTemplate.getText();
        }
        return rdfProp;
    }

    public void setRdfProp(String rdfProp) {
        this.rdfProp = rdfProp;
    }

    /**
     * The predicate used in SPARQL: {@link #getRdfProp()}, or the property id when that is null.
     */
    public String getRdfProperty() {
        String rdfProperty = getRdfProp();
        return rdfProperty == null ? name : rdfProperty;
    }

    /**
     * Id of the range shape, {@code "Literal"}, or a scalar type id.
     */
    public String getRange() {
        return range;
    }

    public void setRange(String range) {
        this.range = range;
    }

    /**
     * The range resolved in the schema, or null.
     */
    public Shape getRangeShape() {
        return range == null ? null : containedIn.getContainedIn().getContainedIn().get(range);
    }

    public boolean isLiteral() {
        return LITERAL.equals(range);
    }

    public boolean isObjectType() {
        return !isLiteral() && getRangeShape() != null;
    }

    public boolean isScalarType() {
        return !isObjectType();
    }

    public boolean isMultivalued() {
        return multivalued;
    }

    public void setMultivalued(boolean multivalued) {
        this.multivalued = multivalued;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public boolean isRestrictive() {
        return restrictive;
    }

    public void setRestrictive(boolean restrictive) {
        this.restrictive = restrictive;
    }

    /**
     * Id of the property on the range shape that this property is the inverse alias of, or null.
     */
    public String getInverseAlias() {
        return inverseAlias;
    }

    public void setInverseAlias(String inverseAlias) {
        this.inverseAlias = inverseAlias;
    }

    /**
     * The rdf property (may be a template body) of the aliased property on the range shape; empty
     * when this is no alias or the alias cannot be resolved.
     */
    public Optional<String> getInverseAliasProperty() {
        if (inverseAlias == null) {
            return Optional.empty();
        }
        return Optional.ofNullable(getRangeShape())
                .flatMap(rangeShape -> rangeShape.getProperty(inverseAlias))
                .map(PropertyShape::getRdfProperty);
    }

    /**
     * Id of the inverse property on the range shape, or null.
     */
    public String getInverseOf() {
        return inverseOf;
    }

    public void setInverseOf(String inverseOf) {
        this.inverseOf = inverseOf;
    }

    /**
     * The SPARQL template of a template property, or null. Its text doubles as the rdf property
     * when none is set; {{key}} placeholders are filled from the field's arguments.
     */
    public Template getSparqlTemplate() {
        return sparqlTemplate;
    }

    public void setSparqlTemplate(Template sparqlTemplate) {
        this.sparqlTemplate = sparqlTemplate;
    }

    public boolean isSparqlTemplate() {
        return sparqlTemplate != null;
    }
}
