package com.zenvatra.graphql.compiler.querymodel;

import java.util.stream.Stream;

/**
 * "BOUND(?var)", used inside a Filter.
 */
public class Bound implements SparqlNode {

	private final Var var;

	public Bound(Var var) {
		this.var = var;
	}

	@Override
	public String toSparql() {
		return "BOUND(" + var.toSparql() + ")";
	}

	@Override
	public Stream<SparqlNode> streamNodes() {
		return Stream.of(var);
	}
}
