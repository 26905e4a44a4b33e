package com.zenvatra.graphql.compiler.querymodel;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Triples sharing one subject, rendered as bare triples ("root p o ." each) so they fit INSERT
 * and DELETE templates.
 */
public class TriplePatternChain implements SparqlNode {

	private final Value root;
	private final List<Value[]> links = new ArrayList<>();

	public TriplePatternChain(Value root) {
		this.root = root;
	}

	public Value getRoot() {
		return root;
	}

	public void add(Value predicate, Value object) {
		links.add(new Value[] {predicate, object});
	}

	public boolean isEmpty() {
		return links.isEmpty();
	}

	@Override
	public String toSparql() {
		return links.stream()
				.map(link -> root.toSparql() + " " + link[0].toSparql() + " " + link[1].toSparql() + " .")
				.collect(Collectors.joining("\n"));
	}

	@Override
	public Stream<SparqlNode> streamNodes() {
		return Stream.concat(Stream.of(root), links.stream().flatMap(Stream::of));
	}
}
