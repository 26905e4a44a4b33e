/*
 * Renders BIND(expression AS target) from an expression node and a target value. streamNodes
 * yields both nodes, the expression first.
 */
package com.zenvatra.graphql.compiler.querymodel;

import java.util.stream.Stream;

/**
 * "BIND(expression AS ?var)".
 */
public class Bind implements SparqlNode {

	private final SparqlNode expression;
	private final Value var;

	public Bind(SparqlNode expression, Value var) {
		this.expression = expression;
		this.var = var;
	}

	public Value getVar() {
		return var;
	}

	@Override
	public String toSparql() {
		return "BIND(" + expression.toSparql() + " AS " + var.toSparql() + ")";
	}

	@Override
	public Stream<SparqlNode> streamNodes() {
		return Stream.of(expression, var);
	}
}
