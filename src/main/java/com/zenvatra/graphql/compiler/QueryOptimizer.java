package com.zenvatra.graphql.compiler;

import com.zenvatra.graphql.compiler.querymodel.SelectQuery;

/**
 * Rewrites a compiled query in place. The library's caller hands one in, or null for none.
 */
public interface QueryOptimizer {

    void optimize(SelectQuery query);
}
