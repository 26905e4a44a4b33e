package com.zenvatra.soaas.common.exceptions;

/**
 * The platform is set up wrongly, e.g. a SPARQL repository that does not exist.
 */
public class PlatformConfigurationException extends RuntimeException {

    public PlatformConfigurationException(String message) {
        super(message);
    }

    public PlatformConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
