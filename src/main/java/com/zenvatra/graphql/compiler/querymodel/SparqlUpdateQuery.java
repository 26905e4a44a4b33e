package com.zenvatra.graphql.compiler.querymodel;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Several update operations sent as one request: the prolog once, then the operations in the
 * order added, separated by ";".
 */
public class SparqlUpdateQuery extends AbstractQuery {

	private final List<AbstractQuery> queries = new ArrayList<>();

	public void add(AbstractQuery query) {
		queries.add(query);
	}

	public List<AbstractQuery> getQueries() {
		return queries;
	}

	@Override
	public String toSparql() {
		return renderProlog() + queries.stream().map(SparqlNode::toSparql).collect(Collectors.joining(" ;\n"));
	}

	@Override
	public Stream<String> getUsedPrefixes() {
		return queries.stream().flatMap(SparqlNode::getUsedPrefixes);
	}
}
