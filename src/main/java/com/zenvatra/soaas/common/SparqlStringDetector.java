package com.zenvatra.soaas.common;

import java.util.BitSet;

/**
 * Tells whether a position of a SPARQL text lies inside the content of a string literal ('…',
 * "…", '''…''' or """…""", with backslash escapes). The delimiters themselves are outside, and an
 * unterminated literal runs to the end of the text. Comments and IRIs are not recognised.
 */
public final class SparqlStringDetector {

    private final BitSet insideString = new BitSet();

    public SparqlStringDetector(String text) {
        int length = text.length();
        int i = 0;
        while (i < length) {
            char c = text.charAt(i);
            if (c != '\'' && c != '"') {
                i++;
                continue;
            }
            String longDelimiter = String.valueOf(c).repeat(3);
            String delimiter = text.startsWith(longDelimiter, i) ? longDelimiter : String.valueOf(c);
            int start = i + delimiter.length();
            int end = start;
            while (end < length && !text.startsWith(delimiter, end)) {
                end += text.charAt(end) == '\\' ? 2 : 1;
            }
            end = Math.min(end, length);
            insideString.set(start, end);
            i = end + delimiter.length();
        }
    }

    public boolean isInsideString(int index) {
        return index >= 0 && insideString.get(index);
    }
}
