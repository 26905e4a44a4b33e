/*
 * Compiles person queries that nest friends with an order, a limit and an offset. It checks that
 * the split steps give the same rows as the single-query form. With SPLIT_QUERY, each nested level
 * becomes a step whose text can only be generated from the RdfTree of the step it depends on, so
 * steps run in dependsOn order. The first test runs them through SparqlQueryInvoker against an
 * HTTP stub and also evaluates each text on an in-memory store to read named rows. Other tests
 * feed hand-built trees to a nested step or compare rows with the SUB_SELECT form.
 */
package com.zenvatra.graphql.compiler;

import static com.zenvatra.graphql.compiler.Fixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.zenvatra.graphql.compiler.SparqlBuilder.SubSelectStrategy;
import com.zenvatra.models.Selection;
import com.zenvatra.models.SomlSchema;
import com.zenvatra.models.query.IterateOverQuery;
import com.zenvatra.models.query.Query;
import com.zenvatra.soaas.common.concurrent.ExecutionResponse;
import com.zenvatra.soaas.common.rdf.RdfTree;
import com.zenvatra.soaas.common.sparql.OperationBuilderOptions;
import com.zenvatra.soaas.common.sparql.PreviousExecution;
import com.zenvatra.soaas.common.sparql.SparqlExecutionStep;
import com.zenvatra.sparql.QueryRequest;
import com.zenvatra.sparql.SparqlEndpoint;
import com.zenvatra.sparql.SparqlQueryInvoker;
import com.zenvatra.stubs.SparqlEndpointStub;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import org.eclipse.rdf4j.repository.Repository;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NestedQueryTest {
    private final SomlSchema schema = schema();

    /** Friends ordered by name in the given direction, with extra arguments such as limit. */
    private static Selection friends(String dir, Map<String, Object> args, Selection... more) {
        Selection name = field("name");
        name.getArguments().put("dir", dir);
        Selection friends = field("friends", "ex_Person",
                Stream.concat(Stream.of(name), Stream.of(more)).toArray(Selection[]::new));
        // friends is a list, ordered by the name field, whose dir argument sets the direction.
        friends.setCollection(true);
        friends.getArguments().put("order", "name");
        friends.getArguments().putAll(args);
        return friends;
    }

    private List<SparqlExecutionStep> split(Query query) {
        return compile(schema, query, SubSelectStrategy.SPLIT_QUERY, OperationBuilderOptions.DEFAULT).getSteps();
    }

    private static RdfTree tree(String path, String... ids) {
        RdfTree tree = new RdfTree();
        for (String id : ids) {
            // Single-segment paths holding full IRIs match the shape the invoker gives the
            // top-level id variable.
            tree.add(List.of(path), BASE + id);
        }
        return tree;
    }

    private static List<List<String>> pairs(List<Map<String, String>> rows, String subject, String value) {
        // List.of rejects nulls, so every row must bind both variables, or this throws a
        // NullPointerException.
        return rows.stream().map(row -> List.of(row.get(subject), row.get(value))).toList();
    }

    @Test
    void splitStepsRunInOrderAgainstTheEndpoint(@TempDir Path dir) throws Exception {
        // A prefixed alias: the invoker stores its path segment as a full IRI, as the builder reads it.
        Selection pals = friends("ASC", Map.of("limit", 1), friends("DESC", Map.of()));
        pals.setAlias("ex_pals");
        Query query = query(schema, "people", "ex:Person", field("name"), pals);
        // The id argument limits the top level to ann and bob.
        query.getArguments().put("id", List.of(BASE + "ann", BASE + "bob"));
        List<SparqlExecutionStep> steps = split(query);
        // The steps form a chain: step 0 depends on nothing, step 1 on step 0, and step 2 on step
        // 1.
        assertEquals(List.of(Optional.empty(), Optional.of(steps.get(0).getId()), Optional.of(steps.get(1).getId())),
                steps.stream().map(SparqlExecutionStep::getDependsOn).toList());

        Path data = Files.writeString(dir.resolve("people.ttl"), DATA);
        Repository store = store(DATA);
        Map<String, RdfTree> trees = new HashMap<>();
        Map<String, List<Map<String, String>>> rows = new HashMap<>();
        try (SparqlEndpointStub stub = SparqlEndpointStub.start(0, Map.of("people", data), Set.of())) {
            // The endpoint URL is built from the port the stub reports.
            SparqlEndpoint endpoint = new SparqlEndpoint("http://127.0.0.1:" + stub.port(), "people");
            for (SparqlExecutionStep step : steps) {
                // Step 0 has no dependency and gets null. Each later step gets the tree stored
                // from the step it depends on.
                String text = step.getQuery(step.getDependsOn().map(trees::get).map(PreviousExecution::of).orElse(null));
                ExecutionResponse<RdfTree> response = new SparqlQueryInvoker()
                        .invoke(new QueryRequest("people", text, step.getBindings(), schema), endpoint);
                assertNull(response.getError());
                trees.put(step.getId(), response.getData());
                // The invoker's tree keeps only the bound paths, so the same text is also run on
                // the store to get rows keyed by variable name.
                rows.put(step.getId(), select(store, text));
            }
        }
        // One friend per person (lateral LIMIT 1), then all friends of those friends by name DESC.
        assertEquals(Set.of(List.of(BASE + "ann", "Bob"), List.of(BASE + "bob", "Ann")),
                new HashSet<>(pairs(rows.get(steps.get(1).getId()), "people", "people_ex_pals_name")));
        // ann, as bob's pal, has the friends Cid and Bob, and bob, as ann's pal, has Ann. DESC by
        // name gives Cid, Bob, Ann, and comparing lists checks that order as well.
        assertEquals(List.of(List.of(BASE + "ann", "Cid"), List.of(BASE + "ann", "Bob"), List.of(BASE + "bob", "Ann")),
                pairs(rows.get(steps.get(2).getId()), "people_ex_pals", "people_ex_pals_friends_name"));
    }

    @Test
    void laterStepRefusesFailedOrMixedPreviousResults() {
        SparqlExecutionStep nested = split(query(schema, "people", "ex:Person", field("name"),
                friends("ASC", Map.of()))).get(1);
        IllegalArgumentException failed = assertThrows(IllegalArgumentException.class,
                () -> nested.getQuery(PreviousExecution.of(null)));
        assertEquals("Could not generate next query as previous query failed!", failed.getMessage());
        RdfTree mixed = tree("people", "ann");
        mixed.add(List.of("others"), BASE + "bob");
        // Ids under two different top-level paths are refused as well.
        assertThrows(IllegalArgumentException.class, () -> nested.getQuery(PreviousExecution.of(mixed)));
    }

    @Test
    void limitAndOffsetApplyPerPreviousId() throws Exception {
        SparqlExecutionStep nested = split(query(schema, "people", "ex:Person", field("name"),
                friends("ASC", Map.of("limit", 1, "offset", 1)))).get(1);
        // ann's friends by name are Bob, Cid; bob's only friend is Ann; cid's ids are not given.
        List<Map<String, String>> rows = select(store(DATA), nested.getQuery(PreviousExecution.of(tree("people", "ann", "bob"))));
        // ann's friends sorted by name are Bob and Cid, so offset 1 with limit 1 leaves Cid. bob's
        // single friend Ann is skipped by the offset, so bob has no row.
        assertEquals(List.of(List.of(BASE + "ann", "Cid")), pairs(rows, "people", "people_friends_name"));
    }

    @Test
    void subSelectGivesTheSameNestedRowsAsSplitSteps() throws Exception {
        Repository store = store(DATA);
        List<SparqlExecutionStep> steps = split(query(schema, "people", "ex:Person", field("name"), friends("DESC", Map.of())));
        RdfTree ids = new RdfTree();
        // Builds from the step 0 rows the same single-path tree the invoker would return.
        select(store, steps.get(0).getQuery(null)).forEach(row -> ids.add(List.of("people"), row.get("people")));
        Set<List<String>> expected = new HashSet<>(pairs(select(store, steps.get(1).getQuery(PreviousExecution.of(ids))),
                "people", "people_friends_name"));
        // The three pairs are ann–Bob, ann–Cid and bob–Ann, since cid has no friends.
        assertEquals(3, expected.size());
        // With the literal field the sub-select sits beside it; alone, optimizeSubQueries sees only sub-selects.
        for (Selection[] selections : List.of(new Selection[] {field("name"), friends("DESC", Map.of())},
                new Selection[] {friends("DESC", Map.of())})) {
            List<SparqlExecutionStep> one = compile(schema, query(schema, "people", "ex:Person", selections)).getSteps();
            assertEquals(1, one.size());
            // The comparison uses sets, so row order does not matter here.
            assertEquals(expected, new HashSet<>(pairs(select(store, one.getFirst().getQuery(null)), "people", "people_friends_name")));
        }
    }

    @Test
    void iterateOverQueryReturnsRowsForTheGivenIdsOnly() throws Exception {
        IterateOverQuery query = new IterateOverQuery("people", List.of(BASE + "ann", BASE + "cid"));
        query.setName("people");
        query.setReturnType("ex_Person");
        query.setReturnTypeInstance(schema.getObjects().get("ex:Person"));
        query.setCollection(true);
        query.setSelections(List.of(field("name")));
        List<Map<String, String>> rows = select(store(DATA), compile(schema, query).getSteps().getFirst().getQuery(null));
        // Only the given ids ann and cid return rows, and bob is left out even though he is a
        // person.
        assertEquals(List.of(List.of(BASE + "ann", "Ann"), List.of(BASE + "cid", "Cid")), pairs(rows, "people", "people_name"));
    }
}
