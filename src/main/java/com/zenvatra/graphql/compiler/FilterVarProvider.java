package com.zenvatra.graphql.compiler;

import com.zenvatra.graphql.compiler.querymodel.FilterVar;
import com.zenvatra.graphql.compiler.querymodel.Var;

/**
 * Gives a new filter variable on every call, so variables made within one query never clash.
 */
class FilterVarProvider {

    private int index;

    FilterVar getNewVar(final Var base) {
        return new FilterVar(base.getParent(), base.getLocalName(), index++);
    }
}
