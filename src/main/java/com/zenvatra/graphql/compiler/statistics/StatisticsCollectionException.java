package com.zenvatra.graphql.compiler.statistics;

/**
 * Statistics could not be collected; the cause tells why.
 */
public class StatisticsCollectionException extends RuntimeException {

    public StatisticsCollectionException(Throwable cause) {
        super(cause);
    }
}
