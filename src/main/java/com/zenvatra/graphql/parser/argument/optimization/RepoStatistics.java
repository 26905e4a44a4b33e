package com.zenvatra.graphql.parser.argument.optimization;

import com.zenvatra.models.PropertyShape;
import com.zenvatra.models.Shape;

/**
 * Estimated sizes of a repository's data per shape and per shape property.
 */
public interface RepoStatistics {

    double forShape(Shape shape);

    double forShapeProp(Shape shape, PropertyShape prop);

    boolean isEmpty();

    /**
     * Statistics with no data: every size is 1.0, the neutral size CachedRepoStatistics also uses
     * when it has no entry.
     */
    static RepoStatistics empty() {
        return new RepoStatistics() {
            @Override
            public double forShape(Shape shape) {
                return 1.0;
            }

            @Override
            public double forShapeProp(Shape shape, PropertyShape prop) {
                return 1.0;
            }

            @Override
            public boolean isEmpty() {
                return true;
            }
        };
    }
}
