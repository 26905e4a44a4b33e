package com.zenvatra.models;

/**
 * A field of a query. Its defined-in type defaults to the parent's shape type.
 */
public class Selection extends Selectable {
    private boolean ignored;
    private boolean queryable = true;
    private boolean treeQueryable = true;
    private boolean passThrough;

    public Selection(String name) {
        setName(name);
    }

    private Selection(Selection source) {
        super(source);
        ignored = source.ignored;
        queryable = source.queryable;
        treeQueryable = source.treeQueryable;
        passThrough = source.passThrough;
    }

    /**
     * A copy of the whole subtree, so it can change without touching the original.
     */
    public Selection deepCopy() {
        return new Selection(this);
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * The explicit defined-in type, else the parent's shape type (default chosen here).
     */
    @Override
    public Shape getDefinedInType() {
        if (definedInType != null || getParent() == null) {
            return definedInType;
        }
        return getParent().getShapeType().orElse(null);
    }

    /**
     * The explicit service, else the service address of the shape type.
     */
    @Override
    public String getService() {
        if (super.getService() != null) {
            return super.getService();
        }
        return getShapeType().map(Shape::getServiceAddress).orElse(null);
    }

    public boolean isIgnored() {
        return ignored;
    }

    public void setIgnored(boolean ignored) {
        this.ignored = ignored;
    }

    /**
     * True by default.
     */
    public boolean isQueryable() {
        return queryable;
    }

    public void setQueryable(boolean queryable) {
        this.queryable = queryable;
    }

    /**
     * True by default.
     */
    public boolean isTreeQueryable() {
        return treeQueryable;
    }

    public void setTreeQueryable(boolean treeQueryable) {
        this.treeQueryable = treeQueryable;
    }

    /**
     * A pass-through selection's value is its parent's subject itself (bound, not matched).
     */
    public boolean isPassThrough() {
        return passThrough;
    }

    public void setPassThrough(boolean passThrough) {
        this.passThrough = passThrough;
    }
}
