package com.zenvatra.graphql.compiler.querymodel;

import java.util.stream.Stream;

/**
 * "EXISTS { node }" or "NOT EXISTS { node }", used inside a Filter. Variables inside are not
 * bound outside, so streamNodes yields nothing; the node's prefixes are still reported.
 */
public class Exists implements SparqlNode {

	private final SparqlNode node;
	private final boolean negated;

	private Exists(SparqlNode node, boolean negated) {
		this.node = node;
		this.negated = negated;
	}

	public static Exists exists(SparqlNode node) {
		return new Exists(node, false);
	}

	public static Exists notExists(SparqlNode node) {
		return new Exists(node, true);
	}

	@Override
	public String toSparql() {
		return (negated ? "NOT EXISTS " : "EXISTS ") + TriplePatternBlock.group(node);
	}

	@Override
	public Stream<String> getUsedPrefixes() {
		return node.getUsedPrefixes();
	}
}
