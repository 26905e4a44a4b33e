/*
 * Enumerates the CREATE, UPDATE and DELETE kinds of operation.
 */
package com.zenvatra.models;

public enum OperationType {
    CREATE,
    UPDATE,
    DELETE
}
