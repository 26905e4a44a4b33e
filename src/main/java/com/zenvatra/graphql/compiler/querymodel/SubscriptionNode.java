package com.zenvatra.graphql.compiler.querymodel;

import com.zenvatra.models.subscriptions.SubscriptionRequest;

import java.util.stream.Stream;

/**
 * Restricts the subject to the entities the stream reports. Our reading of the request:
 * "VALUES ?subject { <id> ... }" over its ids.
 */
public class SubscriptionNode implements SparqlNode {

	private final SubscriptionRequest stream;
	private final Var subject;

	public SubscriptionNode(SubscriptionRequest stream, Var subject) {
		this.stream = stream;
		this.subject = subject;
	}

	private Values toValues() {
		return new Values(subject, stream.getIds().stream().map(Iri::new).toList());
	}

	@Override
	public String toSparql() {
		return toValues().toSparql();
	}

	@Override
	public Stream<SparqlNode> streamNodes() {
		return toValues().streamNodes();
	}
}
