/*
 * Holds estimated sizes per shape and per property of a shape, and answers lookups with fallbacks.
 * The nested Builder collects sizes, then build derives totals for abstract shapes by summing
 * their non-synthetic concrete subtypes before handing both maps to the instance. A property
 * lookup falls back to the shape's size, which falls back to 1.0, and prettyPrint dumps both maps
 * sorted by shape id.
 */
package com.zenvatra.graphql.compiler.statistics;

import com.zenvatra.graphql.parser.argument.optimization.RepoStatistics;
import com.zenvatra.models.PropertyShape;
import com.zenvatra.models.Shape;
import com.zenvatra.models.Shapes;
import com.zenvatra.soaas.common.SparqlUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class CachedRepoStatistics implements RepoStatistics {

	private static final double DEFAULT_SIZE = 1.0;
	/**
	 * Read-only fallback for shapes without property data; it is never written to.
	 */
	private static final Map<String, Double> EMPTY_MAP = new HashMap<>();

	private Map<Shape, Double> shapeSizeMap;
	private Map<Shape, Map<String, Double>> shapePropSizeMap;

	/**
	 * Leaves both maps null, which isEmpty reports as empty.
	 */
	private CachedRepoStatistics() {}

	private CachedRepoStatistics(Map<Shape, Double> shapeSizeMap,
			Map<Shape, Map<String, Double>> shapePropSizeMap) {
		this.shapeSizeMap = shapeSizeMap;
		this.shapePropSizeMap = shapePropSizeMap;
	}

	@Override
	public double forShape(Shape shape) {
		return shapeSizeMap.getOrDefault(shape, DEFAULT_SIZE);
	}

	@Override
	public double forShapeProp(Shape shape, PropertyShape prop) {
		if (prop == null) {
			return forShape(shape);
		}

		// Unknown shape or property falls back to the shape size: a shape of size 40 with an
		// unrecorded property gives 40, and an unknown shape gives 1.0.
		return shapePropSizeMap.getOrDefault(shape, EMPTY_MAP)
				.getOrDefault(prop.getName(), forShape(shape));
	}

	@Override
	public boolean isEmpty() {
		if (shapeSizeMap == null || shapePropSizeMap == null) {
			return true;
		}
		// Empty only when the shape sizes sum to exactly 0, e.g. all entries 0.0.
		return shapeSizeMap.values().stream()
				.mapToDouble(Double::doubleValue)
				.sum() == 0;
	}

	public String prettyPrint() {
		StringBuilder builder = new StringBuilder();
		builder.append("REPOSITORY STATISTICS\n");

		builder.append("ESTIMATED TYPE SIZE\n");
		shapeSizeMap.entrySet().stream()
				.sorted(Comparator.comparing(o -> o.getKey().getId()))
				.forEach(printShape(builder));

		builder.append("\nESTIMATED PROPERTY PER TYPE SIZE\n");
		shapePropSizeMap.entrySet().stream()
				.sorted(Comparator.comparing(o -> o.getKey().getId()))
				.forEach(printShapeProp(builder));

		return builder.toString();
	}

	protected static Predicate<Shape> includeShapeInStatistics() {
		return shape -> !shape.isAbstract() && !shape.isUnion()
			&& !shape.getId().equals("Literal")
			&& !shape.isSystem()
			&& !SparqlUtil.isSparqlTemplate(shape.getTypePropIri());
	}

	protected static Predicate<PropertyShape> includePropInStatistics() {
		return shapeProp -> {
			if ("type".equalsIgnoreCase(shapeProp.getName())) {
				return false;
			}
			if (shapeProp.isSparqlTemplate()) {
				return false;
			}
			if (shapeProp.getInverseAliasProperty().filter(SparqlUtil::isSparqlTemplate).isPresent()) {
				return false;
			}
			// Keeps multivalued or optional properties; a required single-valued property is
			// excluded.
			return shapeProp.isMultivalued() || !shapeProp.isRequired();
		};
	}

	private Consumer<Map.Entry<Shape, Double>> printShape(StringBuilder builder) {
		return shapeStat -> builder
				.append("  ")
				.append(shapeStat.getKey().getId())
				.append(": ")
				.append(shapeStat.getValue())
				.append("\n");
	}

	private Consumer<Map.Entry<Shape, Map<String, Double>>> printShapeProp(StringBuilder builder) {
		return shapePropStat -> {
			builder
				.append("  ")
				.append(shapePropStat.getKey().getId())
				.append(":\n");

			shapePropStat.getValue().entrySet().stream()
					.sorted(Map.Entry.comparingByKey())
					.forEach(printProp(builder));
		};
	}

	private Consumer<Map.Entry<String, Double>> printProp(StringBuilder builder) {
		return propStat -> builder
				.append("    ")
				.append(propStat.getKey())
				.append(": ")
				.append(BigDecimal.valueOf(propStat.getValue()).setScale(2, RoundingMode.CEILING).doubleValue())
				.append("\n");
	}

	/**
	 * Sizes are added before build; build must fill abstractToConcreteClassMap before deriving
	 * abstract totals, which read it.
	 */
	static class Builder {

		private Map<Shape, Set<Shape>> abstractToConcreteClassMap;
		private Map<Shape, Double> shapeSizeMap = new HashMap<>();
		private Map<Shape, Map<String, Double>> shapePropSizeMap = new HashMap<>();

		Builder addShapeSize(Shape shape, Double size) {
			// A repeated shape overwrites its earlier size.
			this.shapeSizeMap.put(shape, size);
			return this;
		}

		Builder addShapePropSize(Shape shape, PropertyShape prop, Double size) {
			// Keyed by property name, so two properties with the same name on one shape share one
			// entry and the last size wins.
			this.shapePropSizeMap.computeIfAbsent(shape, s -> new HashMap<>())
					.put(prop.getName(), size);

			return this;
		}

		public CachedRepoStatistics build(final Shapes shapes) {
			buildHelperCollections(shapes);
			buildStatisticsForAbstractClasses(shapes);
			return new CachedRepoStatistics(shapeSizeMap, shapePropSizeMap);
		}

		private void buildStatisticsForAbstractClasses(final Shapes shapes) {

			List<Shape> abstractClasses = shapes.values().stream()
					.filter(Shape::isAbstract)
					.collect(Collectors.toList());

			for (Shape abstractClass : abstractClasses) {
				Set<Shape> concreteClasses = abstractToConcreteClassMap.get(abstractClass);
				// A concrete subtype with no recorded size counts as 0: subtypes sized 10 and
				// unrecorded total 10.
				double totalSize = concreteClasses.stream()
						.map(concrete -> shapeSizeMap.getOrDefault(concrete, 0.0))
						.mapToDouble(Double::doubleValue)
						.sum();

				this.addShapeSize(abstractClass, totalSize);
			}

			// Second pass: each filtered property of an abstract shape gets the sum of its
			// concrete subtypes' values, skipping subtypes that lack the property.
			for (Shape abstractClass : abstractClasses) {

				Set<PropertyShape> propsToBeAdded = abstractClass.getProps().values().stream()
						.filter(includePropInStatistics())
						.collect(Collectors.toSet());

				Set<Shape> concreteClasses = abstractToConcreteClassMap.get(abstractClass);

				for (PropertyShape prop : propsToBeAdded) {
					double totalSize = 0;
					for (Shape concreteClass : concreteClasses) {
						// Checked only when assertions are enabled; getOrDefault keeps the lookup
						// working without it.
						assert shapePropSizeMap.containsKey(concreteClass);
						Double value = shapePropSizeMap.getOrDefault(concreteClass, EMPTY_MAP)
								.get(prop.getName());
						if (value != null) {
							totalSize += value;
						}
					}
					this.addShapePropSize(abstractClass, prop, totalSize);
				}
			}
		}

		private void buildHelperCollections(Shapes shapes) {
			// Union shapes are keyed too, though only abstract ones get totals; Collectors.toMap
			// throws IllegalStateException if the same shape appears twice.
			this.abstractToConcreteClassMap = shapes.values().stream()
					.filter(shape -> shape.isAbstract() || shape.isUnion())
					.collect(Collectors.toMap(Function.identity(), getConcreteShapesForAbstract(shapes)));
		}

		private Function<Shape, Set<Shape>> getConcreteShapesForAbstract(final Shapes shapes) {
			// Looks the shape up again by id; an absent id gives an empty set, and synthetic
			// subtypes are dropped.
			return shape -> shapes.getIfPresent(shape.getId())
							.map(Shape::getConcreteSubTypes)
							.orElse(List.of()).stream()
							.filter(s -> !s.isSynthetic())
							.collect(Collectors.toSet());
		}
	}
}
