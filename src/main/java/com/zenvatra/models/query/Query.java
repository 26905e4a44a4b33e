package com.zenvatra.models.query;

import com.zenvatra.models.Operation;
import com.zenvatra.models.OperationVisitor;
import com.zenvatra.models.Selectable;
import com.zenvatra.models.Shape;

import java.util.Optional;

/**
 * A query operation, or a sub-query built from a selection. Its defined-in type defaults to the
 * return type instance.
 */
public class Query extends Selectable implements Operation {
    private Shape countedType;

    /**
     * GraphQL name of the returned type.
     */
    public void setReturnType(String returnType) {
        this.type = returnType;
    }

    /**
     * The shape returned, reported by getShapeType().
     */
    public void setReturnTypeInstance(Shape returnTypeInstance) {
        this.shapeType = returnTypeInstance;
    }

    @Override
    public Shape getDefinedInType() {
        return definedInType != null ? definedInType : shapeType;
    }

    @Override
    public Optional<Shape> getCountedType() {
        return Optional.ofNullable(countedType);
    }

    /**
     * The shape a count query counts (set together with setCountSelection(true)).
     */
    public void setCountedType(Shape countedType) {
        this.countedType = countedType;
    }

    @Override
    public <R, C> R accept(OperationVisitor<R, C> visitor, C context) {
        return visitor.visit(this, context);
    }
}
