package com.zenvatra.models.query;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;

/**
 * The arguments of a field or operation by name, with typed getters for the keys the compiler
 * reads. A key that takes ids or graphs holds a String or a List of Strings.
 */
public class Arguments extends LinkedHashMap<String, Object> {
    public static final String WHERE = "where";
    public static final String ID = "id";
    public static final String LIMIT = "limit";
    public static final String OFFSET = "offset";
    public static final String ORDER = "order";
    public static final String DIR = "dir";
    public static final String INHERITED_ORDER_BY = "inheritedOrderBy";
    public static final String FROM = "from";
    public static final String FROM_NAMED = "fromNamed";
    public static final String USING = "using";
    public static final String USING_NAMED = "usingNamed";
    public static final String WITH = "with";
    public static final String EXPAND_OVER_OWL_SAME_AS = "expandOverOwlSameAs";
    /**
     * Holds a SubscriptionRequest on the root of a subscription.
     */
    public static final String STREAM = "stream";
    /**
     * Boolean; counts distinct values when true.
     */
    public static final String DISTINCT = "distinct";
    public static final String EXPLAIN_GRAPH = "http://www.zenvatra.com/explain";

    /**
     * The where expression, e.g. a {@link Node}.
     */
    @SuppressWarnings("unchecked")
    public Optional<ExpressionValue<Object>> getWhere() {
        return Optional.ofNullable((ExpressionValue<Object>) get(WHERE));
    }

    public Optional<List<String>> getId() {
        return getStrings(ID);
    }

    public Optional<Integer> getLimit() {
        return getInteger(LIMIT);
    }

    public Optional<Integer> getOffset() {
        return getInteger(OFFSET);
    }

    public Optional<Object> getOrder() {
        return Optional.ofNullable(get(ORDER));
    }

    /**
     * From {@code "dir"}: ASC gives true, any other value false, absent empty.
     */
    public Optional<Boolean> isAscendingOrder() {
        return Optional.ofNullable(get(DIR)).map(dir -> "ASC".equals(dir.toString()));
    }

    /**
     * True when the order-by was inherited from an enclosing selection or fragment.
     */
    public boolean isInheritedOrderBy() {
        return Boolean.TRUE.equals(get(INHERITED_ORDER_BY));
    }

    public Optional<List<String>> getFrom() {
        return getStrings(FROM);
    }

    public Optional<List<String>> getFromNamed() {
        return getStrings(FROM_NAMED);
    }

    public Optional<List<String>> getUsing() {
        return getStrings(USING);
    }

    public Optional<List<String>> getUsingNamed() {
        return getStrings(USING_NAMED);
    }

    public Optional<String> getWith() {
        return Optional.ofNullable((String) get(WITH));
    }

    public Optional<Boolean> getExpandOverOwlSameAs() {
        return Optional.ofNullable((Boolean) get(EXPAND_OVER_OWL_SAME_AS));
    }

    /**
     * True when {@code from} names the explain graph.
     */
    public boolean isFromExplainGraph() {
        return getFrom().filter(from -> from.contains(EXPLAIN_GRAPH)).isPresent();
    }

    private Optional<Integer> getInteger(String key) {
        return Optional.ofNullable((Number) get(key)).map(Number::intValue);
    }

    @SuppressWarnings("unchecked")
    private Optional<List<String>> getStrings(String key) {
        Object value = get(key);
        if (value instanceof String string) {
            return Optional.of(List.of(string));
        }
        return Optional.ofNullable((List<String>) value);
    }
}
