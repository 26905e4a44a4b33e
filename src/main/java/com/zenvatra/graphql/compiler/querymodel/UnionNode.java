package com.zenvatra.graphql.compiler.querymodel;

import java.util.stream.Stream;

/**
 * One union branch, rendered as the group "{ node }"; standing alone in a block it is a plain
 * (restricting) group.
 */
public class UnionNode implements SparqlNode {

	private final SparqlNode node;

	public UnionNode(SparqlNode node) {
		this.node = node;
	}

	/**
	 * True for Empty, an exact TriplePatternBlock without patterns, an empty sequence, and a
	 * UnionNode around one of these.
	 */
	public static boolean isEmptyNode(SparqlNode node) {
		if (node instanceof UnionNode unionNode) {
			return isEmptyNode(unionNode.node);
		}
		return node == Empty.INSTANCE
				|| node.getClass() == TriplePatternBlock.class && ((TriplePatternBlock) node).getPatterns().isEmpty()
				|| node instanceof SparqlNodeSequence sequence && sequence.isEmpty();
	}

	@Override
	public String toSparql() {
		return TriplePatternBlock.group(node);
	}

	@Override
	public Stream<SparqlNode> streamNodes() {
		return Stream.of(node);
	}
}
