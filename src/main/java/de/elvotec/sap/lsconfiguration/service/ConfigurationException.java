package de.elvotec.sap.lsconfiguration.service;

/**
 * Base of the configuration exceptions. Unchecked, so the PCD nodes can throw its subclasses from
 * methods that declare nothing.
 */
public class ConfigurationException extends RuntimeException {

    public ConfigurationException() {
        super();
    }

    public ConfigurationException(String message) {
        super(message);
    }

    public ConfigurationException(Throwable cause) {
        super(cause);
    }

    public ConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
