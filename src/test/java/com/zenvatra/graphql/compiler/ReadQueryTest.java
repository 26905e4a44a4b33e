package com.zenvatra.graphql.compiler;

import static com.zenvatra.graphql.compiler.Fixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.zenvatra.models.Selection;
import com.zenvatra.models.SomlSchema;
import com.zenvatra.models.query.Arguments;
import com.zenvatra.models.query.Constant;
import com.zenvatra.models.query.ExpressionValue;
import com.zenvatra.models.query.ExpressionsFactory;
import com.zenvatra.models.query.Node;
import com.zenvatra.models.query.Query;
import com.zenvatra.soaas.common.sparql.SparqlExecutionStep;

import java.util.List;
import java.util.Map;

import org.eclipse.rdf4j.repository.Repository;
import org.junit.jupiter.api.Test;

class ReadQueryTest {
    private final SomlSchema schema = schema();

    static Selection friends(Selection... selections) {
        Selection friends = field("friends", "ex_Person", selections);
        friends.setCollection(true);
        return friends;
    }

    private List<Map<String, String>> run(Query query) throws Exception {
        List<SparqlExecutionStep> steps = compile(schema, query).getSteps();
        assertEquals(1, steps.size());
        System.out.println(steps.getFirst().getQuery(null));
        return select(store(DATA), steps.getFirst().getQuery(null));
    }

    private static List<String> column(List<Map<String, String>> rows, String var) {
        return rows.stream().map(row -> row.get(var)).toList();
    }

    private Node where(String property, Object... values) {
        ExpressionValue<?> equal = ExpressionsFactory.equal();
        for (Object value : values) {
            ((com.zenvatra.models.query.Expression) equal).addTerm(new Constant(value));
        }
        return new Node(schema.getObjects().get("ex:Person").getProperty(property).orElseThrow(), equal);
    }

    @Test
    void readQueryReturnsTypesFieldsAndObjects() throws Exception {
        Query query = query(schema, "person", "ex:Person", field("__typename"), field("id"), field("name"),
                field("pet", "ex_Pet", field("name")), friends(field("name")));
        SparqlExecutionStep step = compile(schema, query).getSteps().getFirst();
        assertEquals(List.of("person", "friends", "name"), step.getBindings().get("person_friends_name"));
        List<Map<String, String>> rows = select(store(DATA), step.getQuery(null));
        assertTrue(rows.contains(Map.of("person", BASE + "cid", "person_so_type", "ex_Person", "person_name", "Cid")));
        assertTrue(rows.stream().anyMatch(row -> "Rex".equals(row.get("person_pet_name"))));
        assertEquals(List.of("Ann", "Bob", "Cid"), rows.stream().filter(row -> row.containsKey("person_friends_name"))
                .map(row -> row.get("person_friends_name")).sorted().toList());
    }

    @Test
    void filterOrderAndPage() throws Exception {
        Selection age = field("age");
        Arguments dir = new Arguments();
        dir.put("dir", "DESC");
        age.setArguments(dir);
        Query query = query(schema, "person", "ex:Person", field("__typename"), field("name"), age);
        query.getArguments().put("where", where("name", "Ann", "Bob", "Cid"));
        query.getArguments().put("limit", 2);
        query.getArguments().put("offset", 1);
        System.out.println(run(query));
    }
}
