package com.zenvatra.graphql.compiler.querymodel;

import com.zenvatra.graphql.compiler.ConstraintGenerator;
import com.zenvatra.models.ActionFilter;
import com.zenvatra.models.Constraint;
import com.zenvatra.models.Selection;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Stream;

/**
 * A selection's node that applies only to subjects whose type matches the constraints. The type
 * checks sit inside the node's OPTIONAL or union branch together with its content, so entities of
 * other types still come back, without the field. Standing alone it renders as a union branch
 * when the wrapped node is a UnionNode, else as an OPTIONAL.
 */
public class BoTypeFragment implements SparqlNode {

	private final Set<Constraint> constraints;
	private final SparqlNode node;
	private final Var subject;
	private final List<SparqlNode> typeCheck = new ArrayList<>();

	/**
	 * The type checks are built once here. The GraphQL type name is not exported (no so_type
	 * BIND): the parent's own type check already binds it, and a second binding of another form
	 * could clash with it and drop the field.
	 */
	public BoTypeFragment(ConstraintGenerator constraintGenerator,
			Function<ActionFilter, java.util.Optional<SparqlNode>> filterGenerator, Set<Constraint> constraints,
			SparqlNode node, Var subject, Selection selection) {
		this.constraints = constraints;
		this.node = node;
		this.subject = subject;
		constraintGenerator.addBoTypeConstraint(constraints, typeCheck,
				ConstraintGenerator.SparqlBuildingContext.contextBuilder()
						.subject(subject)
						.filterGenerator(filterGenerator)
						.service(selection.getService())
						.exportSoType(false)
						.build());
	}

	/**
	 * The content without the type checks, as an OPTIONAL that is multivalued when the content was
	 * a union branch.
	 */
	public SparqlNode getSparqlNode() {
		return new Optional(unwrap(), node instanceof UnionNode);
	}

	/**
	 * One UnionNode per group of fragments with equal subject and constraints, in first-seen
	 * order. A group of several holds the type checks once and a nested union of the members'
	 * contents, so the members do not multiply or restrict each other.
	 */
	public static List<UnionNode> mergeInUnionNodes(List<BoTypeFragment> fragments) {
		List<UnionNode> merged = new ArrayList<>();
		group(fragments.stream()).values().forEach(group -> merged.add(new UnionNode(content(group, true))));
		return merged;
	}

	/**
	 * Non-fragment nodes stay as they are. Fragments with equal subject and constraints become one
	 * OPTIONAL at the place of the first of them, holding the type checks once and each member's
	 * content in its own OPTIONAL.
	 */
	public static List<SparqlNode> mergeBoTypeFragmentsToOptionals(List<SparqlNode> nodes) {
		Map<List<Object>, List<BoTypeFragment>> groups = group(nodes.stream()
				.filter(BoTypeFragment.class::isInstance)
				.map(BoTypeFragment.class::cast));
		List<SparqlNode> merged = new ArrayList<>();
		for (SparqlNode current : nodes) {
			if (current instanceof BoTypeFragment fragment) {
				List<BoTypeFragment> group = groups.remove(fragment.groupKey());
				if (group != null) {
					merged.add(new Optional(content(group, false)));
				}
			} else {
				merged.add(current);
			}
		}
		return merged;
	}

	private static Map<List<Object>, List<BoTypeFragment>> group(Stream<BoTypeFragment> fragments) {
		Map<List<Object>, List<BoTypeFragment>> groups = new LinkedHashMap<>();
		fragments.forEach(fragment -> groups.computeIfAbsent(fragment.groupKey(), key -> new ArrayList<>()).add(fragment));
		return groups;
	}

	private List<Object> groupKey() {
		return List.of(subject, constraints);
	}

	/**
	 * The first member's type checks, then the content: a lone member's unwrapped node, or each
	 * member's as a union branch (asUnion) or as an OPTIONAL.
	 */
	private static SparqlNode content(List<BoTypeFragment> group, boolean asUnion) {
		SparqlNodeSequence content = new SparqlNodeSequence(group.getFirst().typeCheck);
		if (group.size() == 1) {
			content.add(group.getFirst().unwrap());
		} else if (asUnion) {
			UnionCollection union = new UnionCollection();
			group.forEach(fragment -> union.addNode(new UnionNode(fragment.unwrap())));
			content.add(union);
		} else {
			group.forEach(fragment -> content.add(new Optional(fragment.unwrap())));
		}
		return content;
	}

	private SparqlNode unwrap() {
		if (node instanceof Optional optional) {
			return optional.getNode();
		}
		if (node instanceof UnionNode unionNode) {
			return unionNode.streamNodes().findFirst().orElseThrow();
		}
		return node;
	}

	@Override
	public String toSparql() {
		SparqlNode content = content(List.of(this), false);
		return (node instanceof UnionNode ? new UnionNode(content) : new Optional(content)).toSparql();
	}

	@Override
	public Stream<SparqlNode> streamNodes() {
		return Stream.concat(typeCheck.stream(), Stream.of(node));
	}
}
