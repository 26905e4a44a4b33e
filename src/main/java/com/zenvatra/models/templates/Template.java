package com.zenvatra.models.templates;

import java.util.Collection;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * A SPARQL template body with {@code {{key}}} placeholders. The plainest form is chosen here:
 * each placeholder is replaced by String.valueOf of the argument with that key, a collection by
 * its values joined with ", "; placeholders without an argument stay as they are.
 */
public class Template {
    private final String text;

    public Template(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    /**
     * @param args a Map of argument name to value; anything else leaves the text unchanged
     */
    public String apply(Object args) {
        String result = text;
        if (args instanceof Map<?, ?> map) {
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                result = result.replace("{{" + entry.getKey() + "}}", toText(entry.getValue()));
            }
        }
        return result;
    }

    private static String toText(Object value) {
        if (value instanceof Collection<?> values) {
            return values.stream().map(String::valueOf).collect(Collectors.joining(", "));
        }
        return String.valueOf(value);
    }
}
