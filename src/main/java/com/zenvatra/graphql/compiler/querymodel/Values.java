/*
 * Builds an inline data block binding one variable to a list of terms; the terms keep their order.
 */
package com.zenvatra.graphql.compiler.querymodel;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * "VALUES ?var { a b ... }" over a live, mutable copy of the given values.
 */
public class Values implements SparqlNode {

	private final Var var;
	private final List<Value> values;

	public Values(Var var, List<? extends Value> values) {
		this.var = var;
		// Copied, so later changes to the caller's list do not reach this node, while edits
		// through getValues do.
		this.values = new ArrayList<>(values);
	}

	public Var getVar() {
		return var;
	}

	public List<Value> getValues() {
		return values;
	}

	@Override
	public String toSparql() {
		// Each term gets a trailing space, so two IRIs give "VALUES ?x { <a> <b> }" and no terms
		// give "VALUES ?x { }".
		return "VALUES " + var.toSparql() + " { "
				+ values.stream().map(SparqlNode::toSparql).map(text -> text + " ").collect(Collectors.joining()) + "}";
	}

	@Override
	public Stream<SparqlNode> streamNodes() {
		return Stream.concat(Stream.of(var), values.stream());
	}
}
