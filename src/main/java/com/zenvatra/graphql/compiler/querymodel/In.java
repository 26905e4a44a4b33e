package com.zenvatra.graphql.compiler.querymodel;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * "var IN (a, b, ...)", used inside a Filter. No values give "var IN ()", which matches nothing.
 */
public class In implements SparqlNode {

	private final SparqlNode var;
	private final List<? extends Value> values;
	private final int inThreshold;

	public In(SparqlNode var, List<? extends Value> values, int inThreshold) {
		this.var = var;
		this.values = values;
		this.inThreshold = inThreshold;
	}

	public List<? extends Value> getValues() {
		return values;
	}

	/**
	 * Our reading of inThreshold: the largest number of values in one IN list. Longer lists are
	 * split into IN groups of at most inThreshold values, joined by "||" inside parentheses. A
	 * threshold below 1 never splits.
	 */
	@Override
	public String toSparql() {
		if (inThreshold < 1 || values.size() <= inThreshold) {
			return in(values);
		}
		List<String> groups = new ArrayList<>();
		for (int from = 0; from < values.size(); from += inThreshold) {
			groups.add(in(values.subList(from, Math.min(from + inThreshold, values.size()))));
		}
		return "(" + String.join(" || ", groups) + ")";
	}

	private String in(List<? extends Value> group) {
		return var.toSparql() + " IN (" + group.stream().map(SparqlNode::toSparql).collect(Collectors.joining(", ")) + ")";
	}

	@Override
	public Stream<SparqlNode> streamNodes() {
		return Stream.concat(Stream.of(var), values.stream());
	}
}
