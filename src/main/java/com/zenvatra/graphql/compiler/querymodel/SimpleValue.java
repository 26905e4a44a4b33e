/*
 * Wraps raw text that serves as both the name and the SPARQL output, compared by content.
 */
package com.zenvatra.graphql.compiler.querymodel;

import java.util.Objects;

/**
 * Raw SPARQL value text, written verbatim.
 */
public class SimpleValue implements Value {

	private final String value;

	public SimpleValue(String value) {
		this.value = value;
	}

	@Override
	public String getName() {
		return value;
	}

	@Override
	public String toSparql() {
		return value;
	}

	@Override
	public boolean equals(Object obj) {
		// Only another SimpleValue with the same text is equal, and two null texts count as equal.
		return obj instanceof SimpleValue other && Objects.equals(value, other.value);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(value);
	}
}
