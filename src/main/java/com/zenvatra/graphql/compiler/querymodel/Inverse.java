package com.zenvatra.graphql.compiler.querymodel;

import java.util.Objects;
import java.util.stream.Stream;

/**
 * The inverse of an RDF property, rendered as the path "^property". The name is the aliased
 * property name; the iri is the property being inverted.
 */
public class Inverse implements Value {

	private final String name;
	private final String iri;

	public Inverse(String name, String iri) {
		this.name = name;
		this.iri = iri;
	}

	@Override
	public String getName() {
		return name;
	}

	public Iri toIri() {
		return new Iri(iri);
	}

	@Override
	public String toSparql() {
		return "^" + toIri().toSparql();
	}

	@Override
	public Stream<String> getUsedPrefixes() {
		return toIri().getUsedPrefixes();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Inverse other && Objects.equals(name, other.name) && Objects.equals(iri, other.iri);
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, iri);
	}
}
