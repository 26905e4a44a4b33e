package com.zenvatra.graphql.compiler.querymodel;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Branches (usually UnionNodes) joined by UNION. Empty branches are kept and render "{ }", so a
 * branch without patterns still yields the parent row.
 */
public class UnionCollection implements SparqlNode {

	private final List<SparqlNode> nodes;

	public UnionCollection() {
		this.nodes = new ArrayList<>();
	}

	public UnionCollection(List<UnionNode> nodes) {
		this.nodes = new ArrayList<>(nodes);
	}

	public void addNode(SparqlNode node) {
		nodes.add(node);
	}

	public boolean isEmpty() {
		return nodes.isEmpty();
	}

	@Override
	public String toSparql() {
		return nodes.stream()
				.map(node -> node instanceof UnionNode ? node.toSparql() : TriplePatternBlock.group(node))
				.collect(Collectors.joining("\nUNION\n"));
	}

	@Override
	public Stream<SparqlNode> streamNodes() {
		return nodes.stream();
	}
}
