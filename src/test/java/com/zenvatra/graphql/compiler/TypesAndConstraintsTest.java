/*
 * Tests how queries over an abstract shape, its subtypes and a union are compiled, and how type,
 * filter and field constraints narrow the results. zoo extends the shared schema with ex:Animal,
 * its subtypes ex:Dog and ex:Cat, ex:Toy and the union ex:Owned. Each test runs the first compiled
 * step against a store of the ZOO data. Rows are reduced to distinct, sorted "entity value"
 * strings with BASE and VOC cut off, so IRIs and type names compare as short text. Some tests
 * repeat their checks under different builder options to show which results the so_type
 * optimisations change and which they leave alone.
 */
package com.zenvatra.graphql.compiler;

import static com.zenvatra.graphql.compiler.Fixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.zenvatra.graphql.compiler.SparqlBuilder.SubSelectStrategy;
import com.zenvatra.models.ActionFilter;
import com.zenvatra.models.Constraint;
import com.zenvatra.models.Constraints;
import com.zenvatra.models.Selectable;
import com.zenvatra.models.Selection;
import com.zenvatra.models.Shape;
import com.zenvatra.models.SomlSchema;
import com.zenvatra.models.query.Constant;
import com.zenvatra.models.query.ExpressionsFactory;
import com.zenvatra.models.query.Node;
import com.zenvatra.models.query.Query;
import com.zenvatra.soaas.common.sparql.OperationBuilderOptions;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * An abstract ex:Animal with the concrete ex:Dog and ex:Cat (which also has the parent ex:Pet), and
 * the union ex:Owned of ex:Cat and ex:Toy. Dogs and cats name their name property differently.
 */
class TypesAndConstraintsTest {
    private static final OperationBuilderOptions DEFAULT = OperationBuilderOptions.DEFAULT;
    /**
     * Tom is typed both ex:Cat and ex:Pet and is named through ex:nick. fido is only a pet, and
     * bare is a toy without a label. pin and tag share ex:kind ex:Tagged, but only pin has an
     * rdf:type.
     */
    private static final String ZOO = """
            @prefix ex: <http://example.com/voc#> .
            @base <http://example.com/data/> .
            <rex> a ex:Dog ; ex:name "Rex" ; ex:age 3 ; ex:likes <ball> .
            <tom> a ex:Cat, ex:Pet ; ex:nick "Tom" ; ex:age 5 ; ex:lives 9 ; ex:likes <ball> .
            <fido> a ex:Pet .
            <ball> a ex:Toy ; ex:label "Ball" .
            <bare> a ex:Toy .
            <ann> a ex:Person ; ex:name "Ann" ; ex:owns <tom>, <ball>, <rex> .
            <bea> a ex:Person ; ex:owns <bare> .
            <pin> a ex:Badge ; ex:kind ex:Tagged .
            <tag> ex:kind ex:Tagged .
            """;
    private final SomlSchema schema = zoo();

    private static SomlSchema zoo() {
        SomlSchema schema = schema();
        Shape animal = new Shape("ex:Animal");
        animal.setAbstract(true);
        animal.addProperty(property("age", "ex:age", "xsd:int", false));
        animal.addProperty(property("likes", "ex:likes", "ex:Toy", true));
        Shape dog = shape("ex:Dog");
        dog.setInherits("ex:Animal");
        dog.addProperty(property("name", "ex:name", "xsd:string", false));
        // The GraphQL name field maps to each subtype's own property: name for dogs, nick for
        // cats. Selecting name on ex:Animal therefore reads either one.
        dog.setName("name");
        Shape cat = shape("ex:Cat");
        // Cat has two parents, ex:Animal and ex:Pet.
        cat.setInherits("ex:Animal", "ex:Pet");
        cat.addProperty(property("nick", "ex:nick", "xsd:string", false));
        cat.addProperty(property("lives", "ex:lives", "xsd:int", false));
        cat.setName("nick");
        Shape toy = shape("ex:Toy");
        toy.addProperty(property("label", "ex:label", "xsd:string", false));
        Shape owned = new Shape("ex:Owned");
        owned.setUnionOf("ex:Cat", "ex:Toy");
        // Person gains owns, a multivalued property whose range is the union ex:Owned.
        schema.getObjects().get("ex:Person").addProperty(property("owns", "ex:owns", "ex:Owned", true));
        for (Shape shape : List.of(animal, dog, shape("ex:Pet"), cat, toy, owned)) {
            schema.getObjects().add(shape);
        }
        return schema;
    }

    private Selection on(String shapeId, Selection selection) {
        // The selection is marked as coming from an inline fragment on shapeId, so it applies only
        // to entities of that type.
        selection.setDefinedInType(schema.getObjects().get(shapeId));
        selection.setInFragment(true);
        return selection;
    }

    private Query animals(Selection... selections) {
        return query(schema, "animal", "ex:Animal", selections);
    }

    /**
     * A constraint allowing shapeId where its property equals value; the query is the filter's context.
     */
    private Constraint where(String shapeId, String property, int value, Selectable context) {
        // Fails with NoSuchElementException if the shape lacks the property. The node compares the
        // property with the integer value.
        Node node = new Node(schema.getObjects().get(shapeId).getProperty(property).orElseThrow(),
                ExpressionsFactory.equal().addTerm(new Constant(value)));
        return new Constraint(shapeId, new ActionFilter(node, List.of(context)));
    }

    private List<Map<String, String>> run(Query query, OperationBuilderOptions options) throws Exception {
        return select(store(ZOO), compile(schema, query, SubSelectStrategy.SUB_SELECT, options)
                .getSteps().getFirst().getQuery(null));
    }

    private List<Map<String, String>> run(Query query) throws Exception {
        return run(query, DEFAULT);
    }

    /**
     * IRIs shortened, so a type IRI in so_type reads like the GraphQL type name bound otherwise.
     */
    private static String brief(String value) {
        // For example, BASE+rex becomes rex and VOC+Dog becomes ex_Dog, the same text the GraphQL
        // type name binds.
        return value.replace(BASE, "").replace(VOC, "ex_");
    }

    /**
     * Distinct "entity type" of the rows that bind the entity, sorted.
     */
    private static List<String> types(List<Map<String, String>> rows, String subject) {
        return bound(rows, subject, subject + "_so_type");
    }

    /**
     * Distinct "entity value" of the rows that bind var, sorted.
     */
    private static List<String> bound(List<Map<String, String>> rows, String subject, String var) {
        // distinct collapses the repeated rows that collection joins produce for the same entity
        // and value.
        return rows.stream().filter(row -> row.containsKey(var) && row.containsKey(subject))
                .map(row -> brief(row.get(subject)) + " " + brief(row.get(var))).distinct().sorted().toList();
    }

    @Test
    void abstractShapeFragmentsNamesAndUnionMembersComeBackPerType() throws Exception {
        // A badge is typed twice, through its parent's ex:kind and its own rdf:type; a thing not at all.
        Shape tagged = shape("ex:Tagged");
        // ex:Tagged is checked through ex:kind, not rdf:type.
        tagged.setTypeProp("ex:kind");
        Shape badge = shape("ex:Badge");
        badge.setInherits("ex:Tagged");
        Shape thing = new Shape("ex:Thing");
        thing.addProperty(property("name", "ex:name", "xsd:string", false));
        List.of(tagged, badge, thing).forEach(schema.getObjects()::add);
        // The same assertions run with the single-so_type optimisation on and off.
        for (OperationBuilderOptions options : List.of(DEFAULT, DEFAULT.withSingleSoTypeOptimizationEnabled(false))) {
            List<Map<String, String>> rows = run(animals(field("__typename"), field("name"),
                    on("ex:Dog", field("age", "Int")), on("ex:Cat", field("lives", "Int"))), options);
            // fido is neither a dog nor a cat, so only rex and tom come back.
            assertEquals(List.of("rex ex_Dog", "tom ex_Cat"), types(rows, "animal"));
            assertEquals(List.of("rex 3"), bound(rows, "animal", "animal_age"));
            assertEquals(List.of("tom 9"), bound(rows, "animal", "animal_lives"));
            // name resolves per type: rex's ex:name and tom's ex:nick.
            assertEquals(List.of("rex Rex", "tom Tom"), bound(rows, "animal", "animal_name"));
            // pin passes as a badge; tag has ex:kind but no rdf:type ex:Badge, so it isn't
            // returned.
            assertEquals(List.of("pin ex_Badge"), types(run(query(schema, "badge", "ex:Badge", field("__typename")), options), "badge"));
            rows = run(query(schema, "thing", "ex:Thing", field("__typename"), field("name")), options);
            // ex:Thing has no type to check, so every subject with ex:name comes back: Ann and
            // Rex.
            assertEquals(List.of("ann Ann", "rex Rex"), bound(rows, "thing", "thing_name"));
        }
        // A fragment on the abstract ancestor of a member covers only that member: the dog is dropped.
        // The toy without a label comes back too, alone in Bea's collection.
        Selection owns = field("owns", "ex_Owned", field("__typename"),
                on("ex:Animal", field("age", "Int")), on("ex:Toy", field("label")));
        owns.setCollection(true);
        List<Map<String, String>> rows = run(query(schema, "person", "ex:Person", field("__typename"), owns));
        // Bea's bare toy, Ann's ball and Ann's cat are the owned items kept.
        assertEquals(List.of("ball ex_Toy", "bare ex_Toy", "tom ex_Cat"), types(rows, "person_owns"));
        // age comes through the ex:Animal fragment for tom only, as 5.
        assertEquals(List.of("tom 5"), bound(rows, "person_owns", "person_owns_age"));
        assertEquals(List.of("ball Ball"), bound(rows, "person_owns", "person_owns_label"));
        // Querying the union directly returns every member instance: both toys and the cat.
        rows = run(query(schema, "owned", "ex:Owned", field("__typename"),
                on("ex:Cat", field("lives", "Int")), on("ex:Toy", field("label"))));
        assertEquals(List.of("ball ex_Toy", "bare ex_Toy", "tom ex_Cat"), types(rows, "owned"));
        assertEquals(List.of("tom 9"), bound(rows, "owned", "owned_lives"));
    }

    @Test
    void soTypeBranchesMergeIntoOneInFilterFromTheThreshold() throws Exception {
        // Merged, so_type holds the rdf:type IRI; as separate branches, the bound GraphQL name.
        // A threshold of 1 turns the merge off.
        for (int threshold : new int[] {1, 2, 3}) {
            // The two concrete types, Cat and Dog, reach a threshold of 2 but not 3, so only
            // threshold 2 merges them; so_type then holds the type IRI under VOC.
            String prefix = threshold == 2 ? VOC : "ex_";
            List<Map<String, String>> rows = run(animals(field("__typename")),
                    DEFAULT.withSoTypeOptimizationThreshold(threshold));
            assertEquals(List.of(prefix + "Cat", prefix + "Dog"),
                    rows.stream().map(row -> row.get("animal_so_type")).sorted().toList(), "threshold " + threshold);
        }
    }

    @Test
    void typeFragmentAndDomainConstraintsRestrictTypesAndFields() throws Exception {
        Query query = animals(field("__typename"));
        // A type constraint in the first argument of Constraints keeps only ex:Dog entities.
        query.setConstraints(new Constraints(Constraints.fromShapeIds("ex:Dog"), null));
        assertEquals(List.of("rex ex_Dog"), types(run(query), "animal"));
        query = animals(field("__typename"));
        // A filter constraint allows cats only where lives equals 9. Tom passes, and rex, whose
        // type no constraint names, is left out.
        query.setConstraints(new Constraints(Set.of(where("ex:Cat", "lives", 9, query)), null));
        assertEquals(List.of("tom ex_Cat"), types(run(query), "animal"));

        Selection dogAge = field("age", "Int");
        // This constraint sits in the second argument, so it limits the field rather than the
        // rows: both animals stay, but only rex binds age.
        dogAge.setConstraints(new Constraints(null, Constraints.fromShapeIds("ex:Dog")));
        Selection catAge = field("age", "Int");
        catAge.setAlias("catAge");
        // catAge is aliased so that both age fields get their own column. Its domain is limited to
        // ex:Cat, so only tom's age is bound.
        catAge.setDomainConstraints(List.of(schema.getObjects().get("ex:Cat")));
        List<Map<String, String>> rows = run(animals(field("__typename"), dogAge, catAge));
        assertEquals(List.of("rex ex_Dog", "tom ex_Cat"), types(rows, "animal"));
        assertEquals(List.of("rex 3"), bound(rows, "animal", "animal_age"));
        assertEquals(List.of("tom 5"), bound(rows, "animal", "animal_catAge"));
    }

    @Test
    void constraintOnAbstractShapeLeavesItsNamedSubtypeToItsOwnBranch() throws Exception {
        // Animal alone would let every cat through; the cat's own branch keeps its filter.
        for (int lives : new int[] {7, 9}) {
            Query query = animals(field("__typename"));
            // LinkedHashSet fixes the order of the two constraints: ex:Animal first, then the cat
            // filter.
            query.setConstraints(new Constraints(new LinkedHashSet<>(List.of(new Constraint("ex:Animal"),
                    where("ex:Cat", "lives", lives, query))), null));
            // Rex always passes through the ex:Animal constraint; tom passes only when the lives
            // value matches its 9.
            assertEquals(lives == 9 ? List.of("rex ex_Dog", "tom ex_Cat") : List.of("rex ex_Dog"),
                    types(run(query), "animal"), "lives " + lives);
        }
    }

    @Test
    void hideFlagIsBoundExactlyOnRowsNotAllowed() throws Exception {
        // By type (only dogs allowed), and by filter on the defining type (only animals aged 5).
        for (String hidden : List.of("tom", "rex")) {
            Selection id = field("id");
            Query query = animals(field("__typename"), id);
            // Constraining id to ex:Dog hides tom. The age filter at 5 allows only tom, so rex is
            // hidden.
            Constraint allowed = hidden.equals("tom") ? new Constraint("ex:Dog") : where("ex:Animal", "age", 5, query);
            id.setConstraints(new Constraints(null, Set.of(allowed)));
            List<Map<String, String>> rows = run(query);
            // A constraint on a field never drops rows: both animals still come back.
            assertEquals(List.of("rex ex_Dog", "tom ex_Cat"), types(rows, "animal"));
            // The hide variable is bound true only for the hidden entity; for the allowed one it
            // stays unbound.
            assertEquals(List.of(hidden + " true"), bound(rows, "animal", "animal_" + ConstraintGenerator.HIDE));
        }
    }

    @Test
    void fragmentConstrainedSubSelectKeepsTheParentsMergedSoType() throws Exception {
        // The sub-select checks the owner's type without binding so_type a second time, which
        // would clash with the type IRI the parent's merged check binds.
        Selection likes = field("likes", "ex_Toy", field("id"));
        likes.setCollection(true);
        likes.getArguments().put("limit", 5);
        // likes is a limited collection constrained to ex:Cat. Both animals like the ball, but
        // only tom's link comes back.
        likes.setConstraints(new Constraints(null, Constraints.fromShapeIds("ex:Cat")));
        assertEquals(List.of("tom ball"), bound(run(animals(field("__typename"), likes)), "animal", "animal_likes"));
    }
}
