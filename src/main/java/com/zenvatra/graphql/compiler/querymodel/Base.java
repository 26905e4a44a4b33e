/*
 * Renders a BASE line with the IRI in angle brackets, not escaped.
 */
package com.zenvatra.graphql.compiler.querymodel;

/**
 * "BASE <iri>".
 */
public class Base {

	private final String iri;

	public Base(String iri) {
		this.iri = iri;
	}

	public String toSparql() {
		return "BASE <" + iri + ">";
	}
}
