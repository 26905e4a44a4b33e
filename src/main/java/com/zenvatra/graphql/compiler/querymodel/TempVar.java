package com.zenvatra.graphql.compiler.querymodel;

/**
 * A variable introduced for internal use. It starts temporary; the flag only records whether it
 * is still referenced (setAsNotTemporary), and nothing here reads it.
 */
public class TempVar extends Var {

	private boolean temporary = true;

	public TempVar(Var parent, String localName) {
		super(parent, localName);
	}

	public void setAsNotTemporary() {
		temporary = false;
	}
}
