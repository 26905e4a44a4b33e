/*
 * Keeps branches in the order added; an exact TriplePatternBlock keeps its own braces, other nodes
 * are wrapped.
 */
package com.zenvatra.graphql.compiler.querymodel;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Branches "{ b1 } UNION { b2 } ...", each braced as a group; an empty union renders nothing.
 */
public class Union implements SparqlNode {

	private final List<SparqlNode> nodes = new ArrayList<>();

	public void addNode(SparqlNode node) {
		nodes.add(node);
	}

	public List<SparqlNode> getNodes() {
		return nodes;
	}

	public boolean isEmpty() {
		return nodes.isEmpty();
	}

	@Override
	public String toSparql() {
		// For a block holding "a" and a sequence holding "b" this gives "{\na\n}\nUNION\n{\nb\n}";
		// a single branch has no UNION keyword.
		return nodes.stream().map(TriplePatternBlock::group).collect(Collectors.joining("\nUNION\n"));
	}

	@Override
	public Stream<SparqlNode> streamNodes() {
		return nodes.stream();
	}
}
