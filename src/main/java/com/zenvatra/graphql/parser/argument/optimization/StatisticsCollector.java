/*
 * Produces the RepoStatistics estimates; implementations decide how they are gathered.
 */
package com.zenvatra.graphql.parser.argument.optimization;

public interface StatisticsCollector {

    RepoStatistics collect();
}
