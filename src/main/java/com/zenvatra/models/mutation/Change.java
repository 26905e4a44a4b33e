package com.zenvatra.models.mutation;

import com.zenvatra.models.Constraint;
import com.zenvatra.models.OperationType;
import com.zenvatra.models.Shape;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * The change of one entity: its property changes and its nested changes. A root change has no
 * incoming relation. Its preconditions are never null; {@link #hasPreconditions()} says whether
 * they hold anything.
 */
public class Change {
    private final String id;
    private final OperationType type;
    private final Shape shape;
    private String entityId;
    private String newEntityId;
    private String transactionId;
    private String collectChangesIn;
    private Object graph;
    private Set<Constraint> constraints;
    private ChangePreconditions preconditions = new ChangePreconditions();
    private final List<Change> nestedChanges = new ArrayList<>();
    private List<PropertyChange> changes = new ArrayList<>();

    /**
     * @param id    the change's id: the entity IRI or a {@link ReferenceId}
     * @param type  create, update or delete
     * @param shape the entity's shape
     */
    public Change(String id, OperationType type, Shape shape) {
        this.id = id;
        this.type = type;
        this.shape = shape;
    }

    public String getId() {
        return id;
    }

    public OperationType getType() {
        return type;
    }

    public Shape getShape() {
        return shape;
    }

    public boolean isRootChange() {
        return preconditions.getIncomingRelation() == null;
    }

    /**
     * The IRI of the entity changed; empty when the entity is matched by the preconditions.
     */
    public Optional<String> getEntityId() {
        return Optional.ofNullable(entityId);
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    /**
     * The new IRI when the change renames the entity.
     */
    public Optional<String> getNewEntityId() {
        return Optional.ofNullable(newEntityId);
    }

    public void setNewEntityId(String newEntityId) {
        this.newEntityId = newEntityId;
    }

    /**
     * Id of the execution step.
     */
    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    /**
     * Id under which the entities this change touches are collected for its nested changes.
     */
    public String getCollectChangesIn() {
        return collectChangesIn;
    }

    public void setCollectChangesIn(String collectChangesIn) {
        this.collectChangesIn = collectChangesIn;
    }

    /**
     * Custom graph for the inserted triples (a String IRI or a querymodel Value), or null.
     */
    public Object getGraph() {
        return graph;
    }

    public void setGraph(Object graph) {
        this.graph = graph;
    }

    /**
     * Nullable.
     */
    public Set<Constraint> getConstraints() {
        return constraints;
    }

    public void setConstraints(Set<Constraint> constraints) {
        this.constraints = constraints;
    }

    public boolean hasPreconditions() {
        return preconditions.getIncomingRelation() != null || preconditions.getPreconditionSelection() != null
                || preconditions.getActualChangeId() != null || preconditions.getIdSelection().isPresent();
    }

    public ChangePreconditions getPreconditions() {
        return preconditions;
    }

    public void setPreconditions(ChangePreconditions preconditions) {
        this.preconditions = preconditions;
    }

    public List<Change> getNestedChanges() {
        return nestedChanges;
    }

    public List<PropertyChange> getChanges() {
        return changes;
    }

    public void setChanges(List<PropertyChange> changes) {
        this.changes = changes;
    }
}
