/*
 * Renders one prefix and its namespace IRI as a SPARQL prolog line.
 */
package com.zenvatra.graphql.compiler.querymodel;

/**
 * "PREFIX pfx: <iri>".
 */
public class Prefix {

	private final String prefix;
	private final String iri;

	public Prefix(String prefix, String iri) {
		this.prefix = prefix;
		this.iri = iri;
	}

	public String toSparql() {
		// Prefix ex with iri abc/ gives PREFIX ex: <abc/>.
		return "PREFIX " + prefix + ": <" + iri + ">";
	}
}
