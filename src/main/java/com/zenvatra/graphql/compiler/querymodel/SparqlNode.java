package com.zenvatra.graphql.compiler.querymodel;

import java.util.stream.Stream;

/**
 * A piece of a SPARQL query or update. streamNodes yields the direct sub-nodes only; callers
 * recurse themselves, so a leaf must not yield itself.
 */
public interface SparqlNode {

	String toSparql();

	default Stream<SparqlNode> streamNodes() {
		return Stream.empty();
	}

	default Stream<String> getUsedPrefixes() {
		return streamNodes().flatMap(SparqlNode::getUsedPrefixes);
	}
}
