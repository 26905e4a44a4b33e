package com.zenvatra.graphql.compiler.querymodel;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * A variable named parent.getName() + "_" + localName, or localName alone without a parent.
 * Variables are equal when they are of the same class and have the same name.
 */
public class Var implements Value {

	private final Var parent;
	private final String localName;
	/**
	 * Stored as given; nothing reads it and it does not change the name.
	 */
	private final boolean collection;
	private final String name;

	public Var(String name) {
		this(null, name);
	}

	public Var(Var parent, String localName) {
		this(parent, localName, false);
	}

	public Var(Var parent, String localName, boolean collection) {
		this.parent = parent;
		this.localName = localName;
		this.collection = collection;
		this.name = parent == null ? localName : parent.getName() + "_" + localName;
	}

	/**
	 * Ascending by the number of ancestors, then by name so the order is stable.
	 */
	public static List<Var> sortVarsByDepth(List<Var> vars) {
		return vars.stream()
				.sorted(Comparator.comparingInt(Var::getDepth).thenComparing(Var::getName))
				.toList();
	}

	private int getDepth() {
		int depth = 0;
		for (Var current = parent; current != null; current = current.parent) {
			depth++;
		}
		return depth;
	}

	@Override
	public String getName() {
		return name;
	}

	public String getLocalName() {
		return localName;
	}

	public Var getParent() {
		return parent;
	}

	@Override
	public String toSparql() {
		return "?" + getName();
	}

	@Override
	public boolean equals(Object obj) {
		return obj != null && getClass() == obj.getClass() && Objects.equals(getName(), ((Var) obj).getName());
	}

	@Override
	public int hashCode() {
		return Objects.hash(getClass(), getName());
	}
}
