package com.zenvatra.soaas.common;

import java.util.regex.Pattern;

public final class SparqlUtil {

    /**
     * A variable with an optional dotted path; group 1 is the name without its sigil, e.g.
     * "_value.name" in "?_value.name". A dot joins the path only when a name character follows,
     * so a triple's closing dot is left out; "?_value.FILTER(" with no space still reads as the
     * path "_value.FILTER". A sigil right after a name character, "?" or "$" (as in an IRI's query
     * part) does not start a variable.
     */
    public static final Pattern VAR_PATTERN_WITH_PATH =
            Pattern.compile("(?<![\\w?$])[?$]([A-Za-z0-9_]+(?:\\.[A-Za-z0-9_]+)*)");

    /**
     * Our choice of rule: a template body holds a variable whose sigil starts the text or follows
     * whitespace or SPARQL punctuation; IRIs and prefixed names, even with "?" inside, do not.
     */
    private static final Pattern TEMPLATE_VAR_PATTERN = Pattern.compile("(?:^|[\\s(){}\\[\\],;.!|])[?$][A-Za-z0-9_]");

    private SparqlUtil() {
    }

    /**
     * True when the text is a SPARQL template body (it uses variables such as ?_subject and
     * ?_value) rather than an IRI or prefixed name. Null is not a template.
     */
    public static boolean isSparqlTemplate(String text) {
        return text != null && TEMPLATE_VAR_PATTERN.matcher(text).find();
    }
}
