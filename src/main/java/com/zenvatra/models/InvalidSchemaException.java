/*
 * Unchecked error whose message describes what is wrong in the schema.
 */
package com.zenvatra.models;

public class InvalidSchemaException extends RuntimeException {
    public InvalidSchemaException(String message) {
        super(message);
    }
}
