package com.zenvatra.graphql.compiler.querymodel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * A SELECT query: prolog, projection (SELECT * when none is set), FROM / FROM NAMED, WHERE with
 * the VALUES block first, ORDER BY, LIMIT and OFFSET. After convertToSubSelect it renders as a
 * braced sub-select without prolog, dataset or VALUES, and yields its projection to the parent.
 */
public class SelectQuery extends AbstractQuery {

	private final List<Iri> from = new ArrayList<>();
	private final List<Iri> fromNamed = new ArrayList<>();
	private final TriplePatternBlock whereBlock = new TriplePatternBlock();
	private final List<Order> orderBy = new ArrayList<>();
	private List<SparqlNode> projection;
	private Values values;
	private Values iterateOver;
	private Integer limit;
	private Integer offset;
	private boolean subSelect;

	public void addFrom(Iri iri) {
		from.add(iri);
	}

	public void addFromNamed(Iri iri) {
		fromNamed.add(iri);
	}

	public TriplePatternBlock getWhereBlock() {
		return whereBlock;
	}

	public void setValues(Values values) {
		this.values = values;
	}

	/**
	 * The Values the previous step's results are appended to before rendering; kept as the same
	 * instance.
	 */
	public void setIterateOver(Values iterateOver) {
		this.iterateOver = iterateOver;
	}

	public Values getIterateOver() {
		return iterateOver;
	}

	public List<Order> getOrderBy() {
		return orderBy;
	}

	public void setProjectionSegment(Collection<? extends SparqlNode> projection) {
		this.projection = new ArrayList<>(projection);
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public void convertToSubSelect() {
		subSelect = true;
	}

	@Override
	public String toSparql() {
		if (subSelect) {
			return TriplePatternBlock.braces(selectClause() + "\n" + whereClause(null) + solutionModifiers());
		}
		return renderProlog() + selectClause() + datasetClause() + "\n" + whereClause(values) + solutionModifiers();
	}

	String selectClause() {
		if (projection == null || projection.isEmpty()) {
			return "SELECT *";
		}
		return "SELECT " + projection.stream().map(SparqlNode::toSparql).collect(Collectors.joining(" "));
	}

	String datasetClause() {
		return from.stream().map(iri -> "\nFROM " + iri.toSparql()).collect(Collectors.joining())
				+ fromNamed.stream().map(iri -> "\nFROM NAMED " + iri.toSparql()).collect(Collectors.joining());
	}

	/**
	 * The WHERE group with the given VALUES (may be null) as its first element.
	 */
	String whereClause(Values valuesBlock) {
		String patterns = TriplePatternBlock.render(whereBlock.getPatterns());
		if (valuesBlock != null) {
			patterns = patterns.isEmpty() ? valuesBlock.toSparql() : valuesBlock.toSparql() + "\n" + patterns;
		}
		return "WHERE " + TriplePatternBlock.braces(patterns);
	}

	String solutionModifiers() {
		StringBuilder modifiers = new StringBuilder();
		if (!orderBy.isEmpty()) {
			modifiers.append("\nORDER BY ").append(orderBy.stream().map(Order::toSparql).collect(Collectors.joining(" ")));
		}
		if (limit != null) {
			modifiers.append("\nLIMIT ").append(limit);
		}
		if (offset != null) {
			modifiers.append("\nOFFSET ").append(offset);
		}
		return modifiers.toString();
	}

	/**
	 * The projection items; empty when the projection is SELECT *.
	 */
	@Override
	public Stream<SparqlNode> streamNodes() {
		return projection == null ? Stream.empty() : projection.stream();
	}

	@Override
	public Stream<String> getUsedPrefixes() {
		return Stream.of(from.stream(), fromNamed.stream(), Stream.of(whereBlock), orderBy.stream(), streamNodes(),
						Stream.ofNullable(values))
				.flatMap(nodes -> nodes)
				.flatMap(SparqlNode::getUsedPrefixes);
	}
}
