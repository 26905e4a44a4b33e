package com.zenvatra.graphql.compiler.querymodel;

/**
 * A variable kept out of the projection.
 */
public class HelperVar extends Var {

	public HelperVar(Var parent, String localName) {
		super(parent, localName);
	}
}
