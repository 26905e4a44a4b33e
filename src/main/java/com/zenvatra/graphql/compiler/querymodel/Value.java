package com.zenvatra.graphql.compiler.querymodel;

/**
 * A term: IRI, variable, literal or raw value text. Implementations compare by content.
 */
public interface Value extends SparqlNode {

	String getName();
}
