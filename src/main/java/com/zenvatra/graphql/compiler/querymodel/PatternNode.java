package com.zenvatra.graphql.compiler.querymodel;

import java.util.Objects;
import java.util.stream.Stream;

/**
 * A pattern linking a subject to an object. Equality compares the class, subject and object; the
 * mutable restrictive flag takes no part in it.
 */
public abstract class PatternNode implements SparqlNode {

	private final Value subject;
	private final Value object;
	private boolean restrictive;

	protected PatternNode(Value subject, Value object, boolean restrictive) {
		this.subject = subject;
		this.object = object;
		this.restrictive = restrictive;
	}

	/**
	 * A triple pattern, turned into a SparqlFragment when the predicate is a SPARQL template.
	 */
	public static PatternNode createPattern(Value subject, Value predicate, Value object) {
		return SparqlFragment.convertIfNeeded(new TriplePattern(subject, predicate, object));
	}

	public Value getSubject() {
		return subject;
	}

	public Value getObject() {
		return object;
	}

	public boolean isRestrictive() {
		return restrictive;
	}

	public void setRestrictive(boolean restrictive) {
		this.restrictive = restrictive;
	}

	@Override
	public Stream<SparqlNode> streamNodes() {
		return Stream.of(subject, object);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		PatternNode other = (PatternNode) obj;
		return Objects.equals(subject, other.subject) && Objects.equals(object, other.object);
	}

	@Override
	public int hashCode() {
		return Objects.hash(getClass(), subject, object);
	}
}
