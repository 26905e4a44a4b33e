package com.zenvatra.soaas.common;

public final class StringManipulation {

    private StringManipulation() {
    }

    /**
     * Turns an IRI or prefixed name into a name usable as a GraphQL name and a SPARQL variable, the
     * same for the same input: surrounding angle brackets are dropped, every character other than
     * a letter, digit or "_" becomes "_", and a leading digit gets a "_" in front. For example
     * "voc:name" gives "voc_name". Our choice of rule.
     */
    public static String toGraphQlModelName(String name) {
        if (name == null) {
            return null;
        }
        String stripped = name.startsWith("<") && name.endsWith(">") ? name.substring(1, name.length() - 1) : name;
        String result = stripped.replaceAll("[^A-Za-z0-9_]", "_");
        return !result.isEmpty() && Character.isDigit(result.charAt(0)) ? "_" + result : result;
    }
}
