package com.zenvatra.graphql.compiler.querymodel.functions;

import com.zenvatra.graphql.compiler.querymodel.SparqlNode;
import com.zenvatra.graphql.compiler.querymodel.Var;

import java.util.stream.Stream;

/**
 * The projection item "(COUNT([DISTINCT] ?counted) AS ?alias)". It yields the alias, the only
 * variable visible outside the query.
 */
public class Count implements SparqlNode {

	private final Var counted;
	private final Var alias;
	private final boolean distinct;

	public Count(Var counted, Var alias, boolean distinct) {
		this.counted = counted;
		this.alias = alias;
		this.distinct = distinct;
	}

	@Override
	public String toSparql() {
		return "(COUNT(" + (distinct ? "DISTINCT " : "") + counted.toSparql() + ") AS " + alias.toSparql() + ")";
	}

	@Override
	public Stream<SparqlNode> streamNodes() {
		return Stream.of(alias);
	}
}
