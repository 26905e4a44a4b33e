/*
 * An update mutation that hands itself to the matching OperationVisitor visit overload.
 */
package com.zenvatra.models.mutation;

import com.zenvatra.models.OperationVisitor;

public class UpdateMutation extends Mutation {
    @Override
    public <R, C> R accept(OperationVisitor<R, C> visitor, C context) {
        return visitor.visit(this, context);
    }
}
