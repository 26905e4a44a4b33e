package com.zenvatra.graphql.compiler.querymodel;

import java.util.ArrayList;
import java.util.List;

/**
 * A query or update with its prolog: the BASE line if set, then the PREFIX lines in the order
 * they were added.
 */
public abstract class AbstractQuery implements SparqlNode {

	private Base base;
	private final List<Prefix> prefixes = new ArrayList<>();

	public void setBase(Base base) {
		this.base = base;
	}

	public List<Prefix> getPrefixes() {
		return prefixes;
	}

	/**
	 * The prolog lines, each ending with a line break; empty when there are none.
	 */
	protected String renderProlog() {
		StringBuilder prolog = new StringBuilder();
		if (base != null) {
			prolog.append(base.toSparql()).append('\n');
		}
		prefixes.forEach(prefix -> prolog.append(prefix.toSparql()).append('\n'));
		return prolog.toString();
	}
}
