/*
 * Collects the execution steps of a compiled operation in one list. addStep returns a Builder
 * whose register() appends its step and then its sub-steps. A sub-execution builder takes the
 * parent builder's id as its dependsOn and registers into that parent's sub-step list. Since
 * register() copies the sub-steps at the moment it runs, each sub-execution has to be registered
 * before its parent, or it is lost.
 */
package com.zenvatra.graphql.compiler;

import com.zenvatra.graphql.compiler.querymodel.Var;
import com.zenvatra.soaas.common.sparql.CompilationResult;
import com.zenvatra.soaas.common.sparql.PreviousExecution;
import com.zenvatra.soaas.common.sparql.SparqlExecutionStep;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * The ordered execution steps of a compiled operation. A registered step is followed by its
 * sub-executions, depth first.
 */
public class SparqlCompilationResult implements CompilationResult {

    /**
     * add() appends a step directly, with no builder and no dependency.
     */
    private final List<SparqlExecutionStep> steps = new ArrayList<>();

    public void add(SparqlExecutionStep step) {
        steps.add(step);
    }

    @Override
    public List<SparqlExecutionStep> getSteps() {
        // This returns the live list, so changes by a caller are visible to the result.
        return steps;
    }

    public Builder<CompilationResult> addStep() {
        // A top-level step has a null dependsOn, so its getDependsOn() is empty.
        return new Builder<>(this, null, steps::addAll);
    }

    /**
     * Builds one step. register() hands the step and its registered sub-executions to the parent
     * and returns the parent.
     */
    public static class Builder<P> {
        private final P parent;
        private final String id;
        private final String dependsOn;
        private final Consumer<List<SparqlExecutionStep>> onRegister;
        private final List<SparqlExecutionStep> subSteps = new ArrayList<>();
        /**
         * The query stays null until set; registering without one gives a step whose getQuery
         * throws NullPointerException.
         */
        private Function<PreviousExecution, String> query;
        private boolean update;
        private Map<String, List<String>> bindings = Collections.emptyMap();

        private Builder(P parent, String dependsOn, Consumer<List<SparqlExecutionStep>> onRegister) {
            this.parent = parent;
            // Mutation steps come from another result, so ids must be unique across results.
            this.id = UUID.randomUUID().toString();
            this.dependsOn = dependsOn;
            this.onRegister = onRegister;
        }

        public Builder<P> addQuery(String query) {
            // A fixed query ignores the previous execution it is given.
            this.query = previousExecution -> query;
            return this;
        }

        public Builder<P> addUpdate(String update) {
            this.update = true;
            return addQuery(update);
        }

        public Builder<P> addQueryBuilder(Function<PreviousExecution, String> queryBuilder) {
            this.query = queryBuilder;
            return this;
        }

        /**
         * Each variable is bound to its path of local names, from the top-most variable down.
         */
        public Builder<P> addBindings(Set<Var> vars) {
            // Each call replaces the map, and a null set leaves the bindings empty.
            bindings = new LinkedHashMap<>();
            if (vars != null) {
                for (Var var : vars) {
                    LinkedList<String> path = new LinkedList<>();
                    // For a variable b whose parent is a, the path is [a, b], keyed by b's name.
                    for (Var current = var; current != null; current = current.getParent()) {
                        path.addFirst(current.getLocalName());
                    }
                    bindings.put(var.getName(), path);
                }
            }
            return this;
        }

        public Builder<Builder<P>> addSubExecution() {
            // The new builder's dependsOn is this builder's id, so the sub-step runs after this
            // step.
            return new Builder<>(this, id, subSteps::addAll);
        }

        public P register() {
            List<SparqlExecutionStep> registered = new ArrayList<>();
            // The step comes first and its sub-steps follow, which keeps the depth-first order.
            registered.add(new Step(id, dependsOn, query, update, bindings));
            registered.addAll(subSteps);
            onRegister.accept(registered);
            return parent;
        }
    }

    private record Step(String id, String dependsOn, Function<PreviousExecution, String> query, boolean update,
                        Map<String, List<String>> bindings) implements SparqlExecutionStep {

        @Override
        public Optional<String> getDependsOn() {
            return Optional.ofNullable(dependsOn);
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getQuery(PreviousExecution previousExecution) {
            return query.apply(previousExecution);
        }

        @Override
        public Map<String, List<String>> getBindings() {
            return bindings;
        }

        @Override
        public boolean isUpdate() {
            return update;
        }
    }
}
