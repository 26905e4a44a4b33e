/*
 * Compiles Change objects inside create, update or delete mutations, runs the steps on a fresh
 * copy of DATA, and compares the resulting statements as short strings such as "ann friend bob" or
 * "dan name Dan @g". JUnit creates a new instance for each test, so the schema, setUp's added
 * properties and the repository all start clean every time. The mutation mode passed to compile
 * decides which graphs the updates write to and which mutations are refused at compile time. Graph
 * suffixes in quads() let one assertion check both a triple and where it was written.
 */
package com.zenvatra.graphql.compiler;

import static com.zenvatra.graphql.compiler.Fixture.*;
import static com.zenvatra.models.OperationType.*;
import static com.zenvatra.soaas.common.sparql.OperationBuilderOptions.MutationMode.*;
import static org.junit.jupiter.api.Assertions.*;

import com.zenvatra.graphql.compiler.SparqlBuilder.SubSelectStrategy;
import com.zenvatra.models.OperationType;
import com.zenvatra.models.Shape;
import com.zenvatra.models.SomlSchema;
import com.zenvatra.models.mutation.Change;
import com.zenvatra.models.mutation.ChangePreconditions;
import com.zenvatra.models.mutation.CreateMutation;
import com.zenvatra.models.mutation.DeleteMutation;
import com.zenvatra.models.mutation.Mutation;
import com.zenvatra.models.mutation.PropertyChange;
import com.zenvatra.models.mutation.UpdateMutation;
import com.zenvatra.models.query.Constant;
import com.zenvatra.models.query.ExpressionsFactory;
import com.zenvatra.models.query.FilteredSelection;
import com.zenvatra.models.query.Node;
import com.zenvatra.models.query.SelectDistinct;
import com.zenvatra.soaas.common.sparql.OperationBuilderOptions;
import com.zenvatra.soaas.common.sparql.OperationBuilderOptions.MutationMode;
import com.zenvatra.soaas.common.sparql.SparqlExecutionStep;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.util.Values;
import org.eclipse.rdf4j.repository.Repository;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.eclipse.rdf4j.rio.RDFFormat;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Mutations compiled as a caller does, their update steps run in order on an in-memory store,
 * then the read-back query. Pets have an owner, the inverse of a person's pet, and a keeper,
 * an inverse alias of it.
 */
class MutationTest {
    private static final String G = BASE + "g";
    private final SomlSchema schema = schema();
    private final Shape person = schema.getObjects().get("ex:Person");
    private final Shape pet = schema.getObjects().get("ex:Pet");
    private Repository repo;

    @BeforeEach
    void setUp() throws Exception {
        pet.addProperty(property("owner", "ex:owner", "ex:Person", false));
        pet.addProperty(property("keeper", "ex:keeper", "ex:Person", false));
        // With keeper marked as an inverse alias of pet, writing fido's keeper as cid also writes
        // "cid pet fido", as the create test shows.
        pet.getPropertyOrFail("keeper").setInverseAlias("pet");
        // With pet marked inverseOf owner, writing "dan pet fido" also writes "fido owner dan".
        person.getPropertyOrFail("pet").setInverseOf("owner");
        repo = store(DATA);
    }

    private static IRI iri(String local) {
        return Values.iri(BASE + local);
    }

    private static PropertyChange put(String name, Object value, boolean replace, Object patch) {
        PropertyChange change = new PropertyChange(name, value);
        change.setReplace(replace);
        change.setPatch(patch);
        return change;
    }

    private static PropertyChange put(String name, Object value) {
        return put(name, value, false, null);
    }

    private FilteredSelection where(String property, Object value) {
        return new FilteredSelection(new Node(person.getPropertyOrFail(property),
                ExpressionsFactory.equal().addTerm(new Constant(value))), field(property));
    }

    /** A change of the entity BASE + id, or, without id, of the entities its preconditions match. */
    private static Change change(OperationType type, String id, Shape shape, PropertyChange... changes) {
        // Every change collects its results into "c1", unless a test overrides this as the
        // nested-update test does.
        Change change = new Change(id == null ? "$x" : BASE + id, type, shape);
        change.setEntityId(id == null ? null : BASE + id);
        change.setCollectChangesIn("c1");
        change.setChanges(new ArrayList<>(List.of(changes)));
        return change;
    }

    private static Change precondition(Change change, FilteredSelection filter) {
        ChangePreconditions preconditions = new ChangePreconditions();
        preconditions.setPreconditionSelection(filter);
        change.setPreconditions(preconditions);
        return change;
    }

    private Change nested(Change parent, String property, Change change) {
        // precondition(change, null) creates fresh preconditions with no selection, and the parent
        // link is then set on them.
        ChangePreconditions link = precondition(change, null).getPreconditions();
        link.setIncomingRelation(parent.getShape().getPropertyOrFail(property));
        link.setParentChange(parent);
        parent.getNestedChanges().add(change);
        return change;
    }

    private List<SparqlExecutionStep> compile(Mutation mutation, MutationMode mode, Change... changes) {
        // The changes are appended to the mutation, so compiling the same mutation object twice
        // would add them twice.
        mutation.getChanges().addAll(List.of(changes));
        // The read-back query is named "result", so its rows carry the keys "result" and
        // "result_name", which names() reads.
        mutation.setQuery(query(schema, "result", "ex:Person", field("name")));
        return Fixture.compile(schema, mutation, SubSelectStrategy.SUB_SELECT,
                OperationBuilderOptions.DEFAULT.withMutationMode(mode)).getSteps();
    }

    /** Runs the update steps in order, then the read-back query, and returns its rows. */
    private List<Map<String, String>> run(Mutation mutation, MutationMode mode, Change... changes) {
        List<Map<String, String>> rows = null;
        for (SparqlExecutionStep step : compile(mutation, mode, changes)) {
            // Fails if any step follows the select, because the read-back query must be the last
            // step. If there is no select step, rows stays null.
            assertNull(rows, "an update after the read-back query");
            if (step.isUpdate()) {
                // Passing null means no previous execution is given.
                update(repo, step.getQuery(null));
            } else {
                rows = select(repo, step.getQuery(null));
            }
        }
        return rows;
    }

    private static List<String> names(List<Map<String, String>> rows) {
        // Sorting makes the comparison ignore row order.
        return rows.stream().map(row -> row.get("result_name")).sorted().toList();
    }

    /** "subject predicate object" with data and vocabulary namespaces cut, then " @graph" if any. */
    private Set<String> quads() {
        try (RepositoryConnection connection = repo.getConnection()) {
            // Statements with no named graph have a null context and get no suffix. The same
            // triple stored in two graphs stays as two strings because the suffixes differ.
            return connection.getStatements(null, null, null).stream()
                    .map(st -> cut(st.getSubject()) + " " + cut(st.getPredicate()) + " " + cut(st.getObject())
                            + (st.getContext() == null ? "" : " @" + cut(st.getContext())))
                    .collect(Collectors.toSet());
        }
    }

    private static String cut(org.eclipse.rdf4j.model.Value value) {
        // For example, BASE + "ann" becomes "ann", VOC + "Person" becomes "Person", rdf:type
        // becomes "type", and literals such as "Dan" pass through unchanged.
        return value.stringValue().replaceFirst("^(http://example\\.com/(data/|voc#)|http://www.w3.org/.*#)", "");
    }

    private List<String> objects(String subject, String predicate) {
        String prefix = subject + " " + predicate + " ";
        // With the prefix "ann name ", the quad "ann name Annie @ann/ng" yields "Annie @ann/ng",
        // so the graph suffix stays part of the result.
        return quads().stream().filter(quad -> quad.startsWith(prefix)).map(quad -> quad.substring(prefix.length()))
                .sorted().toList();
    }

    private void load(String trig) throws Exception {
        try (RepositoryConnection connection = repo.getConnection()) {
            // The TriG graph names, such as <ann/ng>, resolve against BASE.
            connection.add(new StringReader("@prefix ex: <" + VOC + "> .\n" + trig), BASE, RDFFormat.TRIG);
        }
    }

    @Test
    void createWritesTheEntityItsValuesAndBothDirectionsOfItsLinks() {
        Change dan = change(CREATE, "dan", person, put("name", "Dan"), put("age", 20),
                put("friends", List.of(iri("ann"), iri("bob"))), put("pet", iri("fido")));
        nested(dan, "pet", change(CREATE, "fido", pet, put("name", "Fido"), put("keeper", iri("cid"))));
        List<Map<String, String>> rows = run(new CreateMutation(), READ_WRITE, dan);
        // "fido owner dan" comes from the inverseOf link, and "cid pet fido" from the keeper alias
        // of the nested create.
        assertTrue(quads().containsAll(Set.of("dan type Person", "dan name Dan", "dan age 20", "dan friend ann",
                "dan friend bob", "dan pet fido", "fido owner dan", "fido type Pet", "fido name Fido",
                "cid pet fido")));
        // The read-back row holds the new entity's full IRI and its name.
        assertTrue(rows.contains(Map.of("result", BASE + "dan", "result_name", "Dan")));
    }

    @Test
    void updateWritesWhatEachPropertyChangeSaysAndSkipsFailedPreconditions() {
        Change ann = change(UPDATE, "ann", person, put("name", "Annie", true, null), put("age", null),
                put("friends", null), put("pet", iri("fido"), false, iri("rex")));
        // With a null value and a where on the name Cid, only the friend cid is removed and bob
        // stays.
        ann.getChanges().get(2).setWhereSelection(where("name", "Cid"));
        // A where on a distinct selection of the link's target, for a property declared inverseOf.
        ann.getChanges().get(3).setWhereSelection(new FilteredSelection(new SelectDistinct(new Node(
                pet.getPropertyOrFail("name"), ExpressionsFactory.equal().addTerm(new Constant("Rex")))), field("pet")));
        Change bob = change(UPDATE, "bob", person, put("friends", List.of(iri("cid"))));
        // cid is 40, so the age-99 precondition matches nothing and the whole change is skipped.
        Change cid = precondition(change(UPDATE, "cid", person, put("name", "X", true, null)), where("age", 99));
        List<Map<String, String>> rows = run(new UpdateMutation(), READ_WRITE, ann, bob, cid);
        assertEquals(List.of("Annie"), objects("ann", "name"));
        assertEquals(List.of(), objects("ann", "age"));
        assertEquals(List.of("bob"), objects("ann", "friend"));
        // The patch swapped rex, matched by name through the distinct selection, for fido.
        assertEquals(List.of("fido"), objects("ann", "pet"));
        assertEquals(List.of("ann", "cid"), objects("bob", "friend"));
        assertEquals(List.of("Cid"), objects("cid", "name"));
        // The read-back holds only entities whose changes ran, so the skipped cid is absent.
        assertEquals(List.of("Annie", "Bob"), names(rows));
    }

    @Test
    void createNestedInAnUpdateIsWrittenWithItsTypes() {
        Change ann = change(UPDATE, "ann", person, put("age", 32, true, null), put("friends", List.of(iri("dan"))));
        nested(ann, "friends", change(CREATE, "dan", person, put("name", "Dan")));
        List<Map<String, String>> rows = run(new UpdateMutation(), READ_WRITE, ann);
        assertTrue(quads().containsAll(Set.of("dan type Person", "dan name Dan", "ann age 32", "ann friend dan")));
        // The nested dan is written but does not appear in the read-back, which lists only the
        // top-level ann.
        assertEquals(List.of("Ann"), names(rows));
    }

    @Test
    void deleteRemovesTheMatchedEntitiesOnly() {
        Change ann = change(DELETE, "ann", person);
        Change cid = precondition(change(DELETE, null, person), where("name", "Cid"));
        // Without id and preconditions, every entity of its shape: the pet rex.
        List<Map<String, String>> rows = run(new DeleteMutation(), READ_WRITE, ann, cid, change(DELETE, null, pet));
        assertTrue(quads().stream().noneMatch(quad -> quad.matches("(ann|cid|rex) .*")));
        // Deleting removes statements whose subject is a deleted entity. Links that point to it
        // from others, such as "bob friend ann", remain.
        assertTrue(quads().containsAll(Set.of("bob name Bob", "bob friend ann")));
        assertTrue(names(rows).contains("Bob") && !names(rows).contains("Ann") && !names(rows).contains("Cid"));
    }

    @Test
    void datasetArgumentsReachTheUpdates() {
        CreateMutation create = new CreateMutation();
        create.getArguments().put("with", G);
        run(create, READ_WRITE, change(CREATE, "dan", person, put("name", "Dan")));
        // The "with" argument sends both the values and the type triple into graph g.
        assertTrue(quads().containsAll(Set.of("dan name Dan @g", "dan type Person @g")));

        UpdateMutation update = new UpdateMutation();
        update.getArguments().put("using", List.of(G));
        update.getArguments().put("usingNamed", List.of(G + "/named"));
        update.getArguments().put("expandOverOwlSameAs", false);
        List<SparqlExecutionStep> steps = compile(update, READ_WRITE,
                precondition(change(UPDATE, "dan", person, put("age", 1)), null),
                precondition(change(UPDATE, "ann", person, put("age", 1)), null));
        // Only dan is a person in the USING graph.
        steps.stream().filter(SparqlExecutionStep::isUpdate).forEach(step -> update(repo, step.getQuery(null)));
        assertEquals(List.of("1"), objects("dan", "age"));
        // ann has no type triple in g, so her change matches nothing and her age stays at DATA's
        // 31.
        assertEquals(List.of("31"), objects("ann", "age"));
        // Turning off expandOverOwlSameAs adds the disable-sameAs USING ahead of the dataset's
        // USING and USING NAMED clauses.
        assertTrue(steps.getFirst().getQuery(null).contains(
                "USING <http://www.zenvatra.com/disable-sameAs>\nUSING <" + G + ">\nUSING NAMED <" + G + "/named>\n"));
    }

    @Test
    void replaceDeletesEveryValueWhilePatchDeletesAndInsertsOnlyWhereItMatches() {
        run(new UpdateMutation(), READ_WRITE,
                change(UPDATE, "ann", person, put("friends", List.of(iri("dan")), true, null),
                        put("pet", null, false, iri("rex"))),
                change(UPDATE, "bob", person, put("friends", List.of(iri("dan")), false, iri("cid")),
                        put("pet", iri("fido"))),
                change(UPDATE, "cid", person, put("friends", List.of(iri("ann")), true, null),
                        put("pet", iri("fido"), true, null)));
        // Replace removed both of ann's old friends, bob and cid, before adding dan.
        assertEquals(List.of("dan"), objects("ann", "friend"));
        // A patch of rex with a null value removes rex and inserts nothing.
        assertEquals(List.of(), objects("ann", "pet"));
        // A patch that matches nothing leaves the plain set of the same change in force.
        assertEquals(List.of("ann"), objects("bob", "friend"));
        assertEquals(List.of("fido"), objects("bob", "pet"));
        // Replacing properties that have no value yet.
        assertEquals(List.of("ann"), objects("cid", "friend"));
        assertEquals(List.of("fido"), objects("cid", "pet"));
    }

    @Test
    void idChangeMovesEveryStatementAndIsRefusedInAppendOnly() throws Exception {
        // ann's nick is stored in her own graph ann/ng and also in g, and rex's owner link is
        // stored in g.
        load("<ann/ng> { <ann> ex:nick \"A\" } <g> { <rex> ex:owner <ann> . <ann> ex:nick \"A\" }");
        Change ann = change(UPDATE, "ann", person);
        ann.setNewEntityId(BASE + "anna");
        List<Map<String, String>> rows = run(new UpdateMutation(), CHANGES, ann);
        assertTrue(quads().stream().noneMatch(quad -> quad.matches("(.* @?)?ann(/ng)?( .*)?")));
        // Statements keep their graph, except the entity's own graph <ann/ng>, which is renamed to
        // <anna/ng>. Incoming links such as bob's friend link are rewritten too.
        assertTrue(quads().containsAll(Set.of("anna name Ann", "anna pet rex", "bob friend anna",
                "anna nick A @anna/ng", "anna nick A @g", "rex owner anna @g")));
        assertEquals(List.of("Ann"), names(rows));

        Change bob = change(UPDATE, "bob", person);
        bob.setNewEntityId(BASE + "bobby");
        // APPEND_ONLY refuses the id change while compiling, before any step exists.
        IllegalArgumentException refused = assertThrows(IllegalArgumentException.class,
                () -> compile(new UpdateMutation(), APPEND_ONLY, bob));
        assertEquals("Not allowed to change entity id in APPEND_ONLY mode", refused.getMessage());
    }

    @Test
    void nestedUpdateReachesOnlyTheEntitiesItsParentRecorded() {
        Change root = precondition(change(UPDATE, null, person, put("age", 50, true, null)), where("name", "Ann"));
        Change friends = nested(root, "friends", change(UPDATE, null, person, put("name", "Pal", true, null)));
        // The child collects into "c2", apart from the root's "c1".
        friends.setCollectChangesIn("c2");
        List<Map<String, String>> rows = run(new UpdateMutation(), READ_WRITE, root, friends);
        assertEquals(List.of("50"), objects("ann", "age"));
        // The root recorded only ann, so only ann's friends, bob and cid, are renamed.
        assertEquals(List.of("Pal"), objects("bob", "name"));
        assertEquals(List.of("Pal"), objects("cid", "name"));
        // ann is bob's friend, but bob was not recorded by the root change.
        assertEquals(List.of("Ann"), objects("ann", "name"));
        assertEquals(List.of("Ann"), names(rows));
    }

    @Test
    void readOnlyRefusesEveryMutationKind() {
        for (Mutation mutation : List.of(new CreateMutation(), new UpdateMutation(), new DeleteMutation())) {
            IllegalArgumentException refused = assertThrows(IllegalArgumentException.class,
                    () -> compile(mutation, READ_ONLY, change(UPDATE, "ann", person, put("name", "X"))));
            assertEquals("Mutations are not allowed in READ_ONLY mode!", refused.getMessage());
        }
        // No step was produced, so the store still has ann's original name.
        assertEquals(List.of("Ann"), objects("ann", "name"));
    }

    @Test
    void eachModePlacesInsertsAndDeletesInItsGraphs() throws Exception {
        // Each row lists a mode, the change's graph, and the suffix expected on both triples.
        // APPEND_ONLY always writes to the entity graph x/ng, while CHANGES uses the given graph
        // and falls back to x/ng when there is none.
        Object[][] creates = {{READ_WRITE, null, ""}, {READ_WRITE, G, " @g"}, {APPEND_ONLY, null, " @x/ng"},
                {APPEND_ONLY, G, " @x/ng"}, {CHANGES, null, " @x/ng"}, {CHANGES, G, " @g"}};
        for (Object[] mode : creates) {
            // A fresh empty store for each row lets quads() equal exactly the two expected
            // statements.
            repo = store("");
            Change x = change(CREATE, "x", person, put("name", "X"));
            x.setGraph(mode[1]);
            run(new CreateMutation(), (MutationMode) mode[0], x);
            assertEquals(Set.of("x name X" + mode[2], "x type Person" + mode[2]), quads(),
                    mode[0] + " " + mode[1]);
        }
        // APPEND_ONLY keeps to entity graphs, also for a patched link's inverse and for entities
        // matched without id.
        repo = store(DATA);
        // Copies of some DATA statements are loaded into each entity's own graph <id/ng>.
        load("<ann/ng> { <ann> ex:name \"Ann\" ; ex:pet <rex> } <rex/ng> { <rex> ex:owner <ann> }"
                + " <bob/ng> { <bob> ex:age 25 } <cid/ng> { <cid> ex:nick \"C\" }");
        run(new UpdateMutation(), APPEND_ONLY,
                change(UPDATE, "ann", person, put("name", "Annie", true, null),
                        put("pet", iri("fido"), false, iri("rex"))),
                precondition(change(UPDATE, null, person, put("age", 26, true, null)), where("name", "Bob")));
        run(new DeleteMutation(), APPEND_ONLY, precondition(change(DELETE, null, person), where("name", "Cid")));
        Set<String> quads = quads();
        // The default-graph statements from DATA survive. The new values, and the inverse "fido
        // owner ann", go into entity graphs.
        assertTrue(quads.containsAll(Set.of("ann name Ann", "ann name Annie @ann/ng", "ann pet rex",
                "ann pet fido @ann/ng", "fido owner ann @fido/ng", "bob age 25", "bob age 26 @bob/ng",
                "cid name Cid")), quads::toString);
        // The old values and the deleted cid were removed only from their entity graphs.
        assertTrue(Collections.disjoint(quads, Set.of("ann name Ann @ann/ng", "ann pet rex @ann/ng",
                "rex owner ann @rex/ng", "bob age 25 @bob/ng", "cid nick C @cid/ng")), quads::toString);
    }
}
