/*
 * Keeps the predicate of a triple whose subject, object and restrictive flag are held by
 * PatternNode, renders the three terms with a closing dot, and extends PatternNode's equality and
 * hash with the predicate.
 */
package com.zenvatra.graphql.compiler.querymodel;

import java.util.Objects;
import java.util.stream.Stream;

/**
 * One triple "s p o .", valid both in a WHERE group and in an INSERT/DELETE template.
 */
public class TriplePattern extends PatternNode {

	private final Value predicate;

	public TriplePattern(Value subject, Value predicate, Value object) {
		// Triples built without the flag are not restrictive.
		this(subject, predicate, object, false);
	}

	public TriplePattern(Value subject, Value predicate, Value object, boolean restrictive) {
		super(subject, object, restrictive);
		this.predicate = predicate;
	}

	public Value getPredicate() {
		return predicate;
	}

	@Override
	public String toSparql() {
		return getSubject().toSparql() + " " + predicate.toSparql() + " " + getObject().toSparql() + " .";
	}

	@Override
	public Stream<SparqlNode> streamNodes() {
		// Yields the three terms in subject, predicate, object order, not the triple itself.
		return Stream.of(getSubject(), predicate, getObject());
	}

	@Override
	public boolean equals(Object obj) {
		return super.equals(obj) && Objects.equals(predicate, ((TriplePattern) obj).predicate);
	}

	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), predicate);
	}
}
