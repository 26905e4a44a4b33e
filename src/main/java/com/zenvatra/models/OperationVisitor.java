/*
 * Visitor type that Operation.accept receives: one visit method per operation model, including
 * Selection, each taking a caller-chosen context C and returning R.
 */
package com.zenvatra.models;

import com.zenvatra.models.mutation.CreateMutation;
import com.zenvatra.models.mutation.DeleteMutation;
import com.zenvatra.models.mutation.UpdateMutation;
import com.zenvatra.models.query.Query;
import com.zenvatra.models.subscriptions.Subscription;

public interface OperationVisitor<R, C> {
    R visit(Query query, C context);

    R visit(Selection selection, C context);

    R visit(CreateMutation mutation, C context);

    R visit(UpdateMutation mutation, C context);

    R visit(DeleteMutation mutation, C context);

    R visit(Subscription subscription, C context);
}
