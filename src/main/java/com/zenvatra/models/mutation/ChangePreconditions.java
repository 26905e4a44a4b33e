package com.zenvatra.models.mutation;

import com.zenvatra.models.PropertyShape;
import com.zenvatra.models.query.ExpressionValue;
import com.zenvatra.models.query.FilteredSelection;

import java.util.Optional;

/**
 * What must hold before a change applies: the relation from the parent change's entity (null for
 * a root change), a filter on the entity, and the ids the change acts on.
 */
public class ChangePreconditions {
    private PropertyShape incomingRelation;
    private FilteredSelection preconditionSelection;
    private String actualChangeId;
    private FilteredSelection idSelection;
    private Change parentChange;

    /**
     * The property linking the parent change's entity to this one; null for a root change.
     */
    public PropertyShape getIncomingRelation() {
        return incomingRelation;
    }

    public void setIncomingRelation(PropertyShape incomingRelation) {
        this.incomingRelation = incomingRelation;
    }

    /**
     * The precondition filter, i.e. the expression of the precondition selection, or null.
     */
    public ExpressionValue<?> getPrecondition() {
        return preconditionSelection == null ? null : preconditionSelection.getExpression();
    }

    public FilteredSelection getPreconditionSelection() {
        return preconditionSelection;
    }

    public void setPreconditionSelection(FilteredSelection preconditionSelection) {
        this.preconditionSelection = preconditionSelection;
    }

    public String getActualChangeId() {
        return actualChangeId;
    }

    public void setActualChangeId(String actualChangeId) {
        this.actualChangeId = actualChangeId;
    }

    /**
     * A filter selecting the entity by id, when the preconditions carry one (type chosen here).
     */
    public Optional<FilteredSelection> getIdSelection() {
        return Optional.ofNullable(idSelection);
    }

    public void setIdSelection(FilteredSelection idSelection) {
        this.idSelection = idSelection;
    }

    /**
     * The change whose collected entities this change matches; needed by nested non-create
     * changes.
     */
    public Change getParentChange() {
        return parentChange;
    }

    public void setParentChange(Change parentChange) {
        this.parentChange = parentChange;
    }
}
