package com.zenvatra.graphql.compiler.querymodel;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * "WITH g DELETE { } INSERT { } USING u USING NAMED n WHERE { }". The DELETE and INSERT blocks
 * hold quads only and render their content bare inside the clause braces. An empty clause is
 * left out; when both are empty, an empty DELETE is kept so the update stays valid.
 */
public class DeleteInsertQuery extends AbstractQuery {

	private final TriplePatternBlock delete = new TriplePatternBlock();
	private final TriplePatternBlock insert = new TriplePatternBlock();
	private final TriplePatternBlock where = new TriplePatternBlock();
	private final List<Iri> usingGraphs = new ArrayList<>();
	private final List<Iri> usingNamedGraphs = new ArrayList<>();
	private Iri withGraph;

	public TriplePatternBlock getDelete() {
		return delete;
	}

	public TriplePatternBlock getInsert() {
		return insert;
	}

	public TriplePatternBlock getWhere() {
		return where;
	}

	public void addUsingGraph(Iri graph) {
		usingGraphs.add(graph);
	}

	public void addUsingNamedGraph(Iri graph) {
		usingNamedGraphs.add(graph);
	}

	public void setWithGraph(Iri graph) {
		this.withGraph = graph;
	}

	@Override
	public String toSparql() {
		StringBuilder update = new StringBuilder(renderProlog());
		if (withGraph != null) {
			update.append("WITH ").append(withGraph.toSparql()).append('\n');
		}
		String deleteContent = TriplePatternBlock.render(delete.getPatterns());
		String insertContent = TriplePatternBlock.render(insert.getPatterns());
		if (!deleteContent.isEmpty() || insertContent.isEmpty()) {
			update.append("DELETE ").append(TriplePatternBlock.braces(deleteContent)).append('\n');
		}
		if (!insertContent.isEmpty()) {
			update.append("INSERT ").append(TriplePatternBlock.braces(insertContent)).append('\n');
		}
		update.append(usingGraphs.stream().map(iri -> "USING " + iri.toSparql() + "\n").collect(Collectors.joining()));
		update.append(usingNamedGraphs.stream().map(iri -> "USING NAMED " + iri.toSparql() + "\n").collect(Collectors.joining()));
		return update.append("WHERE ").append(where.toSparql()).toString();
	}

	@Override
	public Stream<String> getUsedPrefixes() {
		return Stream.of(Stream.ofNullable(withGraph), usingGraphs.stream(), usingNamedGraphs.stream(),
						Stream.of(delete, insert, where))
				.flatMap(nodes -> nodes)
				.flatMap(SparqlNode::getUsedPrefixes);
	}
}
