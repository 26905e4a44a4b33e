package com.zenvatra.graphql.compiler.querymodel;

/**
 * A variable used only inside filters and kept out of the projection. Its name is
 * parent_local_idx (local_idx without a parent), so each index gives a distinct variable.
 */
public class FilterVar extends Var {

	private final String name;

	public FilterVar(Var parent, String localName, int idx) {
		super(parent, localName);
		this.name = super.getName() + "_" + idx;
	}

	@Override
	public String getName() {
		return name;
	}
}
