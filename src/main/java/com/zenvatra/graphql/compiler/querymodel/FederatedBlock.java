package com.zenvatra.graphql.compiler.querymodel;

import java.util.stream.Stream;

/**
 * "SERVICE <iri> { ... }".
 */
public class FederatedBlock extends TriplePatternBlock {

	private final Iri service;

	public FederatedBlock(Iri service, SparqlNode... nodes) {
		super(nodes);
		this.service = service;
	}

	/**
	 * An exact TriplePatternBlock is unwrapped into its patterns, so no doubled braces appear;
	 * any other node, a sequence included, becomes one pattern.
	 */
	public static FederatedBlock of(Iri service, SparqlNode node) {
		FederatedBlock block = new FederatedBlock(service);
		if (node.getClass() == TriplePatternBlock.class) {
			block.addAll(((TriplePatternBlock) node).getPatterns());
		} else {
			block.addNode(node);
		}
		return block;
	}

	public Iri getService() {
		return service;
	}

	@Override
	public String toSparql() {
		return "SERVICE " + service.toSparql() + " " + braces(render(getPatterns()));
	}

	@Override
	public Stream<String> getUsedPrefixes() {
		return Stream.concat(service.getUsedPrefixes(), super.getUsedPrefixes());
	}
}
