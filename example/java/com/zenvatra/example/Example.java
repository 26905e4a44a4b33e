/*
 * Builds a schema of two shapes, each with one name property and, for the person, a pet link to
 * the dog shape. It compiles a read query and a create mutation through compile(), which makes a
 * new builder each time, and prints every resulting step. The query object is reused as the
 * mutation's read-back query, so its where argument has to be swapped for an id first. Last, it
 * starts a local endpoint over a Turtle file, collects statistics through it and prints them.
 */
package com.zenvatra.example;

import com.zenvatra.graphql.compiler.FilterFactory;
import com.zenvatra.graphql.compiler.SparqlBuilder;
import com.zenvatra.graphql.compiler.SparqlBuilder.SubSelectStrategy;
import com.zenvatra.graphql.compiler.statistics.CachedRepoStatistics;
import com.zenvatra.graphql.compiler.statistics.ExplainPlanStatisticsCollector;
import com.zenvatra.models.Operation;
import com.zenvatra.models.OperationType;
import com.zenvatra.models.Prefixes;
import com.zenvatra.models.PropertyShape;
import com.zenvatra.models.SchemaConfig;
import com.zenvatra.models.Selection;
import com.zenvatra.models.Shape;
import com.zenvatra.models.SomlSchema;
import com.zenvatra.models.SpecialPrefixes;
import com.zenvatra.models.mutation.Change;
import com.zenvatra.models.mutation.CreateMutation;
import com.zenvatra.models.mutation.PropertyChange;
import com.zenvatra.models.query.Constant;
import com.zenvatra.models.query.ExpressionsFactory;
import com.zenvatra.models.query.Node;
import com.zenvatra.models.query.Query;
import com.zenvatra.soaas.common.sparql.SparqlExecutionStep;
import com.zenvatra.sparql.SparqlEndpoint;
import com.zenvatra.stubs.SparqlEndpointStub;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.rdf4j.model.impl.SimpleValueFactory;

/**
 * Plays the library's caller: builds a schema of people and dogs, compiles a filtered query and a
 * create mutation, and collects statistics from the SPARQL endpoint stand-in of stubs/.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        Prefixes prefixes = new Prefixes();
        prefixes.put("voc", "http://example.com/voc#");
        prefixes.put("rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#");
        // The create below uses an entity id and a pet IRI under this data prefix.
        SomlSchema schema = new SomlSchema(prefixes, new SpecialPrefixes("http://example.com/data/"), new SchemaConfig(null));
        Shape person = new Shape("voc:Person");
        person.setType("voc:Person");
        // property() marks every property multivalued; voc:pet's range names the other shape
        // rather than a datatype.
        person.addProperty(property("voc:name", "xsd:string"));
        person.addProperty(property("voc:pet", "voc:Dog"));
        Shape dog = new Shape("voc:Dog");
        dog.setType("voc:Dog");
        dog.addProperty(property("voc:name", "xsd:string"));
        schema.getObjects().add(person);
        schema.getObjects().add(dog);

        // Selection names use the underscore form (voc_pet), while shape properties are looked up
        // by the colon form (voc:name).
        Selection pet = field("voc_pet", "voc_Dog", field("voc_name", "String"));
        Query query = new Query();
        query.setName("people");
        query.setReturnType("voc_Person");
        query.setReturnTypeInstance(person);
        query.setSelections(List.of(field("__typename", "String"), field("voc_name", "String"), pet));
        // One constant under EQUAL compiles in FilterBuilder to a single equality filter; two or
        // more constants would give an IN.
        query.getArguments().put("where", new Node(person.getPropertyOrFail("voc:name"),
                ExpressionsFactory.equal().addTerm(new Constant("Ann"))));
        // getFirst takes the first step. A query set with addQuery ignores its argument, so
        // passing null as the previous execution is harmless here.
        System.out.println("== Query\n" + compile(schema, query).getFirst().getQuery(null));

        // The change carries the person shape, so the create is written against that shape's
        // properties.
        Change create = new Change("c1", OperationType.CREATE, person);
        create.setEntityId("http://example.com/data/dan");
        create.setChanges(List.of(new PropertyChange("voc_name", "Dan"),
                new PropertyChange("voc_pet", SimpleValueFactory.getInstance().createIRI("http://example.com/data/rex"))));
        CreateMutation mutation = new CreateMutation();
        mutation.setChanges(List.of(create));
        // The read-back query selects the created entity.
        query.getArguments().remove("where");
        // The read-back query now selects the new entity by its IRI instead of filtering by name.
        query.getArguments().put("id", "http://example.com/data/dan");
        mutation.setQuery(query);
        // One list holds the update steps and the read-back query, and isUpdate tells them apart.
        for (SparqlExecutionStep step : compile(schema, mutation)) {
            System.out.println((step.isUpdate() ? "== Update step\n" : "== Read-back query\n") + step.getQuery(null));
        }

        // The URL below uses the port the stub reports, not the argument given here.
        // Try-with-resources closes the stub once the statistics are printed.
        try (SparqlEndpointStub endpoint = SparqlEndpointStub.start(0, Map.of("people", Path.of("stubs/data/people.ttl")), Set.of())) {
            SparqlEndpoint sparqlEndpoint = new SparqlEndpoint("http://127.0.0.1:" + endpoint.port(), "people");
            // The cast throws ClassCastException if collect() returns any other statistics type.
            CachedRepoStatistics statistics = (CachedRepoStatistics) new ExplainPlanStatisticsCollector(sparqlEndpoint, schema).collect();
            System.out.println("== Statistics\n" + statistics.prettyPrint());
        }
    }

    /**
     * A fresh builder per call keeps the query's steps out of the mutation's list, because the
     * steps are read from that builder's own result.
     */
    private static List<SparqlExecutionStep> compile(SomlSchema schema, Operation operation) {
        SparqlBuilder builder = new SparqlBuilder(schema, null, new FilterFactory(), SubSelectStrategy.SUB_SELECT);
        operation.accept(builder, null);
        return builder.getQuery().getSteps();
    }

    private static PropertyShape property(String name, String range) {
        PropertyShape property = new PropertyShape(name);
        property.setRange(range);
        property.setMultivalued(true);
        return property;
    }

    /**
     * The varargs become the nested selections; none gives an empty list, as for the leaf fields
     * above.
     */
    private static Selection field(String name, String type, Selection... selections) {
        Selection selection = new Selection(name);
        selection.setType(type);
        selection.setSelections(List.of(selections));
        return selection;
    }
}
