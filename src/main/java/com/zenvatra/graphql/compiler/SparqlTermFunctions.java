/*
 * Builds SPARQL function calls as nodes, rendered as NAME(arg1, arg2). For example, iri(str(x))
 * renders as IRI(STR(...)), and a call with no arguments renders as NAME().
 */
package com.zenvatra.graphql.compiler;

import com.zenvatra.graphql.compiler.querymodel.SparqlNode;

import java.util.Arrays;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * SPARQL function calls used as BIND expressions.
 */
final class SparqlTermFunctions {

    private SparqlTermFunctions() {
    }

    static SparqlNode iri(final SparqlNode arg) {
        return call("IRI", arg);
    }

    static SparqlNode str(final SparqlNode arg) {
        return call("STR", arg);
    }

    static SparqlNode concat(final SparqlNode... args) {
        return call("CONCAT", args);
    }

    private static SparqlNode call(final String name, final SparqlNode... args) {
        return new SparqlNode() {
            @Override
            public String toSparql() {
                return Arrays.stream(args).map(SparqlNode::toSparql)
                        .collect(Collectors.joining(", ", name + "(", ")"));
            }

            @Override
            public Stream<SparqlNode> streamNodes() {
                // Only the arguments are streamed; the function name is not a node of its own.
                return Arrays.stream(args);
            }
        };
    }
}
