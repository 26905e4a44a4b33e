package com.zenvatra.graphql.compiler.querymodel;

import java.util.stream.Stream;

/**
 * "FILTER(node)".
 */
public class Filter implements SparqlNode {

	private final SparqlNode node;

	public Filter(SparqlNode node) {
		this.node = node;
	}

	public SparqlNode getNode() {
		return node;
	}

	@Override
	public String toSparql() {
		return "FILTER(" + node.toSparql() + ")";
	}

	/**
	 * The node and then its own sub-nodes, so the filtered variable is found both directly here
	 * and one level down.
	 */
	@Override
	public Stream<SparqlNode> streamNodes() {
		return Stream.concat(Stream.of(node), node.streamNodes());
	}
}
