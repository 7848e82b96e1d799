/*
 * Signals a failed write of the configuration. The four constructors only pass message and cause
 * through to ConfigurationException, as when the PCD strategy wraps an access error raised during
 * save.
 */
package de.elvotec.sap.lsconfiguration.service;

/**
 * Used for exceptions while writing the configuration.
 * @see ConfigurationException
 */
public class ConfigurationModificationException extends ConfigurationException {

    public ConfigurationModificationException() {
        super();
    }

    public ConfigurationModificationException(String message) {
        super(message);
    }

    public ConfigurationModificationException(Throwable cause) {
        super(cause);
    }

    public ConfigurationModificationException(String message, Throwable cause) {
        super(message, cause);
    }
}
