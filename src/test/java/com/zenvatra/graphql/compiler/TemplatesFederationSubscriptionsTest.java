/*
 * Tests compiling fields whose values come from SPARQL templates, shapes served by a remote SPARQL
 * endpoint, and subscriptions. Each test compiles an operation, renders its first step and runs
 * that step on a store of the shared data. Template and inverse properties are added to ex:Person
 * during a test, so each test changes its own schema instance. The federation tests start a local
 * endpoint serving PETS, point ex:Pet at it, and close it with try-with-resources; the local store
 * reaches it through a SERVICE block. Results are compared as sets of subject|value pairs, so row
 * order and duplicate rows don't matter.
 */
package com.zenvatra.graphql.compiler;

import static com.zenvatra.graphql.compiler.Fixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.zenvatra.graphql.compiler.SparqlBuilder.SubSelectStrategy;
import com.zenvatra.models.Operation;
import com.zenvatra.models.PropertyShape;
import com.zenvatra.models.Selection;
import com.zenvatra.models.Shape;
import com.zenvatra.models.SomlSchema;
import com.zenvatra.models.query.Constant;
import com.zenvatra.models.query.Expression;
import com.zenvatra.models.query.ExpressionsFactory;
import com.zenvatra.models.query.Node;
import com.zenvatra.models.query.Query;
import com.zenvatra.models.subscriptions.Subscription;
import com.zenvatra.models.subscriptions.SubscriptionRequest;
import com.zenvatra.models.templates.Template;
import com.zenvatra.soaas.common.sparql.OperationBuilderOptions;
import com.zenvatra.stubs.SparqlEndpointStub;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TemplatesFederationSubscriptionsTest {
    /** The pets' own store, behind the endpoint stand-in; names differ from the local ones. */
    private static final String PETS = """
            @prefix ex: <http://example.com/voc#> .
            @base <http://example.com/data/> .
            <rex> a ex:Pet ; ex:name "Rexy" ; ex:owner <ann> .
            <tom> a ex:Pet ; ex:name "Tom" ; ex:owner <ann>, <bob> .
            """;
    /**
     * A new schema comes with each test instance; JUnit creates one instance per test, so
     * properties one test adds never reach another.
     */
    private final SomlSchema schema = schema();
    /**
     * JUnit supplies a fresh temporary directory, which holds the PETS file the endpoint serves.
     */
    @TempDir
    Path dir;

    private PropertyShape add(String shapeId, PropertyShape property) {
        // Changes this test's schema. The property is returned so the caller can go on configuring
        // it.
        schema.getObjects().get(shapeId).addProperty(property);
        return property;
    }

    private PropertyShape template(String name, String body, String range, boolean multivalued) {
        // The property gets null where other properties pass a predicate such as ex:owner, so its
        // values come from the template body. In that body ?_subject binds the person and ?_value
        // the field's value.
        PropertyShape property = property(name, null, range, multivalued);
        property.setSparqlTemplate(new Template(body));
        return add("ex:Person", property);
    }

    private static Selection many(Selection selection) {
        selection.setCollection(true);
        return selection;
    }

    private String sparql(Operation operation, SubSelectStrategy strategy) {
        // Compiles with the given strategy and the default options, and renders only the first
        // step with getQuery(null).
        return compile(schema, operation, strategy, OperationBuilderOptions.DEFAULT).getSteps().getFirst().getQuery(null);
    }

    private List<Map<String, String>> run(Operation operation, String data) throws Exception {
        return select(store(data), sparql(operation, SubSelectStrategy.SUB_SELECT));
    }

    /** "subject|value" for each row holding both columns, the subject's local name only. */
    private static Set<String> pairs(List<Map<String, String>> rows, String subject, String value) {
        // Rows lacking either column are skipped. The subject is cut to its local name by dropping
        // BASE, so it must start with BASE; for example, BASE+ann with the value Bob becomes
        // ann|Bob.
        return rows.stream().filter(row -> row.containsKey(subject) && row.containsKey(value))
                .map(row -> row.get(subject).substring(BASE.length()) + "|" + row.get(value))
                .collect(Collectors.toSet());
    }

    @Test
    void templateAndInverseTemplateFieldsReturnTheirValues() throws Exception {
        // friendNames follows ex:friend and then ex:name, so Ann yields Bob and Cid, and Bob
        // yields Ann.
        template("friendNames", "?_subject ex:friend/ex:name ?_value", "xsd:string", true);
        template("knows", "?_subject ex:friend ?_value", "ex:Person", true);
        PropertyShape knownBy = add("ex:Person", property("knownBy", null, "ex:Person", true));
        // knownBy has no template of its own; it reads knows backwards. Ann is known by Bob, and
        // both Bob and Cid are known by Ann.
        knownBy.setInverseAlias("knows");
        List<Map<String, String>> rows = run(query(schema, "person", "ex:Person", field("name"),
                many(field("friendNames")), many(field("knownBy", "ex_Person", field("name")))), DATA);
        assertEquals(Set.of("ann|Bob", "ann|Cid", "bob|Ann"), pairs(rows, "person", "person_friendNames"));
        assertEquals(Set.of("ann|Bob", "bob|Ann", "cid|Ann"), pairs(rows, "person", "person_knownBy_name"));
    }

    @Test
    void twoTemplateFieldsInOneQueryKeepTheirOwnVariables() throws Exception {
        // Both bodies use ?f; sharing it would join the pet to the friend and lose the pet's name.
        template("friendName", "?_subject ex:friend ?f . ?f ex:name ?_value", "xsd:string", false);
        template("petName", "?_subject ex:pet ?f . ?f ex:name ?_value", "xsd:string", false);
        List<Map<String, String>> rows = run(query(schema, "person", "ex:Person", field("friendName"), field("petName")), DATA);
        // Only Ann has a pet, Rex, so only she has a petName.
        assertEquals(Set.of("ann|Rex"), pairs(rows, "person", "person_petName"));
        assertEquals(Set.of("ann|Bob", "ann|Cid", "bob|Ann"), pairs(rows, "person", "person_friendName"));
    }

    @Test
    void nameReadThroughATemplateTakesItsWhereArgument() throws Exception {
        // name now comes from a template, and the where argument on the field filters that
        // template's value, so only Bob's name matches.
        schema.getObjects().get("ex:Person").getPropertyOrFail("name")
                .setSparqlTemplate(new Template("?_subject ex:name ?_value"));
        Selection name = field("name");
        name.getArguments().put("where", ExpressionsFactory.equal().addTerm(new Constant("Bob")));
        List<Map<String, String>> rows = run(query(schema, "person", "ex:Person", field("age"), name), DATA);
        assertEquals(Set.of("bob|Bob"), pairs(rows, "person", "person_name"));
        // The filter narrows only the name field: all three people still come back with their age.
        assertEquals(3, pairs(rows, "person", "person_age").size());
    }

    @Test
    void restrictiveTemplateKeepsRowsWithoutValueOut() throws Exception {
        template("petName", "?_subject ex:pet ?p . ?p ex:name ?_value", "xsd:string", false).setRestrictive(true);
        Selection petName = field("petName");
        // The caller marks the field of a restrictive property restrictive.
        petName.setRestrictive(true);
        List<Map<String, String>> rows = run(query(schema, "person", "ex:Person", field("name"), petName), DATA);
        // Only Ann has a pet, so hers is the single row left; Bob and Cid, who have no value, are
        // dropped.
        assertEquals(List.of(Map.of("person", BASE + "ann", "person_name", "Ann", "person_petName", "Rex")), rows);
    }

    @Test
    void parametrisedTemplateIsFilledFromFieldArguments() throws Exception {
        // {{age}} is filled from the field argument of the same name. With age 35 the filter
        // becomes ?age > 35.
        template("olderFriends", "?_subject ex:friend ?_value . ?_value ex:age ?age FILTER(?age > {{age}})", "ex:Person", true);
        Selection older = many(field("olderFriends", "ex_Person", field("name")));
        older.getArguments().put("age", 35);
        List<Map<String, String>> rows = run(query(schema, "person", "ex:Person", field("name"), older), DATA);
        // Of all friends only Cid is older than 35, and only Ann has Cid as a friend.
        assertEquals(Set.of("ann|Cid"), pairs(rows, "person", "person_olderFriends_name"));
    }

    @Test
    void typeCheckUsesTemplateTypeProperty() throws Exception {
        Shape pet = schema.getObjects().get("ex:Pet");
        // ex:Pet's type is now checked through the kind property, which is read through a
        // species/broader template.
        pet.setTypeProp("kind");
        pet.addProperty(property("kind", null, "xsd:string", false));
        pet.getProperty("kind").orElseThrow().setSparqlTemplate(new Template("?_subject ex:species/ex:broader ?_value"));
        // rex reaches ex:Pet through ex:Dog, while tom's species ex:Cat has no broader link.
        String data = DATA + "<rex> ex:species ex:Dog . ex:Dog ex:broader ex:Pet . <tom> ex:species ex:Cat ; ex:name \"Tom\" .";
        List<Map<String, String>> rows = run(query(schema, "pet", "ex:Pet", field("__typename"), field("name")), data);
        // Only rex passes the type check, so tom is left out even though it has a name.
        assertEquals(List.of(Map.of("pet", BASE + "rex", "pet_so_type", "ex_Pet", "pet_name", "Rex")), rows);
    }

    private SparqlEndpointStub petService() throws Exception {
        // Writes PETS into the temporary directory and starts the endpoint serving it as the
        // repository pets on port 0. The port it gets is read back to build ex:Pet's service
        // address. The caller must close the returned endpoint.
        Path ttl = Files.writeString(dir.resolve("pets.ttl"), PETS);
        SparqlEndpointStub stub = SparqlEndpointStub.start(0, Map.of("pets", ttl), Set.of());
        Shape pet = schema.getObjects().get("ex:Pet");
        pet.setServiceAddress("http://127.0.0.1:" + stub.port() + "/repositories/pets");
        // Pets gain owner, which links to people through ex:owner in the remote data.
        pet.addProperty(property("owner", "ex:owner", "ex:Person", true));
        return stub;
    }

    @Test
    void selectionOfAServiceShapeJoinsBothStores() throws Exception {
        try (SparqlEndpointStub stub = petService()) {
            Query query = query(schema, "person", "ex:Person", field("name"), field("pet", "ex_Pet", field("name")));
            query.getArguments().put("id", List.of(BASE + "ann"));
            // Ann's pet link comes from the local store, while the pet's name comes from the pets
            // service, so it reads Rexy rather than the local Rex.
            assertEquals(List.of(Map.of("person", BASE + "ann", "person_name", "Ann", "person_pet", BASE + "rex",
                    "person_pet_name", "Rexy")), run(query, DATA));
        }
    }

    @Test
    void inverseWithRangeInAnotherServiceLinksThereInOneServiceBlock() throws Exception {
        try (SparqlEndpointStub stub = petService()) {
            add("ex:Person", property("pets", null, "ex:Pet", true)).setInverseAlias("owner");
            // Inline (addLinkNode), then as a sub-select (addInFederatedBlockIfNeeded): the link and
            // the pet's fields go to the pets service, merged into one SERVICE block.
            for (Integer limit : new Integer[] {null, 5}) {
                Selection pets = many(field("pets", "ex_Pet", field("name")));
                // With null the collection has no limit; with 5 it has one.
                if (limit != null) {
                    pets.getArguments().put("limit", limit);
                }
                String sparql = sparql(query(schema, "person", "ex:Person", field("name"), pets), SubSelectStrategy.SUB_SELECT);
                // Splitting on SERVICE gives one more piece than there are occurrences, so this
                // asserts exactly one SERVICE block.
                assertEquals(1, sparql.split("SERVICE").length - 1, sparql);
                List<Map<String, String>> rows = select(store(DATA), sparql);
                // In the remote data, Rex and Tom are owned by Ann and Tom also by Bob.
                assertEquals(Set.of("ann|Rexy", "ann|Tom", "bob|Tom"), pairs(rows, "person", "person_pets_name"));
            }
        }
    }

    @Test
    void collectionInAFragmentOfAServedTypeIsReadFromItsService() throws Exception {
        try (SparqlEndpointStub stub = petService()) {
            // ex:Being is an abstract parent of both people and pets.
            Shape being = new Shape("ex:Being");
            being.setAbstract(true);
            schema.getObjects().add(being);
            schema.getObjects().get("ex:Person").setInherits("ex:Being");
            schema.getObjects().get("ex:Pet").setInherits("ex:Being");
            Selection owners = many(field("owner", "ex_Person"));
            owners.setDefinedInType(schema.getObjects().get("ex:Pet"));
            // owner is selected in a fragment on ex:Pet, so only pets contribute owners, and those
            // are read from the pets service.
            owners.setInFragment(true);
            List<Map<String, String>> rows = run(query(schema, "being", "ex:Being", field("__typename"), owners), DATA);
            // The owner values are full IRIs because the field has no sub-selection; Tom has two
            // owners.
            assertEquals(Set.of("rex|" + BASE + "ann", "tom|" + BASE + "ann", "tom|" + BASE + "bob"),
                    pairs(rows, "being", "being_owner"));
        }
    }

    /**
     * A subscription to changed people; the stream reports the given entities in one event.
     */
    private Subscription subscription(String... ids) {
        // Each call adds a new ex:PersonChanged shape to the schema, which links to one person
        // through ex:person.
        Shape changed = shape("ex:PersonChanged");
        changed.setInherits("SubscriptionResponse");
        changed.addProperty(property("person", "ex:person", "ex:Person", false));
        schema.getObjects().add(changed);
        Subscription subscription = new Subscription();
        subscription.setName("personChanged");
        subscription.setReturnType(changed.asGraphQl());
        subscription.setReturnTypeInstance(changed);
        subscription.setSelections(List.of(field("person", "ex_Person", field("__typename"), field("name"))));
        // Each local id becomes a full IRI by prefixing BASE; for example, ann becomes BASE+ann.
        subscription.getArguments().put("stream", new SubscriptionRequest(Stream.of(ids).map(BASE::concat).toList()));
        return subscription;
    }

    @Test
    void subscriptionReturnsTheReportedEntityWithItsFields() throws Exception {
        // Result variables start with the subscription name, personChanged, instead of a query
        // name.
        assertEquals(List.of(Map.of("personChanged_person", BASE + "ann", "personChanged_person_so_type", "ex_Person",
                "personChanged_person_name", "Ann")), run(subscription("ann"), DATA));
        // The type check is optional: an entity of another type still comes back, untyped.
        assertEquals(List.of(Map.of("personChanged_person", BASE + "rex", "personChanged_person_name", "Rex")),
                run(subscription("rex"), DATA));
        // Three reported entities come back as three pairs.
        assertEquals(Set.of("ann|Ann", "bob|Bob", "rex|Rex"),
                pairs(run(subscription("ann", "bob", "rex"), DATA), "personChanged_person", "personChanged_person_name"));
    }

    @Test
    void subscriptionIgnoresItsWhereArgument() throws Exception {
        Subscription subscription = subscription("ann");
        Expression equal = ExpressionsFactory.equal();
        equal.addTerm(new Constant("Bob"));
        // Applied, this filter on name equal to Bob would exclude Ann.
        subscription.getArguments().put("where", new Node(schema.getObjects().get("ex:Person").getProperty("name").orElseThrow(), equal));
        assertEquals(Set.of("ann|Ann"), pairs(run(subscription, DATA), "personChanged_person", "personChanged_person_name"));
    }
}
