package com.zenvatra.graphql.compiler.querymodel;

import java.util.stream.Stream;

/**
 * "OPTIONAL { node }". A multivalued optional is one the builder turns into a union branch.
 */
public class Optional implements SparqlNode {

	private final SparqlNode node;
	private final boolean multivalued;

	public Optional(SparqlNode node) {
		this(node, false);
	}

	public Optional(SparqlNode node, boolean multivalued) {
		this.node = node;
		this.multivalued = multivalued;
	}

	public SparqlNode getNode() {
		return node;
	}

	public boolean isMultivalued() {
		return multivalued;
	}

	@Override
	public String toSparql() {
		return "OPTIONAL " + TriplePatternBlock.group(node);
	}

	@Override
	public Stream<SparqlNode> streamNodes() {
		return Stream.of(node);
	}
}
