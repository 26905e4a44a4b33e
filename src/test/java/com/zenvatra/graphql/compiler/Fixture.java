/*
 * Builds a two-shape schema, with Person having name, age, multivalued friends and pet, and Pet
 * having name, plus Turtle data over the same vocabulary. It also provides helpers that compile an
 * operation to SPARQL and run the output on an RDF4J in-memory store. Tests call schema(), wrap
 * selections with query() and field(), get steps from compile(), load data with store(), and run
 * each step's text with select() or update(). Every schema() call creates new shapes, so
 * properties a test adds stay in its own copy.
 */
package com.zenvatra.graphql.compiler;

import com.zenvatra.graphql.compiler.SparqlBuilder.SubSelectStrategy;
import com.zenvatra.models.Operation;
import com.zenvatra.models.Prefixes;
import com.zenvatra.models.PropertyShape;
import com.zenvatra.models.SchemaConfig;
import com.zenvatra.models.Selection;
import com.zenvatra.models.Shape;
import com.zenvatra.models.SomlSchema;
import com.zenvatra.models.SpecialPrefixes;
import com.zenvatra.models.query.Query;
import com.zenvatra.soaas.common.sparql.CompilationResult;
import com.zenvatra.soaas.common.sparql.OperationBuilderOptions;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.repository.Repository;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.eclipse.rdf4j.repository.sail.SailRepository;
import org.eclipse.rdf4j.rio.RDFFormat;
import org.eclipse.rdf4j.sail.memory.MemoryStore;

/**
 * A schema of people and pets, and an in-memory store to run the compiled SPARQL on.
 */
final class Fixture {
    static final String VOC = "http://example.com/voc#";
    static final String BASE = "http://example.com/data/";
    static final String DATA = """
            @prefix ex: <http://example.com/voc#> .
            @base <http://example.com/data/> .
            <ann> a ex:Person ; ex:name "Ann" ; ex:age 31 ; ex:friend <bob>, <cid> ; ex:pet <rex> .
            <bob> a ex:Person ; ex:name "Bob" ; ex:age 25 ; ex:friend <ann> .
            <cid> a ex:Person ; ex:name "Cid" ; ex:age 40 .
            <rex> a ex:Pet ; ex:name "Rex" .
            """;

    private Fixture() {
    }

    static SomlSchema schema() {
        Prefixes prefixes = new Prefixes();
        prefixes.put("ex", VOC);
        prefixes.put("rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#");
        SomlSchema schema = new SomlSchema(prefixes, new SpecialPrefixes(BASE), new SchemaConfig(null));
        Shape person = shape("ex:Person");
        person.addProperty(property("name", "ex:name", "xsd:string", false));
        person.addProperty(property("age", "ex:age", "xsd:int", false));
        person.addProperty(property("friends", "ex:friend", "ex:Person", true));
        person.addProperty(property("pet", "ex:pet", "ex:Pet", false));
        Shape pet = shape("ex:Pet");
        pet.addProperty(property("name", "ex:name", "xsd:string", false));
        schema.getObjects().add(person);
        schema.getObjects().add(pet);
        return schema;
    }

    static Shape shape(String id) {
        Shape shape = new Shape(id);
        shape.setType(id);
        return shape;
    }

    static PropertyShape property(String name, String rdfProp, String range, boolean multivalued) {
        PropertyShape property = new PropertyShape(name);
        property.setRdfProp(rdfProp);
        property.setRange(range);
        property.setMultivalued(multivalued);
        return property;
    }

    static Query query(SomlSchema schema, String name, String shapeId, Selection... selections) {
        // shapeId must be one of the ids that schema() added; any other id gives a null shape and
        // fails at asGraphQl.
        Shape shape = schema.getObjects().get(shapeId);
        Query query = new Query();
        query.setName(name);
        query.setReturnType(shape.asGraphQl());
        query.setReturnTypeInstance(shape);
        // Every query built here is a collection, so its rows carry one entity each.
        query.setCollection(true);
        query.setSelections(List.of(selections));
        return query;
    }

    static Selection field(String name, String type, Selection... selections) {
        Selection selection = new Selection(name);
        selection.setType(type);
        // Called with no nested selections, List.of() gives the field an empty selection list.
        selection.setSelections(List.of(selections));
        return selection;
    }

    static Selection field(String name) {
        // A plain field defaults to the GraphQL String type.
        return field(name, "String");
    }

    static CompilationResult compile(SomlSchema schema, Operation operation, SubSelectStrategy strategy,
            OperationBuilderOptions options) {
        // The builder works as a visitor: accept walks the operation, and getQuery then returns
        // what was built, so getQuery must come after accept.
        SparqlBuilder builder = new SparqlBuilder(schema, null, new FilterFactory(), strategy, options);
        operation.accept(builder, null);
        return builder.getQuery();
    }

    static CompilationResult compile(SomlSchema schema, Operation operation) {
        // SUB_SELECT keeps nested selections inside one query, and the default options apply.
        return compile(schema, operation, SubSelectStrategy.SUB_SELECT, OperationBuilderOptions.DEFAULT);
    }

    static Repository store(String turtle) throws Exception {
        Repository repository = new SailRepository(new MemoryStore());
        try (RepositoryConnection connection = repository.getConnection()) {
            // A @base inside the document takes precedence over the BASE argument, and store("")
            // gives an empty repository.
            connection.add(new StringReader(turtle), BASE, RDFFormat.TURTLE);
        }
        return repository;
    }

    /**
     * Each row maps a variable name to the string value bound to it.
     */
    static List<Map<String, String>> select(Repository repository, String sparql) {
        List<Map<String, String>> rows = new ArrayList<>();
        try (RepositoryConnection connection = repository.getConnection()) {
            // Rows keep the order in which the query evaluates.
            for (BindingSet bindings : connection.prepareTupleQuery(sparql).evaluate()) {
                Map<String, String> row = new LinkedHashMap<>();
                // Only bound variables appear in a BindingSet, so a row has no key for an unbound
                // variable and row.get returns null for it.
                bindings.forEach(binding -> row.put(binding.getName(), binding.getValue().stringValue()));
                rows.add(row);
            }
        }
        return rows;
    }

    static void update(Repository repository, String sparql) {
        try (RepositoryConnection connection = repository.getConnection()) {
            // The connection is in auto-commit mode, so the update is stored as soon as execute
            // returns.
            connection.prepareUpdate(sparql).execute();
        }
    }
}
