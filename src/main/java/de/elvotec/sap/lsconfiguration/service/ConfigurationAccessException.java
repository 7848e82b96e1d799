/*
 * Signals a failed read of the configuration and can carry the names of the user and element
 * involved. No constructor takes these names, so callers must set them through the setters after
 * construction.
 */
package de.elvotec.sap.lsconfiguration.service;

/**
 * Used for exceptions while accessing the configuration service.
 * @see ConfigurationException
 */
public class ConfigurationAccessException extends ConfigurationException {

    /**
     * Both fields stay null unless the setters are called.
     */
    private String userName;
    private String elementName;

    public ConfigurationAccessException() {
    }

    public ConfigurationAccessException(String message) {
        super(message);
    }

    public ConfigurationAccessException(Throwable cause) {
        super(cause);
    }

    public ConfigurationAccessException(String message, Throwable cause) {
        super(message, cause);
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
    public String getUserName() {
        return userName;
    }
    public void setElementName(String elementName) {
        this.elementName = elementName;
    }
    public String getElementName() {
        return elementName;
    }
}
