/*
 * Derives repository statistics from a GraphDB explain plan rather than from counting data. An
 * inner generator builds one SELECT over the schema's user-defined shapes. It adds a type pattern
 * for each type of the shapes it includes and one pattern for each distinct property predicate,
 * and reads them FROM the explain graph. collect then parses the returned plan text line by line,
 * picking up PREFIX and BASE declarations and the collection size reported for each pattern. Sizes
 * go into per-shape and per-predicate maps; abstract shape sizes cap their concrete subtypes, and
 * each predicate size is split across the shapes that declare it before everything goes to a
 * CachedRepoStatistics builder. The maps are instance fields that collect fills and never clears,
 * and each step reads what the step before it stored.
 */
package com.zenvatra.graphql.compiler.statistics;

import com.zenvatra.graphql.compiler.SparqlBuilderUtil;
import com.zenvatra.graphql.compiler.querymodel.Base;
import com.zenvatra.graphql.compiler.querymodel.Empty;
import com.zenvatra.graphql.compiler.querymodel.Inverse;
import com.zenvatra.graphql.compiler.querymodel.Iri;
import com.zenvatra.graphql.compiler.querymodel.PatternNode;
import com.zenvatra.graphql.compiler.querymodel.Prefix;
import com.zenvatra.graphql.compiler.querymodel.SelectQuery;
import com.zenvatra.graphql.compiler.querymodel.SparqlNode;
import com.zenvatra.graphql.compiler.querymodel.Value;
import com.zenvatra.graphql.compiler.querymodel.Var;
import com.zenvatra.graphql.parser.argument.optimization.RepoStatistics;
import com.zenvatra.graphql.parser.argument.optimization.StatisticsCollector;
import com.zenvatra.models.Prefixes;
import com.zenvatra.models.PropertyShape;
import com.zenvatra.models.Shape;
import com.zenvatra.models.Shapes;
import com.zenvatra.models.SomlSchema;
import com.zenvatra.soaas.common.SparqlUtil;
import com.zenvatra.soaas.common.concurrent.ExecutionResponse;
import com.zenvatra.soaas.common.exceptions.PlatformConfigurationException;
import com.zenvatra.soaas.common.rdf.RdfTree;
import com.zenvatra.sparql.QueryRequest;
import com.zenvatra.sparql.SparqlEndpoint;
import com.zenvatra.sparql.SparqlQueryInvoker;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds parsing state between the steps of collect, so an instance is built for one schema and
 * endpoint and its maps reflect every collect call made on it.
 */
public class ExplainPlanStatisticsCollector implements StatisticsCollector {
    private static final Logger LOGGER = LoggerFactory.getLogger(ExplainPlanStatisticsCollector.class);
    private static final String ONTO_EXPLAIN = "http://www.zenvatra.com/explain";
    /**
     * Copied into prefixes by the constructor, so onto: names in the plan resolve even when the
     * plan text does not declare that prefix.
     */
    private static final Map<String, String> DEFAULT_PREFIXES = new HashMap<>();
    static {
        DEFAULT_PREFIXES.put("onto", "http://www.zenvatra.com/");
    }
    /**
     * Takes the first three whitespace-separated tokens as subject, predicate and object, then the
     * text after "Collection size: " up to the next whitespace; e.g. "?Person rdf:type ex:Person
     * ... Collection size: 1,234 ..." yields size "1,234". A size with no whitespace after it does
     * not match, so the line is ignored.
     */
    private static final Pattern LINE_PATTERN = Pattern.compile("^\\s*(?<subject>\\S+)\\s(?<predicate>\\S+)\\s(?<object>\\S+)\\s.*Collection size: (?<size>.*?)\\s.*$");
    /**
     * Matches "BASE <iri>" (group pfx stays null) or "PREFIX name: <iri>"; find() is used, so the
     * declaration may appear anywhere in the line, and the IRI cannot contain whitespace.
     */
    private static final Pattern PFX_PATTERN = Pattern.compile("\\s*(BASE|PREFIX\\s(?<pfx>\\S+):)\\s<(?<iri>\\S+)>.*$");

    private final SparqlEndpoint sparqlEndpoint;
    private final SparqlQueryInvoker queryInvoker;
    /**
     * Passed with every explain request; its "plan" key is the same name read from the result in
     * getExecutionPlan.
     */
    private final Map<String, List<String>> bindings;
    private final SomlSchema soml;
    /**
     * Set from at most one BASE line of the plan; until then normalizePredicate leaves relative
     * <...> tokens unexpanded.
     */
    private String basePrefix;
    /**
     * Starts with DEFAULT_PREFIXES and grows with each PREFIX line of the plan; a later
     * declaration of the same name overwrites the earlier one.
     */
    private final Map<String, String> prefixes = new HashMap<>();
    /**
     * Lazily filled cache of shape id to the shape's types expanded to full IRIs, used only by
     * determinesShapeSize.
     */
    private final Map<String, Set<String>> shapeToTypeMap = new HashMap<>();
    /**
     * Shape id (short IRI) to instance count summed over the plan's type lines; keys only come
     * from shapes found in userDefinedShapes.
     */
    private final Map<String, Double> shapeSize = new HashMap<>();
    /**
     * Full predicate IRI to collection size; lines whose subject is not a known shape are stored
     * under "^" plus the predicate.
     */
    private final Map<String, Double> propSize = new HashMap<>();
    /**
     * Predicate key in the same form as propSize (full IRI, or "^" plus the inverse alias IRI) to
     * the shapes that declare it.
     */
    private final Map<String, Set<Shape>> propToShape = new HashMap<>();
    private final Shapes userDefinedShapes;

    public ExplainPlanStatisticsCollector(SparqlEndpoint sparqlEndpoint, SomlSchema soml) {
        this(sparqlEndpoint, soml, new SparqlQueryInvoker());
    }

    /**
     * A null endpoint is rejected, while a null soml fails with NullPointerException at getConfig.
     * A repository configured in the schema is written into the given endpoint, so the caller's
     * endpoint object is changed.
     */
    public ExplainPlanStatisticsCollector(SparqlEndpoint sparqlEndpoint,SomlSchema soml, SparqlQueryInvoker queryInvoker) {
        if (sparqlEndpoint == null) {
            throw new IllegalArgumentException("Repo statistics could be extracted only from SparqlEndpint");
        }

        this.sparqlEndpoint = sparqlEndpoint;
        soml.getConfig().getRepository().ifPresent(this.sparqlEndpoint::setRepository);

        this.soml = soml;
        this.queryInvoker = queryInvoker;
        bindings = new HashMap<>();
        // A single "plan" entry; getExecutionPlan reads results under the same name.
        bindings.put("plan", Collections.singletonList("plan"));
        prefixes.putAll(DEFAULT_PREFIXES);

        userDefinedShapes = getUserDefinedShapes(soml);
    }

    @Override
    public RepoStatistics collect() {
        // A fresh generator per call, so its includedPredicates set starts empty each time.
        SelectQuery explainPlanQuery = new ExplainQueryGenerator().generate();

        try {
            String executionPlan = getExecutionPlan(explainPlanQuery);

            if (executionPlan == null) {
                return RepoStatistics.empty();
            }

            extractPatternStatistics(executionPlan);

            // Must run before transformPatternStatistics, because the per-property split in
            // buildStatisticsForPredicate divides by these normalized shape sizes.
            normalizeShapeSizes();
            // Also has to precede transformPatternStatistics, because buildStatisticsForPredicate
            // reads propToShape to decide which shapes share a predicate's size.
            buildPropertyClassMap();

            CachedRepoStatistics statistics = transformPatternStatistics();

            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("REPOSITORY STATISTICS COLLECTOR FROM GDB EXECUTION PLAN\n");
                LOGGER.trace(statistics.prettyPrint());
            } else {
                LOGGER.info("Successfully collected GDB statistics for {} repository.", sparqlEndpoint.getRepository());
            }
            return statistics;
        } catch (Exception ex) {
            LOGGER.error("Could not collect repository statistics", ex);
            throw new StatisticsCollectionException(ex);
        }
    }

    /**
     * Uses the same shape and property filters as the query generator, so the predicates mapped
     * here are those the explain query asked about.
     */
    private void buildPropertyClassMap() {
        userDefinedShapes.values().stream()
                .filter(CachedRepoStatistics.includeShapeInStatistics())
                .forEach(addShapeToPropertyClassMap());
    }

    private Consumer<Shape> addShapeToPropertyClassMap() {
        return shape -> shape.getAllProperties()
                .values()
                .stream()
                .filter(CachedRepoStatistics.includePropInStatistics())
                .forEach(addPropertyShapeToPropertyClassMap(shape));
    }

    private Consumer<PropertyShape> addPropertyShapeToPropertyClassMap(Shape shape) {
        return propShape -> {
            propToShape.computeIfAbsent(getRdfPropShapePredicate(propShape), k -> new HashSet<>())
                    .add(shape);
        };
    }

    /**
     * Shape sizes are added before property sizes, and build receives the filtered shapes.
     */
    private CachedRepoStatistics transformPatternStatistics() {
        CachedRepoStatistics.Builder statBuilder = new CachedRepoStatistics.Builder();
        buildStatisticsForConcreteClasses(statBuilder);
        buildStatisticsForProperties(statBuilder);
        return statBuilder.build(userDefinedShapes);
    }

    private void buildStatisticsForProperties(CachedRepoStatistics.Builder statBuilder) {
        propSize.forEach(buildStatisticsForPredicate(statBuilder));
    }

    private void buildStatisticsForConcreteClasses(CachedRepoStatistics.Builder statBuilder) {
        // userDefinedShapes.get always finds these ids, because processExplainPlanEntry only
        // stores sizes for shapes it has looked up successfully.
        shapeSize.forEach((shape, size) -> {
            statBuilder.addShapeSize(userDefinedShapes.get(shape), size);
        });
    }

    /**
     * Splits one predicate's size among the declaring shapes in proportion to their sizes.
     * Example: size 100, shapes A=30 and B=10 give total 40, so A gets 100*30/40=75 and B gets 25.
     * A shape missing from shapeSize counts as 0; if all are 0, each gets 0. A predicate with no
     * declaring shape adds nothing.
     */
    private BiConsumer<? super String, ? super Double> buildStatisticsForPredicate(CachedRepoStatistics.Builder statBuilder) {
        return (pred, size) -> {
            Double totalCountOfObjectContainingThisPredicate = propToShape.getOrDefault(pred, Collections.emptySet()).stream()
                    .map(Shape::getId)
                    .map(id -> shapeSize.getOrDefault(id, 0.0))
                    .mapToDouble(Double::doubleValue)
                    .sum();

            for (Shape shape : propToShape.getOrDefault(pred, Collections.emptySet())) {
                double normalizedSize;
                if (totalCountOfObjectContainingThisPredicate == 0.0) {
                    normalizedSize = 0.0;
                } else {
                    double coef = shapeSize.getOrDefault(shape.getId(), 0.0) / totalCountOfObjectContainingThisPredicate;
                    normalizedSize = size * coef;
                }

                assert normalizedSize < Double.MAX_VALUE;

                // getPropShape throws when the predicate cannot be resolved on the shape, which
                // aborts the whole collection through collect's catch.
                statBuilder.addShapePropSize(shape, getPropShape(shape, pred), normalizedSize);
            }
        };
    }

    /**
     * Prefix lines change prefixes immediately, so a pattern line is expanded only with
     * declarations that appear above it in the plan. The subject stays a raw variable token, while
     * predicate and object are both expanded to full IRIs.
     */
    private void extractPatternStatistics(String executionPlan) {
        for (String line : executionPlan.split("\\n")) {
            Matcher pfxMatcher = PFX_PATTERN.matcher(line);
            if (pfxMatcher.find()) {
                String pfx = pfxMatcher.group("pfx");
                String iri = pfxMatcher.group("iri");
                if (pfx != null) {
                    prefixes.put(pfx, iri);
                } else {
                    setBasePrefix(iri);
                }

            } else {
                Matcher matcher = LINE_PATTERN.matcher(line);
                if (matcher.find()) {
                    String subject = matcher.group("subject");
                    String predicate = normalizePredicate(matcher.group("predicate"));
                    String object = normalizePredicate(matcher.group("object"));

                    // Thousands separators are dropped, so "1,234" becomes 1234.0; any other
                    // non-numeric text throws NumberFormatException and ends the collection.
                    Double size = Double.valueOf(matcher.group("size").replace(",", ""));

                    processExplainPlanEntry(subject, predicate, object, size);
                }
            }
        }
    }

    /**
     * A second BASE line fails the assert only when assertions are enabled; otherwise the later
     * IRI replaces the earlier one.
     */
    private void setBasePrefix(String iri) {
        assert basePrefix == null: "Base prefix should not be set more than once: " + basePrefix + " -> " + iri;
        basePrefix = Objects.requireNonNull(iri, "Base prefix value should not be null");
    }

    /**
     * For each abstract shape with types and a size, if its concrete subtypes together report more
     * instances than it does, they are scaled down by the ratio. Example: abstract 100 with
     * children 80 and 70 gives sum 150 and coefficient 2/3, so the children become about 53.3 and
     * 46.7. Children sharing the parent's type property count toward the sum but are not rescaled.
     */
    private void normalizeShapeSizes() {
        for (var shapeStat : shapeSize.entrySet()) {
            var shape = userDefinedShapes.get(shapeStat.getKey());
            if (shape.isAbstract() && !shape.getTypeAsList().isEmpty()) {
                var abstractShapeSize = shapeStat.getValue();
                var concreteShapesCombinedSize = userDefinedShapes.getIfPresent(shape.getId())
                        .map(Shape::getConcreteSubTypes).orElse(List.of())
                        .stream()
                        .filter(child -> shapeSize.containsKey(child.getId()))
                        .map(child -> shapeSize.get(child.getId()))
                        .mapToDouble(Double::doubleValue).sum();

                if(concreteShapesCombinedSize > abstractShapeSize) {
                    var coef =  abstractShapeSize / concreteShapesCombinedSize;
                    userDefinedShapes.getIfPresent(shape.getId())
                            .map(Shape::getConcreteSubTypes).orElse(List.of())
                            .stream()
                            .filter(child -> !child.getTypeProp().equals(shape.getTypeProp()))
                            .map(Shape::getId)
                            .filter(shapeSize::containsKey)
                            .forEach(id -> shapeSize.put(id, shapeSize.get(id) * coef));
                }
            }
        }
    }

    /**
     * The subject variable, minus its '?', is turned into a short IRI and looked up as a shape id.
     * An unknown subject is stored as an inverse predicate; a matching type line adds to the
     * shape's size. Otherwise the size goes to the first non-template property whose IRI equals
     * the predicate, and a line matching none of these is ignored.
     */
    private void processExplainPlanEntry(String subject, String predicate, String object, Double size) {
        Prefixes somlPrefixes = soml.getPrefixes();
        String normalizedSubject = somlPrefixes.nameToShortIri(varNameToBoType(subject));
        Shape shape = userDefinedShapes.get(normalizedSubject);
        if (shape == null) {
            inversePropAndPopulatePropSizeMap(predicate, size);
            return;
        }

        if (determinesShapeSize(predicate, object, somlPrefixes, shape)) {
            // Summed because a shape with several types contributes one plan line per type.
            shapeSize.compute(normalizedSubject, (id, oldValue) -> {
                return oldValue == null ? size : oldValue + size;
            });

            return;
        }

        for (PropertyShape propertyShape : shape.getAllProperties().values()) {
            String rdfProperty = propertyShape.getRdfProperty();
            // Template properties are not compared, since their rdfProperty is not a single
            // predicate IRI.
            if(SparqlUtil.isSparqlTemplate(rdfProperty)) {
                continue;
            }

            String fullRdfProperty = somlPrefixes.toIri(rdfProperty);
            if(somlPrefixes.irisAreEqual(fullRdfProperty, predicate)) {
                populatePropSizeMap(fullRdfProperty, size);
                return;
            }
        }
    }

    /**
     * True only when the predicate is the shape's type property and the expanded object is one of
     * the shape's types, for example a type line whose object is a type of that shape.
     */
    private boolean determinesShapeSize(String predicate, String object, Prefixes prefixes, Shape shape) {
        if  (!prefixes.irisAreEqual(predicate, shape.getTypePropIri())) {
            return false;
        }

        Set<String> types = shapeToTypeMap.computeIfAbsent(shape.getId(), (key) -> shape.getTypeAsList().stream()
                .map(prefixes::toIri)
                .collect(Collectors.toSet()));

        return types.contains(prefixes.toIri(object));
    }

    private void inversePropAndPopulatePropSizeMap(String property, Double size) {
        populatePropSizeMap("^" + property, size);
    }

    /**
     * The assert expects one plan line per predicate, which follows from the generator querying
     * each predicate once; with assertions off, a repeated predicate keeps the last size.
     */
    private void populatePropSizeMap(String property, Double size) {
        Double oldValue = propSize.put(property, size);
        assert oldValue == null;
    }

    /**
     * Removes only the first '?', so "?Person" becomes "Person".
     */
    private String varNameToBoType(String subject) {
        return subject.replaceFirst("\\?", "");
    }

    /**
     * Three cases: a prefixed name such as "ex:name" becomes the declared IRI plus "name", with
     * backslash escapes removed, and an unknown prefix is kept as written; a relative <Person>
     * gets basePrefix with a '/' inserted when neither side has one; anything else is returned
     * unchanged. A leading colon (index 0) is not expanded, and <...> tokens containing ":/" are
     * left absolute.
     */
    private String normalizePredicate(String iri) {
        boolean isIri = false;
        if (iri.startsWith("<") && iri.endsWith(">")) {
            iri = iri.substring(1, iri.length() - 1);
            isIri = true;
        }

        int colonIndex = iri.indexOf(':');
        if (colonIndex > 0 && !isIri) {
            String prefix = iri.substring(0, colonIndex);
            String localName = iri.substring(colonIndex + 1).replace("\\", "");
            iri = prefixes.getOrDefault(prefix, prefix + ":") + localName;
        } else if (isIri && basePrefix != null && !iri.contains(":/")) {
            String separator = "";
            if (!iri.startsWith("/") && !basePrefix.endsWith("/")) {
                separator = "/";
            }
            iri = basePrefix + separator + iri;
        }
        return iri;
    }

    /**
     * Produces keys in the same form as propSize: "^" plus the expanded inverse alias, or the
     * expanded rdfProperty.
     */
    private String getRdfPropShapePredicate(PropertyShape propertyShape) {
      return propertyShape.getInverseAliasProperty()
            .map(prop -> "^" + soml.getPrefixes().toIri(prop))
            .orElse(soml.getPrefixes().toIri(propertyShape.getRdfProperty()));
    }

    /**
     * Plain keys go to getPropertyOrFail; "^" keys match the first property whose expanded inverse
     * alias equals the rest of the key, and throw IllegalStateException when none does.
     */
    private PropertyShape getPropShape(Shape shape, String predicate) {
       if (!predicate.startsWith("^")) {
             return shape.getPropertyOrFail(predicate);
       }

       String inversePredicate = predicate.substring(1);
       return shape.getAllProperties().values().stream()
             .filter(prop ->  prop.getInverseAliasProperty()
                   .map(soml.getPrefixes()::toIri)
                   .filter(Predicate.isEqual(inversePredicate))
                   .isPresent())
             .findFirst()
             .orElseThrow(() -> new IllegalStateException(String.format("Could not resolve inverse property: %s.%s", shape.getId(), inversePredicate)));
    }

    /**
     * Returns the first value bound to "plan", or null after a warning when no plan comes back. A
     * PlatformConfigurationException cause is rethrown only when the schema configures a
     * repository; other errors fall through to the null result.
     */
    protected String getExecutionPlan(SelectQuery selectQuery) {
        QueryRequest request = (QueryRequest) new QueryRequest("", selectQuery.toSparql(), bindings, soml)
                .disableRequestLogging();
        ExecutionResponse<RdfTree> response = queryInvoker.invoke(request, sparqlEndpoint);

        if (soml.getConfig().getRepository().isPresent() && response.getError() != null) {
            if (response.getError().getCause() instanceof PlatformConfigurationException) {
                throw (PlatformConfigurationException)response.getError().getCause();
            }
        }

        RdfTree rdfTree = response.getData();
        if (rdfTree != null && !rdfTree.getResultIris("plan").isEmpty()) {
            return rdfTree.getResultIris("plan").iterator().next();
        }

        LOGGER.warn("Could not generate Repo Statistics. Will continue without statistics. Most probably you are not using GraphDB");
        return null;
    }

    /**
     * Non-static so it can read userDefinedShapes and soml from the enclosing collector.
     */
    class ExplainQueryGenerator {
        private static final int DEFAULT_UNION_BLOCK_SIZE = 200;

        private final int unionBlockSize;
        /**
         * Holds the SPARQL text of each predicate already given a pattern by this generator
         * instance.
         */
        private Set<String> includedPredicates = new HashSet<>();

        public ExplainQueryGenerator() {
            this(DEFAULT_UNION_BLOCK_SIZE);
        }

        public ExplainQueryGenerator(int unionBlockSize) {
            this.unionBlockSize = unionBlockSize;
        }

        SelectQuery generate() {
            return getSelectQuery();
        }

        private SelectQuery getSelectQuery() {
            SelectQuery query = new SelectQuery();
            // FROM onto:explain makes GraphDB return the query plan instead of results. The plan
            // arrives as the single "plan" binding read in getExecutionPlan.
            query.addFrom(new Iri(ONTO_EXPLAIN));

            // Shapes that pass the statistics filter contribute type and property patterns;
            // abstract shapes then add type patterns so normalizeShapeSizes has their sizes to
            // compare against.
            final List<SparqlNode> nodes = new LinkedList<>();
            userDefinedShapes.values()
                    .stream()
                    .filter(CachedRepoStatistics.includeShapeInStatistics())
                    .forEach(processShape(nodes::add));
            userDefinedShapes.values()
                    .stream()
                    .filter(Shape::isAbstract)
                    .forEach(collectShapeSize(nodes::add));

            addNodesToQuery(query, nodes);

            soml.getSpecialPrefixes().getBaseIri()
                    .map(Base::new)
                    .ifPresent(query::setBase);

            // Declares only prefixes the query uses and the schema defines, deduplicated and
            // sorted so the query text is stable.
            query.getUsedPrefixes()
                    .distinct()
                    .sorted()
                    .filter(soml.getPrefixes()::containsKey)
                    .map(pref -> new Prefix(pref, soml.getPrefixes().get(pref)))
                    .forEach(query.getPrefixes()::add);

            return query;
        }

        private void addNodesToQuery(SelectQuery query, List<SparqlNode> nodes) {
            // Empty placeholders stand for skipped properties and are removed before the patterns
            // are grouped.
            nodes.removeIf(Empty.class::isInstance);

            SparqlBuilderUtil.addNodesToQuery(nodes, query.getWhereBlock(), unionBlockSize);
        }

        /**
         * All patterns of one shape share a variable named from asGraphQl, and its type patterns
         * come before its property patterns.
         */
        Consumer<Shape> processShape(Consumer<SparqlNode> consumer) {
            return shape -> {
                this.collectShapeSize(consumer).accept(shape);

                Var shapeVar = new Var(null, shape.asGraphQl());
                shape.getAllProperties()
                        .forEach((sh, propertyShape) -> {
                            consumer.accept(sparqlNodeForPropertyShape(shapeVar, propertyShape));
                        });
            };
        }

        /**
         * One type pattern per declared type; a shape without types adds nothing.
         */
        Consumer<Shape> collectShapeSize(Consumer<SparqlNode> consumer) {
            return shape -> {
                Var shapeVar = new Var(null, shape.asGraphQl());
                if (!shape.getTypeAsList().isEmpty()) {
                    for (String type : shape.getTypeAsList()) {
                          consumer.accept(sparqlNodeForShapeType(shapeVar, shape, soml.getPrefixes().toIri(type)));
                    }
                }
            };
        }

        private SparqlNode sparqlNodeForShapeType(Var shapeVar, Shape shape, String type) {
            return PatternNode.createPattern(shapeVar, new Iri(shape.getTypePropIri()), new Iri(type));
        }

        /**
         * Returns Empty for properties excluded from statistics or for a predicate already
         * queried, so only the first shape visited that declares a predicate gets a pattern for
         * it.
         */
        private SparqlNode sparqlNodeForPropertyShape(Var shapeVar, PropertyShape propertyShape) {
            if (!CachedRepoStatistics.includePropInStatistics().test(propertyShape)) {
                return Empty.INSTANCE;
            }

            String shapePropName = soml.getPrefixes().toName(propertyShape.getName());
            // The object variable is nested under the shape variable and named after the property.
            Var object = new Var(shapeVar, shapePropName);
            Value predicate = getPropShapePredicate(propertyShape);

            if (includedPredicates.contains(predicate.toSparql())){
                // Some properties are defined multiple times per object type;
                // each predicate is queried only once
                return Empty.INSTANCE;
            }

            includedPredicates.add(predicate.toSparql());

            return PatternNode.createPattern(shapeVar, predicate, object);
        }

        /**
         * An inverse alias becomes an Inverse node; otherwise the plain rdfProperty is used as an
         * IRI.
         */
        private Value getPropShapePredicate(PropertyShape propertyShape) {
           return propertyShape.getInverseAliasProperty()
                 .map(s -> new Inverse(propertyShape.getName(), s))
                 .map(Value.class::cast)
                 .orElseGet(() -> new Iri(propertyShape.getRdfProperty()));
        }
    }

    /**
     * Drops union shapes, shapes whose type property is a SPARQL template and shapes with a
     * service address; the removal is applied to the Shapes returned by the schema.
     */
    private static Shapes getUserDefinedShapes(SomlSchema schema) {
        final Shapes userDefinedShapes = schema.getObjects().getUserDefinedShapes();
        userDefinedShapes.entrySet().removeIf(entry -> entry.getValue().isUnion()
                || SparqlUtil.isSparqlTemplate(entry.getValue().getTypePropIri())
                || entry.getValue().getServiceAddress() != null);

        return userDefinedShapes;
    }
}
