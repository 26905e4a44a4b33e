/*
 * Tests that a read query over ex:Person compiles into exactly one SPARQL step and that running
 * the step on an in-memory store of the shared data gives the expected rows. Each test builds a
 * Query from field selections and sets arguments such as id, from, where, limit or dir. It then
 * checks the generated SPARQL text and bindings, or runs the query with select and reads result
 * columns. The helpers form a chain: people builds the query, compileOne compiles it and asserts a
 * single step, run executes that step, and column pulls one variable out of the rows. Result
 * variables join the query name and each nested field name with underscores.
 */
package com.zenvatra.graphql.compiler;

import static com.zenvatra.graphql.compiler.Fixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.zenvatra.models.Selection;
import com.zenvatra.models.SomlSchema;
import com.zenvatra.models.query.Arguments;
import com.zenvatra.models.query.Constant;
import com.zenvatra.models.query.Expression;
import com.zenvatra.models.query.ExpressionTerm;
import com.zenvatra.models.query.ExpressionsFactory;
import com.zenvatra.models.query.Node;
import com.zenvatra.models.query.Query;
import com.zenvatra.soaas.common.sparql.SparqlExecutionStep;

import java.util.List;
import java.util.Map;

import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.repository.Repository;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.junit.jupiter.api.Test;

class ReadQueryTest {
    private final SomlSchema schema = schema();

    /**
     * Builds the friends field, typed ex_Person, and marks it as a collection, so one person can
     * yield several rows, one per friend.
     */
    static Selection friends(Selection... selections) {
        Selection friends = field("friends", "ex_Person", selections);
        friends.setCollection(true);
        return friends;
    }

    private Query people(Selection... selections) {
        return query(schema, "person", "ex:Person", selections);
    }

    /**
     * Compiles with the shared schema and fails the test unless exactly one execution step comes
     * out. That step is returned for inspection or execution.
     */
    private SparqlExecutionStep compileOne(Query query) {
        List<SparqlExecutionStep> steps = compile(schema, query).getSteps();
        assertEquals(1, steps.size());
        return steps.getFirst();
    }

    private List<Map<String, String>> run(Query query) throws Exception {
        // The step is rendered with getQuery(null) and run against a fresh store loaded with DATA.
        return select(store(DATA), compileOne(query).getQuery(null));
    }

    /**
     * Keeps only the rows that bind var, because an unbound optional variable is absent from a row
     * map, as Cid's row in the first test shows. The result keeps row order, so callers sort it
     * when the order isn't fixed.
     */
    private static List<String> column(List<Map<String, String>> rows, String var) {
        return rows.stream().filter(row -> row.containsKey(var)).map(row -> row.get(var)).toList();
    }

    private Node node(String property, ExpressionTerm value) {
        // Fails with NoSuchElementException if ex:Person lacks the property. The Node pairs the
        // property with a filter term, for use as a where argument.
        return new Node(schema.getObjects().get("ex:Person").getProperty(property).orElseThrow(), value);
    }

    /**
     * With several values the equality acts as membership: name equal to Ann, Bob and Cid matches
     * all three people.
     */
    private Node equal(String property, Object... values) {
        Expression equal = ExpressionsFactory.equal();
        for (Object value : values) {
            equal.addTerm(new Constant(value));
        }
        return node(property, equal);
    }

    /**
     * Returns the names of the people matching the where value, in the order set by the dir
     * argument on the name field.
     */
    private List<String> namesWhere(Object where, String dir) throws Exception {
        Selection name = field("name");
        Arguments arguments = new Arguments();
        arguments.put("dir", dir);
        name.setArguments(arguments);
        Query query = people(field("__typename"), name);
        query.getArguments().put("where", where);
        return column(run(query), "person_name");
    }

    @Test
    void readQueryReturnsTypesFieldsAndObjects() throws Exception {
        Query query = people(field("__typename"), field("id"), field("name"), field("pet", "ex_Pet", field("name")),
                friends(field("name")));
        SparqlExecutionStep step = compileOne(query);
        // The binding maps the flat variable person_friends_name back to its path of response
        // keys, from the root field down to name.
        assertEquals(List.of("person", "friends", "name"), step.getBindings().get("person_friends_name"));
        List<Map<String, String>> rows = select(store(DATA), step.getQuery(null));
        // Cid has no pet and no friend, and still comes back.
        assertTrue(rows.contains(Map.of("person", BASE + "cid", "person_so_type", "ex_Person", "person_name", "Cid")));
        // Only Ann has a pet, Rex, so exactly one row binds the pet's name.
        assertEquals(List.of("Rex"), column(rows, "person_pet_name"));
        // Ann's friends are Bob and Cid, and Bob's friend is Ann, so three friend names come back.
        // They are sorted here because row order isn't fixed.
        assertEquals(List.of("Ann", "Bob", "Cid"), column(rows, "person_friends_name").stream().sorted().toList());
    }

    @Test
    void idArgumentsBecomeRelativeValues() throws Exception {
        Query query = people(field("name"));
        query.getArguments().put("id", BASE + "bob");
        String sparql = compileOne(query).getQuery(null);
        // The full IRI given as id appears in the SPARQL text in relative form, <bob>, and running
        // the query still finds Bob.
        assertTrue(sparql.contains("<bob>"), sparql);
        assertEquals(List.of("Bob"), column(select(store(DATA), sparql), "person_name"));
        // A list of ids selects each listed person.
        query.getArguments().put("id", List.of(BASE + "ann", BASE + "cid"));
        assertEquals(List.of("Ann", "Cid"), column(run(query), "person_name").stream().sorted().toList());
    }

    @Test
    void datasetArguments() throws Exception {
        Repository repository = store("");
        try (RepositoryConnection connection = repository.getConnection()) {
            // Copies every statement of the default data into the named graph BASE+graph of an
            // empty store, so people are found only when the query reads that graph.
            connection.add(store(DATA).getConnection().getStatements(null, null, null),
                    SimpleValueFactory.getInstance().createIRI(BASE + "graph"));
        }
        Query query = people(field("__typename"), field("name"));
        query.getArguments().put("from", List.of(BASE + "graph"));
        // With from naming that graph, the three people come back as one row each.
        assertEquals(3, select(repository, compileOne(query).getQuery(null)).size());
        query.getArguments().put("from", List.of(BASE + "other"));
        query.getArguments().put("fromNamed", BASE + "graph");
        // The default graph now points at an empty graph and the data graph is available only as a
        // named graph. Turning off sameAs expansion adds a FROM of the disable-sameAs IRI.
        query.getArguments().put("expandOverOwlSameAs", false);
        String sparql = compileOne(query).getQuery(null);
        assertTrue(sparql.contains("FROM NAMED <" + BASE + "graph>")
                && sparql.contains("FROM <http://www.zenvatra.com/disable-sameAs>"), sparql);
        // The person patterns read only the default graph, which is empty here, so no rows come
        // back.
        assertEquals(List.of(), select(repository, sparql));
    }

    @Test
    void filterOrderAndPage() throws Exception {
        assertEquals(List.of("Bob"), namesWhere(equal("name", "Bob"), "ASC"));
        assertEquals(List.of("Cid", "Bob", "Ann"), namesWhere(equal("name", "Ann", "Bob", "Cid"), "DESC"));
        // not wraps an equality to exclude Ann.
        assertEquals(List.of("Bob", "Cid"), namesWhere(ExpressionsFactory.not().addTerm(equal("name", "Ann")), "ASC"));
        // A Node on the collection property friends matches people who have at least one friend
        // named Ann; only Bob does.
        Node hasFriendAnn = node("friends", equal("name", "Ann"));
        assertEquals(List.of("Bob"), namesWhere(hasFriendAnn, "ASC"));
        // not over exists of the same node returns everyone without a friend named Ann.
        assertEquals(List.of("Ann", "Cid"),
                namesWhere(ExpressionsFactory.not().addTerm(ExpressionsFactory.exists().addTerm(hasFriendAnn)), "ASC"));

        Query paged = people(field("__typename"), field("name"), field("age"));
        // age is the third selection, index 2. Its dir sorts by age descending, offset 1 skips the
        // oldest person, and limit 2 keeps the next two ages.
        Selection age = paged.getSelections().get(2);
        age.getArguments().put("dir", "DESC");
        paged.getArguments().put("limit", 2);
        paged.getArguments().put("offset", 1);
        assertEquals(List.of("31", "25"), column(run(paged), "person_age"));
    }

    @Test
    void orderByNestedObjectField() throws Exception {
        // Bob gets a pet too; Cid has none and sorts first ascending, as an unbound value does.
        Repository store = store(DATA + "<bob> ex:pet <ace> . <ace> a ex:Pet ; ex:name \"Ace\" .");
        // Sorting by the pet's name orders the parent rows too.
        for (String dir : List.of("ASC", "DESC")) {
            Selection petName = field("name");
            petName.getArguments().put("dir", dir);
            List<Map<String, String>> rows = select(store, compileOne(people(field("__typename"), field("name"),
                    field("pet", "ex_Pet", petName))).getQuery(null));
            // Ascending puts Cid, who has no pet, first, then Bob with Ace, then Ann with Rex.
            // Descending reverses that order.
            List<String> names = dir.equals("ASC") ? List.of("Cid", "Bob", "Ann") : List.of("Ann", "Bob", "Cid");
            assertEquals(names, column(rows, "person_name"));
            // Each pet appears once in either direction.
            assertEquals(List.of(BASE + "ace", BASE + "rex"),
                    column(rows, "person_pet").stream().sorted().toList());
        }
    }

    @Test
    void countSelection() throws Exception {
        // A count query with no selections. Its single row binds the count under the query name,
        // total.
        Query query = query(schema, "total", "ex:Person");
        query.setCountSelection(true);
        query.setRangeCheck(true);
        query.setCountedType(schema.getObjects().get("ex:Person"));
        // All three people are counted.
        assertEquals(List.of(Map.of("total", "3")), run(query));
        query.getArguments().put("where", node("friends", ExpressionsFactory.equal()
                .addTerm(new Constant(BASE + "bob")).addTerm(new Constant(BASE + "cid"))));
        SparqlExecutionStep step = compileOne(query);
        // Only total is bound, and its path is just itself.
        assertEquals(Map.of("total", List.of("total")), step.getBindings());
        // Ann is the only match, once through each of her two friends.
        assertEquals(List.of("2"), column(select(store(DATA), step.getQuery(null)), "total"));
        query.getArguments().put("distinct", true);
        // distinct counts each matching person once, so Ann counts one time.
        assertEquals(List.of("1"), column(run(query), "total"));
    }

    @Test
    void explainGraphProjectsOnlyThePlan() {
        Query query = people(field("__typename"), field("name"));
        // Reading from the explain graph IRI makes the step project only the plan variable,
        // instead of the selected fields.
        query.getArguments().put("from", List.of("http://www.zenvatra.com/explain"));
        assertEquals(Map.of("plan", List.of("plan")), compileOne(query).getBindings());
    }
}
