package com.zenvatra.soaas.common.concurrent;

import java.util.concurrent.ExecutionException;

/**
 * Outcome of running a request: data on success; on failure no data and an error whose cause is
 * the failure itself.
 */
public final class ExecutionResponse<T> {

    private final T data;
    private final Throwable error;

    private ExecutionResponse(T data, Throwable error) {
        this.data = data;
        this.error = error;
    }

    public static <T> ExecutionResponse<T> success(T data) {
        return new ExecutionResponse<>(data, null);
    }

    /**
     * The failure is wrapped in an ExecutionException, so callers find it as getError().getCause().
     */
    public static <T> ExecutionResponse<T> failure(Throwable failure) {
        return new ExecutionResponse<>(null, new ExecutionException(failure));
    }

    public T getData() {
        return data;
    }

    public Throwable getError() {
        return error;
    }
}
