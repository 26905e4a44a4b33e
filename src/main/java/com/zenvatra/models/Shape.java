package com.zenvatra.models;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * A shape (object type) of the schema. Its id is a short IRI such as {@code ex:Person}. Parents,
 * union members and subtypes are held as ids and resolved through the containing {@link Shapes},
 * so a shape must be added to the schema ({@code schema.getObjects().add(shape)}) before use.
 * Equality is identity: lookups return the instances held in {@link Shapes}.
 */
public class Shape {
    private final String id;
    private final PropertyShapes props = new PropertyShapes(this);
    private Shapes containedIn;
    private List<String> type;
    private String typeProp = "rdf:type";
    private List<String> inherits = List.of();
    private List<String> unionOf = List.of();
    private boolean isAbstract;
    private String name;
    private String serviceAddress;
    private boolean system;
    private boolean synthetic;
    private boolean ignoredType;

    public Shape(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public Shapes getContainedIn() {
        return containedIn;
    }

    void setContainedIn(Shapes containedIn) {
        this.containedIn = containedIn;
    }

    /**
     * Adds an own property under its name and makes this shape its container.
     */
    public void addProperty(PropertyShape property) {
        props.put(property.getName(), property);
        property.setContainedIn(props);
    }

    public PropertyShapes getProps() {
        return props;
    }

    /**
     * Own properties first, then those of the ancestors, nearest first; an own property hides an
     * inherited one with the same id. Inherited entries keep their declaring container.
     */
    public Map<String, PropertyShape> getAllProperties() {
        Map<String, PropertyShape> all = new LinkedHashMap<>(props);
        for (Shape parent : containedIn.getHierarchy(id)) {
            parent.getProps().forEach(all::putIfAbsent);
        }
        return all;
    }

    /**
     * Searches own then inherited properties: by id, then by the nameToShortIri, toShortIri and
     * toIri forms of the argument as id, then by rdf property (compared as full IRIs).
     */
    public Optional<PropertyShape> getProperty(String propId) {
        Map<String, PropertyShape> all = getAllProperties();
        if (all.containsKey(propId)) {
            return Optional.of(all.get(propId));
        }
        Prefixes prefixes = containedIn.getContainedIn().getPrefixes();
        String iri = prefixes.toIri(propId);
        return Stream.of(prefixes.nameToShortIri(propId), prefixes.toShortIri(propId), iri)
                .map(all::get)
                .filter(Objects::nonNull)
                .findFirst()
                .or(() -> all.values().stream()
                        .filter(property -> iri.equals(prefixes.toIri(property.getRdfProperty())))
                        .findFirst());
    }

    public PropertyShape getPropertyOrFail(String propId) {
        return getProperty(propId)
                .orElseThrow(() -> new InvalidSchemaException("Shape " + id + " has no property " + propId));
    }

    /**
     * The declared type IRIs, or null when the shape declares none.
     */
    public List<String> getType() {
        return type;
    }

    public List<String> getTypeAsList() {
        return type == null ? List.of() : type;
    }

    public void setType(String... types) {
        this.type = List.of(types);
    }

    /**
     * Id of the type property; {@code rdf:type} unless set (default chosen here).
     */
    public String getTypeProp() {
        return typeProp;
    }

    public void setTypeProp(String typeProp) {
        this.typeProp = typeProp;
    }

    /**
     * The rdf property of the type property when the shape has that property, else
     * {@link #getTypeProp()}. May be a SPARQL template body.
     */
    public String getTypePropIri() {
        return getProperty(typeProp).map(PropertyShape::getRdfProperty).orElse(typeProp);
    }

    public boolean isTypePropRdfType() {
        String typePropIri = getTypePropIri();
        return "rdf:type".equals(typePropIri)
                || "http://www.w3.org/1999/02/22-rdf-syntax-ns#type".equals(typePropIri);
    }

    /**
     * Direct parent ids.
     */
    public List<String> getInheritsAsList() {
        return inherits;
    }

    public void setInherits(String... parentIds) {
        this.inherits = List.of(parentIds);
    }

    /**
     * True for the shape itself and for every transitive subclass of the given id (reflexive,
     * chosen here).
     */
    public boolean isSubClassOf(String shapeId) {
        if (id.equals(shapeId)) {
            return true;
        }
        for (String parent : inherits) {
            Shape parentShape = containedIn.get(parent);
            if (parent.equals(shapeId) || parentShape != null && parentShape.isSubClassOf(shapeId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * All transitive subtypes, abstract ones included, without the shape itself.
     */
    public List<Shape> getSubTypes() {
        return containedIn.values().stream()
                .filter(shape -> shape != this && shape.isSubClassOf(id))
                .toList();
    }

    /**
     * Every concrete (non-abstract, non-union) shape among the shape itself and its subtypes; for
     * a union, the concrete subtypes of its members.
     */
    public List<Shape> getConcreteSubTypes() {
        Stream<Shape> concrete;
        if (isUnion()) {
            concrete = getUnionOfShapes().stream().flatMap(member -> member.getConcreteSubTypes().stream());
        } else {
            concrete = Stream.concat(Stream.of(this), getSubTypes().stream())
                    .filter(shape -> !shape.isAbstract() && !shape.isUnion());
        }
        return concrete.distinct().toList();
    }

    public boolean isAbstract() {
        return isAbstract;
    }

    public void setAbstract(boolean isAbstract) {
        this.isAbstract = isAbstract;
    }

    public boolean isUnion() {
        return !unionOf.isEmpty();
    }

    /**
     * Union members found in the schema.
     */
    public List<Shape> getUnionOfShapes() {
        return unionOf.stream().map(containedIn::get).filter(Objects::nonNull).toList();
    }

    public void setUnionOf(String... memberIds) {
        this.unionOf = List.of(memberIds);
    }

    /**
     * Id of the shape's designated name property, or null when it has none.
     */
    public String getName() {
        return name;
    }

    public void setName(String namePropertyId) {
        this.name = namePropertyId;
    }

    public String getServiceAddress() {
        return serviceAddress;
    }

    public void setServiceAddress(String serviceAddress) {
        this.serviceAddress = serviceAddress;
    }

    public boolean isSystem() {
        return system;
    }

    public void setSystem(boolean system) {
        this.system = system;
    }

    public boolean isSynthetic() {
        return synthetic;
    }

    public void setSynthetic(boolean synthetic) {
        this.synthetic = synthetic;
    }

    public boolean isIgnoredType() {
        return ignoredType;
    }

    public void setIgnoredType(boolean ignoredType) {
        this.ignoredType = ignoredType;
    }

    /**
     * GraphQL name: {@code ex:Person} gives {@code ex_Person}.
     */
    public String asGraphQl() {
        return id.replace(':', '_');
    }

    @Override
    public String toString() {
        return id;
    }
}
