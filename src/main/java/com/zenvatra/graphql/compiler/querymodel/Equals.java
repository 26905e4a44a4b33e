package com.zenvatra.graphql.compiler.querymodel;

import java.util.stream.Stream;

/**
 * "var = constant", used inside a Filter.
 */
public class Equals implements SparqlNode {

	private final SparqlNode var;
	private final SparqlNode constant;

	public Equals(SparqlNode var, SparqlNode constant) {
		this.var = var;
		this.constant = constant;
	}

	public SparqlNode getConstant() {
		return constant;
	}

	@Override
	public String toSparql() {
		return var.toSparql() + " = " + constant.toSparql();
	}

	@Override
	public Stream<SparqlNode> streamNodes() {
		return Stream.of(var, constant);
	}
}
