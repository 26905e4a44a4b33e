package com.zenvatra.models;

import com.zenvatra.models.query.Arguments;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

/**
 * State shared by queries and their selections (fields). Children are set with
 * {@link #setSelections(List)}, which makes this their parent.
 */
public abstract class Selectable {
    private String name;
    private String alias;
    /**
     * GraphQL type name of the value, e.g. {@code ex_Person} or {@code Literal}.
     */
    protected String type;
    /**
     * Explicit shape of the value; when null it is resolved from {@link #type}.
     */
    protected Shape shapeType;
    protected Shape definedInType;
    private Selectable parent;
    private List<Selection> selections = new ArrayList<>();
    private List<Selection> whereSelections = new ArrayList<>();
    private Arguments arguments = new Arguments();
    private Constraints constraints;
    private List<Shape> domainConstraints = new ArrayList<>();
    private String service;
    private boolean collection;
    private boolean countSelection;
    private boolean inFragment;
    private boolean restrictive;
    private boolean rangeCheck;

    protected Selectable() {
    }

    /**
     * Copies the state; children and where selections are deep-copied, arguments shallow-copied.
     * The parent is kept until the copy is re-parented.
     */
    protected Selectable(Selectable source) {
        name = source.name;
        alias = source.alias;
        type = source.type;
        shapeType = source.shapeType;
        definedInType = source.definedInType;
        parent = source.parent;
        setSelections(source.selections.stream().map(Selection::deepCopy).toList());
        whereSelections = new ArrayList<>(source.whereSelections.stream().map(Selection::deepCopy).toList());
        arguments = new Arguments();
        arguments.putAll(source.arguments);
        constraints = source.constraints;
        domainConstraints = new ArrayList<>(source.domainConstraints);
        service = source.service;
        collection = source.collection;
        countSelection = source.countSelection;
        inFragment = source.inFragment;
        restrictive = source.restrictive;
        rangeCheck = source.rangeCheck;
    }

    public static Predicate<Selectable> byName(String name) {
        return selectable -> name.equals(selectable.getName());
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Nullable.
     */
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    /**
     * The alias if set, else the name.
     */
    public String getResponseName() {
        return alias != null ? alias : name;
    }

    public String getType() {
        return type;
    }

    /**
     * The shape of the value: the explicit one, else the shape whose id is
     * {@code nameToShortIri(getType())}; empty for scalars.
     */
    public Optional<Shape> getShapeType() {
        if (shapeType != null) {
            return Optional.of(shapeType);
        }
        Shape definedIn = getDefinedInType();
        if (type == null || definedIn == null) {
            return Optional.empty();
        }
        Shapes shapes = definedIn.getContainedIn();
        return shapes.getIfPresent(shapes.getContainedIn().getPrefixes().nameToShortIri(type));
    }

    /**
     * The type in which the field is declared (the fragment type for {@code ... on X}).
     */
    public Shape getDefinedInType() {
        return definedInType;
    }

    public void setDefinedInType(Shape definedInType) {
        this.definedInType = definedInType;
    }

    public String getDefinedIn() {
        return getDefinedInType().getId();
    }

    /**
     * Null only at the root.
     */
    public Selectable getParent() {
        return parent;
    }

    public List<Selection> getSelections() {
        return selections;
    }

    /**
     * Stores a mutable copy of the list and makes this the parent of every child.
     */
    public void setSelections(List<Selection> selections) {
        this.selections = new ArrayList<>(selections);
        for (Selection selection : this.selections) {
            ((Selectable) selection).parent = this;
        }
    }

    /**
     * Selections referenced by the where filter; mutable.
     */
    public List<Selection> getWhereSelections() {
        return whereSelections;
    }

    public Arguments getArguments() {
        return arguments;
    }

    public void setArguments(Arguments arguments) {
        this.arguments = arguments;
    }

    public boolean hasConstraints() {
        return constraints != null;
    }

    /**
     * Nullable.
     */
    public Constraints getConstraints() {
        return constraints;
    }

    public void setConstraints(Constraints constraints) {
        this.constraints = constraints;
    }

    public boolean hasDomainConstraints() {
        return !domainConstraints.isEmpty();
    }

    public List<Shape> getDomainConstraints() {
        return domainConstraints;
    }

    public void setDomainConstraints(List<Shape> domainConstraints) {
        this.domainConstraints = new ArrayList<>(domainConstraints);
    }

    /**
     * SERVICE IRI, or null.
     */
    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

    /**
     * The backing property of the field in {@link #getDefinedInType()}, looked up by name; for
     * {@code name} without such a property, the shape's designated name property.
     */
    public Optional<PropertyShape> getProperty() {
        Shape definedIn = getDefinedInType();
        Optional<PropertyShape> property = definedIn.getProperty(name);
        if (property.isEmpty() && "name".equals(name) && definedIn.getName() != null) {
            return definedIn.getProperty(definedIn.getName());
        }
        return property;
    }

    public boolean isCollection() {
        return collection;
    }

    public void setCollection(boolean collection) {
        this.collection = collection;
    }

    /**
     * Object-valued: the value has a shape type (the Literal type included when the schema has it
     * as a shape).
     */
    public boolean isComplexType() {
        return getShapeType().isPresent();
    }

    public boolean isCountSelection() {
        return countSelection;
    }

    public void setCountSelection(boolean countSelection) {
        this.countSelection = countSelection;
    }

    public boolean isInFragment() {
        return inFragment;
    }

    public void setInFragment(boolean inFragment) {
        this.inFragment = inFragment;
    }

    public boolean isRestrictive() {
        return restrictive;
    }

    public void setRestrictive(boolean restrictive) {
        this.restrictive = restrictive;
    }

    public boolean isRangeCheck() {
        return rangeCheck;
    }

    public void setRangeCheck(boolean rangeCheck) {
        this.rangeCheck = rangeCheck;
    }

    /**
     * True within a subscription: a Subscription answers true, everything else asks its parent.
     */
    public boolean isSubscription() {
        return parent != null && parent.isSubscription();
    }

    public boolean isSelectionConsideredSingleValued() {
        return !isCollection() && getProperty().map(property -> !property.isMultivalued()).orElse(true);
    }
}
