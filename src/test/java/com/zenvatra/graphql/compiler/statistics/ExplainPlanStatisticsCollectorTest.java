/*
 * Checks that ExplainPlanStatisticsCollector turns an explain plan into shape and property counts,
 * using a local SPARQL endpoint stub that is started once for the class on a free port and loaded
 * with people.ttl. Each test builds a schema with one typed voc:Person shape that carries
 * multivalued voc:name and voc:knows properties. Each test then points a SparqlEndpoint at a
 * repository by name. One test checks the counts and their printed form. The others check what
 * happens when the explain query returns no rows, and when the unknown repository name comes from
 * the schema rather than from the endpoint.
 */
package com.zenvatra.graphql.compiler.statistics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenvatra.models.Prefixes;
import com.zenvatra.models.PropertyShape;
import com.zenvatra.models.SchemaConfig;
import com.zenvatra.models.Shape;
import com.zenvatra.models.SomlSchema;
import com.zenvatra.models.SpecialPrefixes;
import com.zenvatra.soaas.common.exceptions.PlatformConfigurationException;
import com.zenvatra.sparql.SparqlEndpoint;
import com.zenvatra.stubs.SparqlEndpointStub;

import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * J14 against the endpoint stand-in: people.ttl holds 3 voc:Person, 5 voc:name values (one of
 * them on a dog) and 3 voc:knows links.
 */
class ExplainPlanStatisticsCollectorTest {
    /**
     * Shared by every test: it is started in startEndpoint and closed in stopEndpoint.
     */
    private static SparqlEndpointStub endpointStub;

    @BeforeAll
    static void startEndpoint() throws Exception {
        Path data = Path.of(ExplainPlanStatisticsCollectorTest.class.getResource("/people.ttl").toURI());
        // Port 0 asks for any free port. Both repositories load the same file, but "no-explain" is
        // in the no-explain set, so its explain query is answered like a plain SELECT and gives no
        // rows.
        endpointStub = SparqlEndpointStub.start(0, Map.of("people", data, "no-explain", data), Set.of("no-explain"));
    }

    @AfterAll
    static void stopEndpoint() {
        endpointStub.close();
    }

    @Test
    void collectsCountsFromTheExplainPlan() {
        SomlSchema schema = schema(null);
        Shape person = schema.getObjects().get("voc:Person");
        // A shape without type shares voc:name; having no instances counted, it takes no share.
        Shape named = new Shape("voc:Named");
        named.addProperty(multivalued("voc:name", "xsd:string"));
        schema.getObjects().add(named);

        // The cast relies on collect returning CachedRepoStatistics, which is needed for forShape,
        // forShapeProp and prettyPrint.
        CachedRepoStatistics statistics = (CachedRepoStatistics) new ExplainPlanStatisticsCollector(endpoint("people"), schema).collect();

        assertEquals(3.0, statistics.forShape(person));
        // 5.0 includes the name on the dog, so the property count is not limited to subjects typed
        // voc:Person.
        assertEquals(5.0, statistics.forShapeProp(person, person.getPropertyOrFail("voc:name")));
        assertEquals(3.0, statistics.forShapeProp(person, person.getPropertyOrFail("voc:knows")));
        String printed = statistics.prettyPrint();
        // Shapes are printed indented by two spaces and properties by four, each line ending in a
        // newline. The printed text is passed as the failure message so it shows up when an
        // assertion fails.
        assertTrue(printed.contains("  voc:Person: 3.0\n"), printed);
        assertTrue(printed.contains("    voc:name: 5.0\n"), printed);
        assertTrue(printed.contains("    voc:knows: 3.0\n"), printed);
    }

    @Test
    void repositoryWithoutExplainOutputGivesEmptyStatistics() {
        // When the explain query returns no rows, collect gives empty statistics instead of
        // failing.
        assertTrue(new ExplainPlanStatisticsCollector(endpoint("no-explain"), schema(null)).collect().isEmpty());
    }

    @Test
    void unknownRepositoryNamedInSchemaFails() {
        ExplainPlanStatisticsCollector collector = new ExplainPlanStatisticsCollector(endpoint("people"), schema("missing"));

        StatisticsCollectionException e = assertThrows(StatisticsCollectionException.class, collector::collect);

        // The configuration error about the unknown repository arrives as the cause, wrapped in
        // StatisticsCollectionException.
        assertInstanceOf(PlatformConfigurationException.class, e.getCause());
    }

    @Test
    void unknownRepositoryNamedOnlyOnEndpointGivesEmptyStatistics() {
        // Here the stub answers 404 for "missing", yet the collector gives empty statistics,
        // unlike the case where the schema names the repository.
        assertTrue(new ExplainPlanStatisticsCollector(endpoint("missing"), schema(null)).collect().isEmpty());
    }

    private static SparqlEndpoint endpoint(String repository) {
        // The port is read from the stub because it was started on a free port.
        return new SparqlEndpoint("http://127.0.0.1:" + endpointStub.port(), repository);
    }

    private static SomlSchema schema(String repository) {
        Prefixes prefixes = new Prefixes();
        prefixes.put("rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#");
        prefixes.put("voc", "http://example.com/voc#");
        // A null repository means the schema config names no repository, so the endpoint's
        // repository is used.
        SomlSchema schema = new SomlSchema(prefixes, new SpecialPrefixes(null), new SchemaConfig(repository));
        Shape person = new Shape("voc:Person");
        // Setting a type is what lets instances of the shape be counted; voc:Named in the first
        // test has no type and gets no share.
        person.setType("voc:Person");
        person.addProperty(multivalued("voc:name", "xsd:string"));
        person.addProperty(multivalued("voc:knows", "voc:Person"));
        schema.getObjects().add(person);
        return schema;
    }

    private static PropertyShape multivalued(String name, String range) {
        PropertyShape property = new PropertyShape(name);
        property.setRange(range);
        property.setMultivalued(true);
        return property;
    }
}
