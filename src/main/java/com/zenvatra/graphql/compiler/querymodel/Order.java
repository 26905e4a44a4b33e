package com.zenvatra.graphql.compiler.querymodel;

import com.zenvatra.graphql.compiler.SparqlBuilderUtil;
import com.zenvatra.models.Selectable;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.stream.Stream;

/**
 * One ORDER BY condition, "ASC(?v)" or "DESC(?v)".
 */
public class Order implements SparqlNode {

	private final Var var;
	private final boolean ascending;

	public Order(Var var, boolean ascending) {
		this.var = var;
		this.ascending = ascending;
	}

	/**
	 * One order per direct child selection carrying a "dir" argument, in selection order. An id
	 * child orders by the subject itself. Any other child gets the pattern from build, handed to
	 * nodeSink inside an OPTIONAL so entities without the value are kept, and orders by the
	 * pattern's object. For a nested subject the OPTIONAL also holds the path leading to it from the
	 * query's subject. onOrderVar sees each order variable with its selection. The order is
	 * ascending unless the direction says otherwise.
	 */
	public static List<Order> createOrderList(Var subject, Selectable selectable,
			BiFunction<Var, Selectable, PatternNode> build, BiConsumer<Var, Selectable> onOrderVar,
			Consumer<SparqlNode> nodeSink) {
		List<Order> orders = new ArrayList<>();
		for (Selectable child : selectable.getSelections()) {
			if (!child.getArguments().containsKey("dir")) {
				continue;
			}
			Var orderVar;
			if ("id".equals(child.getName())) {
				orderVar = subject;
			} else {
				PatternNode pattern = build.apply(subject, child);
				List<SparqlNode> path = pathTo(subject, selectable);
				path.add(pattern);
				nodeSink.accept(new Optional(new SparqlNodeSequence(path)));
				orderVar = (Var) pattern.getObject();
			}
			onOrderVar.accept(orderVar, child);
			orders.add(new Order(orderVar, child.getArguments().isAscendingOrder().orElse(true)));
		}
		return orders;
	}

	/**
	 * Each nested variable is linked to its parent through the property of the selection that
	 * leads to it, outermost first.
	 */
	private static List<SparqlNode> pathTo(Var subject, Selectable selectable) {
		List<SparqlNode> path = new ArrayList<>();
		for (Var var = subject; var.getParent() != null && selectable.getParent() != null;
				var = var.getParent(), selectable = selectable.getParent()) {
			path.addFirst(PatternNode.createPattern(var.getParent(), SparqlBuilderUtil.getPropertyPredicate(
					selectable.getProperty().orElseThrow(), selectable.getArguments()), var));
		}
		return path;
	}

	@Override
	public String toSparql() {
		return (ascending ? "ASC(" : "DESC(") + var.toSparql() + ")";
	}

	@Override
	public Stream<SparqlNode> streamNodes() {
		return Stream.of(var);
	}
}
