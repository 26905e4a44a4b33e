package com.zenvatra.models.subscriptions;

import com.zenvatra.models.OperationVisitor;
import com.zenvatra.models.Selectable;
import com.zenvatra.models.query.Query;

/**
 * A subscription: a query over the entities of a stream (a SubscriptionRequest under the "stream"
 * argument).
 */
public class Subscription extends Query {

    /**
     * Marks every direct child with a shape type as pass-through, so its value is the streamed
     * entity itself (the plainest reading, chosen here).
     */
    public void markSubscriptionTypeAsPassThrough() {
        getSelections().stream()
                .filter(Selectable::isComplexType)
                .forEach(selection -> selection.setPassThrough(true));
    }

    @Override
    public boolean isSubscription() {
        return true;
    }

    @Override
    public <R, C> R accept(OperationVisitor<R, C> visitor, C context) {
        return visitor.visit(this, context);
    }
}
