package com.zenvatra.graphql.compiler.querymodel;

import java.util.stream.Stream;

/**
 * "GRAPH g { ... }" with bare content, valid in WHERE and as quads in INSERT/DELETE.
 */
public class NamedGraphTriplePatternBlock extends TriplePatternBlock {

	private final Value graph;

	public NamedGraphTriplePatternBlock(Value graph) {
		this.graph = graph;
	}

	@Override
	public String toSparql() {
		return "GRAPH " + graph.toSparql() + " " + braces(render(getPatterns()));
	}

	@Override
	public Stream<SparqlNode> streamNodes() {
		return Stream.concat(Stream.of(graph), super.streamNodes());
	}
}
