package com.zenvatra.graphql.compiler.querymodel;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * A SELECT whose limit and offset apply per iterate-over value. Our form: one sub-select per
 * value, each with a VALUES of that one value and its own ORDER BY, LIMIT and OFFSET, joined by
 * UNION inside the outer WHERE. With no values, one sub-select with an empty VALUES yields no
 * rows.
 */
public class LateralJoinQuery extends SelectQuery {

	@Override
	public String toSparql() {
		Values iterateOver = getIterateOver();
		List<List<Value>> groups = new ArrayList<>();
		iterateOver.getValues().forEach(value -> groups.add(List.of(value)));
		if (groups.isEmpty()) {
			groups.add(List.of());
		}
		String branches = groups.stream()
				.map(group -> TriplePatternBlock.braces(selectClause() + "\n"
						+ whereClause(new Values(iterateOver.getVar(), group)) + solutionModifiers()))
				.collect(Collectors.joining("\nUNION\n"));
		return renderProlog() + selectClause() + datasetClause() + "\nWHERE " + TriplePatternBlock.braces(branches);
	}
}
