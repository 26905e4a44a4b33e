package com.zenvatra.graphql.compiler.querymodel;

import java.util.stream.Stream;

/**
 * Wraps an ordered bo type fragment so the builder places it directly in the block. It renders as
 * the wrapped node does; no extra exclusion is added.
 */
public class UnionExclusionSparqlNode implements SparqlNode {

	private final SparqlNode node;

	public UnionExclusionSparqlNode(SparqlNode node) {
		this.node = node;
	}

	@Override
	public String toSparql() {
		return node.toSparql();
	}

	@Override
	public Stream<SparqlNode> streamNodes() {
		return Stream.of(node);
	}
}
