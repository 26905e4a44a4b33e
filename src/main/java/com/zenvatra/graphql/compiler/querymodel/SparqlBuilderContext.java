package com.zenvatra.graphql.compiler.querymodel;

import com.zenvatra.graphql.compiler.FilterBuilder;

import java.util.Collections;
import java.util.List;

/**
 * What a SparqlBuilder visit starts from: the subject variable (null for a fresh root query), the
 * external binding it iterates over, and the filter builder to reuse.
 */
public class SparqlBuilderContext {

	private Var subject;
	private ExternalBinding iterateOver;
	private FilterBuilder filterBuilder;

	public static SparqlBuilderContext of(Var subject) {
		SparqlBuilderContext context = new SparqlBuilderContext();
		context.subject = subject;
		return context;
	}

	public Var getSubject() {
		return subject;
	}

	public ExternalBinding getIterateOver() {
		return iterateOver;
	}

	public void setIterateOver(ExternalBinding iterateOver) {
		this.iterateOver = iterateOver;
	}

	public FilterBuilder getFilterBuilder() {
		return filterBuilder;
	}

	public void setFilterBuilder(FilterBuilder filterBuilder) {
		this.filterBuilder = filterBuilder;
	}

	/**
	 * A query is the root when it iterates over nothing.
	 */
	public boolean isRootQuery() {
		return getIterateOver() == null;
	}

	/**
	 * Binds var to values coming from outside the query (a previous step or given ids); the
	 * optional link node joins the query to its parent.
	 */
	public static class ExternalBinding {

		private final SparqlNode linkNode;
		private final Var var;
		private final List<String> values;

		public ExternalBinding(SparqlNode linkNode, Var var) {
			this(linkNode, var, Collections.emptyList());
		}

		public ExternalBinding(SparqlNode linkNode, Var var, List<String> values) {
			this.linkNode = linkNode;
			this.var = var;
			this.values = values;
		}

		public SparqlNode getLinkNode() {
			return linkNode;
		}

		public Var getVar() {
			return var;
		}

		public List<String> getValues() {
			return values;
		}
	}
}
