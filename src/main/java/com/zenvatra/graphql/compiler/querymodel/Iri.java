package com.zenvatra.graphql.compiler.querymodel;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public class Iri implements Value {

	/**
	 * A prefix and a local part without '/' or ':'. So "voc:name" is a prefixed name, while
	 * "urn:a:b" and "http://x/y" are not. A one-colon scheme IRI such as "urn:x" reads as
	 * prefixed; the choice is ours, nothing pins it.
	 */
	private static final Pattern PREFIXED_NAME = Pattern.compile("^([A-Za-z][\\w-]*):[\\w.\\-]*$");

	private final String name;

	public Iri(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	/**
	 * Text starting with "<" or "_:" and prefixed names are written as is; anything else
	 * (absolute or relative IRIs) is wrapped in angle brackets.
	 */
	@Override
	public String toSparql() {
		if (name.startsWith("<") || name.startsWith("_:") || PREFIXED_NAME.matcher(name).matches()) {
			return name;
		}
		return "<" + name + ">";
	}

	@Override
	public Stream<String> getUsedPrefixes() {
		Matcher matcher = PREFIXED_NAME.matcher(name);
		return matcher.matches() ? Stream.of(matcher.group(1)) : Stream.empty();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Iri iri && Objects.equals(name, iri.name);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(name);
	}

	@Override
	public String toString() {
		return name;
	}
}
