package com.zenvatra.graphql.compiler.querymodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

/**
 * Nodes rendered one after another without braces, so they join the enclosing group.
 */
public class SparqlNodeSequence implements SparqlNode {

	private final List<SparqlNode> nodes;

	public SparqlNodeSequence() {
		this.nodes = new ArrayList<>();
	}

	public SparqlNodeSequence(List<? extends SparqlNode> nodes) {
		this.nodes = new ArrayList<>(nodes);
	}

	public SparqlNodeSequence(SparqlNode... nodes) {
		this(Arrays.asList(nodes));
	}

	/**
	 * A sequence yields its nodes, nested sequences flattened recursively; any other node
	 * yields itself.
	 */
	public static Stream<SparqlNode> flatten(SparqlNode node) {
		if (node instanceof SparqlNodeSequence sequence) {
			return sequence.nodes.stream().flatMap(SparqlNodeSequence::flatten);
		}
		return Stream.of(node);
	}

	public void add(SparqlNode node) {
		nodes.add(node);
	}

	public void addFirst(SparqlNode node) {
		nodes.add(0, node);
	}

	public List<SparqlNode> getNodes() {
		return nodes;
	}

	public boolean isEmpty() {
		return nodes.isEmpty();
	}

	@Override
	public String toSparql() {
		return TriplePatternBlock.render(nodes);
	}

	@Override
	public Stream<SparqlNode> streamNodes() {
		return nodes.stream();
	}
}
