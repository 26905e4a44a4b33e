package com.zenvatra.graphql.compiler.querymodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * A group "{ ... }" over a live, mutable list of patterns. Subclasses add a keyword in front
 * (GRAPH, SERVICE), so only an exact TriplePatternBlock counts as a group on its own.
 */
public class TriplePatternBlock implements SparqlNode {

	private final List<SparqlNode> patterns;

	public TriplePatternBlock() {
		this.patterns = new ArrayList<>();
	}

	public TriplePatternBlock(SparqlNode... patterns) {
		this(Arrays.asList(patterns));
	}

	public TriplePatternBlock(List<? extends SparqlNode> patterns) {
		this.patterns = new ArrayList<>(patterns);
	}

	public List<SparqlNode> getPatterns() {
		return patterns;
	}

	public void addNode(SparqlNode node) {
		patterns.add(node);
	}

	public void addNode(int index, SparqlNode node) {
		patterns.add(index, node);
	}

	public void addNodeFirst(SparqlNode node) {
		patterns.add(0, node);
	}

	public void addAll(Collection<? extends SparqlNode> nodes) {
		patterns.addAll(nodes);
	}

	/**
	 * Removes the first equal node and returns the index it had, or -1 (removing nothing) when
	 * it is absent.
	 */
	public int removeNode(SparqlNode node) {
		int index = patterns.indexOf(node);
		if (index >= 0) {
			patterns.remove(index);
		}
		return index;
	}

	public SparqlNodeSequence asSequence() {
		return new SparqlNodeSequence(patterns);
	}

	@Override
	public String toSparql() {
		return braces(render(patterns));
	}

	@Override
	public Stream<SparqlNode> streamNodes() {
		return patterns.stream();
	}

	/**
	 * The nodes' text, one per line, skipping nodes that render nothing.
	 */
	static String render(Collection<? extends SparqlNode> nodes) {
		return nodes.stream()
				.map(SparqlNode::toSparql)
				.filter(text -> !text.isEmpty())
				.collect(Collectors.joining("\n"));
	}

	static String braces(String content) {
		return content.isEmpty() ? "{ }" : "{\n" + content + "\n}";
	}

	/**
	 * The node as a group: an exact TriplePatternBlock already is one, anything else is braced.
	 * A node that renders its own braces (a union branch, a sub-select) thus gets a second pair,
	 * which is still valid.
	 */
	static String group(SparqlNode node) {
		return node.getClass() == TriplePatternBlock.class ? node.toSparql() : braces(node.toSparql());
	}
}
