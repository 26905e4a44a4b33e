package com.zenvatra.graphql.compiler.querymodel;

import java.util.function.Predicate;

/**
 * The node that stands for nothing; it renders an empty string.
 */
public final class Empty implements SparqlNode {

	public static final Empty INSTANCE = new Empty();

	private Empty() {
	}

	public static Predicate<SparqlNode> notEmpty() {
		return node -> node != INSTANCE;
	}

	@Override
	public String toSparql() {
		return "";
	}
}
